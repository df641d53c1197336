/* Stand-in for the IAIK class iaik.asn1.ENUMERATED: getValue() is a java.lang.Integer and setValue(Object)
 * takes one (BouncyCastle ASN1Enumerated). Subclasses are encoded as ENUMERATED too. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Enumerated;

public class ENUMERATED extends ASN1Object {
	public ENUMERATED() { }

	public ENUMERATED(int value) { myPrim = new ASN1Enumerated(value); }

	public ASN getAsnType() { return ASN.ENUMERATED; }

	public Object getValue() { return myPrim == null ? null : Integer.valueOf(((ASN1Enumerated) myPrim).getValue().intValue()); }

	public void setValue(Object value) { myPrim = new ASN1Enumerated(((Integer) value).intValue()); }
}
