/*
 * Holds a customization cookie: an ID and an icon as byte strings, a short name, long name and URL
 * as UTF8 strings, plus an optional bitmap and description. toASN1Object writes the five required
 * fields in a fixed order, then the bitmap as an OCTET STRING and the description as a UTF8String
 * when each is non-null. decode reads the five by position and tells the optional pair apart by
 * universal type rather than by tag, which works because their types differ.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Enumeration;

public class CustomizationCookie
extends MultipassType
{
	protected byte[] myCustomizationID;
	
	protected byte[] myIcon;
	
	protected String myShortName;
	
	protected String myLongName;
	
	protected String myUrl;
	
	/**
	 * A null bitmap or description means that element is left out of the encoding.
	 */
	protected byte[] myBitmap = null;
	
	protected String myDescription = null;
	
	protected CustomizationCookie()
	{
		
	}
	
	public CustomizationCookie(byte[] customizationID, byte[] icon, 
			String shortName, String longName, String url)
	{
		setCustomizationID(customizationID);
		setIcon(icon);
		setShortName(shortName);
		setLongName(longName);
		setUrl(url);
	}
	
	public CustomizationCookie(byte[] customizationID, byte[] icon, 
			String shortName, String longName, String url, byte[] bitmap)
	{
		this(customizationID, icon, shortName, longName, url);
		setBitmap(bitmap);
	}
	
	public CustomizationCookie(byte[] customizationID, byte[] icon, 
			String shortName, String longName, String url, String desc)
	{
		this(customizationID, icon, shortName, longName, url);
		setDescription(desc);
	}
	
	public CustomizationCookie(byte[] customizationID, byte[] icon, 
			String shortName, String longName, String url, byte[] bitmap,
			String desc)
	{
		this(customizationID, icon, shortName, longName, url);
		setBitmap(bitmap);
		setDescription(desc);
	}
	
	public byte[] getCustomizationID()
	{
		return myCustomizationID;
	}
	
	public byte[] getIcon()
	{
		return myIcon;
	}
	
	public String getShortName()
	{
		return myShortName;
	}
	
	public String getLongName()
	{
		return myLongName;
	}
	
	public String getUrl()
	{
		return myUrl;
	}
	
	public byte[] getBitmap()
	{
		return myBitmap;
	}
	
	public String getDescription()
	{
		return myDescription;
	}
	
	public void setCustomizationID(byte[] customizationID)
	{
		myCustomizationID = customizationID;
	}
	
	public void setIcon(byte[] icon)
	{
		myIcon = icon;
	}
	
	public void setShortName(String shortName)
	{
		myShortName = shortName;
	}
	
	public void setLongName(String longName)
	{
		myLongName = longName;
	}
	
	public void setUrl(String url)
	{
		myUrl = url;
	}
	
	public void setBitmap(byte[] bitmap)
	{
		myBitmap = bitmap;
	}
	
	public void setDescription(String description)
	{
		myDescription = description;
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		seq.addComponent(new OCTET_STRING(myCustomizationID));
		seq.addComponent(new OCTET_STRING(myIcon));
		seq.addComponent(new UTF8String(myShortName));
		seq.addComponent(new UTF8String(myLongName));
		seq.addComponent(new UTF8String(myUrl));
		// The bitmap must come before the description; the other order would reach the order check
		// in decode.
		if (myBitmap != null)
			seq.addComponent(new OCTET_STRING(myBitmap));
		if (myDescription != null)
			seq.addComponent(new UTF8String(myDescription));
		
		return seq;
	}
	
	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		Enumeration enm = seq.getComponents();
		
		myCustomizationID = (byte[])(
				(OCTET_STRING)enm.nextElement()).getValue();
		
		myIcon = (byte[])(
				(OCTET_STRING)enm.nextElement()).getValue();
		
		myShortName = (String)(
				(UTF8String)enm.nextElement()).getValue();
		
		myLongName = (String)(
				(UTF8String)enm.nextElement()).getValue();
		
		myUrl = (String)(
				(UTF8String)enm.nextElement()).getValue();
		
		// Optional fields are cleared first, so a cookie without them decodes to nulls even when
		// the object is reused.
		myBitmap = null;
		myDescription = null;
		
		while(enm.hasMoreElements())
		{
			// Each leftover component is classified by type; anything that is neither an OCTET
			// STRING nor a UTF8String goes to code 2 with its type name.
			ASN1Object component = (ASN1Object)enm.nextElement();
			
			// An OCTET STRING after the five required fields can only be the bitmap.
			if (component.isA(ASN.OCTET_STRING))
			{
				// A bitmap after a description goes to code 0, and a second bitmap goes to code 1
				// with its name. For example, trailing elements OCTET STRING, UTF8String, OCTET
				// STRING reach this point with both fields set and take the code 0 branch.
				if (myDescription != null)
					MultipassType.throwCodingEx(0);
				else if (myBitmap != null)
					MultipassType.throwCodingEx(1,
							"bitmap");
				
				myBitmap = (byte[])((OCTET_STRING)component).getValue();
			}
			else if (component.isA(ASN.UTF8String))
			{
				// A second UTF8String after the description goes to code 1.
				if (myDescription != null)
					MultipassType.throwCodingEx(1,
							"description");
				
				myDescription = (String)((UTF8String)component).getValue();
			}
			else
				MultipassType.throwCodingEx(2,
						component.getAsnType().getName());
		}
	}
}
