/*
 * Wraps a PKCS#7 ContentInfo as the single element of an ASN.1 SEQUENCE, forming the
 * authentication response message body.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfo;

public class AuthenticationResponse 
extends MessageBody
{
	protected ContentInfo myResponse;
	
	protected AuthenticationResponse()
	{
		
	}
	
	public AuthenticationResponse(ContentInfo response)
	{
		setResponse(response);
	}
	
	public ContentInfo getResponse()
	{
		return myResponse;
	}
	
	public void setResponse(ContentInfo response)
	{
		myResponse = response;
	}
	
	public int getType()
	{
		return TYPE_AUTHENTICATION_RESPONSE;
	}
	
	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		
		try
		{
			// A ContentInfo parsing error is passed to MultipassType.throwCodingEx with code 7,
			// which keeps CodingException as the method's only checked exception.
			myResponse = new ContentInfo(seq.getComponentAt(0));
		}
		catch(PKCSParsingException ex)
		{
			MultipassType.throwCodingEx(7, ex.getMessage());
		}
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		try
		{
			// Encoding uses the same mapping: a PKCSException goes to throwCodingEx with code 7.
			seq.addComponent(myResponse.toASN1Object());
		}
		catch(PKCSException ex)
		{
			MultipassType.throwCodingEx(7, ex.getMessage());
		}
		
		return seq;
	}
}
