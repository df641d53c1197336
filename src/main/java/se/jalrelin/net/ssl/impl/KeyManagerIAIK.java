/*
 * Holds private keys with their certificate chains, keyed by key store alias, for SSLContextIAIK
 * to load into IAIK contexts.
 */
package se.jalrelin.net.ssl.impl;

import iaik.security.ssl.KeyAndCert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;

import se.jalrelin.net.ssl.KeyManager;

public class KeyManagerIAIK implements KeyManager {
    protected HashMap myKeys;

    protected KeyManagerIAIK() {
        myKeys = new HashMap();
    }

    /**
     * Adding an alias that is already present replaces its earlier pair.
     */
    protected void addKey(String alias, PrivateKey key,
            X509Certificate[] chain) {
        KeyAndCert pair = new KeyAndCert(chain, key);
        myKeys.put(alias, pair);
    }

    /**
     * Iteration order follows the HashMap, not the key store.
     */
    protected Iterator aliases() {
        return myKeys.keySet().iterator();
    }

    protected KeyAndCert getKey(String alias) {
        return (KeyAndCert)myKeys.get(alias);
    }
}
