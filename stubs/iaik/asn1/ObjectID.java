/* Stand-in for the IAIK class iaik.asn1.ObjectID: an OBJECT IDENTIFIER (BouncyCastle ASN1ObjectIdentifier), equal
 * by its dotted string. A static registry gives names: getName() the long name ("commonName", "serialNumber", or
 * one given to the two-argument constructor), getShortName() BouncyCastle's BCStyle keyword ("CN", "O", "C",
 * "SERIALNUMBER", ...), the same keywords Name.toString() uses. Unknown OIDs are named by their dotted string. */
package iaik.asn1;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class ObjectID extends ASN1Object {
	private static final Hashtable ourNames = new Hashtable();
	static {
		String[] names = { "2.5.4.3", "commonName", "2.5.4.4", "surname", "2.5.4.5", "serialNumber",
			"2.5.4.6", "countryName", "2.5.4.7", "localityName", "2.5.4.8", "stateOrProvinceName",
			"2.5.4.9", "streetAddress", "2.5.4.10", "organizationName", "2.5.4.11", "organizationalUnitName",
			"2.5.4.12", "title", "2.5.4.42", "givenName", "2.5.4.43", "initials",
			"1.2.840.113549.1.9.1", "emailAddress", "0.9.2342.19200300.100.1.1", "userId",
			"0.9.2342.19200300.100.1.25", "domainComponent", "1.2.840.113549.1.9.4", "messageDigest" };
		for (int i = 0; i < names.length; i += 2) {
			ourNames.put(names[i], names[i + 1]);
		}
	}
	public static final ObjectID commonName = new ObjectID("2.5.4.3");
	public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
	public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
	public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "pkcs7-data");
	public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "pkcs7-signedData");

	ObjectID() { }

	/** Throws IllegalArgumentException for a malformed OID. */
	public ObjectID(String oid) { myPrim = new ASN1ObjectIdentifier(oid); }

	/** Also registers the name for this OID. */
	public ObjectID(String oid, String name) {
		this(oid);
		ourNames.put(oid, name);
	}

	public ASN getAsnType() { return ASN.ObjectID; }

	public Object getValue() { return getID(); }

	public String getID() { return ((ASN1ObjectIdentifier) myPrim).getId(); }

	public String getName() {
		String name = (String) ourNames.get(getID());
		return name != null ? name : getShortName();
	}

	public String getShortName() {
		String name = BCStyle.INSTANCE.oidToDisplayName((ASN1ObjectIdentifier) myPrim);
		return name != null ? name : ourNames.containsKey(getID()) ? (String) ourNames.get(getID()) : getID();
	}

	public boolean equals(Object o) { return o instanceof ObjectID && getID().equals(((ObjectID) o).getID()); }

	public int hashCode() { return getID().hashCode(); }

	public String toString() { return getName().equals(getID()) ? getID() : getName() + " (" + getID() + ")"; }
}
