package se.jalrelin.nbs.server;

import gnu.getopt.Getopt;

import iaik.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Provider;
import java.security.Security;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.mgmt.config.ConfigurationAppManager;
import se.jalrelin.mgmt.config.ConfigurationFetcher;
import se.jalrelin.mgmt.config.MpsSlaveServerParam;
import se.jalrelin.net.server.ApplicationManager;
import se.jalrelin.net.server.ChannelManager;
import se.jalrelin.net.server.TcpServer;
import se.jalrelin.net.server.ThreadDispatchManager;
import se.jalrelin.net.server.ThreadPoolManager;
import se.jalrelin.net.server.TransactionParams;
import se.jalrelin.util.BiLicense;
import se.jalrelin.util.BiLicenseKey;

/**
 *  This is the Main class for the Nexus BankID Server application.
 *
 */
public class NBSInternalServer implements ApplicationManager {

	/**
	 *  Stores the logger.
	 */
	protected Logger myLog;

	/**
	 *  Stores the server name.
	 */
	protected static final String theServer = "Nexus BankID Server";

	/**
	 *  Stores the component name.
	 */
	protected static final String theComponent = "Pure server";

	/**
	 *  Stores the version.
	 */
	protected static final String theVersion = "1.1";

	/**
	 *  Stores the build.
	 */
	protected static final String theBuild = "8";

	/**
	 *  Name of max threads parameter.
	 */
	protected static final String MAX_THREADS = "server.maxthreads";

	/**
	 *  Name of port parameter.
	 */
	protected static final String SERVER_PORT = "server.port";

	/**
	 *  Name of bind address parameter.
	 */
	protected static final String SERVER_BIND_ADDRESS = "server.bindaddress";

	/**
	 *  Name of startup parameters file.
	 */
	protected static final String MAIN_PROPERTIES = "nbs.properties";

	/**
	 *  Name of the configuration directory within the application structure.
	 */
	protected static final String CONFIG_DIR = "conf";

	/**
	 *  Name of config port parameter.
	 */
	protected static final String CONFIG_PORT_NAME = "server.configport";

	/**
	 *  Name of security provider tag.
	 */
	protected static final String SECURITY_PROVIDER = "security.provider";

	/**
	 *  Name of the home directory tag within the startup properties.
	 */
	protected static final String theServerHomeDirName = "server.home";

	/**
	 *  Name of the running file.
	 */
	protected static final String RUNNING_FILE_NAME = "running";

	/**
	 *  Name of shutdown port parameter.
	 */
	protected static final String SHUTDOWN_PORT = "server.shutdown.port";

	/**
	 *  Name of shutdown bind address parameter.
	 */
	protected static final String SHUTDOWN_BIND_ADDRESS = "server.shutdown.bindaddress";

	/**
	 *  Name of shutdown message parameter.
	 */
	protected static final String SHUTDOWN_MESSAGE = "server.shutdown.message";

	/**
	 *  Name of queue size parameter.
	 */
	protected static final String QUEUE_SIZE = "server.queuesize";

	/**
	 *  Stores the configuration server port.
	 */
	protected int myConfigPort = 8899;

	/**
	 *  Stores the application which will receive the data which the server received from the client.
	 */
	protected NBSInternalApplication myApplication = null;

	/**
	 *  Stores the master server.
	 */
	protected String myMasterServer = null;

	/**
	 *  Stores the configuration data.
	 */
	protected CanonicProperties myConfiguration;

	/**
	 *  Stores the home directory.
	 */
	protected File myHomeDir;

	/**
	 *  Stores the configuration directory.
	 */
	protected File myConfigDir;

	/**
	 *  Stores the log directory.
	 */
	protected File myLogDir;

	/**
	 *  Stores the server.
	 */
	protected TcpServer myServer = null;

	/**
	 *  Stores the configuration server that slaves fetch their configuration from.
	 */
	protected TcpServer myConfigServer = null;

	/**
	 *  Name of the audit log category.
	 */
	public static final String MULTIPASS_AUDIT = "nbs.audit";

	/**
	 *  Stores the argument list.
	 */
	String[] myArgs = null;

	/**
	 *  Stores the license.
	 */
	protected BiLicense myLicense;

	/**
	 *  Name of license file name parameter.
	 */
	protected static final String LICENSE_FILE_NAME = "license.filename";

	/**
	 *  Default license file name.
	 */
	protected static final String LICENSE_DEFAULT_NAME = "nbs.lic";

	/**
	 *  Key used to decode the license.
	 */
	private static final byte MULTIPASS_LICENSE_KEY[] = BiLicenseKey.LICENSE_KEY;

/**
 * Creates the server.
 */
public NBSInternalServer() {
	super();
}

/**
 * Gets the channel manager.
 *
 * @param newConfig se.jalrelin.mgmt.config.CanonicProperties - the configuration data
 *
 * @return ChannelManager
 */
public ChannelManager getChannelManager(CanonicProperties newConfig) {

	ChannelManager manager = null;

	String theNumOfThreads = (String) newConfig.get(MAX_THREADS);

	if (theNumOfThreads != null) {

		// A non-numeric value is not caught here; the NumberFormatException reaches launch and is
		// treated as fatal.
		int theNumOfThreadsInt = Integer.parseInt(theNumOfThreads);

		// Zero or negative, like an absent value, selects ThreadDispatchManager instead of a
		// fixed-size pool.
		if (theNumOfThreadsInt > 0) {
			manager = new ThreadPoolManager();
			((ThreadPoolManager) manager).setNumberOfThreads(theNumOfThreadsInt);

			return manager;
		}
	}
	manager = new ThreadDispatchManager();

	return manager;
}

/**
 * Returns the server instance.
 *
 * @return TcpServer
 */
public TcpServer getServer() {
	return myServer;
}

/**
 * Gets the port no from the configuration file.
 *
 * @param newConfig se.jalrelin.mgmt.config.CanonicProperties
 *
 * @return the port value
 */
public int getPort(CanonicProperties newConfig) {
	String portStr = (String) newConfig.get(SERVER_PORT);

	// Used when server.port is absent or not a number.
	int portInt = 80;

	if (null != portStr) {

		try {
			portInt = Integer.parseInt(portStr);
		} catch (NumberFormatException _ex) {
			myLog
				.error("Invalid number for " + SERVER_PORT
					+ " parameter defaulting to " + portInt);
		}
	}

	return portInt;
}

/**
 * Gets the queue size from the configuration file.
 *
 * @param newConfig se.jalrelin.mgmt.config.CanonicProperties
 *
 * @return the queue size value
 */
public int getQueueSize(CanonicProperties newConfig) {
	// Used when server.queuesize is absent or not a number; passed to TcpServer as its queue size.
	int q_size = 195;

	String q_size_str = (String) newConfig.get(QUEUE_SIZE);

	if (null != q_size_str) {

		try {
			q_size = Integer.parseInt(q_size_str);
		} catch (NumberFormatException _ex) {
			myLog
				.error("Invalid number for " + QUEUE_SIZE
					+ " parameter defaulting to " + q_size);
		}
	}

	return q_size;
}

/**
 * Gets the InetAddress.
 *
 * @param newConfig se.jalrelin.mgmt.config.CanonicProperties
 * @param aProperty java.lang.String
 *
 * @return InetAddress
 */
public InetAddress getInetAddress(CanonicProperties newConfig, String aProperty) {

	String hostAddress = (String) newConfig.get(aProperty);

	if (null == hostAddress)
		return null;

	InetAddress bindAddress = null;

	try {
		bindAddress = InetAddress.getByName(hostAddress);
	} catch (UnknownHostException _ex) {
		myLog.error("Can't find host: " + hostAddress + " - (" + _ex.getMessage() + ")");	
	}

	if (null == bindAddress) {
		myLog.error("Incorrect setting: " + aProperty + " for: " + hostAddress);

		return null;
	}
    
    return bindAddress;
}

/**
 * Initializes the log.
 *
 * @exception java.lang.Exception
 *
 */
public void initLog() throws Exception {
	File mainPropertiesFile = new File(getConfigDir(), MAIN_PROPERTIES);

	// A missing main properties file is only reported on stdout; execution continues and log4j is
	// still pointed at that path.
	if (!mainPropertiesFile.exists()) {
		System.out.println("The nbs main configuration file (" + MAIN_PROPERTIES + ") is not found");
		System.out.println("Looking for file:" + mainPropertiesFile.getAbsolutePath());
		System.out.println("The Nexus BankID Server is NOT running.");
	}
	// Must be set before configure: log4j substitutes ${...} references in the properties file
	// from system properties while reading it.
	System.setProperty("nbs.log.dir", getLogDir().getAbsolutePath());
	PropertyConfigurator.configure(mainPropertiesFile.getAbsolutePath());
	MpsLogCategory.setFactory(new MpsLogCategoryFactory(theServer, theComponent, theVersion));
	myLog = MpsLogCategory.getLogger(this.getClass().getName());
}

/**
 * Parses the command line arguments.
 *
 * @param anArgs java.lang.String[]
 */
protected void parseArgs(String[] anArgs) {

	myArgs = anArgs;
	// The leading '-' makes Getopt return non-option arguments as code 1 instead of stopping.
	// These, and unknown options ('?', with error printing off), fall to the default branch and
	// are ignored. -c sets the config dir, -l the log dir, -h the home dir and -m the master host.
	String optString = "-c:l:h:m:";

	Getopt g = new Getopt(theServer, anArgs, optString);
    
	g.setOpterr(false);

	int c;
	while ((c = g.getopt()) != -1) {
		switch (c) {
			case 'c':
				{
					String arg = g.getOptarg();
					myConfigDir = new File(arg);
				}
				break;
			case 'l':
				{
					String arg = g.getOptarg();
					myLogDir = new File(arg);
				}
				break;
			case 'h':
				{
					myHomeDir = new File(g.getOptarg());
				}
				break;
			case 'm':
				{
					myMasterServer = g.getOptarg();
				}
				break;
            default:
				break;
		}
	}
}

/**
 * Returns the command line arguments.
 *
 * @return java.lang.String[]
 */
public String[] getArgs() {
	return myArgs;
}

/**
 * Set up the security provider.
 *
 * @exception NBSCoreServerException
 *
 */
public void setupSecurityProviders() throws NBSCoreServerException {
	int cnt = 0;

	while (true) {
		// Providers are read as security.provider.0, .1 and so on, and the scan stops at the first
		// missing index, so the numbering must be contiguous from 0. A provider that cannot be
		// loaded or cast aborts startup.
		String indx = SECURITY_PROVIDER + "." + cnt;
		String pClass = myConfiguration.getProperty(indx);

		if (null == pClass) {
			break;
		}

		try {
			Provider prov = (Provider) Class.forName(pClass).newInstance();
			// Security.addProvider appends, so these providers rank after the platform's built-in
			// ones.
			Security.addProvider(prov);
			cnt++;
		} catch (Exception exc) {
			myLog.error("Can't initialize security provider: " + pClass);
			myLog.error(exc.getMessage());
			throw new NBSCoreServerException("Security provider initialization failed");
		}
	}

	// Sets the character encoding that iaik.utils.Util uses for ASN.1 strings; ISO8859_1 applies
	// when the property is absent.
	String enc =
		myConfiguration.getProperty(
			"server.asn1_char_encoding",
			"ISO8859_1");
	myLog.info("ASN.1 internal encoding character set is: " + enc);
	Util.setEncoding(enc);
}

/**
 * Creates an application.
 *
 * @exception NBSCoreServerException
 *
 */
public void setupApplication() throws NBSCoreServerException {
	myApplication = new NBSInternalApplication();
	myApplication.init(myConfiguration, getHomeDir(), getConfigDir(), getLogDir());
}

/**
 * Shut down application.
 */
public void shutdownApplication() {
	// The TCP server is stopped before the application it dispatches requests to.
	getServer().stop();
	if (myConfigServer != null)
		myConfigServer.stop();
	myApplication.stop();
}

/**
 * Writes to the log.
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
 * Initializes the configuration data.
 *
 * @param aMasterHost java.lang.String
 *
 * @exception java.lang.Exception
 *
 */
public void configure(String aMasterHost) throws Exception {
	if (aMasterHost == null) {
		// With no master host, nbs.properties is read from the local config directory. server.home
		// is then overwritten with the config directory's absolute path, not the home directory.
		String configDirPath = getConfigDir().getAbsolutePath();
		ConfigurationFetcher.setBaseDir(configDirPath);

		URL coreConfigUrl = new URL("file", "", MAIN_PROPERTIES);

		myConfiguration = ConfigurationFetcher.fetchConfig(coreConfigUrl);

		myConfiguration.setProperty(theServerHomeDirName, configDirPath);

		// An absent or non-numeric server.configport silently keeps the default 8899.
		try {
			myConfigPort = Integer.parseInt(
				(String) myConfiguration.get(CONFIG_PORT_NAME));
		} catch (Exception e) {
		}
		setupConfigServer();
	} else {
		MpsSlaveServerParam par = new MpsSlaveServerParam();
		ConfigurationFetcher.init(aMasterHost);
		par.setMasterHost(aMasterHost);
		// The config port is read from the local file only in the other branch, so here it holds
		// 8899 unless a subclass has changed it.
		par.setMasterPort(myConfigPort);
		par.setConfigFileName(MAIN_PROPERTIES);
		par.setConfigProtocol("http");
		URL mpsConfigUrl = new URL(
			par.getConfigProtocol(),
			par.getMasterHost(),
			par.getMasterPort(),
			par.getConfigFileName());

		myConfiguration = ConfigurationFetcher.fetchConfig(mpsConfigUrl);
	}
}

/**
 * Sets up a configuration server.
 */
protected void setupConfigServer() {
	ChannelManager mgr = new ThreadDispatchManager();
	mgr.setApplicationManager(new ConfigurationAppManager());
	myConfigServer = new TcpServer(theServer + " - Configuration", mgr, myConfigPort);
	myConfigServer.start();
}

/**
 * Initializes the license.
 * @exception java.lang.Exception
 */
protected void initLicense() throws Exception {
	try {
		String lic_file_name = getConfig().getProperty(LICENSE_FILE_NAME);
		if (lic_file_name == null)
			lic_file_name = LICENSE_DEFAULT_NAME;
		myLicense = new BiLicense();
	    myLicense.setKey(MULTIPASS_LICENSE_KEY);
		File lic_file = new File(getConfigDir(), lic_file_name);
		if (!myLicense.load(lic_file))
			licenseError("Can't decode license", false);
		myLog.debug("License data\n" + myLicense.getString());
	} catch (Exception exc) {
		licenseError(exc.getMessage(), false);
	}

	// Runs outside the try, so a licenseError raised here is not caught and passed to licenseError
	// again. Whether an invalid license stops startup depends on licenseError, which does nothing
	// in this class.
	if (!myLicense.isValid())
		licenseError("License data\n" + myLicense.getString(), false);
}

/**
 * Handles a license error.
 *
 * @param aMessage java.lang.String
 * @param aDefaultConfig boolean
 *
 * @exception java.lang.Exception
 */
protected void licenseError(String aMessage, boolean aDefaultConfig) throws Exception {
}

/**
 * Gets the home directory.
 *
 * @return java.io.File
 */
public File getHomeDir() {

	// Resolved once and cached: -h wins, then the server.home system property, then the current
	// directory.
	if (myHomeDir == null) {
		String homeDir = System.getProperty(theServerHomeDirName);

		if (homeDir == null)
			// user.dir
			myHomeDir = new File(".").getAbsoluteFile();
		else
			myHomeDir = new File(homeDir).getAbsoluteFile();
	}

	return myHomeDir;
}

/**
 * Gets the configuration directory.
 *
 * @return the configuration directory
 */
public File getConfigDir() {

	// A -c directory is used as given; otherwise home/conf is used. A new File is built on each
	// call.
	return (myConfigDir == null) ? new File(
		this.getHomeDir().getAbsolutePath() + File.separator + CONFIG_DIR)
		: myConfigDir;
}

/**
 * Gets the log directory.
 *
 * @return java.io.File
 */
public File getLogDir() {

	// Same rule with -l and home/logs.
	return (myLogDir == null) ? new File(
		this.getHomeDir().getAbsolutePath() + File.separator + "logs")
		: myLogDir;
}

/**
 * Gets the working directory.
 *
 * @return java.io.File
 */
public File getWorkingDir() {

	return new File(".").getAbsoluteFile();
}

/**
 * Gets the log.
 *
 * @return org.apache.log4j.Logger
 */
public Logger getLog() {

	return myLog;
}

/**
 * Gets the configuration.
 *
 * @return CanonicProperties
 */
public CanonicProperties getConfig() {

	return myConfiguration;
}

/**
 * Start up the application.
 *
 * @param anArgs java.lang.String[]
 *
 * @exception java.lang.Exception
 *
 */
public void launch(String[] anArgs) throws Exception {

	// systemProps writes to myLog, so initConfig must have run first.
	systemProps();

	try {
		// Providers are registered before the application and server are created. Any exception in
		// these steps goes to handleFatalException, which always rethrows.
		setupSecurityProviders();
		setupApplication();

		ChannelManager mgr = getChannelManager(myConfiguration);
		mgr.setApplicationManager(this);
		myServer = new TcpServer(
			theServer + " - " + theComponent,
			mgr,
			getPort(myConfiguration),
			getInetAddress(myConfiguration, SERVER_BIND_ADDRESS),
			getQueueSize(myConfiguration));
		myServer.start();
	} catch (Exception e) {

		handleFatalException(e);
	}
}

/**
 * Handle catastrophy.
 *
 * @param aException java.lang.Exception
 *
 * @exception java.lang.Exception
 *
 */
protected void handleFatalException(Exception aException) throws Exception {
	// Always ends by throwing. With a logger, the stack trace is logged only at debug level;
	// before initLog has set a logger, the message goes to stdout.
	if (myLog != null) {
		myLog.fatal(
			theServer
				+ " "
				+ theVersion
				+ " Fatal initialization error "
				+ aException.getMessage());
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		aException.printStackTrace(pWriter);
		myLog.debug(sWriter.toString());
		myLog.fatal(theServer + " " + theVersion + " exits.");
		throw new Exception(
			theServer
				+ " "
				+ theVersion
				+ " Fatal initialization error. Check logs."
				+ "\n\r\n\r"
				+ aException.getMessage());
	} else {
		System.out.println(
			theServer
				+ " "
				+ theVersion
				+ " Fatal initialization error: "
				+ aException.getMessage());
		System.out.println(theServer + " " + theVersion + " exits.");
		throw new Exception(
			theServer
				+ " "
				+ theVersion
				+ " Fatal initialization error: "
				+ aException.getMessage());
	}
}

/**
 * Handles the request.
 *
 * @param input java.io.InputStream
 * @param output java.io.OutputStream
 * @param newTransParams se.jalrelin.net.server.TransactionParams
 *
 * @exception java.io.IOException
 *
 */
public void request(
	InputStream input,
	OutputStream output,
	TransactionParams newTransParams)
	throws IOException {

	myApplication.serve(new BufferedInputStream(input), new BufferedOutputStream(output));
}

/**
 * Handles the exception.
 *
 * @param e java.lang.Exception
 */
public void handle(Exception e) {

	//TODO check what to log here
	myApplication.handle(e);
}

/**
 * Checks if the server is already running.
 *
 * @return boolean
 *
 * @exception java.io.IOException
 *
 */
public boolean alreadyRunning() throws IOException {
	// Probes the shutdown port and then the server port by connecting to them; a successful
	// connection means something already listens there. A ConnectException is the expected outcome
	// for a free port. Other I/O errors propagate to the caller.
	try {
		CanonicProperties newConfig = getConfig();
		myLog = getLog();

		InetAddress bindAddress = null;

		bindAddress =
			getInetAddress(newConfig, SHUTDOWN_BIND_ADDRESS);

		if (bindAddress == null)
			bindAddress = InetAddress.getByName("127.0.0.1");

		int shutdownport =
			new Integer(
				newConfig.getProperty(SHUTDOWN_PORT, "8898")).intValue();

		Socket allreadyRunning =
			new Socket(bindAddress, shutdownport);
		allreadyRunning.getOutputStream().close();
		allreadyRunning.close();

		myLog.fatal(
			theServer
				+ " "
				+ theVersion
				+ " Unable to start server. Port: "
				+ shutdownport
				+ " is occupied.");

		return true;

	} catch (ConnectException e_s) { //OK shutdown port is free, check the server port

		try {
			CanonicProperties newConfig = getConfig();

			InetAddress bindAddress_u = null;

			bindAddress_u =
				getInetAddress(newConfig, SERVER_BIND_ADDRESS);
			if (bindAddress_u == null)
				bindAddress_u = InetAddress.getByName("127.0.0.1");

			int port = getPort(newConfig);

			Socket allreadyRunning_u =
				new Socket(bindAddress_u, port);
			allreadyRunning_u.getOutputStream().close();
			allreadyRunning_u.close();

			myLog.fatal(
				theServer
					+ " "
					+ theVersion
					+ " Unable to start server. Port: "
					+ port
					+ " is occupied.");

			return true;

		} catch (ConnectException inner_e) { //OK port is free and server not running

		}
	}

	return false;
}

/**
 * Initializes the configuration data.
 * @param anArgs java.lang.String[]
 * @exception java.lang.Exception
 */
public void initConfig(String[] anArgs) throws Exception {
	// Arguments are parsed first because initLog locates nbs.properties and the log directory from
	// -c, -l and -h.
	parseArgs(anArgs);

	try {
		initLog();
		// Null when -m was not given, which selects the local configuration file.
		configure(myMasterServer);
	} catch (Exception e_s) {
		handleFatalException(e_s);
	}
}

/**
 * Waits for the shutdown message and then stops the server.
 *
 * @param server se.jalrelin.nbs.server.NBSInternalServer
 *
 * @exception java.lang.Exception
 *
 */
public static void waitForShutdown(NBSInternalServer server)
	throws Exception {

	Category log = null;

	try {
		CanonicProperties config = server.getConfig();
		log = server.getLog();

		InetAddress bindAddr = null;

		bindAddr =
			server.getInetAddress(config, SHUTDOWN_BIND_ADDRESS);

		if (bindAddr == null)
			bindAddr = InetAddress.getByName("127.0.0.1");

		ServerSocket srv =
			new ServerSocket(
				new Integer(
					config.getProperty(SHUTDOWN_PORT, "8898"))
					.intValue(),
				10,
				bindAddr);

		// This default differs in case from the stopper's default "StopAndShutdown"; they still
		// match because the comparison ignores case.
		String message = config.getProperty(SHUTDOWN_MESSAGE, "StopAndShutDown");

		byte in_com[] = new byte[message.length()];

		Socket client;
		int offset;

		// Accept connections until one sends the shutdown message
		do {
			// Accepts again when a connection sent nothing or its leading bytes do not match the
			// message. The comparison ignores case and looks only at the first message.length()
			// characters, so extra trailing bytes still match.
			client = srv.accept();
			InputStream inps = client.getInputStream();
			offset = 0;

			// Reads one byte per call until the client closes its side. The final read that
			// returns -1 still increments offset, so after the loop offset is the byte count plus
			// one, and the loop condition decrements it before testing. Example: "StopAndShutDown"
			// is 15 bytes, takes 16 reads, leaves offset at 16 and is compared as 15 bytes.
			for (int bytesRead = 0; bytesRead != -1;) {
				bytesRead = inps.read(in_com, offset++, 1);

				// Doubling when the buffer fills keeps a free slot for the next read, including
				// the last one that returns -1. A 15-byte buffer grows to 30.
				if (offset == in_com.length) {
					byte[] extended = new byte[in_com.length * 2];
					System.arraycopy(in_com, 0, extended, 0, in_com.length);
					in_com = extended;
				}
			}
		} while (--offset <= 0
			|| !message.regionMatches(true, 0, new String(in_com), 0, message.length()));

		// Reached only after a matching message; the sockets are closed after the application has
		// stopped.
		server.shutdownApplication();
		client.close();
		srv.close();
		log.fatal(theServer + " " + theVersion + " controlled shutdown.");
	} catch (Exception exc) {
		if (log != null) {
			log.fatal(
				theServer
					+ " "
					+ theVersion
					+ " unable to setup shutdown mechanism. Exception: "
					+ exc);
			throw new Exception(
				theServer
					+ " "
					+ theVersion
					+ " unable to setup shutdown mechanism. Exception: "
					+ exc);
		}
	}
}

/**
 * The main method.
 *
 * @param anArgs java.lang.String[]
 *
 * @exception java.lang.Exception
 *
 */
public static void main(String[] anArgs) throws Exception {
	NBSInternalServer server = new NBSInternalServer();
	server.initConfig(anArgs);

	// Checked after configuration is loaded, since the probed ports come from it, and before
	// launch binds them.
	if (server.alreadyRunning()) {
		Category log = server.getLog();

		if (log != null) {
			log.fatal(theServer + " " + theVersion + " Server already running.");
		}

		throw new Exception(theServer + " " + theVersion + " Server already running.");
	}

	server.launch(anArgs);
	// Blocks until a matching shutdown message arrives.
	waitForShutdown(server);
}
}
