/* Stand-in for the IAIK class iaik.pkcs.PKCSParsingException: a PKCS structure could not be parsed. */
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {
	public PKCSParsingException(String msg) {
		super(msg);
	}
}
