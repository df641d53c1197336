/* Stand-in for the IAIK class iaik.x509.extensions.ExtendedKeyUsage (2.5.29.37): hands the work to BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class ExtendedKeyUsage extends V3Extension {
	public static final ObjectID oid = new ObjectID("2.5.29.37", "extKeyUsage");

	private org.bouncycastle.asn1.x509.ExtendedKeyUsage myValue;

	public ExtendedKeyUsage() {
	}

	public ObjectID[] getKeyPurposeIDs() {
		KeyPurposeId[] ids = myValue.getUsages();
		ObjectID[] result = new ObjectID[ids.length];
		for (int i = 0; i < ids.length; i++)
			result[i] = new ObjectID(ids[i].getId());
		return result;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public void init(ASN1Object extnValue) throws X509ExtensionException {
		try {
			myValue = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(BC.toBC(extnValue));
		} catch (RuntimeException e) {
			throw new X509ExtensionException("Bad ExtendedKeyUsage: " + e.getMessage());
		}
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		return BC.fromBC(myValue);
	}
}
