/*
 * Adapts the platform's SunX509 trust manager factory from SunJSSE. engineInit passes the key
 * store straight through. engineGetTrustManagers wraps each platform trust manager in a
 * TrustManagerSun, which SSLContextSun later unwraps.
 */
package se.jalrelin.net.ssl.impl;

import javax.net.ssl.TrustManagerFactory;
import java.security.Provider;
import java.security.Security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import se.jalrelin.net.ssl.TrustManager;
import se.jalrelin.net.ssl.TrustManagerFactorySpi;

public class TrustManagerFactorySun extends TrustManagerFactorySpi {
    protected TrustManagerFactory mySunImpl;

    public TrustManagerFactorySun() {
        Provider sun = Security.getProvider("SunJSSE");
        try {
            mySunImpl = TrustManagerFactory.getInstance("SunX509", sun);
        }
        catch(NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
    }

    protected TrustManager[] engineGetTrustManagers() {
        javax.net.ssl.TrustManager[] sunMans;
        TrustManager[] trustMans;

        // Yields one wrapper per platform manager, in the platform's order; the platform factory
        // has to be initialized first.
        sunMans = mySunImpl.getTrustManagers();
        trustMans = new TrustManager[sunMans.length];
        for(int i = 0; i < sunMans.length; i++) {
            trustMans[i] = new TrustManagerSun(sunMans[i]);
        }
        return trustMans;
    }

    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        mySunImpl.init(keyStore);
    }
}
