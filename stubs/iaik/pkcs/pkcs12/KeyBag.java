/* Stand-in for the IAIK class iaik.pkcs.pkcs12.KeyBag: a PKCS#12 key bag holding a private key. */
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag {
	PrivateKey myKey;

	protected KeyBag() {
	}

	KeyBag(PrivateKey key) {
		myKey = key;
	}

	/** The private key; null for a PKCS8ShroudedKeyBag that is not decrypted yet. */
	public PrivateKey getPrivateKey() {
		return myKey;
	}
}
