package se.jalrelin.security.crlstore;

/**
 * This exception is thrown if the CRLStore encounters an error.
 *
 */
public class CRLStoreException extends Exception
{

  // CRLStoreException constants
  public static final int CS_UNSPECIFIED = 0;
  /**
   * CS_CONFIG comes from init and the settings checks. CS_STORE comes from loading, storing or
   * issuer lookup. The rest come from signature and time checks.
   */
  public static final int CS_CONFIG = 1;
  public static final int CS_STORE = 2;
  public static final int CS_CRL_NOT_TRUSTED = 3;
  public static final int CS_CRL_TOO_OLD = 4;
  public static final int CS_CRL_SIGNATURE_INVALID = 5;

  protected int myCode;

  /**
   * Constructs a CRLStoreException
   */
  public CRLStoreException(int code, String msg)
  {
    super(msg);
      myCode = code;
  }


    public int getCode()
    {
        return (myCode);
    }

}
