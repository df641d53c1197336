/*
 * Wraps a platform key manager so it can travel through this package's types and be unwrapped by
 * SSLContextSun.
 */
package se.jalrelin.net.ssl.impl;

import se.jalrelin.net.ssl.KeyManager;

public class KeyManagerSun implements KeyManager {
    protected javax.net.ssl.KeyManager mySunImpl;

    protected KeyManagerSun(javax.net.ssl.KeyManager sunImpl) {
        mySunImpl = sunImpl;
    }

    protected javax.net.ssl.KeyManager getSunImpl() {
        return mySunImpl;
    }
}
