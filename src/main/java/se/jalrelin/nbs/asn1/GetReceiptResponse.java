/*
 * Message body carrying an array of Receipt objects. It is encoded as a SEQUENCE that wraps a
 * single inner SEQUENCE, whose elements are the receipts, each encoded through ReceiptChoice.
 * decode and toASN1Object walk that inner list in array order.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class GetReceiptResponse
  extends MessageBody
{
  protected Receipt[] myReceipts;

  protected GetReceiptResponse()
  {
  }

  public GetReceiptResponse(Receipt[] receipt)
  {
    setReceipts(receipt);
  }

  public Receipt[] getReceipts()
  {
    return myReceipts;
  }

  public void setReceipts(Receipt[] receipt)
  {
    myReceipts = receipt;
  }

  public int getType()
  {
    return TYPE_GET_RECEIPT_RESPONSE;
  }

  public void decode(ASN1Object asn1Object) throws CodingException
  {
    SEQUENCE seq = (SEQUENCE) asn1Object;
    // Steps into the inner list, since the outer SEQUENCE only wraps it. An empty inner list
    // yields a zero-length array, not null.
    seq = (SEQUENCE) seq.getComponentAt(0);

    myReceipts = new Receipt[seq.countComponents()];
    TaggedChoice choice = ReceiptChoice.getInstance();
    for (int i = 0; i < myReceipts.length; i++) {
      CON_SPEC conspec = (CON_SPEC) seq.getComponentAt(i);
      myReceipts[i] = (Receipt) choice.decode(conspec);
    }
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();
    SEQUENCE receipts = new SEQUENCE();

    TaggedChoice choice = ReceiptChoice.getInstance();
    // myReceipts must be non-null here. An empty array gives an empty inner SEQUENCE.
    for (int i = 0; i < myReceipts.length; i++) {
      ASN1Object asn1Object = choice.encode(myReceipts[i]);
      receipts.addComponent(asn1Object);
    }
    seq.addComponent(receipts);

    return seq;
  }
}
