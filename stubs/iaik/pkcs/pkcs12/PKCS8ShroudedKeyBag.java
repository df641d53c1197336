/* Stand-in for the IAIK class iaik.pkcs.pkcs12.PKCS8ShroudedKeyBag: a PKCS#12 key bag holding an
 * EncryptedPrivateKeyInfo; decryption is handed to BouncyCastle (PKCS8EncryptedPrivateKeyInfo with
 * the PKCS#12 and PBES2 schemes of BouncyCastle's provider). */
package iaik.pkcs.pkcs12;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class PKCS8ShroudedKeyBag extends KeyBag {
	private static final Provider BC = new BouncyCastleProvider();

	private PKCS8EncryptedPrivateKeyInfo myEncrypted;

	protected PKCS8ShroudedKeyBag() {
	}

	PKCS8ShroudedKeyBag(PKCS8EncryptedPrivateKeyInfo encrypted) {
		myEncrypted = encrypted;
	}

	/** Copies the encrypted key and, if the other bag was decrypted, the key. */
	public PKCS8ShroudedKeyBag(PKCS8ShroudedKeyBag other) {
		myEncrypted = other.myEncrypted;
		myKey = other.myKey;
	}

	/** Decrypts the EncryptedPrivateKeyInfo; afterwards getPrivateKey() returns the key. */
	public void decrypt(char[] password) throws GeneralSecurityException {
		if (myEncrypted == null)
			throw new GeneralSecurityException("No encrypted private key");
		try {
			myKey = toPrivateKey(myEncrypted.decryptPrivateKeyInfo(decryptor(password)));
		} catch (org.bouncycastle.pkcs.PKCSException | RuntimeException e) {
			throw new GeneralSecurityException("Cannot decrypt private key: " + e.getMessage());
		}
	}

	static InputDecryptorProvider decryptor(char[] password) {
		return new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password);
	}

	static PrivateKey toPrivateKey(PrivateKeyInfo info) throws GeneralSecurityException {
		try {
			return new JcaPEMKeyConverter().getPrivateKey(info);
		} catch (org.bouncycastle.openssl.PEMException e) {
			throw new GeneralSecurityException("Cannot read private key: " + e.getMessage());
		}
	}
}
