/*
 * Reads one CIE XYZ colour point as three 4-byte values in X, Y, Z order, 12 bytes in all, keeping
 * each value as the raw bytes read from the stream.
 */
package se.jalrelin.util.win32;

import java.io.IOException;

public class CIEXyz {
	protected static final int size = 3 * 4;
	protected byte[] myX;
	protected byte[] myY;
	protected byte[] myZ;

	protected CIEXyz(Win32InputStream in) throws IOException {
		myX = readFxPt2dot3(in);
		myY = readFxPt2dot3(in);
		myZ = readFxPt2dot3(in);
	}

	protected byte[] readFxPt2dot3(Win32InputStream in) throws IOException {
		byte[] result = new byte[4];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (0xff & in.readBYTE());
		}
		return result;
	}
}
