package se.jalrelin.nbs.server.validation;

import se.jalrelin.security.crlstore.CRLStoreException;

/**
 * CRL error carrying one of the numeric codes below.
 */
class CRLException extends CRLStoreException
{
    // Error codes
    // -------------------------------------------------------------

    //
    // Internal errors
    //
    public static final int C_UNSPECIFIED       = 0;
    public static final int C_CONFIG            = 101;
    //
    // Problems at CRL retrieval
    //
    public static final int C_NO_CRL            = 102;
    public static final int C_CERT_REVOKED      = 103;
    /**
     * Used by CRLFetcher.init when a fetcher cannot be set up.
     */
    public static final int C_FETCHER           = 104;

    /**
     * Constructor
     * @param aCode Error code
     * @param aMessage Error message
     */
    public CRLException(int aCode, String aMessage)
    {
        super(aCode, aMessage);
    }

    /**
     * Constructor
     * @param aStoreException The base  error
     */
    public CRLException(CRLStoreException aStoreException)
    {
        // Copies only the code and the message from the store exception.
        super(aStoreException.getCode(), aStoreException.getMessage());
    }
}
