/*
 * Describes a bitmap's height, width and format code. toASN1Object encodes them as a three-element
 * SEQUENCE of INTEGER, INTEGER and ENUMERATED, in that order, and decode reads the same positions
 * back.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

public class BitmapSpec
extends MultipassType
implements BitmapFormatEnum
{
	protected int myBitmapHeight;
	
	protected int myBitmapWidth;
	
	protected int myBitmapFormat;
	
	/**
	 * Empty instance for decode to fill, as Capabilities does.
	 */
	protected BitmapSpec()
	{
		
	}
	
	public BitmapSpec(int bitmapHeight, int bitmapWidth, int bitmapFormat)
	{
		setBitmapHeight(bitmapHeight);
		setBitmapWidth(bitmapWidth);
		setBitmapFormat(bitmapFormat);
	}
	
	public int getBitmapHeight()
	{
		return myBitmapHeight;
	}
	
	public int getBitmapWidth()
	{
		return myBitmapWidth;
	}
	
	public int getBitmapFormat()
	{
		return myBitmapFormat;
	}
	
	public void setBitmapHeight(int height)
	{
		myBitmapHeight = height;
	}
	
	public void setBitmapWidth(int width)
	{
		myBitmapWidth = width;
	}
	
	public void setBitmapFormat(int format)
	{
		myBitmapFormat = format;
	}
	
	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		
		// INTEGER values arrive as BigInteger and are narrowed with intValue, which keeps only the
		// low 32 bits of larger numbers.
		myBitmapHeight = ((BigInteger)(
				(INTEGER)seq.getComponentAt(0)).getValue()).intValue();
		myBitmapWidth = ((BigInteger)(
				(INTEGER)seq.getComponentAt(1)).getValue()).intValue();
		// ENUMERATED values arrive as Integer, for example 2 for BITMAP_FORMAT_JPEG.
		myBitmapFormat = ((Integer)(
				(ENUMERATED)seq.getComponentAt(2)).getValue()).intValue();
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		seq.addComponent(new INTEGER(myBitmapHeight));
		seq.addComponent(new INTEGER(myBitmapWidth));
		seq.addComponent(new ENUMERATED(myBitmapFormat));
		
		return seq;
	}
}
