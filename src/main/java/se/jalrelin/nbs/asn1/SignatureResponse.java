/*
 * Message body returning a PKCS#7 ContentInfo plus an optional wants-receipt flag. It is encoded
 * as SEQUENCE { ContentInfo, BOOLEAN OPTIONAL }. The BOOLEAN is written only when true, and decode
 * treats its absence as false. PKCS parsing and encoding exceptions are passed to throwCodingEx
 * with code 7 and their message.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfo;

public class SignatureResponse extends MessageBody {

    protected SignatureResponse() {
    }

    public SignatureResponse(ContentInfo response) {
	setResponse(response);
    }

    public SignatureResponse(ContentInfo response, boolean wantsReceipt) {
	this(response);
	setWantsReceipt(wantsReceipt);
    }

    public ContentInfo getResponse() {
	return myResponse;
    }

    public boolean getWantsReceipt() {
	return myWantsReceipt;
    }

    public void setResponse(ContentInfo response) {
	myResponse = response;
    }

    public void setWantsReceipt(boolean wantsReceipt) {
	myWantsReceipt = wantsReceipt;
    }

    public int getType() {
	return TYPE_SIGNATURE_RESPONSE;
    }

    protected ContentInfo myResponse;

    protected boolean myWantsReceipt = false;

    public void decode(ASN1Object in)
      throws CodingException {
	ConstructedType aSeq = (SEQUENCE) in;

	try {
	    // ContentInfo parses the first component directly; a parse failure is reported as code 7.
	    myResponse = new ContentInfo(aSeq.getComponentAt(0));
	}
	catch (PKCSParsingException pkcspe) {
	    throwCodingEx(7, pkcspe.getMessage());
	}

	if (aSeq.countComponents() > 1) {
	    // Any second component is read as the BOOLEAN, so an explicit FALSE decodes the same as an
	    // absent one.
	    myWantsReceipt = ((Boolean) ((BOOLEAN) aSeq.getComponentAt(1)).getValue()).booleanValue();
	}
	else {
	    myWantsReceipt = false;
	}
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();

	try {
	    aSeq.addComponent(myResponse.toASN1Object());
	}
	catch (PKCSException pkcspe) {
	    throwCodingEx(7, pkcspe.getMessage());
	}

	// Writing false would also decode as false, so leaving it out keeps the same value with fewer
	// bytes.
	if (myWantsReceipt) {
	    aSeq.addComponent(new BOOLEAN(myWantsReceipt));
	}
	return aSeq;
    }
}
