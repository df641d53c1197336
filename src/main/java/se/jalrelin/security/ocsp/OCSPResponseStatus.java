package se.jalrelin.security.ocsp;

import iaik.asn1.ENUMERATED;

/**
 * An ENUMERATED limited to 0..6, with 4 rejected.
 */
public class OCSPResponseStatus extends ENUMERATED {
    public static final int theSuccessful = 0;
    public static final int theMalformedRequest = 1;
    public static final int theInternalError = 2;
    public static final int theTryLater = 3;
    public static final int theNotUsed = 4;
    public static final int theSigRequired = 5;
    public static final int theUnauthorized = 6;

    /**
     * Indexed by status value, so the order must match the constants above.
     */
    public final static String [] theResponses = {
        "Successful(0)",
        "MalformedRequest(1)",
        "InternalError(2)",
        "TryLater(3)",
        "Invalid(4)",
        "SigRequired(5)",
        "Unauthorized(6)"
    };
    /**
     * Create new OCSPResponseStatus.
     */
    public OCSPResponseStatus() {
        super();
    }
    /**
     * Create new OCSPResponseStatus.
     * @param status the value of the status
     */
    public OCSPResponseStatus(int status) {
        super(status);
    }
    /**
     * Create new OCSPResponseStatus from enumerated.
     * @param status
     */
    public OCSPResponseStatus(ENUMERATED status) {
        setValue((Integer)status.getValue()); 
    }
    /**
     * Set value. (see base class)
     */
    public void setValue(Integer value) {
        int intval = value.intValue();
        // For example 6 passes, while 4, 7 and -1 throw. A null value fails on unboxing.
        if ((intval < 0) || (intval > 6) || (intval == theNotUsed)) {
            throw new RuntimeException("Invalid OCSPResponseStatus.");
        }
        super.setValue(value);
    }
    /**
     * String representation.
     * @return String representation
     */
    public String toString() {
        return theResponses[(((Integer)super.getValue()).intValue())];
    }
    /**
     * Status int value.
     * @return int value for this object
     */
    public int intValue() {
        return ((Integer)super.getValue()).intValue();
    }
    /**
     * Return string representation of response status for given id.
     * @param id the id. of the response status.
     * @return String representation of response status
     */
    public static String getResponseStatusString(int id) {
        if (id < 0 || id >= theResponses.length) {
            return "Unknown";
        }
        return theResponses[id];
    }
}
