/*
 * Holds the fields of the 40-byte BITMAPINFOHEADER. The stream constructor reads them once the
 * caller has already consumed biSize, and it checks planes, bit count, compression and colour
 * count as it goes. Subclasses call that constructor first and then read their own fields, so the
 * constructor chain fixes the order of fields in the stream. writeToString wraps
 * writeToStringInner in a labelled block, and subclasses extend the inner method, so each header
 * type prints its own label around all inherited fields.
 */
package se.jalrelin.util.win32;

import java.io.IOException;
import java.io.PrintWriter;

public class Win32BitmapHeader {
	public static final int BI_RGB = 0;
	public static final int BI_RLE8 = 1;
	public static final int BI_RLE4 = 2;
	public static final int BI_BITFIELDS = 3;
	public static final int BI_JPEG = 4;
	protected static final int[] validBitCounts = { 0, 1, 4, 8, 16, 24, 32 };
	/**
	 * Indexed by the BI_ code, so the order must match the constants 0 to 4.
	 */
	protected static final String[] compressionNames = { "RGB", "RLE8", "RLE4", "BITFIELDS", "JPEG" };
	protected static final int size = 40;
	protected int mySize;
	protected int myWidth;
	protected int myHeight;
	protected int myPlanes;
	protected int myBitCount;
	protected int myCompression;
	protected int mySizeImage;
	protected int myXPelsPerMeter;
	protected int myYPelsPerMeter;
	protected int myClrUsed;
	protected int myClrImportant;

	/**
	 * Builds a header in memory with one plane, no compression, 2835 pixels per metre and a full
	 * colour table, e.g. depth 8 gives 256 colours; biSize and biSizeImage stay zero.
	 */
	protected Win32BitmapHeader(int width, int height, int depth) {
		myPlanes = 1;
		myCompression = BI_RGB;
		myXPelsPerMeter = 2835;
		myYPelsPerMeter = 2835;
		myClrImportant = 0;
		myWidth = width;
		myHeight = height;
		myBitCount = depth;
		myClrUsed = 1 << depth;
	}

	protected Win32BitmapHeader(int size, Win32InputStream in) throws Win32BitmapException, IOException {
		myPlanes = 1;
		myCompression = BI_RGB;
		myXPelsPerMeter = 2835;
		myYPelsPerMeter = 2835;
		myClrImportant = 0;
		mySize = size;
		// Fields follow the stream layout in order; width and height are read as signed LONGs, the
		// rest as unsigned WORDs or DWORDs.
		myWidth = in.readLONG();
		myHeight = in.readLONG();
		myPlanes = in.readWORD();
		if (myPlanes != 1) {
			throw new Win32BitmapException("Invalid biPlanes in BITMAPINFOHEADER: " + myPlanes);
		}
		myBitCount = in.readWORD();
		boolean found = false;
		for (int i = 0; !found && i < validBitCounts.length; i++) {
			if (myBitCount == validBitCounts[i]) {
				found = true;
			}
		}
		if (!found) {
			throw new Win32BitmapException("Invalid biBitCount in BITMAPINFOHEADER: " + myBitCount);
		}
		myCompression = in.readDWORD();
		// Only the upper bound is checked, which matches the five entries of compressionNames.
		if (myCompression > BI_JPEG) {
			throw new Win32BitmapException("Invalid biCompression in BITMAPINFOHEADER: " + myCompression);
		}
		mySizeImage = in.readDWORD();
		myXPelsPerMeter = in.readLONG();
		myYPelsPerMeter = in.readLONG();
		myClrUsed = in.readDWORD();
		// The limit applies only below 16 bits, e.g. at 4 bits biClrUsed may be at most 16; the
		// shift binds before the comparison.
		if (myClrUsed > 0 && myBitCount < 16 && myClrUsed > 1 << myBitCount) {
			throw new Win32BitmapException("Invalid biClrUsed in BITMAPINFOHEADER: " + myClrUsed);
		}
		myClrImportant = in.readDWORD();
	}

	public int getBitCount() {
		return myBitCount;
	}

	public int getColorsImportant() {
		return myClrImportant;
	}

	public int getColorsUsed() {
		return myClrUsed;
	}

	public int getCompression() {
		return myCompression;
	}

	public String getCompressionName() {
		return compressionNames[myCompression];
	}

	public int getHeight() {
		return myHeight;
	}

	public int getSizeImage() {
		return mySizeImage;
	}

	public int getWidth() {
		return myWidth;
	}

	public int getXPelsPerMeter() {
		return myXPelsPerMeter;
	}

	public int getYPelsPerMeter() {
		return myYPelsPerMeter;
	}

	/**
	 * Subclasses override this only to change the block label; the fields come from the
	 * overridable writeToStringInner.
	 */
	protected void writeToString(PrintWriter out) {
		out.println("  BITMAPINFOHEADER {");
		writeToStringInner(out);
		out.println("  }");
	}

	protected void writeToStringInner(PrintWriter out) {
		out.println("    biSize: " + mySize);
		out.println("    biWidth: " + myWidth);
		out.println("    biHeight: " + myHeight);
		out.println("    biPlanes: " + myPlanes);
		out.println("    biBitCount: " + myBitCount);
		out.println("    biCompression: " + myCompression + " (" + compressionNames[myCompression] + ")");
		out.println("    biSizeImage: " + mySizeImage);
		out.println("    biXPelsPerMeter: " + myXPelsPerMeter);
		out.println("    biYPelsPerMeter: " + myYPelsPerMeter);
		out.println("    ClrUsed: " + myClrUsed);
		out.println("    ClrImportant: " + myClrImportant);
	}

}
