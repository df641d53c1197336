/*
 * Turns a provider entry into a working key manager factory. getInstance looks up the class that
 * the given provider registers for the algorithm, builds it by reflection as the engine, and wraps
 * it together with the provider and algorithm name. init loads keys from a key store into that
 * engine, and getKeyManagers returns what the engine built, so init has to come before
 * getKeyManagers.
 */
package se.jalrelin.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

public class KeyManagerFactory {
    protected static final String SERVICE = "KeyManagerFactory";

    protected KeyManagerFactorySpi mySpi;
    protected Provider myProvider;
    protected String myAlgorithm;

    protected KeyManagerFactory(KeyManagerFactorySpi spi,
            Provider provider, String algorithm) {
        mySpi      = spi;
        myProvider = provider;
        myAlgorithm = algorithm;
    }

    public String getAlgorithm() {
        return myAlgorithm;
    }

    /**
     * Only the provider passed in is consulted. For algorithm "IAIKX509" the lookup key is
     * "KeyManagerFactory.IAIKX509". A missing key leaves className null, so Class.forName fails.
     * That failure, and any load, construction or cast failure, ends as NoSuchAlgorithmException.
     */
    public static final KeyManagerFactory getInstance(String algorithm,
            Provider provider) throws NoSuchAlgorithmException {
        KeyManagerFactorySpi spi = null;
        String className = null;
        String serviceName = SERVICE + "." + algorithm;

        className = provider.getProperty(serviceName);
        try {
            spi = (KeyManagerFactorySpi)Class.forName(className).newInstance();
        }
        catch(Exception e) {
            String ex = "The " + provider.getName() + " provider doesn't" +
                " provide the " + serviceName  + " service";
            e.printStackTrace();
            throw new NoSuchAlgorithmException(ex);
        }

        return new KeyManagerFactory(spi, provider, algorithm);
    }

    public KeyManager[] getKeyManagers() {
        return mySpi.engineGetKeyManagers();
    }

    public Provider getProvider() {
        return myProvider;
    }

    public void init(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        mySpi.engineInit(keyStore, password);
    }
}
