/* Stand-in for the IAIK class iaik.asn1.structures.AVA: attribute type and value over BouncyCastle's
 * AttributeTypeAndValue. getValue() is a String for the directory string types, else an ASN1Object. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

public class AVA {
	private final AttributeTypeAndValue myAva;

	AVA(AttributeTypeAndValue ava) { myAva = ava; }

	public ObjectID getType() { return new ObjectID(myAva.getType().getId()); }

	public Object getValue() { return Name.valueOf(myAva.getValue(), false); }
}
