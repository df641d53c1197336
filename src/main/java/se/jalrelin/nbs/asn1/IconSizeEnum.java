/*
 * Integer code for the icon size, used by IconSpec.
 */
package se.jalrelin.nbs.asn1;

public interface IconSizeEnum
  extends EnumConstants
{
  public static final int ICON_SIZE_32 = 0;
}
