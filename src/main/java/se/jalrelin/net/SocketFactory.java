package se.jalrelin.net;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Base class for factories that create client socket connections.
 * The default factory creates plain socket connections.
 */
public abstract class SocketFactory {

    protected SocketFactory() {
        
    }
    
    
    abstract public Socket createSocket(String host, int port)
            throws UnknownHostException, IOException;

    public static SocketFactory getDefault() {
        return new PlainSocketFactory();
    }

}
