package se.jalrelin.nbs.browserhandler;

import java.util.Properties;

import se.jalrelin.nbs.sdk.HttpMessage;

/**
 * This interface defines what a handler for direct communication with the
 * browser should be able to do. Each kind of browser should have it's own
 * implementation and a valid implementation can be added by providing a class
 * definition for the implementation.
 */

public interface BrowserhandlerProviderIfc {

	/**
	 * Resets this browser handler using the supplied settings.
	 * 
	 * @param name
	 *            The name of this browser handler as it is defined in the
	 *            configuration.
	 * @param config
	 *            The properties object containing the configuration values.
	 * @exception se.jalrelin.nbs.browserhandler.BrowserhandlerException
	 *                An error occurred while resetting the handler.
	 */
	public void init(String name, Properties config)
			throws BrowserhandlerException;

	/**
	 * Retrieves the name of this browser handler.
	 * 
	 * @return The value of the property param.myName param for this handler.
	 */
	public String getName();

	/**
	 * Retrieves the contents of a read message.
	 * 
	 * @param message
	 *            The HttpMessage to read from.
	 * @return The contained request string from the client
	 * @exception se.jalrelin.nbs.browserhandler.BrowserhandlerException
	 *                An error occurred while reading the request.
	 */
	public String readMessage(HttpMessage message) throws BrowserhandlerException;

	/**
	 * Constructs a response containing the data contained in the specified
	 * string and redirects the user to the specified address when receiving the
	 * response.
	 * 
	 * @param message
	 *            The contents of the response message.
	 * @param url
	 *            The URL for the client to go to when receiving the response.
	 *            <b>Note:</b> The URL might be <code>null</code>.
	 * @param notInstalledUrl
	 *            The URL for the client to go to when this response is received
	 *            and the Multipass/Appass client is not installed.
	 * @return The HTTP message containing the response.
	 * @exception se.jalrelin.nbs.browserhandler.BrowserhandlerException
	 *                An error occurred while writing the request.
	 */
	public HttpMessage writeMessage(String message, String url,
			String notInstalledUrl) throws BrowserhandlerException;

}
