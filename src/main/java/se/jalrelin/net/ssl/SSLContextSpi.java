/*
 * Contract for context engines: engineInit takes in or applies the managers, and the two getters
 * build socket factories from that setup.
 */
package se.jalrelin.net.ssl;

import java.security.KeyManagementException;
import java.security.SecureRandom;

public abstract class SSLContextSpi {
    public abstract void engineInit(KeyManager[] keyManagers,
        TrustManager[] trustManagers, SecureRandom random)
        throws KeyManagementException;
    public abstract SSLSocketFactory engineGetSocketFactory();
    public abstract SSLServerSocketFactory engineGetServerSocketFactory();
}
