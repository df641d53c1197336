/*
 * Message body that passes on a receipt to be stored, encoded as a SEQUENCE whose only component
 * is a context-tagged choice. ReceiptChoice maps the tag to a Receipt subclass, and CmsReceipt is
 * the only type it registers.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;

public class StoreReceiptRequest extends MessageBody {

    protected StoreReceiptRequest() {
    }

    public StoreReceiptRequest(Receipt receipt) {
	setReceipt(receipt);
    }

    public Receipt getReceipt() {
	return myReceipt;
    }

    public void setReceipt(Receipt receipt) {
	myReceipt = receipt;
    }

    public int getType() {
	return TYPE_STORE_RECEIPT_REQUEST;
    }

    protected Receipt myReceipt;

    public void decode(ASN1Object in)
      throws CodingException {
	ConstructedType aSeq = (SEQUENCE) in;
	CON_SPEC cSpec = (CON_SPEC) aSeq.getComponentAt(0);

	// The tag of the first component picks the concrete receipt class through ReceiptChoice.
	myReceipt = (Receipt) ReceiptChoice.getInstance().decode(cSpec);
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();

	// myReceipt must be set; ReceiptChoice wraps it in the tag that belongs to its type.
	aSeq.addComponent(ReceiptChoice.getInstance().encode(myReceipt));
	return aSeq;
    }
}
