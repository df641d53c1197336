package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;

public class ReceiptChoice extends TaggedChoice {

    private ReceiptChoice()
      throws CodingException {
        // CmsReceipt is looked up by name once and cached in cmsReceiptClass. If the class is
        // missing, this fails as NoClassDefFoundError rather than a checked exception.
        registerType(0, ASN.SEQUENCE, cmsReceiptClass == null ? (cmsReceiptClass = classForName("se.jalrelin.nbs.asn1.CmsReceipt")) : cmsReceiptClass);
    }

    public static ReceiptChoice getInstance()
      throws CodingException {
        if (ourInstance == null) {
            ourInstance = new ReceiptChoice();
        }
        return ourInstance;
    }

    protected static ReceiptChoice ourInstance;

    static Class cmsReceiptClass;
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
