/*
 * Holds the status of one certificate as one of three int codes, 0 good, 1 revoked and 2 unknown,
 * which double as the context-specific tag numbers. decode picks the status from the tag of the
 * incoming object and, for revoked, builds a RevokedInfo from its content. toASN1Object maps the
 * status back to an implicitly tagged object, and for the revoked case it needs myRevoked set
 * first, by setRevoked or decode.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;

public class CertStatus implements ASN1Type {

    protected int myStatus;
    protected RevokedInfo myRevoked;
    public static final int theGood = 0;
    public static final int theRevoked = 1;
    public static final int theUnknown = 2;
    /**
     * Indexed by the status codes, so its order must stay good, revoked, unknown to match 0, 1, 2.
     */
    protected static final String[] theNames = { "good", "revoked", "unknown" };

    public CertStatus() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
     */
    public void decode(ASN1Object obj) throws CodingException {
        // The cast comes before the tag check, so an object that is not a CON_SPEC fails here
        // rather than reaching the "Invalid CHOICE" exception.
        CON_SPEC opt = (CON_SPEC) obj;
        if (obj.getAsnType().getTag() == theGood) {
            myStatus = theGood;
        }
        else if (obj.getAsnType().getTag() == theRevoked) {
            myRevoked = new RevokedInfo();
            // The implicitly tagged content may arrive either as one object or as an array of
            // components; in the array case a SEQUENCE is rebuilt from them so RevokedInfo can
            // decode it.
            Object value = opt.getValue();
            if (value instanceof ASN1Object) {
                myRevoked.decode((ASN1Object) value);
            }
            else if (value instanceof ASN1Object[]) {
                ConstructedType constructedTypeObject = new SEQUENCE();
                ASN1Object[] optRevocationComponents = (ASN1Object[]) value;
                // Copying stops at the first null entry, so the array is treated as filled only up
                // to that point.
                for (int i = 0; i < optRevocationComponents.length
                        && optRevocationComponents[i] != null; i++) {
                    constructedTypeObject.addComponent(optRevocationComponents[i]);
                }
                myRevoked.decode(constructedTypeObject);
            }

            myStatus = theRevoked;
        }
        else if (obj.getAsnType().getTag() == theUnknown) {
            myStatus = theUnknown;
        }
        else
            throw new CodingException("Invalid CHOICE in CertStatus: " + obj);
    }

    /**
     * Returns the RevokedInfo object for this CertStatus. If this is unset, null is
     * returned.
     */
    public RevokedInfo getRevokedInfo() {
        return myRevoked;
    }

    /**
     * Returns the status of this CertStatus object.
     */
    public int getStatus() {
        return myStatus;
    }

    /**
     * Sets this CertStatus to Good.
     */
    public void setGood() {
        // myRevoked is left as is, so after setRevoked then setGood, toString still prints the
        // earlier RevokedInfo.
        myStatus = theGood;
    }

    /**
     * Sets this CertStatus to Revoked. The RevokedInfo object shall be set at the same
     * time.
     */
    public void setRevoked(RevokedInfo revokedInfo) {
        myRevoked = revokedInfo;
        myStatus = theRevoked;
    }

    /**
     * Sets this CertStatus to Unknown.
     */
    public void setUnknown() {
        myStatus = theUnknown;
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() throws CodingException {
        CON_SPEC ret = null;

        // For good and unknown, a failure while creating the NULL content is dropped, and the
        // method then returns null.
        if (getStatus() == CertStatus.theGood) {
            try {
                ret = new CON_SPEC(CertStatus.theGood, ASN.create(ASN.NULL), true);
            }
            catch (Exception e) {
            }
        }
        else if (getStatus() == CertStatus.theRevoked) {
            // Needs myRevoked to be non-null, as set by setRevoked or decode.
            ret = new CON_SPEC(CertStatus.theRevoked, myRevoked.toASN1Object(), true);
        }
        else if (getStatus() == CertStatus.theUnknown) {
            try {
                ret = new CON_SPEC(CertStatus.theUnknown, ASN.create(ASN.NULL), true);
            }
            catch (Exception e) {
            }
        }
        else
            throw new CodingException("Invalid status in CertStatus (toASN1Object) "
                    + getStatus());

        return ret;
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();

        // myStatus indexes theNames directly, unlike getCertStatusString, which checks the range
        // first.
        ret.append("status = " + theNames[myStatus]);
        if (myRevoked != null) {
            ret.append("revokedInfo = " + myRevoked.toString());
        }
        return ret.toString();
    }

    /**
     * Out-of-range codes such as -1 or 3 give "Unknown" with a capital U, while code 2 gives
     * "unknown".
     */
    public static String getCertStatusString(int certStatus) {
        if (certStatus < 0 || certStatus >= theNames.length)
            return "Unknown";
        else
            return theNames[certStatus];
    }

}
