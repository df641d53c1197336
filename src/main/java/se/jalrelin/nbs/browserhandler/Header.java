package se.jalrelin.nbs.browserhandler;

/**
 * Class that represents a basic HTTP header.
 */
class Header implements HeaderIfc {
	String myName;
	String myValue;

	/**
	 * Constructor.
	 */
	public Header() {
		super();
	}

	/**
	 * Both fields are assigned before the check, so a failed parse still leaves them set. A null
	 * name or value gives error code 4.
	 */
	public void parse(String key, String value) throws BrowserhandlerException {

		// an HTTP header is simple - its name and its value
		myName = key;
		myValue = value;
		if (null == myName || null == myValue) {
			throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_PARSE,
					"Error parsing header: " + key);
		}
	}

	public String getName() {
		return myName;
	}

	/**
	 * Get the value of the header, no matter if that is a 'name', a 'version',
	 * etc.
	 * 
	 * @return The value of the header
	 */
	public String getValue() {
		return myValue;
	}
}
