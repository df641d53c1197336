/* Stand-in for the IAIK class iaik.x509.extensions.AuthorityInfoAccess (1.3.6.1.5.5.7.1.1): hands the work to BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

public class AuthorityInfoAccess extends V3Extension {
	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "authorityInfoAccess");

	private AuthorityInformationAccess myValue;

	public AuthorityInfoAccess() {
	}

	/** Enumeration of AccessDescription, in encoding order. */
	public Enumeration getAccessDescriptions() {
		// Before init, myValue is null and this throws NullPointerException; unlike IAIK's class,
		// this stub has no way to add descriptions, so only init fills it.
		Vector<AccessDescription> v = new Vector<>();
		for (org.bouncycastle.asn1.x509.AccessDescription ad : myValue.getAccessDescriptions()) {
			try {
				v.add(new AccessDescription(DerCoder.decode(ad.getEncoded(ASN1Encoding.DL))));
			} catch (CodingException | IOException e) {
				throw new IllegalStateException("Bad AccessDescription: " + e);
			}
		}
		return v.elements();
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public void init(ASN1Object extnValue) throws X509ExtensionException {
		try {
			myValue = AuthorityInformationAccess.getInstance(BC.toBC(extnValue));
		} catch (RuntimeException e) {
			throw new X509ExtensionException("Bad AuthorityInfoAccess: " + e.getMessage());
		}
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		return BC.fromBC(myValue);
	}
}
