package se.jalrelin.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <PRE>
 * ApplicationManager is the interface between NEXUS TCP Server and the implementation JavaBean. An AppplicationManager object should be passed to the TCP core during server initiation.
 * </PRE>
 * @see se.jalrelin.net.server.TcpServer
 * @see ApplicationManager
 */
public interface ApplicationManager
{
	/**
	 * Used to call for a proper application dependent exception handling.
	 * @param e The occurred exception.
	 */
	void handle(Exception e);

	/**
	 * The method of the core server used by the ApplicationManager implementation to recieive all the required parameters for the socket communication.
	 * @param istream
	 * The InputStream for the socket. If you want to use BufferedReader for reading the input stream remember to flush after your transaction since the BufferedReader otherwise may read data from the socket.
	 * @param ostream
	 * The OutputStream for the socket.
	 * @param params
	 * The params for the transaction.
	 */
	void request(InputStream istream, OutputStream ostream, TransactionParams params) throws IOException;
}
