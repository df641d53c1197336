/* Internal part of the stand-in for the IAIK package iaik.asn1: SET / SET OF. A decoded SET keeps its order;
 * one built in memory is sorted as DER requires (BouncyCastle's DERSet). */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;

class SET extends ConstructedType {
	boolean myDecoded;

	public ASN getAsnType() { return ASN.SET; }

	ASN1Primitive toBC() { return myDecoded ? new DLSet(bcComponents()) : new DERSet(bcComponents()); }
}
