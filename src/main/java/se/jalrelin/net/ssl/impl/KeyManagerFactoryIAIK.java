/*
 * Builds a single IAIK-style key manager from a key store. engineInit walks every alias and keeps
 * each key entry whose key is a private key, storing it with its X.509 chain under that alias.
 * engineGetKeyManagers returns that one manager in a one-element array.
 */
package se.jalrelin.net.ssl.impl;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import se.jalrelin.net.ssl.KeyManager;
import se.jalrelin.net.ssl.KeyManagerFactorySpi;

public class KeyManagerFactoryIAIK extends KeyManagerFactorySpi {
    /**
     * Replaced by a fresh, empty manager on each engineInit, so a second init drops the keys from
     * the first store. Before the first init, the returned array holds null.
     */
    protected KeyManagerIAIK myManager = null;

    protected KeyManager[] engineGetKeyManagers() {
        return new KeyManager[] {
            myManager
        };
    }

    protected void engineInit(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        myManager = new KeyManagerIAIK();

        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String)aliases.nextElement();
            // Certificate-only entries are skipped, since only key entries carry a private key and
            // a chain.
            if (keyStore.isKeyEntry(alias)) {
                // The same password is used for every entry. A wrong one makes getKey throw
                // UnrecoverableKeyException, which ends the load.
                Key key = keyStore.getKey(alias, password);
                // Secret keys and other keys that are not private keys are skipped without error.
                if (key instanceof PrivateKey) {
                    PrivateKey privKey = (PrivateKey)key;
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    // Key stores may return the chain as a plain Certificate[], so each entry is
                    // tested. A null chain also fails this test. The whole load stops on the first
                    // such chain instead of skipping it.
                    if (chain != null && Arrays.stream(chain).allMatch(c -> c instanceof X509Certificate)) {
                        // addKey takes an X509Certificate[], so the checked chain is copied into
                        // an array of that type.
                        X509Certificate[] x509Certs = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
                        myManager.addKey(alias, privKey, x509Certs);
                    }
                    else {
                        throw new KeyStoreException("Keystore contains " +
                            "certificates of other type than X.509");
                    }
                }
            }
        }
    }   
}
