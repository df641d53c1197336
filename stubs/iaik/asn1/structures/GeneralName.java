/* Stand-in for the IAIK class iaik.asn1.structures.GeneralName: one element of the GeneralName CHOICE (the
 * context-tagged value), read with BouncyCastle's GeneralName. A directoryName ([4], explicit) holds a Name
 * that keeps its encoding. toString() is "<type name>: <value>", e.g. "uniformResourceIdentifier: http://x/". */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

import org.bouncycastle.asn1.ASN1String;

public class GeneralName {
	public static final int directoryName = 4;
	public static final int uniformResourceIdentifier = 6;
	private static final String[] theTypeNames = { "otherName", "rfc822Name", "dNSName", "x400Address",
		"directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

	private final int myType;
	private final Object myValue;
	private final ASN1Object myObject;

	public GeneralName(ASN1Object obj) throws CodingException {
		try {
			org.bouncycastle.asn1.x509.GeneralName gn = org.bouncycastle.asn1.x509.GeneralName.getInstance(Name.bc(obj));
			myType = gn.getTagNo();
			myValue = myType == directoryName ? new Name(obj.getComponentAt(0))
				: gn.getName() instanceof ASN1String ? ((ASN1String) gn.getName()).getString() : gn.getName();
		} catch (RuntimeException e) {
			throw new CodingException("Invalid GeneralName: " + e.getMessage());
		}
		myObject = obj;
	}

	/** value: a Name for directoryName, a String for the string types (e.g. uniformResourceIdentifier). */
	public GeneralName(int type, Object value) {
		myType = type;
		myValue = value;
		myObject = type == directoryName ? new CON_SPEC(type, ((Name) value).toASN1Object())
			: Name.iaik(Name.bcEncode(new org.bouncycastle.asn1.x509.GeneralName(type, (String) value)));
	}

	public int getType() { return myType; }

	public ASN1Object toASN1Object() { return myObject; }

	public String toString() { return theTypeNames[myType] + ": " + myValue; }
}
