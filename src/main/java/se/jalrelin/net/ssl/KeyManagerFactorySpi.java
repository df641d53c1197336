/*
 * Contract that every key manager engine fulfils: engineInit reads keys from a key store using the
 * given password, and engineGetKeyManagers returns the managers it built.
 */
package se.jalrelin.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

public abstract class KeyManagerFactorySpi {
    protected abstract KeyManager[] engineGetKeyManagers();
    protected abstract void engineInit(KeyStore keyStore, char[] password)
        throws KeyStoreException, NoSuchAlgorithmException,
        UnrecoverableKeyException;
}
