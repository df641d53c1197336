/* Stand-in for the IAIK class iaik.asn1.NULL (BouncyCastle DERNull); getValue() is null. */
package iaik.asn1;

import org.bouncycastle.asn1.DERNull;

public class NULL extends ASN1Object {
	public NULL() { myPrim = DERNull.INSTANCE; }

	public ASN getAsnType() { return ASN.NULL; }

	public Object getValue() { return null; }
}
