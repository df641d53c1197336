/*
 * Reads a stream that must hold exactly one X.509 certificate and wraps it as a certificate entry;
 * an empty stream or one with several certificates fails with an IOException.
 */
package se.jalrelin.security.store;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

/**
 * KeyStoreEntryFactory for X.509 certificates.
 */
class X509EntryFactory extends FileEntryFactory {

  protected X509EntryFactory() {
    super();
  }

  public KeyStoreEntry  loadEntry(InputStream inStream, char[] keyPass) throws IOException, CertificateException {
    Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(inStream);
    Certificate cert = null;

    // The first certificate is kept and a second one throws, so a stream holding two certificates
    // fails instead of quietly losing one.
    for (Iterator it = certs.iterator(); it.hasNext(); ) {
      if (null == cert)
        cert = (Certificate)it.next();
      else
        throw new IOException("Multiple certificates found");
    }
    if (null == cert)
      throw new IOException("No certificates found");

    return(new CertificateEntry(cert));
  }

}
