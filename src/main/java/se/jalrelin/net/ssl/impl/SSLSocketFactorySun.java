/*
 * Forwards client socket creation to a platform SSL socket factory taken from SSLContextSun,
 * returning the platform socket unchanged.
 */
package se.jalrelin.net.ssl.impl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import se.jalrelin.net.ssl.SSLSocketFactory;

public class SSLSocketFactorySun extends SSLSocketFactory {
    protected javax.net.ssl.SSLSocketFactory mySunImpl;

    protected SSLSocketFactorySun(javax.net.ssl.SSLSocketFactory sunImpl) {
        mySunImpl = sunImpl;
    }

    public Socket createSocket(String host, int port)
            throws UnknownHostException, IOException {
        return mySunImpl.createSocket(host, port);
    }
}
