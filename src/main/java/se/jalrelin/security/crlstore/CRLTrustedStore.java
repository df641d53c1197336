package se.jalrelin.security.crlstore;

import iaik.asn1.structures.Name;
import iaik.utils.CryptoUtils;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import se.jalrelin.security.store.X509CertificateStore;

/**
 * This class contains a trusted store of CRL signers.
 * Method findIssuer() is used by the CRL store to determine if
 * a CRL is trusted and can be used.
 *
 */

class CRLTrustedStore extends X509CertificateStore
{

  public CRLTrustedStore() {}

  /**
   * Returns the X509v3 certificate of the issuer.
   *
   * @param   crl  the CRL
   */
  public X509Certificate findIssuer(X509CRL crl)
      throws Exception
    {
        // Re-parses the CRL with IAIK so its extensions and encoded issuer name can be read.
        return findIssuer(new iaik.x509.X509CRL(crl.getEncoded()));
    }

  /**
   * Returns the X509v3 certificate of the issuer of a IAIK-X509-CRL.
   *
   * @param   crl  the IAIK CRL
   * @return null if no issuer can be found, the X509 certficate, otherwise.
   */
  public iaik.x509.X509Certificate findIssuer(iaik.x509.X509CRL crl)
    throws Exception
  {
    boolean found = false;
    iaik.x509.X509Certificate cert = null;

    // Null when the CRL carries no authority key identifier.
    AuthorityKeyIdentifier authKeyID = (AuthorityKeyIdentifier)
      crl.getExtension(AuthorityKeyIdentifier.oid);
    byte[] name = ((Name)crl.getIssuerDN()).getEncoded();

    // get all entries
    Iterator it = allCerts().iterator();
    // go through all entries until we find a match
    while (it.hasNext())
    {
      cert = (iaik.x509.X509Certificate) it.next();
      SubjectKeyIdentifier subjKeyID =
        (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);
      // Key identifiers are compared only when both the CRL and this certificate have one.
      // Otherwise the certificate's encoded subject name must match the CRL's encoded issuer name
      // byte for byte.
      if ((null != authKeyID) && (null != subjKeyID))
      {
        byte[] keyId =  subjKeyID.get();
        if (CryptoUtils.equalsBlock(authKeyID.getKeyIdentifier(), keyId))
        {
          found = true;
          // The first match wins, in the order allCerts returns the certificates.
          break;
        }
      }
      else
      {
        if (CryptoUtils.equalsBlock(((Name)cert.getSubjectDN()).getEncoded(), name))
        {
          found = true;
          break;
        }
      }
    }

    // cert still holds the last certificate examined, so the flag decides the result.
    if (!found)
    {
      return null;
    }

    return cert;
  }
}
