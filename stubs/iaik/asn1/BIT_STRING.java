/* Stand-in for the IAIK class iaik.asn1.BIT_STRING: getValue() is the byte[] of the bits (BouncyCastle
 * ASN1BitString); a decoded value keeps its unused-bits count when re-encoded. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERBitString;

public class BIT_STRING extends ASN1Object {
	BIT_STRING() { }

	public BIT_STRING(byte[] value) { myPrim = new DERBitString(value); }

	public ASN getAsnType() { return ASN.BIT_STRING; }

	public Object getValue() { return ((ASN1BitString) myPrim).getBytes(); }
}
