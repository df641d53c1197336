package se.jalrelin.nbs.server.validation;

import se.jalrelin.nbs.server.NBSConfigException;

/**
 * This exception occurs when configuration properties are not correct.<br>
 */
public class OCSPConfigException extends NBSConfigException {
	/**
	 * Create a new exception, with the given description.
	 * 
	 * @param message
	 *            the message desribing the error
	 */
	protected OCSPConfigException(String message) {
		// Protected, so only classes in this package or subclasses can raise it.
		super(message);
	}
}
