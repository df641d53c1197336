/* Stand-in for the IAIK class iaik.asn1.ASN1: a readable dump of an ASN.1 tree, made by BouncyCastle's ASN1Dump. */
package iaik.asn1;

import org.bouncycastle.asn1.util.ASN1Dump;

public class ASN1 {
	public static String print(ASN1Object obj) {
		return ASN1Dump.dumpAsString(obj.toBC(), true);
	}
}
