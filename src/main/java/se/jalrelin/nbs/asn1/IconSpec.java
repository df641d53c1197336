/*
 * Describes a requested icon by three integer codes: size, colour depth and format, from the
 * IconSizeEnum, IconColorEnum and IconFormatEnum interfaces. It maps them to and from an ASN.1
 * SEQUENCE of three ENUMERATED values. Only position identifies each value, so decode and
 * toASN1Object must keep the order size, colour, format.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.SEQUENCE;

public class IconSpec
  extends MultipassType
  implements IconSizeEnum, IconColorEnum, IconFormatEnum
{
  protected int myIconSize;
  protected int myIconColor;
  protected int myIconFormat;

  protected IconSpec()
  {
  }

  public IconSpec(int iconSize, int iconColor, int iconFormat)
  {
    setIconSize(iconSize);
    setIconColor(iconColor);
    setIconFormat(iconFormat);
  }

  public int getIconSize()
  {
    return myIconSize;
  }

  public int getIconColor()
  {
    return myIconColor;
  }

  public int getIconFormat()
  {
    return myIconFormat;
  }

  public void setIconSize(int iconSize)
  {
    myIconSize = iconSize;
  }

  public void setIconColor(int iconColor)
  {
    myIconColor = iconColor;
  }

  public void setIconFormat(int iconFormat)
  {
    myIconFormat = iconFormat;
  }

  /**
   * Reads components 0, 1 and 2 by position, with no tag to tell them apart, so swapping any two
   * in the encoder would swap the fields without an error. Components past the third are ignored.
   */
  public void decode(ASN1Object asn1Object) throws CodingException
  {
    SEQUENCE seq = (SEQUENCE) asn1Object;
    ENUMERATED enumerated;

    enumerated = (ENUMERATED) seq.getComponentAt(0);
    myIconSize = ((Integer)enumerated.getValue()).intValue();

    enumerated = (ENUMERATED) seq.getComponentAt(1);
    myIconColor = ((Integer)enumerated.getValue()).intValue();

    enumerated = (ENUMERATED) seq.getComponentAt(2);
    myIconFormat = ((Integer)enumerated.getValue()).intValue();
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();

    ENUMERATED enumerated = new ENUMERATED(myIconSize);
    seq.addComponent(enumerated);

    enumerated = new ENUMERATED(myIconColor);
    seq.addComponent(enumerated);

    enumerated = new ENUMERATED(myIconFormat);
    seq.addComponent(enumerated);

    return seq;
  }
}
