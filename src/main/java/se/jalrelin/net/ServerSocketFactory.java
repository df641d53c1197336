/*
 * Abstract base for creating listening sockets on a port; subclasses decide the socket kind, and
 * getDefault supplies the plain TCP one.
 */
package se.jalrelin.net;

import java.io.IOException;
import java.net.ServerSocket;

public abstract class ServerSocketFactory {

    protected ServerSocketFactory() {
        
    }
    
    
    public abstract ServerSocket createServerSocket(int port)
            throws IOException;

    public ServerSocketFactory getDefault() {
        return new PlainServerSocketFactory();
    }
 
    
}
