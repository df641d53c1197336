/* Stand-in for the IAIK class iaik.utils.Util: Base64 helpers, handing the work to java.util.Base64. */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class Util {
	/** Base64 (RFC 2045 alphabet, '=' padding) in lines of 64 characters separated by "\n", no final line break. */
	public static byte[] Base64Encode(byte[] data) {
		return Base64.getMimeEncoder(64, new byte[] { '\n' }).encode(data);
	}

	/** Decodes Base64, ignoring white space (line breaks); any other character outside the alphabet is an error. */
	public static byte[] Base64Decode(byte[] data) throws Base64Exception {
		ByteArrayOutputStream clean = new ByteArrayOutputStream(data.length);
		for (byte b : data) {
			if (!Character.isWhitespace((char) b))
				clean.write(b);
		}
		try {
			return Base64.getDecoder().decode(clean.toByteArray());
		} catch (IllegalArgumentException e) {
			throw new Base64Exception(e.getMessage());
		}
	}

	/**
	 * Charset name for ASN.1 string conversion: no effect here. The stand-in ASN.1 classes take string values from
	 * BouncyCastle, which decodes each string type by its own definition.
	 */
	public static void setEncoding(String charsetName) {
	}
}
