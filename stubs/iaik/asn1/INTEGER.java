/* Stand-in for the IAIK class iaik.asn1.INTEGER: getValue() is a java.math.BigInteger (BouncyCastle ASN1Integer). */
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends ASN1Object {
	INTEGER() { }

	public INTEGER(int value) { myPrim = new ASN1Integer(value); }

	public INTEGER(BigInteger value) { myPrim = new ASN1Integer(value); }

	public ASN getAsnType() { return ASN.INTEGER; }

	public Object getValue() { return ((ASN1Integer) myPrim).getValue(); }
}
