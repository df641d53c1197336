/*
 * Maps the CMS receipt type index, carried as a SEQUENCE, to CmsReceipt so tagged receipt fields
 * can be decoded and encoded.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;

public class ReceiptChoice extends TaggedChoice {

    private ReceiptChoice()
      throws CodingException {
        registerType(Receipt.TYPE_CMS_RECEIPT, ASN.SEQUENCE, CmsReceipt.class);
    }

    public static ReceiptChoice getInstance()
      throws CodingException {
        // Built on the first call; later calls return that same instance, already set up by its
        // constructor.
        if (ourInstance == null) {
            ourInstance = new ReceiptChoice();
        }
        return ourInstance;
    }

    protected static ReceiptChoice ourInstance;
}
