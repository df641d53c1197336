package se.jalrelin.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Implements creation of sockets for plain (only TCP) server ports (connections)
 */
public class PlainServerSocketFactory extends ServerSocketFactory {

    protected PlainServerSocketFactory() {
        
    }

    public static ServerSocketFactory getInstance() {
        return new PlainServerSocketFactory();
    }
    
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
        
    }
}
