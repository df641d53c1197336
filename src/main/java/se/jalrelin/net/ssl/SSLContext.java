/*
 * Front end for an SSL or TLS context that one provider supplies under a protocol name.
 * getInstance builds the provider's engine by reflection. init passes the key managers, trust
 * managers and random source straight to that engine, and the two factory getters ask the engine
 * for client and server socket factories. Managers should come from the same provider's factories,
 * because both shown engines cast them to their own types.
 */
package se.jalrelin.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

public class SSLContext {
    protected static final String SERVICE = "SSLContext";

    protected SSLContextSpi mySpi;
    protected Provider myProvider;
    protected String myProtocol;

    protected SSLContext(SSLContextSpi spi, Provider provider,
            String protocol) {
        mySpi = spi;
        myProvider = provider;
        myProtocol = protocol;
    }

    public static SSLContext getInstance(String protocol, Provider provider)
            throws NoSuchAlgorithmException {
        SSLContextSpi spi = null;
        String className = null;
        // For protocol "TLS" the lookup key is "SSLContext.TLS". A provider without that key gives
        // a null class name, and the failure surfaces as NoSuchAlgorithmException.
        String serviceName = SERVICE + "." + protocol;

        className = provider.getProperty(serviceName);
        try {
            spi = (SSLContextSpi)Class.forName(className).newInstance();
        }
        catch(Exception e) {
            String ex = "The " + provider.getName() + " provider doesn't " +
                "provide the " + serviceName + " service";
            e.printStackTrace();
            throw new NoSuchAlgorithmException(ex);
        }

        return new SSLContext(spi, provider, protocol);
    }

    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers,
            SecureRandom random) throws KeyManagementException {
        mySpi.engineInit(keyManagers, trustManagers, random);
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        return mySpi.engineGetServerSocketFactory();
    }

    public SSLSocketFactory getSocketFactory() {
        return mySpi.engineGetSocketFactory();
    }
}
