/*
 * Holds receipt contents: three required strings (receipt data, service ID, service type), an
 * optional user signature as a PKCS#7 ContentInfo and an optional nested CmsReceipt. They encode
 * as three UTF8String elements followed by context tags [0] for the signature and [1] for the
 * receipt, each implicitly tagged over its SEQUENCE. decode reads the strings by position, then
 * checks the order and uniqueness of the optional tags.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfo;

import java.util.Enumeration;

public class CmsReceiptContents
extends MultipassType
{
	protected String myReceiptData;
	
	protected String myServiceID;
	
	protected String myServiceType;
	
	protected ContentInfo myUserSignature = null;
	
	protected CmsReceipt myReceipt = null;
	
	protected CmsReceiptContents()
	{
		
	}
	
	/**
	 * Builds the object from DER bytes by parsing them with DerCoder and handing the result to
	 * decode.
	 */
	public CmsReceiptContents(byte[] encoded)
	throws CodingException
	{
		decode(DerCoder.decode(encoded));
	}
	
	public CmsReceiptContents(
			String receiptData, String serviceID, String serviceType)
	{
		setReceiptData(receiptData);
		setServiceID(serviceID);
		setServiceType(serviceType);
	}
	
	public CmsReceiptContents(String receiptData, String serviceID,
			String serviceType, ContentInfo userSignature)
	{
		this(receiptData, serviceID, serviceType);
		setUserSignature(userSignature);
	}
	
	public CmsReceiptContents(String receiptData, String serviceID,
			String serviceType, CmsReceipt receipt)
	{
		this(receiptData, serviceID, serviceType);
		setReceipt(receipt);
	}
	
	public CmsReceiptContents(String receiptData, String serviceID,
			String serviceType, ContentInfo userSignature, CmsReceipt receipt)
	{
		this(receiptData, serviceID, serviceType);
		setUserSignature(userSignature);
		setReceipt(receipt);
	}
	
	public String getReceiptData()
	{
		return myReceiptData;
	}
	
	public String getServiceID()
	{
		return myServiceID;
	}
	
	public String getServiceType()
	{
		return myServiceType;
	}
	
	public ContentInfo getUserSignature()
	{
		return myUserSignature;
	}
	
	public CmsReceipt getReceipt()
	{
		return myReceipt;
	}
	
	public void setReceiptData(String receiptData)
	{
		myReceiptData = receiptData;
	}
	
	public void setServiceID(String serviceID)
	{
		myServiceID = serviceID;
	}
	
	public void setServiceType(String serviceType)
	{
		myServiceType = serviceType;
	}
	
	public void setUserSignature(ContentInfo userSignature)
	{
		myUserSignature = userSignature;
	}
	
	public void setReceipt(CmsReceipt receipt)
	{
		myReceipt = receipt;
	}
	
	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		Enumeration enm = seq.getComponents();
		
		myReceiptData = (String)((UTF8String)enm.nextElement()).getValue();
		
		myServiceID = (String)((UTF8String)enm.nextElement()).getValue();
		
		myServiceType = (String)((UTF8String)enm.nextElement()).getValue();
		
		// Both optional fields are cleared before the loop, so values left over from an earlier
		// decode cannot carry into this result.
		myUserSignature = null;
		
		myReceipt = null;
		
		while(enm.hasMoreElements())
		{
			CON_SPEC cs = (CON_SPEC)enm.nextElement();
			int tag = cs.getAsnType().getTag();
			
			// [0] userSignature
			if (tag == 0)
			{
				// Checks order and uniqueness: a [0] after a [1] goes to code 0, and a second [0]
				// goes to code 1 with its name. For example, input of [1] then [0] reaches this
				// check with myReceipt already set.
				if (myReceipt != null)
					MultipassType.throwCodingEx(0);
				else if (myUserSignature != null)
					MultipassType.throwCodingEx(
							1,
							"userSignature");
				
				// Encoding uses implicit tagging, so the context tag replaced the SEQUENCE tag;
				// forcing SEQUENCE here lets getValue return the value as one.
				cs.forceImplicitlyTagged(ASN.SEQUENCE);
				SEQUENCE userSigSeq = (SEQUENCE)cs.getValue();
				try
				{
					myUserSignature = new ContentInfo(userSigSeq);
				}
				catch(PKCSParsingException ex)
				{
					MultipassType.throwCodingEx(
							7, ex.getMessage());
				}
			}
			// [1] receipt
			else if (tag == 1)
			{
				// A second [1] goes to code 1 with the tag number; a [1] may follow a [0] but may
				// not repeat.
				if (myReceipt != null)
					MultipassType.throwCodingEx(1, tag);
				
				cs.forceImplicitlyTagged(ASN.SEQUENCE);
				SEQUENCE receiptSeq = (SEQUENCE)cs.getValue();
				myReceipt = new CmsReceipt();
				myReceipt.decode(receiptSeq);
			}
			else
			{
				// Any context tag other than 0 or 1 goes to code 3 with that tag.
				MultipassType.throwCodingEx(3,
						tag);
			}
		}
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		seq.addComponent(new UTF8String(myReceiptData));
		seq.addComponent(new UTF8String(myServiceID));
		seq.addComponent(new UTF8String(myServiceType));
		
		// Optional fields are written only when set, and always [0] before [1], which is the order
		// decode checks for.
		if (myUserSignature != null)
		{
			try
			{
				ASN1Object userSigSeq = myUserSignature.toASN1Object();
				// The true flag selects implicit tagging, which decode undoes with
				// forceImplicitlyTagged.
				seq.addComponent(new CON_SPEC(
						0,
						userSigSeq, true));
			}
			catch (PKCSException ex)
			{
				MultipassType.throwCodingEx(
						7, ex.getMessage());
			}
		}
		
		if (myReceipt != null)
		{
			seq.addComponent(new CON_SPEC(
					1,
					myReceipt.toASN1Object(), true));
		}
		
		return seq;
	}
}
