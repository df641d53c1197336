/*
 * Integer code for the icon image format, used by IconSpec.
 */
package se.jalrelin.nbs.asn1;

public interface IconFormatEnum
  extends EnumConstants
{
  public static final int ICON_FORMAT_BMP = 0;
}
