package se.jalrelin.nbs.server;

import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Log4j factory that makes MpsLogCategory instances carrying this machine's hostname and the
 * server, component and version it was given.
 */
public class MpsLogCategoryFactory implements LoggerFactory {

	private String myHostname;
	private String myServer;
	private String myComponent;
	private String myVersion;

	public MpsLogCategoryFactory(String server, String component, String version) {
		myServer = server;
		myComponent = component;
		myVersion = version;
		try {
			myHostname = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			myHostname = "localhost";
		}
	}

	public Logger makeNewLoggerInstance(String name) {
		return new MpsLogCategory(name, myHostname, myServer, myComponent, myVersion);
	}
}
