/*
 * Creates IAIK server sockets that share one server context, so each socket uses the trusted
 * certificates and server credentials that SSLContextIAIK loaded into it.
 */
package se.jalrelin.net.ssl.impl;

import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;

import java.io.IOException;
import java.net.ServerSocket;

import se.jalrelin.net.ssl.SSLServerSocketFactory;

public class SSLServerSocketFactoryIAIK extends SSLServerSocketFactory {
    protected SSLServerContext myContext;

    protected SSLServerSocketFactoryIAIK(SSLServerContext context) {
        myContext = context;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new SSLServerSocket(port, myContext);
    }
}
