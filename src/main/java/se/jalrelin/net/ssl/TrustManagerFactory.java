/*
 * Front end for a trust manager factory taken from one provider. getInstance builds the class the
 * provider registers for the algorithm and wraps it. init loads trusted certificates from a key
 * store into that engine, and getTrustManagers returns what the engine built, so init has to go
 * first.
 */
package se.jalrelin.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class TrustManagerFactory {
    protected static final String SERVICE = "TrustManagerFactory";

    protected TrustManagerFactorySpi mySpi;
    protected Provider myProvider;
    protected String myAlgorithm;

    protected TrustManagerFactory(TrustManagerFactorySpi spi, Provider provider,
            String algorithm) {
        mySpi = spi;
        myProvider = provider;
        myAlgorithm = algorithm;
    }

    public final String getAlgorithm() {
        return myAlgorithm;
    }

    /**
     * For algorithm "SunX509" the lookup key is "TrustManagerFactory.SunX509". A missing key, a
     * class that cannot be loaded or built, or one that is not a TrustManagerFactorySpi each
     * become NoSuchAlgorithmException, and no stack trace is printed here.
     */
    public static final TrustManagerFactory getInstance(String algorithm,
            Provider provider) throws NoSuchAlgorithmException {
        TrustManagerFactorySpi spi = null;
        String className = null;
        String serviceName = SERVICE + "." + algorithm;

        className = provider.getProperty(serviceName);
        try {
            spi = (TrustManagerFactorySpi)Class.forName(className).newInstance();
        }
        catch(Exception e) {
            String ex = "The " + provider.getName() + " provider doesn't " +
                "provide the " + serviceName + " service";
            throw new NoSuchAlgorithmException(ex);
        }

        return new TrustManagerFactory(spi, provider, algorithm);
    }

    public final Provider getProvider() {
        return myProvider;
    }

    public final TrustManager[] getTrustManagers() {
        return mySpi.engineGetTrustManagers();
    }

    public void init(KeyStore keyStore) throws KeyStoreException {
        mySpi.engineInit(keyStore);
    }
}
