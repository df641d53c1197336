/*
 * Keeps certificates in a map keyed by alias, re-parsing each from its DER encoding into IAIK's
 * certificate type when it is added; aliases() and getCertificate() read that same map.
 */
package se.jalrelin.net.ssl.impl;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;

import se.jalrelin.net.ssl.TrustManager;

/**
 * This class implements the IAIK trust manager class.
 *
 */
public class TrustManagerIAIK implements TrustManager {

  protected HashMap myCerts = new HashMap();

  protected TrustManagerIAIK() {
  }

  protected void addCertificate(String alias, X509Certificate cert) {
    iaik.x509.X509Certificate iaikcrt = null;
    try {
        iaikcrt = new iaik.x509.X509Certificate(cert.getEncoded());
    } catch (Exception e) {
    }
    // If re-parsing threw, the alias is still stored but maps to null, so getCertificate returns
    // null for it.
    myCerts.put(alias, iaikcrt);
 
  }

  protected Iterator aliases()
  {
    return myCerts.keySet().iterator();
  }

  protected X509Certificate getCertificate(String alias)
  {
    return (X509Certificate) myCerts.get(alias);
  }
}
