/*
 * Creates IAIK client sockets to a host and port, each sharing the one client context that
 * SSLContextIAIK filled with trusted certificates and client credentials.
 */
package se.jalrelin.net.ssl.impl;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import se.jalrelin.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryIAIK extends SSLSocketFactory {
    protected SSLClientContext myContext;

    protected SSLSocketFactoryIAIK(SSLClientContext context) {
        myContext = context;
    }

    public Socket createSocket(String host, int port)
            throws UnknownHostException, IOException {
        return new SSLSocket(host, port, myContext);
    }
}
