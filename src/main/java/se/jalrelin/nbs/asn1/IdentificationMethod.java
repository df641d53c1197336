/*
 * Abstract base for identification method types, holding the tag that IdentificationMethodChoice
 * registers.
 */
package se.jalrelin.nbs.asn1;

public abstract class IdentificationMethod
  extends MultipassTypedType
{
  public static final int TYPE_USER_AND_SECRET_METHOD = 0;
}
