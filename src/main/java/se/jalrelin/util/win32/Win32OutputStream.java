/*
 * Writes BYTE, WORD and DWORD values in little-endian order, the inverse of the Win32InputStream
 * readers, keeping only the low 8, 16 or 32 bits.
 */
package se.jalrelin.util.win32;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Win32OutputStream extends FilterOutputStream {

	public Win32OutputStream(OutputStream out) {
		super(out);
	}

	public void writeBYTE(int x) throws IOException {
		write((byte) (0xff & x));
	}

	public void writeDWORD(int x) throws IOException {
		writeWORD(0xffff & x);
		// The shift binds before the outer mask, so this writes the high 16 bits, e.g. 0x12345678
		// writes 0x5678 and then 0x1234.
		writeWORD(0xffff & (0xffff0000 & x) >>> 16);
	}

	public void writeWORD(int x) throws IOException {
		writeBYTE(0xff & x);
		writeBYTE(0xff & (0xff00 & x) >>> 8);
	}

}
