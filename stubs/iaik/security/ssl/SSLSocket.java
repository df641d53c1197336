/* Stand-in for the IAIK class iaik.security.ssl.SSLSocket: a client TLS socket, connected by the constructor;
 * a java.net.Socket that hands everything to a JSSE javax.net.ssl.SSLSocket of the context. */
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSLSocket extends Socket {
	private final javax.net.ssl.SSLSocket mySocket;

	public SSLSocket(String host, int port, SSLContext context) throws IOException {
		mySocket = (javax.net.ssl.SSLSocket) context.getJsseContext().getSocketFactory().createSocket(host, port);
	}

	public void startHandshake() throws IOException {
		mySocket.startHandshake();
	}

	public InputStream getInputStream() throws IOException {
		return mySocket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return mySocket.getOutputStream();
	}

	public synchronized void close() throws IOException {
		mySocket.close();
		super.close();
	}
}
