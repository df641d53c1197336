/*
 * Reads three CIEXyz points in a row, red, then green, then blue, 36 bytes in all, and holds them
 * as the endpoints of a V4 or V5 bitmap header.
 */
package se.jalrelin.util.win32;

import java.io.IOException;

public class CIEXyzTriple {
	protected static final int size = 3 * CIEXyz.size;
	protected CIEXyz myRed;
	protected CIEXyz myGreen;
	protected CIEXyz myBlue;

	protected CIEXyzTriple(Win32InputStream in) throws IOException {
		myRed = new CIEXyz(in);
		myGreen = new CIEXyz(in);
		myBlue = new CIEXyz(in);
	}
}
