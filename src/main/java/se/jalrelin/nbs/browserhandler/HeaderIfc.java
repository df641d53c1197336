package se.jalrelin.nbs.browserhandler;

/**
 * Interface definition for headers.
 */
public interface HeaderIfc {

	/**
	 * Parses a header from the supplied strings.
	 * 
	 * @param key
	 *            The 'key' from a property that defines a header.
	 * @param value
	 *            The value from a property that defines a header.
	 * @throws se.jalrelin.nbs.browserhandler.BrowserhandlerException
	 *             An error was detected when parsing the request string.
	 */
	public void parse(String key, String value) throws BrowserhandlerException;

	/**
	 * Returns the name of the header.
	 * 
	 * @return The name identifying the header.
	 */
	public String getName();

}
