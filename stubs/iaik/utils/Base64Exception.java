/* Stand-in for the IAIK class iaik.utils.Base64Exception: thrown by Util.Base64Decode for malformed input. */
package iaik.utils;

public class Base64Exception extends Exception {
	public Base64Exception(String msg) {
		super(msg);
	}
}
