/*
 * Runs the server with NBSApplication as the application that serves client traffic, and otherwise
 * keeps the startup and shutdown sequence it inherits. main calls initConfig to parse options,
 * start logging and load the configuration. It then calls launch to install security providers,
 * create the application and start the TCP server, and finally waits on the shutdown port.
 */
package se.jalrelin.nbs.server;

import org.apache.log4j.Category;

/**
 * This is the Main class for the Nexus BankID Server.
 *
 */
public class NBSServer extends NBSInternalServer {
/**
 * Creates the server.
 */
public NBSServer() {
	super();
}

/**
 * Writes system properties to the log
 */
public void systemProps() {

	myLog.info(
		"Starting: "
			+ theServer
			+ ", "
			+ theComponent
			+ ", Version: "
			+ theVersion
			+ ", Build: "
			+ theBuild);
	myLog.info("Operating System:         " + System.getProperty("os.name"));
	myLog.info("Machine Architecture:     " + System.getProperty("os.arch"));
	myLog.info("Operating System Version: " + System.getProperty("os.version"));
	myLog.info("Java Version:             " + System.getProperty("java.version"));
	myLog.info("Java Vendor:              " + System.getProperty("java.vendor"));
	myLog.info("Vendor URL:               " + System.getProperty("java.vendor.url"));
	myLog.info("Java Home:                " + System.getProperty("java.home"));
	myLog.info("Java Class Path:          " + System.getProperty("java.class.path"));
	myLog.info("Java Library Path:        " + System.getProperty("java.library.path"));
	myLog.info("Application home dir:     " + getHomeDir());
	myLog.info("Working dir:              " + getWorkingDir());
	myLog.info("Logging dir:              " + getLogDir());
}

/**
 * Initiates application.
 * @exception NBSCoreServerException
 */
public void setupApplication() throws NBSCoreServerException {
	// myLog is set by initLog inside initConfig, so this must only run after initConfig; launch
	// calls it after the security providers are installed.
	myApplication = new NBSApplication();
	myLog.debug("Setting application class to: " + myApplication.getClass().getName());
	myApplication.init(myConfiguration, getHomeDir(), getConfigDir(), getLogDir());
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
	// The variable has the parent's type, but dynamic dispatch still makes launch call this
	// class's systemProps and setupApplication.
	NBSInternalServer server = new NBSServer();
	server.initConfig(args);

	// True when a connection to the shutdown port (default 8898) or to the server port succeeds,
	// meaning something already listens there.
	if (server.alreadyRunning()) {
		Category log = server.getLog();

		if (log != null) {
			log.fatal(theServer + " " + theVersion + " Server already running.");
		}

		throw new Exception(theServer + " " + theVersion + " Server already running.");
	}

	server.launch(args);
	// Blocks until a client on the shutdown port sends the shutdown message, then stops the
	// servers and the application.
	waitForShutdown(server);
}
}
