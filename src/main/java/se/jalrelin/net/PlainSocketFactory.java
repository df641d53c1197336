/*
 * Concrete SocketFactory that opens ordinary unencrypted TCP connections; SocketFactory.getDefault
 * hands out this type.
 */
package se.jalrelin.net;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Implements creation of plain (only TCP) socket connections
 */
public class PlainSocketFactory extends SocketFactory {

    protected PlainSocketFactory() {
        
    }
    
    /**
     * Each call builds a new instance; nothing is cached or shared.
     */
    public static SocketFactory getInstance() {
        return new PlainSocketFactory();
    }

    public Socket createSocket(String host, int port)
            throws UnknownHostException, IOException {
        // Connects at once; a host that cannot be resolved surfaces as UnknownHostException.
        return new Socket(host, port);
    }
    
}
