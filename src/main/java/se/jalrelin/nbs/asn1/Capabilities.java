/*
 * Groups a required IconSpec with an optional BitmapSpec. Each part encodes itself through its own
 * toASN1Object as an element of one SEQUENCE, with the icon first.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class Capabilities
extends MultipassType
{
	protected IconSpec myIconSpec;
	
	/**
	 * Null means there is no bitmap element; a non-null value makes the SEQUENCE two elements
	 * long.
	 */
	protected BitmapSpec myBitmapSpec = null;
	
	protected Capabilities()
	{
		
	}
	
	public Capabilities(IconSpec iconSpec)
	{
		setIconSpec(iconSpec);
	}
	
	public Capabilities(IconSpec iconSpec, BitmapSpec bitmapSpec)
	{
		this(iconSpec);
		setBitmapSpec(bitmapSpec);
	}
	
	public IconSpec getIconSpec()
	{
		return myIconSpec;
	}
	
	public BitmapSpec getBitmapSpec()
	{
		return myBitmapSpec;
	}
	
	public void setIconSpec(IconSpec iconSpec)
	{
		myIconSpec = iconSpec;
	}
	
	public void setBitmapSpec(BitmapSpec bitmapSpec)
	{
		myBitmapSpec = bitmapSpec;
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		seq.addComponent(myIconSpec.toASN1Object());
		
		if (myBitmapSpec != null)
			seq.addComponent(myBitmapSpec.toASN1Object());
		
		return seq;
	}
	
	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		
		myIconSpec = new IconSpec();
		myIconSpec.decode(seq.getComponentAt(0));
		
		// A second element is read as a BitmapSpec. With only one element the field is reset to
		// null, so a reused instance keeps no earlier value.
		if (seq.countComponents() > 1)
		{
			myBitmapSpec = new BitmapSpec();
			myBitmapSpec.decode(seq.getComponentAt(1));
		}
		else
			myBitmapSpec = null;
	}
}
