/* Stand-in for the IAIK class iaik.asn1.SEQUENCE; encoded through BouncyCastle's DLSequence. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;

public class SEQUENCE extends ConstructedType {
	public SEQUENCE() { }

	public ASN getAsnType() { return ASN.SEQUENCE; }

	ASN1Primitive toBC() { return new DLSequence(bcComponents()); }
}
