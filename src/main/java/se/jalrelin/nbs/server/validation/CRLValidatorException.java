/*
 * Reports errors from the CRL validation module as an NBSCoreServerException.
 */
package se.jalrelin.nbs.server.validation;

import se.jalrelin.nbs.server.NBSCoreServerException;

/**
 * An exception thrown by the CRL validation module.
 */
public class CRLValidatorException extends NBSCoreServerException {
    public CRLValidatorException() {
        super("Error in CRL validation module");
    }

	public CRLValidatorException(String message) {
		super(message);
	}

	/**
	 * Only the message is passed on; the CRLException's code is not kept.
	 */
	public CRLValidatorException(CRLException crle) {
		super(crle.getMessage());
	}

}
