/* Stand-in for the IAIK class iaik.x509.extensions.BasicConstraints (2.5.29.19): hands the work to BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class BasicConstraints extends V3Extension {
	public static final ObjectID oid = new ObjectID("2.5.29.19", "basicConstraints");

	private org.bouncycastle.asn1.x509.BasicConstraints myValue;

	public BasicConstraints() {
	}

	/** The cA flag. */
	public boolean ca() {
		return myValue.isCA();
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public void init(ASN1Object extnValue) throws X509ExtensionException {
		try {
			myValue = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(BC.toBC(extnValue));
		} catch (RuntimeException e) {
			throw new X509ExtensionException("Bad BasicConstraints: " + e.getMessage());
		}
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		return BC.fromBC(myValue);
	}
}
