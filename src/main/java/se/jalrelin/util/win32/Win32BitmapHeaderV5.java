/*
 * Adds four DWORD fields read after the V4 fields, so size is 108 + 16 = 124. It has no dump of
 * its own and inherits the V4 one, so these four fields are not printed.
 */
package se.jalrelin.util.win32;

import java.io.IOException;

public class Win32BitmapHeaderV5 extends Win32BitmapHeaderV4 {
	protected static final int size = Win32BitmapHeaderV4.size + 4 * 4;
	protected int myIntent;
	protected int myProfileData;
	protected int myProfileSize;
	protected int myReserved;

	public Win32BitmapHeaderV5(int size, Win32InputStream in) throws Win32BitmapException, IOException {
		super(size, in);
		myIntent = in.readDWORD();
		myProfileData = in.readDWORD();
		myProfileSize = in.readDWORD();
		myReserved = in.readDWORD();
	}
}
