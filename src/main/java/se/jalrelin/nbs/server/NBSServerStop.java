/*
 * Stops a running server by connecting to its shutdown port and sending the configured shutdown
 * message. The configuration is read locally from the conf directory in the same way the server
 * reads it, so both sides agree on the port, bind address and message. Starting a configuration
 * server is disabled here.
 */
package se.jalrelin.nbs.server;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.net.server.TcpServer;

/**
 * This class stops the Nexus BankID Server.
 *
 */
public class NBSServerStop extends NBSInternalServer {
/**
 * Creates the server stopper.
 */
public NBSServerStop() {
	super();
}

/**
 * Stops the Nexus BankID Server.
 *
 * @param args java.lang.String[]
 *
 * @exception java.lang.Exception
 *
 */
public void shootDownServer(String[] args) throws Exception {

	try {
		parseArgs(args);

		initLog();
		// A null master host selects the local file branch, and because setupConfigServer is
		// overridden empty, no configuration server is started.
		configure(null);
		CanonicProperties config = getConfig();
		InetAddress bindAddr = null;
		bindAddr = getInetAddress(config, NBSInternalServer.SHUTDOWN_BIND_ADDRESS);

		if (null == bindAddr)
			bindAddr = InetAddress.getByName("127.0.0.1");

		myLog = getLog();

		// The default differs in case from the server's "StopAndShutDown", but waitForShutdown
		// compares case-insensitively, so the two still match.
		String message =
			config.getProperty(
				NBSInternalServer.SHUTDOWN_MESSAGE,
				"StopAndShutdown");
		// Port defaults to 8898, the same default waitForShutdown listens on.
		Socket shootDownSocket =
			new Socket(
				bindAddr,
				new Integer(
					config.getProperty(NBSInternalServer.SHUTDOWN_PORT, "8898"))
					.intValue());

		OutputStream sndr = shootDownSocket.getOutputStream();
		sndr.write(message.getBytes());

		// Closing the stream makes the server's one-byte read loop see -1, ending the message
		// read.
		sndr.close();
		shootDownSocket.close();

		Logger.getLogger(TcpServer.class.getName()).info(theServer + " " + theVersion + " controlled shutdown.");
	} catch (ConnectException e) {

		// Without an initialized log, neither catch rethrows, so the method returns normally.
		if (myLog != null) {
			myLog.fatal(theServer + " " + theVersion + " The Nexus BankID Server was already stopped.");

			throw new Exception(theServer + " " + theVersion + " The Nexus BankID Server was already stopped.");
		}
	} catch (Exception exc) {

		if (myLog != null) {
			myLog.fatal("Could not stop Nexus BankID Server. Got exception: " + exc);

			throw new Exception("Could not stop Nexus BankID Server. Got exception: " + exc);
		}
	}
}

/**
 * The stopper reads the configuration but serves none of it to slaves.
 */
protected void setupConfigServer() {
}

/**
 * The main method.
 *
 * @param args java.lang.String[]
 *
 * @exception java.lang.Exception
 *
 */
public static void main(String[] args) throws Exception {
	NBSServerStop server = new NBSServerStop();
	server.shootDownServer(args);
}
}
