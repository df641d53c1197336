/* Stand-in for the IAIK class iaik.asn1.structures.AccessDescription: AccessDescription ::= SEQUENCE {
 * accessMethod OBJECT IDENTIFIER, accessLocation GeneralName } (AuthorityInfoAccess entries). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class AccessDescription {
	private ObjectID myMethod;
	private GeneralName myLocation;

	/** Parses an AccessDescription SEQUENCE (for the AuthorityInfoAccess stand-in). */
	public AccessDescription(ASN1Object obj) throws CodingException {
		if (!(obj instanceof SEQUENCE) || !(obj.getComponentAt(0) instanceof ObjectID) || obj.getComponentAt(1) == null)
			throw new CodingException("Invalid AccessDescription");
		myMethod = (ObjectID) obj.getComponentAt(0);
		myLocation = new GeneralName(obj.getComponentAt(1));
	}

	public ObjectID getAccessMethod() { return myMethod; }

	public GeneralName getAccessLocation() { return myLocation; }
}
