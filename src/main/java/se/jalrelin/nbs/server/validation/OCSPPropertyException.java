package se.jalrelin.nbs.server.validation;

/**
 * This exception occurs when some configuration property is missing.<br>
 */
public class OCSPPropertyException extends OCSPConfigException {
	/**
	 * Invalid number format, attempt to parse a string as a number.
	 */
	public static final String INVALID_NUMBER_FORMAT = "Invalid number format";

	/**
	 * Create a new exception, with the given description.
	 * 
	 * @param message
	 *            the message desribing the error
	 */
	protected OCSPPropertyException(String message) {
		// Extends OCSPConfigException, so callers catching that type also get missing or malformed
		// properties.
		super(message);
	}
}
