/*
 * Adapts the platform's TLS context from the SunJSSE provider. engineInit unwraps this package's
 * Sun manager wrappers into platform key and trust managers and initializes the platform context
 * with them. Each factory getter asks that context for a socket factory and wraps it, so
 * engineInit has to run before either getter.
 */
package se.jalrelin.net.ssl.impl;

import java.security.Provider;
import java.security.Security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import se.jalrelin.net.ssl.KeyManager;
import se.jalrelin.net.ssl.SSLContextSpi;
import se.jalrelin.net.ssl.SSLServerSocketFactory;
import se.jalrelin.net.ssl.SSLSocketFactory;
import se.jalrelin.net.ssl.TrustManager;

public class SSLContextSun extends SSLContextSpi {
    protected javax.net.ssl.SSLContext mySunImpl;

    /**
     * Always asks for "TLS", because the constructor does not receive the protocol name, so the
     * "SSL" and "TLS" entries give the same engine.
     */
    public SSLContextSun() {
        try {
            mySunImpl = javax.net.ssl.SSLContext.getInstance("TLS", Security.getProvider("SunJSSE"));
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public void engineInit(KeyManager[] keyManagers,
            TrustManager[] trustManagers, SecureRandom random)
                throws KeyManagementException {
        javax.net.ssl.KeyManager[] sunKeyMans;
        javax.net.ssl.TrustManager[] sunTrustMans;

        // The arrays must be non-null and hold only KeyManagerSun and TrustManagerSun objects;
        // anything else fails the casts below with ClassCastException.
        sunKeyMans = new javax.net.ssl.KeyManager[keyManagers.length];
        for (int i = 0; i < keyManagers.length; i++) {
            sunKeyMans[i] = ((KeyManagerSun)keyManagers[i]).getSunImpl();
        }
        sunTrustMans = new javax.net.ssl.TrustManager[trustManagers.length];
        for (int i = 0; i < trustManagers.length; i++) {
            sunTrustMans[i] = ((TrustManagerSun)trustManagers[i]).getSunImpl();
        }

        mySunImpl.init(sunKeyMans, sunTrustMans, random);
    }

    public SSLSocketFactory engineGetSocketFactory() {
        javax.net.ssl.SSLSocketFactory sunSocketFac = 
            mySunImpl.getSocketFactory();
        return new SSLSocketFactorySun(sunSocketFac);
    }

    public SSLServerSocketFactory engineGetServerSocketFactory() {
        javax.net.ssl.SSLServerSocketFactory sunSSFac =
            mySunImpl.getServerSocketFactory();

        return new SSLServerSocketFactorySun(sunSSFac);
    }
}
