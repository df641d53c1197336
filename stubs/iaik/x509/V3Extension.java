/*
 * Stand-in for the IAIK class iaik.x509.V3Extension: base of the X.509 v3 extensions. init/toASN1Object work on
 * the extnValue contents (the ASN.1 value inside the OCTET STRING).
 */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public abstract class V3Extension {
	/** Critical flag, kept by X509Extensions (parsed or added extensions). */
	boolean critical;

	public V3Extension() {
	}

	public abstract ObjectID getObjectID();

	public abstract void init(ASN1Object extnValue) throws X509ExtensionException;

	public abstract ASN1Object toASN1Object() throws X509ExtensionException;

	/** The name registered for the extension's ObjectID (its dotted form if none). */
	public String getName() {
		return getObjectID().getName();
	}
}
