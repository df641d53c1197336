/*
 * Forwards server socket creation to a platform SSL server socket factory obtained from
 * SSLContextSun, and returns the platform's own socket.
 */
package se.jalrelin.net.ssl.impl;

import java.io.IOException;
import java.net.ServerSocket;

import se.jalrelin.net.ssl.SSLServerSocketFactory;

public class SSLServerSocketFactorySun extends SSLServerSocketFactory {
    protected javax.net.ssl.SSLServerSocketFactory mySunImpl;

    protected SSLServerSocketFactorySun(
            javax.net.ssl.SSLServerSocketFactory sunImpl) {
        mySunImpl = sunImpl;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return mySunImpl.createServerSocket(port);
    }
}
