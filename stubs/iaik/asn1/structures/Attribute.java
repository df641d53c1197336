/* Stand-in for the IAIK class iaik.asn1.structures.Attribute: Attribute ::= SEQUENCE { attrType OBJECT
 * IDENTIFIER, attrValues SET OF ANY } (CMS signed attributes), built with BouncyCastle's cms.Attribute. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

public class Attribute {
	private final ObjectID myType;
	private final ASN1Object[] myValues;

	public Attribute(ObjectID type, ASN1Object[] values) {
		myType = type;
		myValues = values;
	}

	/** The Attribute SEQUENCE (for the SignerInfo stand-in), values DER-sorted. */
	public ASN1Object toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < myValues.length; i++) {
			v.add(Name.bc(myValues[i]));
		}
		return Name.iaik(Name.bcEncode(new org.bouncycastle.asn1.cms.Attribute(new ASN1ObjectIdentifier(myType.getID()), new DERSet(v))));
	}
}
