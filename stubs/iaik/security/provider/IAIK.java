/* Stand-in for the IAIK class iaik.security.provider.IAIK: a JCA provider named "IAIK" whose algorithms are
 * BouncyCastle's implementation classes (IAIK names such as "SHA/RSA" or "3DES" mapped onto BC's names), plus a
 * 3DES KeyGenerator that hands out iaik.security.cipher.SecretKey. */
package iaik.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK extends Provider {
	/** type, IAIK name, the name BouncyCastle knows it by. */
	private static final String[][] NAMES = {
		{ "Signature", "SHA/RSA", "SHA1withRSA" },
		{ "Signature", "SHA-1/RSA", "SHA1withRSA" },
		{ "Signature", "RSA/SHA1", "SHA1withRSA" },
		{ "Cipher", "3DES", "DESede" },
	};
	private static Provider myBC;

	public IAIK() {
		super("IAIK", "1.0", "IAIK stand-in over BouncyCastle");
		put("KeyGenerator.3DES", TripleDESKeyGenerator.class.getName());
	}

	/** Installs the provider once; with first == true at the head of the provider list, else at its end. */
	public static void addAsProvider(boolean first) {
		synchronized (IAIK.class) {
			if (Security.getProvider("IAIK") == null) {
				if (first) {
					Security.insertProviderAt(new IAIK(), 1);
				} else {
					Security.addProvider(new IAIK());
				}
			}
		}
	}

	public static void addAsProvider() {
		addAsProvider(false);
	}

	private static synchronized Provider bc() {
		if (myBC == null) {
			myBC = new BouncyCastleProvider();
		}
		return myBC;
	}

	/**
	 * Own entries first; else any Signature BouncyCastle knows and the IAIK names of NAMES: registered here on
	 * first use with BC's implementation class.
	 */
	public Service getService(String type, String algorithm) {
		Service s = super.getService(type, algorithm);
		if (s != null) {
			return s;
		}
		String name = null;
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i][0].equals(type) && NAMES[i][1].equalsIgnoreCase(algorithm)) {
				name = NAMES[i][2];
			}
		}
		if (name == null && "Signature".equals(type)) {
			name = algorithm;
		}
		Service bcService = (name == null) ? null : bc().getService(type, name);
		if (bcService == null) {
			return null;
		}
		s = new Service(this, type, algorithm, bcService.getClassName(), null, null);
		putService(s);
		return s;
	}

	/** KeyGenerator "3DES": BouncyCastle's DESede key generator, keys wrapped as iaik.security.cipher.SecretKey. */
	public static class TripleDESKeyGenerator extends KeyGeneratorSpi {
		private KeyGenerator myGenerator;

		public TripleDESKeyGenerator() throws NoSuchAlgorithmException {
			myGenerator = KeyGenerator.getInstance("DESede", bc());
		}

		protected void engineInit(SecureRandom random) {
			myGenerator.init(random);
		}

		protected void engineInit(int keySize, SecureRandom random) {
			myGenerator.init(keySize, random);
		}

		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			myGenerator.init(params, random);
		}

		protected SecretKey engineGenerateKey() {
			return new iaik.security.cipher.SecretKey(myGenerator.generateKey().getEncoded(), "3DES");
		}
	}
}
