package se.jalrelin.security.crlstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This class makes sure a CRL is valid before it is cached.
 *
 */

class CRLVerifier
{
  // Contains the CRL signers
  protected CRLTrustedStore myTrustedStore = null;

  // The name of the security provider.
  protected String mySecProvider = null;

  protected Logger myLog;

  public CRLVerifier() {}

  public void init(CRLStoreSettings settings) throws IOException
  {
    myLog = Logger.getLogger(this.getClass().getName());

    mySecProvider = settings.getSecurityProvider();
    // Trusted signers are read from this directory and each is logged with a running number
    // starting at 1.
    File trustedDir = settings.getTrustedStore();

    // Initialize the trusted CA store
    myTrustedStore = new CRLTrustedStore();

    myTrustedStore.loadFromDir(trustedDir);


    // Log the trusted CRL signers
    Iterator i = myTrustedStore.allCerts().iterator();
    int n = 1;
    myLog.info("Trusted CRL signers:");
    while (i.hasNext()) {
      X509Certificate cert = (X509Certificate) i.next();
      myLog.info("CRLSigner #"+(n++)+" " + cert.getSubjectDN().getName());
    }

  }


  /**
   * Asserts that a CRL is valid. Takes time skewing into account.
   *
   * @param crl  the CRL to assert
   * @param timeSkew  the number of seconds in which the CRL can be accepted if valid
   */
  public static void validateCRL(X509CRL crl, int timeSkew)
    throws CRLStoreException
  {
    Date now = new Date();
    // Converts seconds to milliseconds, for example 60 gives 60000. The int product overflows
    // above about 2147483 seconds.
    int timeSkewMillis = timeSkew * 1000;
    isValid(crl,
        new Date(now.getTime() + timeSkewMillis),
        new Date(now.getTime() - timeSkewMillis) );
  }

  /**
   * Asserts that a CRL is valid. No time skewing.
   *
   * @param crl  the CRL to assert
   */
  public static void validateCRL(X509CRL crl)
    throws CRLStoreException
  {
    // No tolerance: the next update must lie strictly after now.
    Date now = new Date();
    isValid(crl, now, now);
  }

  /**
   * Verifies that a CRL was signed by a trusted CRL signer.
   *
   * @param crl  the CRL to verify
   */
  public void verifyCRL(X509CRL crl)
    throws CRLStoreException
  {
    X509Certificate issuer = null;
    try {
        // Any lookup failure, including re-parsing the CRL, becomes CS_STORE.
        issuer = myTrustedStore.findIssuer(crl);
    } catch (Exception e) {
        throw new CRLStoreException(CRLStoreException.CS_STORE, "Errors looking up the CRL issuer.");
    }

    // No certificate in the trusted store matched by key identifier or by name.
    if (issuer == null) {
      throw new CRLStoreException(CRLStoreException.CS_CRL_NOT_TRUSTED, "The CRL issuer is not trusted.");
    }

    try {
      // Checks the signature with the issuer's public key through the configured provider. A bad
      // signature gives CS_CRL_SIGNATURE_INVALID and any other failure gives CS_UNSPECIFIED.
      crl.verify(issuer.getPublicKey(), mySecProvider);
    } catch (SignatureException se) {
      throw new CRLStoreException(CRLStoreException.CS_CRL_SIGNATURE_INVALID, "The CRL signature is invalid.");
    } catch (Exception e) {
      throw new CRLStoreException(CRLStoreException.CS_UNSPECIFIED, "Error verifying the CRL. " + e.getMessage());
    }
  }

  /**
   * Asserts that the next update of the CRL lies after the given time.
   */
  protected static void isValid(X509CRL crl, Date validUntil, Date validAfter)
    throws CRLStoreException
  {
    // Passes when the next update is strictly after validAfter. For example, with a 60 second skew
    // a CRL stays acceptable until 60 seconds past its next update.
    if (!validAfter.before(crl.getNextUpdate())) {
      throw new CRLStoreException(CRLStoreException.CS_CRL_TOO_OLD, "The CRL is too old.");
    }
  }

  public static void main(String [] args)
    throws Exception
  {
    new CRLVerifier();

    FileInputStream fis = new FileInputStream("c:/home/localdev/test/crls/testdata/crl_2.crl");
    iaik.x509.X509CRL crl = new iaik.x509.X509CRL(fis);
    fis.close();

    validateCRL(crl, 60);

    System.out.println("Valid");

  }

}
