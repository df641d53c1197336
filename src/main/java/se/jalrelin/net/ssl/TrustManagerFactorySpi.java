/*
 * Contract for trust engines: engineInit reads certificates from a key store, and
 * engineGetTrustManagers returns the managers built.
 */
package se.jalrelin.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

public abstract class TrustManagerFactorySpi {
    protected abstract TrustManager[] engineGetTrustManagers();
    protected abstract void engineInit(KeyStore keyStore)
        throws KeyStoreException;
}
