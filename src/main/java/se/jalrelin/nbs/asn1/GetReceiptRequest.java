/*
 * Message body holding ReceiptHints, encoded as a one-element ASN.1 SEQUENCE. decode rebuilds the
 * hints from the first component, and toASN1Object wraps the hints' own encoding.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class GetReceiptRequest
  extends MessageBody
{
  protected ReceiptHints myReceiptHints;

  protected GetReceiptRequest()
  {
  }

  public GetReceiptRequest(ReceiptHints receiptHints)
  {
    setReceiptHints(receiptHints);
  }

  public ReceiptHints getReceiptHints()
  {
    return myReceiptHints;
  }

  public void setReceiptHints(ReceiptHints receiptHints)
  {
    myReceiptHints = receiptHints;
  }

  public int getType()
  {
    return TYPE_GET_RECEIPT_REQUEST;
  }

  public void decode(ASN1Object asn1Object) throws CodingException
  {
    SEQUENCE seq = (SEQUENCE) asn1Object;

    myReceiptHints = new ReceiptHints();
    // Only component 0 is read, and any extra components in the SEQUENCE are ignored.
    myReceiptHints.decode(seq.getComponentAt(0));
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();

    // myReceiptHints must be set first, because the protected constructor leaves it null.
    seq.addComponent(myReceiptHints.toASN1Object());

    return seq;
  }
}
