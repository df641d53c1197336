/* Stand-in for the IAIK class iaik.security.ssl.SSLServerSocket: a java.net.ServerSocket listening for TLS
 * clients; hands the work to a JSSE javax.net.ssl.SSLServerSocket, accept() returns its JSSE sockets. */
package iaik.security.ssl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SSLServerSocket extends ServerSocket {
	private final ServerSocket myServer;

	public SSLServerSocket(int port, SSLServerContext context) throws IOException {
		myServer = context.getJsseContext().getServerSocketFactory().createServerSocket(port);
	}

	public Socket accept() throws IOException {
		return myServer.accept();
	}

	public void close() throws IOException {
		myServer.close();
		super.close();
	}
}
