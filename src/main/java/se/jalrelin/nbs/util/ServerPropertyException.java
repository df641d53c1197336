package se.jalrelin.nbs.util;

import se.jalrelin.nbs.server.NBSConfigException;

/**
 * Thrown by class ServerProperties methods when scanning the inital directory
 * for service type directories.
 */
public class ServerPropertyException extends NBSConfigException
{
	/** thrown when  no service identifier is specified */
	public final static String NO_SERVICE_IDENTIFIER = "No service identifier specified";

	/** thrown when an error occurs while formatting the property file and fetching variables */
	public final static String INVALID_PROPERTY_FILE = "Invalid format of propert file";
	
	/** thrown when an error occurs such as file not found or IO*/
	public final static String FAILED_TO_OPEN_FILE = "Failed to open property file";


	/**
	 * Initializes the exception with a own message
	 * @param ExcepTxt the message
	 */
	public ServerPropertyException(String ExcepTxt)
	{
            // ServiceProperties passes the NO_SERVICE_IDENTIFIER constant object itself as the
            // message, which lets the ServerProperties test compare it by identity.
            super(ExcepTxt);
        }
}
