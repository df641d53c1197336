/*
 * Checked exception for bitmap content the parser rejects or does not handle, carrying only a
 * message.
 */
package se.jalrelin.util.win32;

public class Win32BitmapException extends Exception {

	public Win32BitmapException(String msg) {
		super(msg);
	}

}
