/* Stand-in for the IAIK class iaik.pkcs.PKCSException: checked exception of the PKCS stand-ins. */
package iaik.pkcs;

public class PKCSException extends Exception {
	public PKCSException(String msg) {
		super(msg);
	}
}
