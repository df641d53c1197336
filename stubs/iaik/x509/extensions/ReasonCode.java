/* Stand-in for the IAIK class iaik.x509.extensions.ReasonCode (CRLReason, 2.5.29.21): hands the work to BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.x509.CRLReason;

public class ReasonCode extends V3Extension {
	private static final ObjectID OID = new ObjectID("2.5.29.21", "cRLReason");
	private static final String[] NAMES = { "unspecified", "keyCompromise", "cACompromise", "affiliationChanged",
			"superseded", "cessationOfOperation", "certificateHold", "unknown(7)", "removeFromCRL",
			"privilegeWithdrawn", "aACompromise" };

	private int myReason;

	public ReasonCode(int reason) {
		myReason = reason;
	}

	public ObjectID getObjectID() {
		return OID;
	}

	public void init(ASN1Object extnValue) throws X509ExtensionException {
		try {
			myReason = ASN1Enumerated.getInstance(BC.toBC(extnValue)).intValueExact();
		} catch (RuntimeException e) {
			throw new X509ExtensionException("Bad CRLReason: " + e.getMessage());
		}
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		return BC.fromBC(CRLReason.lookup(myReason));
	}

	/** The reason name, e.g. "keyCompromise". */
	public String toString() {
		return myReason >= 0 && myReason < NAMES.length ? NAMES[myReason] : "unknown(" + myReason + ")";
	}
}
