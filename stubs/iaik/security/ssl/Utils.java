/* Stand-in for the IAIK class iaik.security.ssl.Utils: byte block comparison (null-safe, via the JDK). */
package iaik.security.ssl;

import java.util.Arrays;

public class Utils {
	/** True when both blocks are null, or have the same length and bytes. */
	public static boolean equalsBlock(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
