/*
 * Carries client header fields, a software version string and a platform identifier, encoded as a
 * SEQUENCE of two UTF8String elements in that order.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

public class ClientFields
extends HeaderFields
{
	protected String mySwVersion;
	
	protected String myPlatformID;
	
	/**
	 * Empty instance left for decode to fill.
	 */
	protected ClientFields()
	{
		
	}
	
	public ClientFields(String swVersion, String platformID)
	{
		setSwVersion(swVersion);
		setPlatformID(platformID);
	}
	
	public String getSwVersion()
	{
		return mySwVersion;
	}
	
	public String getPlatformID()
	{
		return myPlatformID;
	}
	
	public void setSwVersion(String swVersion)
	{
		mySwVersion = swVersion;
	}
	
	public void setPlatformID(String platformID)
	{
		myPlatformID = platformID;
	}
	
	public int getType()
	{
		return TYPE_CLIENT_FIELDS;
	}
	
	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		
		// decode depends on position: element 0 is the version and element 1 is the platform ID,
		// matching toASN1Object, so swapping either side swaps the values.
		mySwVersion = (String)(
				(UTF8String)seq.getComponentAt(0)).getValue();
		myPlatformID = (String)(
				(UTF8String)seq.getComponentAt(1)).getValue();
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		seq.addComponent(new UTF8String(mySwVersion));
		seq.addComponent(new UTF8String(myPlatformID));
		
		return seq;
	}
}
