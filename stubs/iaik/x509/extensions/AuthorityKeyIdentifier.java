/* Stand-in for the IAIK class iaik.x509.extensions.AuthorityKeyIdentifier (2.5.29.35): hands the work to BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class AuthorityKeyIdentifier extends V3Extension {
	public static final ObjectID oid = new ObjectID("2.5.29.35", "authorityKeyIdentifier");

	private org.bouncycastle.asn1.x509.AuthorityKeyIdentifier myValue;

	public AuthorityKeyIdentifier() {
	}

	/** The keyIdentifier [0], or null if absent. */
	public byte[] getKeyIdentifier() {
		// Before init this throws NullPointerException; unlike IAIK's class, this stub has no
		// setKeyIdentifier, so only init fills it.
		return myValue.getKeyIdentifier();
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public void init(ASN1Object extnValue) throws X509ExtensionException {
		try {
			myValue = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(BC.toBC(extnValue));
		} catch (RuntimeException e) {
			throw new X509ExtensionException("Bad AuthorityKeyIdentifier: " + e.getMessage());
		}
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		return BC.fromBC(myValue);
	}
}
