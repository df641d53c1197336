package se.jalrelin.nbs.server;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Logger that carries MPS-specific properties and passes its events to the
 * appenders as MpsLoggingEvent instances.
 * The factory "se.jalrelin.nbs.server.MpsLogCategoryFactory" returns instances of this
 * class when getLogger() is called.
 */
public class MpsLogCategory extends Logger {

    /**
     * The fully qualifed classname.
     */
    private static String FQCN = se.jalrelin.nbs.server.MpsLogCategory.class.getName ();

    /**
     * The MPS-specific properties that are to be included in all log messages
     * that are logged through this instance.  These include:
     *   -Hostname
     *   -Server Name
     *   -Component Name
     *   -Version
     */
    protected String hostname;
    protected String server;
    protected String component;
    protected String version;

    /**
     * The factory, returning instances of this class when getInstance is called
     */
    private static LoggerFactory factory = new se.jalrelin.nbs.server.MpsLogCategoryFactory (null, null, null);

    /**
     * Create a new MPSLogCategory object.
     * @param name the name of the logger
     */
    protected MpsLogCategory (String name, String hostname, String server,
        String component, String version) {
        // Instances are created through the factory passed to getLogger, not directly.
        super (name);

        this.hostname = hostname;
        this.server = server;
        this.component = component;
        this.version = version;
    }

    /**
     * Force logging of the supplied Priority.
     * @param fqcn the classname this logging is logged from
     * @param priority the priority to use when logging this event
     * @param message the message to log
     * @param t the exception to log
     */
    protected void forcedLog (String fqcn, Priority priority, Object message,
        Throwable t) {
        // Log4j calls this after the level check; the event carries this logger so appenders can
        // read hostname, server, component and version.
        callAppenders (new se.jalrelin.nbs.server.MpsLoggingEvent
            (fqcn, this, priority, message, t));
    }

    /**
     * Gets the name of the component that this instance is logging
     * out for.
     * 
     * @return the component name of this category.
     */
    public String getComponent () {
        // The getters return "" instead of null, so layouts can print the fields without null
        // checks.
        String component = "";
        if (this.component != null) {
            component = this.component;
        }
        return component;
    }

    /**
     * Gets the physical machine's hostname that the server is running on.
     * @return the hostname of the server from the log event
     */
    public String getHostname () {
        String hostname = "";
        if (this.hostname != null) {
            hostname = this.hostname;
        }
        return hostname;
    }

    /**
     * @see org.apache.log4j.Logger#getLogger(String)
     * @param name The name of the logger to retrieve.
     * @return a logger with the name specified
     */
    public static Logger getLogger (String name) {
        // Log4j returns an existing logger of that name without calling the factory, so a factory
        // change only affects loggers created afterwards.
        return Logger.getLogger (name, factory);
    }

    /**
     * Gets the name of the server that this category is logging
     * events for.
     * @return the server name of this category. (i.e. Nexus BankID Server)
     */
    public String getServer () {
        String server = "";
        if (this.server != null) {
            server = this.server;
        }
        return server;
    }

    /**
     * The version of the server that the category is logging events for.
     * @return the version of the server or component that is being logged
     * for.
     */
    public String getVersion () {
        String version = "";
        if (this.version != null) {
            version = this.version;
        }
        return version;
    }

    /**
     * Sets the component name that this category is logging
     * events for.
     * @param string The component name.
     */
    public void setComponent (String string) {
        component = string;
    }

    /**
     * Sets the logging category factory for this category.
     * @param newFactory the <CODE>LoggerFactory</CODE> to use when categories are created.
     */
    public static void setFactory (LoggerFactory newFactory) {
        // Static, so the change applies to every later getLogger call through this class.
        factory = newFactory;
    }

    /**
     * Sets the server's hostname for this category's log events.
     * @param string the hostname of the machine that the server is running on.
     */
    public void setHostname (String string) {
        hostname = string;
    }

    /**
     * Sets the server name of the server that this category is
     * logging events for.
     * @param string the server name
     */
    public void setServer (String string) {
        server = string;
    }

    /**
     * Sets the version of the server that this category is logging
     * events for.
     * @param string the version of the server that is being logged for.
     */
    public void setVersion (String string) {
        version = string;
    }

    /**
     * Format the stack trace of the given Exception <code>e</code>.
     *
     * @param e The Exception to get the stacktrace for
     * @return The String representing the stacktrace of exception <code>e</code>
     */
    public static String exceptionStackTrace (Exception e) {
        // Renders the whole trace as one string so it can be passed to a single debug call.
        StringWriter message = new StringWriter ();
        e.printStackTrace (new PrintWriter (message));
        return message.toString ();
    }

} // MPSLogCategory
