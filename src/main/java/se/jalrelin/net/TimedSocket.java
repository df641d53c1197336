package se.jalrelin.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Creates plain socket connections that give up connecting after a timeout.
 */
public class TimedSocket {

    /**
     * Connects to host:port, waiting at most timeout milliseconds (0 waits without limit).
     */
    public static Socket getSocket(String host, int port, int timeout)
            throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }
}
