/*
 * Collects the X.509 certificate entries of a key store into one IAIK-style trust manager, keyed
 * by alias, and skips key entries. engineGetTrustManagers returns that single manager in a
 * one-element array.
 */
package se.jalrelin.net.ssl.impl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import se.jalrelin.net.ssl.TrustManager;
import se.jalrelin.net.ssl.TrustManagerFactorySpi;

public class TrustManagerFactoryIAIK extends TrustManagerFactorySpi {
    /**
     * A fresh manager replaces the old one on each engineInit. Before the first call, the returned
     * array holds null.
     */
    protected TrustManagerIAIK myManager = null;

    protected TrustManager[] engineGetTrustManagers() {
        return new TrustManager[] {
            myManager
        };
    }

    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        myManager = new TrustManagerIAIK();

        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String)aliases.nextElement();
            if (keyStore.isCertificateEntry(alias)) {
                Certificate cert = keyStore.getCertificate(alias);

                if (cert instanceof X509Certificate) {
                    X509Certificate x509Cert = (X509Certificate)cert;
                    myManager.addCertificate(alias, x509Cert);
                }
                else {
                    // Any certificate entry that is not X.509 stops the whole load, and the partly
                    // filled new manager stays in the field.
                    throw new KeyStoreException("Keystore contains " +
                        "certificates of other type than X.509");
                }
            }
        }
    }
}
