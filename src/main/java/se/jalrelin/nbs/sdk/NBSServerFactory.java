package se.jalrelin.nbs.sdk;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import se.jalrelin.nbs.serverclient.Connector;
import se.jalrelin.nbs.serverclient.Settings;
import se.jalrelin.nbs.util.CanonicPropertiesExt;

/**
 * The server factory
 * The <code>init</code> method to properly initialize the server factory.
 * @see #init(File configfile)
 */
public class NBSServerFactory {
    static final String SERVER_NAME = "Nexus BankID Server";
    static final String SERVER_COMPONENT = "SDK";
    static final String SERVER_VERSION = "1.1";

    static final String SERVICE_ID = "service.identifier";

    protected String myServiceId = null;
    protected Settings mySettings = null;
    protected Connector myConnector = null;

    protected Logger myLog = null;

    /**
     * Initialize the factory from a config file
     * @param configfile the config file
     * @throws NBSException if the factory cannot be created
     */
    public void init (File configfile) throws NBSException {
        init (configfile, null);
    }

    /**
     * Initialize the factory from a config file
     * @param configfile the config file
     * @param serviceid the serviceId the servers will be using
     * @throws NBSException if the factory cannot be created
     */
    public void init (File configfile, String serviceid) throws NBSException {
        String msg;

        try {
            // initLog runs first because every later failure is reported through myLog; if the log
            // itself cannot be set up, the 101 error carries no log entry.
            initLog (configfile);
            if (myLog == null) {
                // A missing logger is turned into the same 101 error as an exception from initLog.
                throw new Exception ();
            }
        } catch (Exception e) {
            msg = "Could not initialize the log." + e.getMessage ();
            throw new NBSException (NBSException.ERROR_SRVCLNT_CONFIG, msg);
        }
        myLog.info ("Initializing");
        myLog.info ("Using configfile:" + configfile.getAbsolutePath ());

        CanonicPropertiesExt cprops = null;

        // Read configfile
        try {
            cprops = new CanonicPropertiesExt ();
            cprops.load (configfile);
        } catch (Exception e) {
            msg =  "Could not read the configuration file." + e.getMessage ();
            myLog.error (msg);
            myLog.debug (se.jalrelin.nbs.server.MpsLogCategory.exceptionStackTrace (e));
            throw new NBSException (NBSException.ERROR_SRVCLNT_CONFIG, msg);
        }

        // Initialize settings
        try {
            mySettings = new Settings ();
            mySettings.load (cprops);
        } catch (Exception e) {
            msg = "Configuration error. " + e.getMessage ();
            myLog.error (msg);
            myLog.debug (se.jalrelin.nbs.server.MpsLogCategory.exceptionStackTrace (e));
            throw new NBSException (NBSException.ERROR_SRVCLNT_CONFIG, msg);
        }

        // if serviceId is supplied as argument, use it, else use the one from config
        if (serviceid != null) {
            myServiceId = serviceid;
        } else {
            // The config value is read only when no service id was passed in, so an argument
            // always overrides the file.
            myServiceId = cprops.getProperty (SERVICE_ID);
        }

        // serviceId must be supplied
        if (myServiceId == null) {
            msg = "No service identifier defined.";
            myLog.error (msg);
            throw new NBSException (NBSException.ERROR_SRVCLNT_CONFIG, msg);
        }
        myLog.info ("Using serviceId: " + myServiceId);

        // Initialize connector
        try {
            // The connector is built last, so it is never created for a configuration without a
            // service id.
            myConnector = new Connector ();
            myConnector.init (mySettings);
        } catch (Exception e) {
            msg = e.getMessage ();
            myLog.error (msg);
            myLog.debug (se.jalrelin.nbs.server.MpsLogCategory.exceptionStackTrace (e));
            throw new NBSException (NBSException.ERROR_SRVCLNT_CONFIG, msg);
        }
        myLog.info ("Finished initializing.");
    }

    /**
     * Creates an instance of the specified NBSServer
     * @param protocol The protocol. If null, the base NBSServer class is loaded.
     * @exception NBSException if the factory is not initialized or the protocol is not supported
     */
    public NBSServer getInstance (String protocol) throws NBSException {
        // Each field is assigned during init; any one still null means init never reached that
        // step, and no server is created.
        if (myServiceId != null && mySettings != null && myConnector != null) {
            // The package comes from the runtime class, so a factory subclass in another package
            // looks up server classes in its own package.
            String packagename = getPackageName (getClass().getName ());

            // Normalizes the protocol to one leading capital, e.g. "HTTP" or "http" gives "Http"
            // and the class se.jalrelin.nbs.sdk.NBSServerHttp; null or "" gives NBSServer itself.
            String proto = "";
            if (protocol != null) {
                proto = protocol;
            }
            if (proto != null && proto.length () > 0) {
                proto = proto.substring(0, 1).toUpperCase () + proto.substring(1, proto.length ()).toLowerCase ();
            }

            String classname = packagename + "." + NBSServer.class.getSimpleName () + proto;

            try {
                myLog.info ("Loading: " + classname);
                Class newservice = Class.forName (classname);

                // The class needs a public no-argument constructor; any failure here, including a
                // class that is not an NBSServer, becomes "Protocol not supported".
                NBSServer server = (NBSServer) newservice.newInstance ();
                myLog.debug ("Creating instance with service ID: " + myServiceId);
                server.init (myServiceId, mySettings, myConnector);
                return server;
            } catch (Exception e) {
                throw new NBSException (NBSException.ERROR_SRVCLNT_CONFIG, "Protocol not supported. " + e.getMessage ());
            }

        } else {
            String msg = "Trying to create instance of server without initializing.";
            myLog.debug (msg);
            throw new NBSException (NBSException.ERROR_SRVCLNT_CONFIG, msg);
        }
    }

    /**
     * Initializes an instance of the NBSServer; the instance may only have been created.
     * @param server the NBSServer instance to be updated
     * @return the updated server
     * @exception NBSException if the factory is not initialized
     */
    public NBSServer updateInstance (NBSServer server) throws NBSException {
        if (myServiceId != null && mySettings != null && myConnector != null) {
            server.init (myServiceId, mySettings, myConnector);
            return server;
        } else {
            String msg = "Trying to updating instance of server without initializing.";
            myLog.debug (msg);
            throw new NBSException (NBSException.ERROR_SRVCLNT_CONFIG, msg);
        }
    }

    /**
     * The same file serves as the log4j configuration and as the server configuration read in
     * init.
     */
    private void initLog (File configfile) {
        // init logging
        PropertyConfigurator.configure (configfile.getAbsolutePath ());

        // Set the logger factory so the logger returns instances of our logger
        se.jalrelin.nbs.server.MpsLogCategory.setFactory (new se.jalrelin.nbs.server.MpsLogCategoryFactory (SERVER_NAME, SERVER_COMPONENT, SERVER_VERSION));

        myLog = se.jalrelin.nbs.server.MpsLogCategory.getLogger (se.jalrelin.nbs.sdk.NBSServerFactory.class.getName ());
    }

    private String getPackageName (String classname) {
        // Expects a packaged class name; without a dot, lastIndexOf returns -1 and substring
        // throws.
        return classname.substring(0, classname.lastIndexOf ("."));
    }

    static void main (String a[]) throws Exception {
        NBSServerFactory f = new NBSServerFactory ();
        f.init (new File ("C:\\Home\\dev\\blueisr\\server\\test\\mptestapp\\WEB-INF\\nbs_sdk.properties"));
        f.getInstance (null);
    }
}
