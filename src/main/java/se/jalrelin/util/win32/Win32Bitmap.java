/*
 * Parses a BMP file from a Win32InputStream into its file header, info header, palette and pixel
 * rows, and turns palette-indexed images into a BufferedImage. The constructor reads the sections
 * in stream order, and each step depends on the one before it: the info header fixes the palette
 * size, and the header decides how many pixel bytes follow. Pixel data is taken to start right
 * after the palette, and myOffBits is only stored and printed. getImage combines getDataBuffer,
 * getSampleModel and getColorModel, all of which rely on myBytesPerRow, which readData sets.
 * toString dumps every field in hex.
 */
package se.jalrelin.util.win32;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Win32Bitmap {

	protected int myType;
	protected int mySize;
	protected int myReserved1;
	protected int myReserved2;
	protected int myOffBits;
	protected Win32BitmapHeader myHeader;
	protected int myRGBQuadCount;
	protected byte[] myRGBQuads;
	protected byte[] myData;
	/**
	 * Bytes in one stored row including DWORD padding; readData sets it, and the raster, row
	 * flipping and dump all use it as the scanline stride.
	 */
	protected int myBytesPerRow;

	public Win32Bitmap(Win32InputStream in) throws Win32BitmapException, IOException {
		readFileHeader(in);
		readInfoHeader(in);
		// Needs the bit count and biClrUsed from the info header, and leaves the stream positioned
		// where readData expects the first pixel row.
		readRGBQuads(in);
		readData(in);
	}

	public byte[] getBitmapData() {
		return myData;
	}

	public ColorModel getColorModel() {
		// One entry per possible pixel value at 3 bytes each, e.g. 8 bits give 256 entries in 768
		// bytes. Each RGBQUAD is blue, green, red, reserved; entries past the palette stay black.
		byte[] palette = new byte[(1 << myHeader.getBitCount()) * 3];
		// Both bounds are needed: the palette read from the file may be shorter than the table,
		// and the table caps how many entries fit.
		for (int i = 0; i < myRGBQuadCount && i < palette.length / 3; i++) {
			palette[i * 3] = myRGBQuads[i * 4 + 2];
			palette[i * 3 + 1] = myRGBQuads[i * 4 + 1];
			palette[i * 3 + 2] = myRGBQuads[i * 4];
		}
		return new IndexColorModel(myHeader.getBitCount(), palette.length / 3, palette, 0, false);
	}

	public ColorSpace getColorSpace() {
		// Always linear RGB, whatever the header holds, including the colour-space fields of V4
		// and V5 headers.
		return ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
	}

	/**
	 * The rows top-down: a positive height means the file stores them bottom-up, so they are
	 * reversed.
	 */
	public DataBuffer getDataBuffer() {
		byte[] rows = myData;
		if (myHeader.getHeight() > 0) {
			rows = new byte[myData.length];
			for (int i = 0; i < myHeader.getHeight(); i++) {
				// Output row i takes stored row height-1-i, so with height 3 stored row 2 comes
				// first; a negative height keeps myData in place.
				System.arraycopy(myData, (myHeader.getHeight() - 1 - i) * myBytesPerRow, rows, i * myBytesPerRow, myBytesPerRow);
			}
		}
		return new DataBufferByte(rows, rows.length);
	}

	public Win32BitmapHeader getHeader() {
		return myHeader;
	}

	public BufferedImage getImage() {
		DataBuffer buffer = getDataBuffer();
		WritableRaster raster;
		// The buffer and the sample model share myBytesPerRow as stride, so their rows line up;
		// the null location puts the raster at 0,0.
		raster = Raster.createWritableRaster(getSampleModel(), buffer, null);
		ColorModel color = getColorModel();
		return new BufferedImage(color, raster, false, null);
	}

	/**
	 * MultiPixelPackedSampleModel accepts only 1, 2, 4 or 8 bits per pixel, so other bit counts
	 * fail here. Rows are padded to whole DWORDs, as read; a negative height marks top-down rows.
	 */
	public SampleModel getSampleModel() {
		int width = myHeader.getWidth();
		int height = Math.abs(myHeader.getHeight());
		int bpp = myHeader.getBitCount();
		return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bpp, myBytesPerRow, 0);
	}

	public static void main(String[] args) throws Win32BitmapException, IOException {
		String name = "D:\\Temp\\IL\\grey16.bmp";
		if (args.length > 0) {
			name = args[0];
		}
		FileInputStream fin = new FileInputStream(name);
		Win32InputStream in = new Win32InputStream(fin);
		Win32Bitmap bmp = new Win32Bitmap(in);
		fin.close();
		// Prints the full hex dump produced by writeToString.
		System.out.print(bmp);
	}

	protected void readData(Win32InputStream in) throws Win32BitmapException, IOException {
		// Only uncompressed BI_RGB data is read; any other code stops the parse before pixel data
		// is touched.
		if (myHeader.getCompression() != Win32BitmapHeader.BI_RGB) {
			throw new Win32BitmapException("Compressed bitmaps are not implemented (yet)");
		} else {
			long size = myHeader.getSizeImage();
			// Rows are padded to whole DWORDs, computed in long so that width × bitCount cannot
			// overflow, e.g. width 10 at 4 bits gives 40 bits, padded to 8 bytes.
			long bytesPerRow = (((long) myHeader.getWidth() * myHeader.getBitCount() + 31) >>> 5) << 2;
			if (bytesPerRow > Integer.MAX_VALUE) {
				throw new Win32BitmapException("Invalid bitmap row size: " + bytesPerRow);
			}
			myBytesPerRow = (int) bytesPerRow;
			// For BI_RGB, biSizeImage may be zero, and the size is then computed.
			if (size <= 0) {
				// For example, 8 bytes per row and height 5 give 40 bytes; the product is a long,
				// so readBytes sees the true value and can reject it.
				size = bytesPerRow * myHeader.getHeight();
			}
			myData = readBytes(in, size);
		}
	}

	private static byte[] readBytes(Win32InputStream in, long length) throws Win32BitmapException, IOException {
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw new Win32BitmapException("Invalid data length: " + length);
		}
		// Chunks of at most 8192 bytes let the output grow only as data actually arrives, so a
		// large declared length is not allocated up front; a length of zero reads nothing and
		// returns an empty array.
		int chunkSize = (int) Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		long remaining = length;
		while (remaining > 0) {
			int n = (int) Math.min(remaining, chunk.length);
			// Win32InputStream.read fills all n bytes or throws, so the return value is not needed
			// and a truncated file fails here.
			in.read(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	protected void readFileHeader(Win32InputStream in) throws Win32BitmapException, IOException {
		myType = in.readWORD();
		// readWORD puts the first file byte in the low half, so the first byte must be 0x42 and
		// the second 0x4d.
		if ((myType & 0xff) != 0x42 || (myType >>> 8) != 0x4d) {
			throw new Win32BitmapException("Bad bfType in BITMAPFILEHEADER: " + Integer.toHexString(myType));
		}
		// Stored for the dump only; the declared file size is not compared with what is read.
		mySize = in.readDWORD();
		myReserved1 = in.readWORD();
		if (myReserved1 != 0) {
			throw new Win32BitmapException("Bad bfReserved1 in BITMAPFILEHEADER: " + myReserved1);
		}
		myReserved2 = in.readWORD();
		if (myReserved2 != 0) {
			throw new Win32BitmapException("Bad bfReserved2 in BITMAPFILEHEADER: " + myReserved2);
		}
		myOffBits = in.readDWORD();
	}

	protected void readInfoHeader(Win32InputStream in) throws Win32BitmapException, IOException {
		// biSize picks the header class by exact match: 40 for the base header, 108 for V4 and 124
		// for V5; it is already consumed, so it is passed on to the constructor.
		int size = in.readDWORD();
		if (size == Win32BitmapHeader.size) {
			myHeader = new Win32BitmapHeader(size, in);
		} else if (size == Win32BitmapHeaderV4.size) {
			myHeader = new Win32BitmapHeaderV4(size, in);
		} else if (size == Win32BitmapHeaderV5.size) {
			myHeader = new Win32BitmapHeaderV5(size, in);
		} else {
			throw new Win32BitmapException("Unrecognized BITMAPINFOHEADER biSize: " + size);
		}
	}

	protected void readRGBQuads(Win32InputStream in) throws Win32BitmapException, IOException {
		int bitCount = myHeader.getBitCount();
		myRGBQuadCount = myHeader.getColorsUsed();
		// Zero means the full table for the bit count, e.g. 8 bits give 256 entries, or 1024
		// bytes.
		if (myRGBQuadCount == 0) {
			if (bitCount < 16) {
				myRGBQuadCount = 1 << bitCount;
			} else {
				throw new Win32BitmapException("Bit counts >= 16 are not implemented yet");
			}
		}
		// Four bytes per RGBQUAD; the shift is done in long before readBytes checks the range.
		myRGBQuads = readBytes(in, (long) myRGBQuadCount << 2);
	}

	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeToString(pw);
		pw.flush();
		return sw.toString();
	}

	protected void writeToString(PrintWriter out) {
		out.println("Win32 bitmap {");
		out.println("  BITMAPFILEHEADER {");
		// Shows the type word in hex and then its two bytes as characters in file order.
		out.println("    bfType: " + Integer.toHexString(myType) + " '" + (char) (0xff & myType) + ((char) (myType >>> 8)) + "'");
		out.println("    bfSize: " + mySize);
		out.println("    bfReserved1: " + myReserved1);
		out.println("    bfReserved2: " + myReserved2);
		out.println("    bfOffBits: " + myOffBits);
		out.println("  }");
		myHeader.writeToString(out);
		out.print("  RGBQUADS (" + myRGBQuadCount + " entries) {");
		for (int i = 0; i < myRGBQuadCount; i++) {
			// Every eighth entry starts a line labelled with its hex index range, padded to three
			// places; the end of the range is clipped to the last entry, e.g. 12 entries give
			// groups 0-7 and 8-b.
			if ((i & 7) == 0) {
				out.println();
				String hexa = Integer.toHexString(i);
				while (hexa.length() < 3) {
					hexa = " " + hexa;
				}
				out.print("    " + hexa + "-");
				hexa = Integer.toHexString(Math.min(myRGBQuadCount - 1, i + 7));
				while (hexa.length() < 3) {
					hexa = " " + hexa;
				}
				out.print(hexa + ":");
			}
			String hexa = " #";
			// Bytes appear in stored order, blue, green, red, reserved, as one #bbggrrxx group per
			// entry.
			for (int j = 0; j < 4; j++) {
				String digits = Integer.toHexString(0xff & myRGBQuads[(i << 2) | j]);
				if (digits.length() < 2) {
					digits = "0" + digits;
				}
				hexa += digits;
			}
			out.print(hexa);
		}
		out.println();
		out.println("  }");
		out.print("  Bitmap data (" + myData.length + " bytes) {");
		// Rows are listed in stored order, not flipped as in getDataBuffer, each with a four-digit
		// hex row number.
		for (int i = 0; i < myHeader.getHeight(); i++) {
			out.println();
			String index = Integer.toHexString(i);
			while (index.length() < 4) {
				index = "0" + index;
			}
			out.print("    " + index + ": ");
			for (int j = 0; j < myBytesPerRow; j++) {
				String digits = Integer.toHexString(0xff & myData[i * myBytesPerRow + j]);
				if (digits.length() < 2) {
					digits = "0" + digits;
				}
				out.print(digits);
				if (j < myBytesPerRow - 1) {
					out.print(':');
				}
			}
		}
		out.println();
		out.println("  }");
		out.println("}");
	}
}
