/*
 * Stand-in for the IAIK class iaik.utils.RFC2253NameParser: parses an RFC 2253 string into a Name, handing the
 * work to BouncyCastle (X500Name with BCStyle).
 */
package iaik.utils;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * RFC 2253 order: the string starts with the most specific RDN, so the RDNs are reversed into encoding order.
 * Attribute names: BCStyle keywords (CN, C, O, OU, L, ST, SERIALNUMBER, E, DC, UID, STREET, ...; case-insensitive)
 * or dotted OIDs. String types: IA5String for E and DC; otherwise PrintableString if the value fits its
 * alphabet, else UTF8String. A value written as '#' + hex is taken as the DER of the value itself, which gives
 * any other string type exactly.
 */
public class RFC2253NameParser {
	private static final BCStyle STYLE = new BCStyle() {
		protected ASN1Encodable encodeStringValue(ASN1ObjectIdentifier oid, String value) {
			ASN1Encodable v = super.encodeStringValue(oid, value);
			return v instanceof DERUTF8String && DERPrintableString.isPrintableString(value) ? new DERPrintableString(value) : v;
		}
	};

	private final String myName;

	public RFC2253NameParser(String name) {
		myName = name;
	}

	public Name parse() throws RFC2253NameParserException {
		try {
			RDN[] rdns = new X500Name(STYLE, myName).getRDNs();
			RDN[] reversed = new RDN[rdns.length];
			for (int i = 0; i < rdns.length; i++)
				reversed[i] = rdns[rdns.length - 1 - i];
			return new Name(new X500Name(reversed).getEncoded(ASN1Encoding.DER));
		} catch (RuntimeException | IOException | CodingException e) {
			throw new RFC2253NameParserException("Bad RFC 2253 name \"" + myName + "\": " + e.getMessage());
		}
	}
}
