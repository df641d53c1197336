/*
 * Pairs a version number with a PKCS#7 ContentInfo that holds signed receipt contents, encoded as
 * a two-element SEQUENCE of INTEGER then ContentInfo. In both directions, PKCS exceptions from the
 * library are routed to MultipassType.throwCodingEx with code 7, so the methods declare only
 * CodingException.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfo;

import java.math.BigInteger;

public class CmsReceipt 
extends Receipt
{
	protected int myVersion;
	
	protected ContentInfo mySignedReceiptContents;
	
	/**
	 * Empty instance that CmsReceiptContents.decode creates before it calls decode.
	 */
	protected CmsReceipt()
	{
		
	}
	
	public CmsReceipt(int version, ContentInfo signedReceiptContents)
	{
		setVersion(version);
		setSignedReceiptContents(signedReceiptContents);
	}
	
	public int getVersion()
	{
		return myVersion;
	}
	
	public ContentInfo getSignedReceiptContents()
	{
		return mySignedReceiptContents;
	}
	
	public void setVersion(int version)
	{
		myVersion = version;
	}
	
	public void setSignedReceiptContents(ContentInfo signedReceiptContents)
	{
		mySignedReceiptContents = signedReceiptContents;
	}
	
	public int getType()
	{
		return TYPE_CMS_RECEIPT;
	}
	
	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		
		myVersion = ((BigInteger)(
				(INTEGER)seq.getComponentAt(0)).getValue()).intValue();
		
		// The ContentInfo is parsed into a local first, and the field is assigned only after the
		// try block completes.
		ContentInfo signedReceiptContents = null;
		try
		{
			signedReceiptContents = new ContentInfo(seq.getComponentAt(1));
		}
		catch(PKCSParsingException ex)
		{
			MultipassType.throwCodingEx(7,
					ex.getMessage());
		}
		
		mySignedReceiptContents = signedReceiptContents;
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		// The version goes first, matching the position decode reads it from.
		seq.addComponent(new INTEGER(myVersion));
		
		try
		{
			seq.addComponent(mySignedReceiptContents.toASN1Object());
		}
		catch(PKCSException ex)
		{
			MultipassType.throwCodingEx(7,
					ex.getMessage());
		}
		
		return seq;
	}
}
