package se.jalrelin.net.ssl.impl;

import se.jalrelin.net.ssl.KeyManager;

/**
 * Holds a platform key manager so it can pass through the provider-neutral KeyManager type.
 */
public class KeyManagerSun implements KeyManager {
    protected com.sun.net.ssl.KeyManager mySunImpl;

    protected KeyManagerSun(com.sun.net.ssl.KeyManager sunImpl) {
        mySunImpl = sunImpl;
    }

    protected com.sun.net.ssl.KeyManager getSunImpl() {
        return mySunImpl;
    }
}
