/*
 * Wraps an InputStream to read little-endian Windows integer types, and turns every early end of
 * stream into an IOException, so callers get exactly the bytes they ask for or a failure. Bulk
 * reads loop until len bytes have arrived, which readLONG and Win32Bitmap.readBytes rely on.
 */
package se.jalrelin.util.win32;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Win32InputStream extends FilterInputStream {

	public Win32InputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int result = super.read();
		if (result == -1) {
			throw new IOException("End of stream reached");
		}
		return result;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = 0;
		while (count < len) {
			// The underlying stream may return fewer bytes than asked for, so the loop keeps
			// asking for the rest.
			int result = super.read(b, off + count, len - count);
			if (result == -1) {
				throw new IOException("End of stream reached");
			}
			count += result;
		}
		return len;
	}

	public int readBYTE() throws IOException {
		return (0xff & read());
	}

	public int readDWORD() throws IOException {
		// Little endian
		int result = readWORD();
		// The second WORD fills the high half, so a value with its top bit set comes back
		// negative, e.g. bytes ff ff ff ff give -1.
		result |= readWORD() << 16;
		return result & 0xffffffff;
	}

	public int readLONG() throws IOException {
		byte[] b = new byte[4];
		read(b, 0, 4);
		// Starts from the sign-extended top byte and ORs in the lower bytes masked, so the result
		// is signed, e.g. bytes 00 00 00 80 give Integer.MIN_VALUE.
		int result = b[3];
		for (int i = 2; i >= 0; i--) {
			result <<= 8;
			result |= 0xff & b[i];
		}
		return result;
	}

	public int readWORD() throws IOException {
		// Little endian
		int result = readBYTE();
		// The result is always in the range 0 to 65535.
		result |= readBYTE() << 8;
		return result & 0xffff;
	}
}
