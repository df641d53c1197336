package se.jalrelin.nbs.sdk;

/**
 * Signalling problems during NBS operations.
 */
public class NBSException extends Exception {
    /**
     * Codes fall into bands: client codes from 0 to 99, client-library codes from 100, server
     * codes from 200, with 300 as the upper end. ERROR_UNKNOWN (-1) lies outside every band.
     */
    static final int ERROR_BEGIN = 0;

    static final int ERROR_SRVCLNT_OFFSET    = 100;

    static final int ERROR_SRVCLNT_INTERNAL_OFFSET   = 150;

    static final int ERROR_SRV_OFFSET        = 200;

    static final int ERROR_SRV_INTERNAL_OFFSET = 250;

    static final int ERROR_END = 300;


    /** Unkown error - there is a bug if this should happen. */
    public static final int ERROR_UNKNOWN = -1;

    /** Internal error in NBS client library. */
    public static final int ERROR_CLNT_INTERNAL = ERROR_BEGIN + 0;

    /**
     * Each code is its band's offset plus an index. For example, ERROR_SRV_CERT_EXPIRED is 200 + 6
     * = 206, and server codes currently run up to 214.
     */
    public static final int ERROR_CLNT_CANCEL = ERROR_BEGIN + 1;

    /** Client and server not configured to use the same version of NBS. */
    public static final int ERROR_CLNT_MSG_VERSION = ERROR_BEGIN + 2;

    /** Unable to find the private key for text decryption. */
    public static final int ERROR_CLNT_NO_KEY = ERROR_BEGIN + 3;

    /** Unable to find receipt return certificate. */
    public static final int ERROR_CLNT_NO_RECEIPT = ERROR_BEGIN + 4;

    /**
     * Unable to find a working certificate chain for this certificate:
     * <ol>
     * <li>The specified trusted CA certificates are not sufficient in
     * number and trust level to anchor the chain of certificates
     * issued to the client.</li>
     * <li>Missing intermediate/CA certificates to complete the chain.</li>
     * </ol>
     */
    public static final int ERROR_CLNT_NO_CHAIN = ERROR_BEGIN + 5;

    /** Algorithm not supported. */
    public static final int ERROR_CLNT_ALG_NOT_SUPP = ERROR_BEGIN + 6;

    /** Server does not support receipts. */
    public static final int ERROR_CLNT_RECEIPT_NOT_SUPP = ERROR_BEGIN + 7;

    /** NBS Client Library runtime internal error. */
    public static final int ERROR_SRVCLNT_INTERNAL = ERROR_SRVCLNT_OFFSET + 0;

    /**
     * NBS Client Library configuration error at run time.
     * This applies to problems when running a
     * program that uses the NBS Client Library
     */
    public static final int ERROR_SRVCLNT_CONFIG = ERROR_SRVCLNT_OFFSET + 1;

    /** NBS Client Library can not connect to server. */
    public static final int ERROR_SRVCLNT_SERVER_UNAVAILABLE = ERROR_SRVCLNT_OFFSET + 2;

    /** NBS Client Library was supplied with an invalid parameter. */
    public static final int ERROR_SRVCLNT_BAD_PARAMETER = ERROR_SRVCLNT_OFFSET + 3;

    /** Internal error in NBS server. */
    public static final int ERROR_SRV_INTERNAL = ERROR_SRV_OFFSET + 0;

    /** Server configuration error. */
    public static final int ERROR_SRV_CONFIG = ERROR_SRV_OFFSET + 1;
    /**
     * Client and server not configured to use the same version of NBS.
     */
    public static final int ERROR_SRV_MSG_VERSION = ERROR_SRV_OFFSET + 2;

    /** Misc CMS problems. */
    public static final int ERROR_SRV_CMS_ISSUE = ERROR_SRV_OFFSET + 3;
    /**
     * CMS communication error.
     */
    public static final int ERROR_SRV_CMS_COMM = ERROR_SRV_OFFSET + 4;

    /** Client certificate not yet valid. */
    public static final int ERROR_SRV_CERT_NOT_YET_VALID = ERROR_SRV_OFFSET + 5;

    /**
     * Client certificate expired.
     */
    public static final int ERROR_SRV_CERT_EXPIRED = ERROR_SRV_OFFSET + 6;
    /**
     * Client certificate revoked.
     */
    public static final int ERROR_SRV_CERT_REVOKED = ERROR_SRV_OFFSET + 7;
    /**
     * Client certificate is bad or bogus.
     */
    public static final int ERROR_SRV_CERT_SIG_INVALID = ERROR_SRV_OFFSET + 8;
    /**
     * CA certificate not found for user certificate.
     */
    public static final int ERROR_SRV_NO_CA = ERROR_SRV_OFFSET + 9;
    /**
     * Transaction signature bogus.
     */
    public static final int ERROR_SRV_SIG_INVALID = ERROR_SRV_OFFSET + 10;
    /**
     * Data to be signed is bad.
     */
    public static final int ERROR_SRV_BAD_TBS = ERROR_SRV_OFFSET + 11;
    /**
     * Certificate fails policy checks.
     */
    public static final int ERROR_SRV_CERT_POLICY = ERROR_SRV_OFFSET + 12;

    /**
     * Internal information that signalling that the server should continue
     * control loop.<br>
     * Applications must NEVER see this code.
     */
    public static final int ERROR_SRV_CMS_CONTINUE = ERROR_SRV_OFFSET + 13;

    /**
     * Error in configuration or functionality of client software (Browser).
     */
    public static final int ERROR_SRV_BROWSER = ERROR_SRV_OFFSET + 14;

    /**
     * Creates an exception with an unknown error code.
     */
    public NBSException() {
        // The message is an empty string, not null, so getMessage returns "".
        super("");
        myCode = ERROR_UNKNOWN;
    }


    /**
     * Creates an exception with a specified error code.
     *
     * @param code error code.
     */
    public NBSException(int code) {
        super("");
        myCode = code;
    }


    /**
     * Creates an exception with a specified error code and diagnostics.
     *
     * @param code error code.
     * @param msg string describing the error.
     */
    public NBSException(int code, String msg) {
        // msg becomes the Exception message returned by getMessage.
        super(msg);
        myCode = code;
    }


    /**
     * Gets the error code of this NBS exception.
     *
     * @return error code.
     */
    public int getCode() {
        return myCode;
    }


    /**
     * Set only by the constructors; no setter exists.
     */
    protected int myCode;
}
