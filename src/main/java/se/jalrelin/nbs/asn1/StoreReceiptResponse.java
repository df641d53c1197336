/*
 * Message body reporting whether a receipt was stored, encoded as SEQUENCE { BOOLEAN }. Unlike the
 * optional flag in SignatureResponse, this BOOLEAN is always written, so both true and false
 * appear on the wire.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;

public class StoreReceiptResponse extends MessageBody {

    protected StoreReceiptResponse() {
    }

    public StoreReceiptResponse(boolean receiptStored) {
	myReceiptStored = receiptStored;
    }

    public boolean getReceiptStored() {
	return myReceiptStored;
    }

    public void setReceiptStored(boolean receiptStored) {
	myReceiptStored = receiptStored;
    }

    public int getType() {
	return TYPE_STORE_RECEIPT_RESPONSE;
    }

    protected boolean myReceiptStored;

    public void decode(ASN1Object in)
      throws CodingException {
	ConstructedType aSeq = (SEQUENCE) in;

	// The BOOLEAN is required at position 0; a component of any other type fails the cast.
	myReceiptStored = ((Boolean) ((BOOLEAN) aSeq.getComponentAt(0)).getValue()).booleanValue();
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();

	// Written even when false, because decode always expects this component.
	aSeq.addComponent(new BOOLEAN(myReceiptStored));
	return aSeq;
    }
}
