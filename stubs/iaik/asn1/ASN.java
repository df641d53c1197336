/* Stand-in for the IAIK class iaik.asn1.ASN: ASN.1 type descriptor (tag number, name). Universal
 * types are shared constants compared by identity; a context-specific value has a descriptor carrying its tag. */
package iaik.asn1;

public class ASN {
	static final int UNIVERSAL = 0, CONTEXT = 0x80;
	private static final ASN[] ourUniversal = new ASN[31];

	public static final ASN CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC");
	static final ASN BOOLEAN = universal(1, "BOOLEAN");
	static final ASN INTEGER = universal(2, "INTEGER");
	static final ASN BIT_STRING = universal(3, "BIT STRING");
	public static final ASN OCTET_STRING = universal(4, "OCTET STRING");
	public static final ASN NULL = universal(5, "NULL");
	static final ASN ObjectID = universal(6, "OBJECT IDENTIFIER");
	public static final ASN ENUMERATED = universal(10, "ENUMERATED");
	public static final ASN UTF8String = universal(12, "UTF8String");
	public static final ASN SEQUENCE = universal(16, "SEQUENCE");
	static final ASN SET = universal(17, "SET");
	static final ASN GeneralizedTime = universal(24, "GeneralizedTime");
	static {
		String[] names = { "NumericString", "PrintableString", "T61String", "VideotexString", "IA5String", "UTCTime" };
		for (int i = 0; i < names.length; i++) {
			universal(18 + i, names[i]);
		}
		universal(26, "VisibleString");
		universal(27, "GeneralString");
		universal(28, "UniversalString");
		universal(30, "BMPString");
	}

	private final int myTag;
	private final String myName;

	ASN(int tag, String name) {
		myTag = tag;
		myName = name;
	}

	private static ASN universal(int tag, String name) {
		return ourUniversal[tag] = new ASN(tag, name);
	}

	/** Descriptor of a decoded value with the given tag class and number. */
	static ASN forTag(int tagClass, int tag) {
		if (tagClass == UNIVERSAL && tag < ourUniversal.length && ourUniversal[tag] != null)
			return ourUniversal[tag];
		String cls = tagClass == UNIVERSAL ? "UNIVERSAL" : tagClass == CONTEXT ? "CONTEXT SPECIFIC" : tagClass == 0x40 ? "APPLICATION" : "PRIVATE";
		return new ASN(tag, cls + " [" + tag + "]");
	}

	public int getTag() { return myTag; }

	public String getName() { return myName; }

	public String toString() { return myName; }

	/** A new empty value of a universal type (e.g. ASN.create(ASN.NULL) gives a NULL). */
	public static ASN1Object create(ASN type) {
		if (type == NULL) return new NULL();
		if (type == SEQUENCE) return new SEQUENCE();
		if (type == SET) return new SET();
		if (type == OCTET_STRING) return new OCTET_STRING();
		if (type == ENUMERATED) return new ENUMERATED();
		throw new IllegalArgumentException("Cannot create an empty " + type);
	}
}
