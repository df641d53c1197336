/*
 * Empty marker interface that the integer-constant interfaces extend.
 */
package se.jalrelin.nbs.asn1;

public interface EnumConstants
{
}
