/*
 * Integer codes for icon colour depth, used by IconSpec.
 */
package se.jalrelin.nbs.asn1;

public interface IconColorEnum
  extends EnumConstants
{
  public static final int ICON_COLOR_BW = 0;
  public static final int ICON_COLOR_GRAY = 1;
  public static final int ICON_COLOR_COLOR = 2;
}
