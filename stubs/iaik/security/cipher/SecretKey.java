/* Stand-in for the IAIK class iaik.security.cipher.SecretKey: raw secret key bytes with an algorithm name; the
 * JDK's SecretKeySpec does the work. */
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends SecretKeySpec {
	public SecretKey(byte[] key, String algorithm) {
		super(key, algorithm);
	}
}
