/* Stand-in for the IAIK class iaik.asn1.BOOLEAN: getValue() is a java.lang.Boolean (BouncyCastle ASN1Boolean). */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Boolean;

public class BOOLEAN extends ASN1Object {
	BOOLEAN() { }

	public BOOLEAN(boolean value) { myPrim = ASN1Boolean.getInstance(value); }

	public ASN getAsnType() { return ASN.BOOLEAN; }

	public Object getValue() { return Boolean.valueOf(((ASN1Boolean) myPrim).isTrue()); }
}
