/*
 * Adapts the platform's SunX509 key manager factory from the SunJSSE provider to this package's
 * engine contract. engineInit forwards the key store and password unchanged. engineGetKeyManagers
 * wraps each platform key manager in a KeyManagerSun, which SSLContextSun later unwraps.
 */
package se.jalrelin.net.ssl.impl;

import javax.net.ssl.KeyManagerFactory;
import java.security.Provider;
import java.security.Security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import se.jalrelin.net.ssl.KeyManager;
import se.jalrelin.net.ssl.KeyManagerFactorySpi;

public class KeyManagerFactorySun extends KeyManagerFactorySpi {
    protected KeyManagerFactory mySunImpl;

    /**
     * Runs once per engine, when getInstance creates it by reflection.
     */
    public KeyManagerFactorySun() {
        Provider sun = Security.getProvider("SunJSSE");
        try {
            mySunImpl = KeyManagerFactory.getInstance("SunX509", sun);
        }
        catch(NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
    }

    protected KeyManager[] engineGetKeyManagers() {
        javax.net.ssl.KeyManager[] sunKeys;
        KeyManager[] keyMans;

        // Yields one wrapper per platform manager, in the platform factory's order.
        sunKeys = mySunImpl.getKeyManagers();
        keyMans = new KeyManager[sunKeys.length];
        for(int i = 0; i < sunKeys.length; i++) {
            keyMans[i] = new KeyManagerSun(sunKeys[i]);
        }
        return keyMans;
    }

    protected void engineInit(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        mySunImpl.init(keyStore, password);
    }
}
