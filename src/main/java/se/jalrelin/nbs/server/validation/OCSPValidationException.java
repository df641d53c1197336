package se.jalrelin.nbs.server.validation;

import se.jalrelin.nbs.server.NBSCoreServerException;

/**
 * OCSP validation exception.
 */
public class OCSPValidationException extends NBSCoreServerException {
	/**
	 * Create a new exception, with the given description.
	 * 
	 * @param message the message desribing the error
	 */
	protected OCSPValidationException(String message) {
		// A server exception, not a configuration one, unlike OCSPConfigException.
		super(message);
	}
}
