/* Internal part of the stand-in for the IAIK package iaik.asn1: a decoded value of any other type
 * (PrintableString, IA5String, UTCTime, SET members, APPLICATION/PRIVATE tags, ...), kept as the BouncyCastle object it was
 * read as. getValue() is the String of a string type, else the BouncyCastle object. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

class Any extends ASN1Object {
	Any(ASN1Primitive p) { myPrim = p; }

	public ASN getAsnType() {
		if (myPrim instanceof ASN1TaggedObject)
			return ASN.forTag(((ASN1TaggedObject) myPrim).getTagClass(), ((ASN1TaggedObject) myPrim).getTagNo());
		try {
			return ASN.forTag(ASN.UNIVERSAL, myPrim.getEncoded()[0] & 0x1f);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public Object getValue() {
		return myPrim instanceof ASN1String ? ((ASN1String) myPrim).getString() : myPrim;
	}
}
