/*
 * Defines an exception for invalid key policy settings, with message constants that name each kind
 * of fault. Callers compare a thrown message against these constants in different ways: endsWith,
 * startsWith or equalsIgnoreCase. So whether extra text may come before or after a constant
 * depends on which check is used for it.
 */
package se.jalrelin.nbs.server.keypolicy;

import se.jalrelin.nbs.util.ServerPropertyException;

/**
 * Exception for invalid key policy settings in the CanonicProperties.
 */
public class KeyPolicyPropertyException extends ServerPropertyException {
	public static final String IAIK_CODING_EXCEPTION = "IAIK coding exception";
	public static final String NO_KEY_USAGE = "No key usage specified";
	public static final String UNKNOWN_KEY_USAGE = "Unknown key usage specified";
	public static final String NO_KEY_POLICY = "No key policy specified";
	public static final String INVALID_ALGORITHM_OID = "Unknown algorithm idenfifier specified";
	/**
	 * The test checks this message with endsWith, so context text may come before it but not after
	 * it.
	 */
	public static final String NO_KEY_LENGTH = "No key length specified or invalid format of key length";
	/**
	 * This constant and INVALID_ALGORITM_PARAM_DER are checked with startsWith, so detail text may
	 * follow them.
	 */
	public static final String INVALID_ALGORITHM_PARAM_BASE64 = "Failed to base64 decode algoritm parameter";
	public static final String INVALID_ALGORITM_PARAM_DER = "Failed to asn.1 decode algorithm parameter";
	public static final String IO_EXCEPTION = "File operation failed";
	public static final String FAILED_TO_GET_ALGORTITHMS_FROM_CMS = "Can't get algorithms from the CmsProvider ";
	/**
	 * The test compares this with equalsIgnoreCase, so the message must be exactly this text, with
	 * only case free to differ.
	 */
	public static final String NO_KEYPOLICIES = "No key policies defined";
	public static final String NO_KEYINFOS = "No key infos defined";
	public static final String INVALID_PASSWORD_RESTRICTIONS = "Invalid password restrictions";

	public KeyPolicyPropertyException (String aMessage) {
		super(aMessage);
	}

}
