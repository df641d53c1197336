/*
 * Builds IAIK client and server contexts from the managers given to engineInit, which only stores
 * the arrays and the random source. The first call to a factory getter creates the matching
 * context, adds the trusted certificates from the trust managers and the key-and-chain pairs from
 * the key managers, and caches it. Each getter then returns a new socket factory that shares the
 * cached context.
 */
package se.jalrelin.net.ssl.impl;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLServerContext;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import se.jalrelin.net.ssl.KeyManager;
import se.jalrelin.net.ssl.SSLContextSpi;
import se.jalrelin.net.ssl.SSLServerSocketFactory;
import se.jalrelin.net.ssl.SSLSocketFactory;
import se.jalrelin.net.ssl.TrustManager;

public class SSLContextIAIK extends SSLContextSpi {
    protected KeyManager[] myKeyManagers;
    protected TrustManager[] myTrustManagers;
    protected SecureRandom mySecureRandom;

    /**
     * Built lazily and kept for the life of the instance. A later engineInit does not rebuild a
     * context that already exists.
     */
    protected SSLClientContext myClientContext = null;
    protected SSLServerContext myServerContext = null;
    

    /**
     * Must be called with non-null arrays of the IAIK manager types before either getter, because
     * the getters read and cast these stored arrays.
     */
    public void engineInit(KeyManager[] keyMans, TrustManager[] trustMans,
            SecureRandom secRand) {

        myKeyManagers = keyMans;
        myTrustManagers = trustMans;
        mySecureRandom = secRand;
    }

    public SSLSocketFactory engineGetSocketFactory() {
        if (myClientContext == null) {
            myClientContext = new SSLClientContext(mySecureRandom);
            initCerts(myClientContext);
            initClientKeys(myClientContext);
        }
        return new SSLSocketFactoryIAIK(myClientContext);
    }

    public SSLServerSocketFactory engineGetServerSocketFactory() {
        if (myServerContext == null) {
            myServerContext = new SSLServerContext(mySecureRandom);
            initCerts(myServerContext);
            initServerKeys(myServerContext);
        }
        return new SSLServerSocketFactoryIAIK(myServerContext);
    }

    /**
     * Shared by client and server setup through their common IAIK context type.
     */
    protected void initCerts(SSLContext context) {
        Iterator aliases;

        for (int i = 0; i < myTrustManagers.length; i++) {
            // The cast throws ClassCastException for a trust manager from another provider, such
            // as TrustManagerSun.
            TrustManagerIAIK curTrustMan = (TrustManagerIAIK)myTrustManagers[i];
            aliases = curTrustMan.aliases();
            while (aliases.hasNext()) {
                String alias = (String)aliases.next();
                X509Certificate cert = curTrustMan.getCertificate(alias);
                context.addTrustedCertificate(cert);
            }
        }
    }

    protected void initClientKeys(SSLClientContext context) {
        Iterator aliases;
        KeyManagerIAIK curKeyMan;
        String alias;

        for (int i = 0; i < myKeyManagers.length; i++) {
            curKeyMan = (KeyManagerIAIK)myKeyManagers[i];

            aliases = curKeyMan.aliases();
            while (aliases.hasNext()) {
                alias = (String)aliases.next();
                // Each stored pair is added as client credentials; the alias serves only to look
                // the pair up.
                context.addClientCredentials(curKeyMan.getKey(alias));
            }
        }
    }

    protected void initServerKeys(SSLServerContext context) {
        Iterator aliases;
        KeyManagerIAIK curKeyMan;
        String alias;

        for (int i = 0; i < myKeyManagers.length; i++) {
            curKeyMan = (KeyManagerIAIK)myKeyManagers[i];

            aliases = curKeyMan.aliases();
            while (aliases.hasNext()) {
                alias = (String)aliases.next();
                // Every stored pair is added as server credentials, so a key store with several
                // keys supplies several.
                context.addServerCredentials(curKeyMan.getKey(alias));
            }
        }
    }


}
