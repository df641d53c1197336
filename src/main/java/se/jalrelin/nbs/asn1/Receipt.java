/*
 * Abstract base for receipt bodies; TYPE_CMS_RECEIPT is the index ReceiptChoice registers for
 * CmsReceipt.
 */
package se.jalrelin.nbs.asn1;

public abstract class Receipt extends MultipassTypedType {

    public static final int TYPE_CMS_RECEIPT = 0;
}
