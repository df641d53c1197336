/*
 * Adds the V4 fields to the info header: four colour masks, a colour-space type, the CIE endpoints
 * and three gamma values, read in that order after the base fields. size works out as 40 + 8
 * DWORDs + 36 endpoint bytes = 108, the exact value Win32Bitmap.readInfoHeader matches.
 */
package se.jalrelin.util.win32;

import java.io.IOException;
import java.io.PrintWriter;

public class Win32BitmapHeaderV4 extends Win32BitmapHeader {
	protected static final int size = Win32BitmapHeader.size + 4 * 8 + CIEXyzTriple.size;
	protected int myRedMask;
	protected int myGreenMask;
	protected int myBlueMask;
	protected int myAlphaMask;
	protected int myCSType;
	protected CIEXyzTriple myEndpoints;
	protected int myGammaRed;
	protected int myGammaGreen;
	protected int myGammaBlue;

	protected Win32BitmapHeaderV4(int size, Win32InputStream in) throws Win32BitmapException, IOException {
		// The base constructor must run first, since it consumes the 40-byte part that comes
		// before these fields in the stream.
		super(size, in);
		myRedMask = in.readDWORD();
		myGreenMask = in.readDWORD();
		myBlueMask = in.readDWORD();
		myAlphaMask = in.readDWORD();
		myCSType = in.readDWORD();
		myEndpoints = new CIEXyzTriple(in);
		myGammaRed = in.readDWORD();
		myGammaGreen = in.readDWORD();
		myGammaBlue = in.readDWORD();
	}

	protected void writeToString(PrintWriter out) {
		out.println("  BITMAPV4HEADER {");
		writeToStringInner(out);
		out.println("  }");
	}

	protected void writeToStringInner(PrintWriter out) {
		// Prints the base fields first, so the dump follows the stream order.
		super.writeToStringInner(out);
		out.println("    bV4RedMask: " + Integer.toHexString(myRedMask));
		out.println("    bV4GreenMask: " + Integer.toHexString(myGreenMask));
		out.println("    bV4BlueMask: " + Integer.toHexString(myBlueMask));
		out.println("    bV4AlphaMask: " + Integer.toHexString(myAlphaMask));
		out.println("    bV4CSType: " + myCSType);
		out.println("    bV4Endpoints: " + myEndpoints);
		out.println("    bV4GammaRed: " + myGammaRed);
		out.println("    bV4GammaGreen: " + myGammaGreen);
		out.println("    bV4GammaBlue: " + myGammaBlue);
	}
}
