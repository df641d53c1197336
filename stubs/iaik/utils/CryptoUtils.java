/* Stand-in for the IAIK class iaik.utils.CryptoUtils: byte block comparison. */
package iaik.utils;

import java.util.Arrays;

public class CryptoUtils {
	/** True if both arrays are null or have the same contents. */
	public static boolean equalsBlock(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** True if a[aOff..aOff+len) equals b[bOff..bOff+len); false if a range lies outside its array. */
	public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
		if (a == null || b == null || aOff < 0 || bOff < 0 || len < 0 || aOff + len > a.length || bOff + len > b.length)
			return false;
		return Arrays.equals(a, aOff, aOff + len, b, bOff, bOff + len);
	}
}
