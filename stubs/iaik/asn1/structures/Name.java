/* Stand-in for the IAIK class iaik.asn1.structures.Name: an X.500 name over BouncyCastle's X500Name. It keeps
 * the DER bytes it was decoded from and re-emits exactly those (getEncoded, toASN1Object), so a name taken from
 * a certificate hashes and compares as in the certificate. equals/hashCode compare these bytes.
 *
 * String form of toString() and getName() (chosen for this stand-in; configuration keys such as
 * ocsp.keystoreIdMap.N.dn and ocsp.responderIdMap.N.dn must be written the same way): RFC 2253 order, i.e. the
 * most specific RDN first (the reverse of the encoding order), RDNs joined by "," without spaces and the parts
 * of a multi-valued RDN by "+", attribute types as BouncyCastle BCStyle keywords (C, ST, L, O, OU, CN,
 * SERIALNUMBER, E, DC, UID, GIVENNAME, SURNAME, T, STREET, ...; other types as dotted OIDs), values escaped as
 * RFC 2253 requires (values that are not strings as #hex of their DER). Example:
 * "CN=Test Person,SERIALNUMBER=197001011234,O=Example AB,C=SE". */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.security.Principal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements ASN1Type, Principal {
	private byte[] myEncoded;
	private X500Name myName;

	/** The empty name. */
	public Name() {
		myName = new X500Name(new org.bouncycastle.asn1.x500.RDN[0]);
		myEncoded = bcEncode(myName);
	}

	public Name(ASN1Object obj) throws CodingException { decode(obj); }

	public Name(byte[] der) throws CodingException { setEncoded(der); }

	public void decode(ASN1Object obj) throws CodingException { setEncoded(DerCoder.encode(obj)); }

	private void setEncoded(byte[] der) throws CodingException {
		try {
			myName = X500Name.getInstance(ASN1Primitive.fromByteArray(der));
		} catch (Exception e) {
			throw new CodingException("Invalid Name: " + e.getMessage());
		}
		myEncoded = der.clone();
	}

	public ASN1Object toASN1Object() { return iaik(myEncoded); }

	public byte[] getEncoded() { return myEncoded.clone(); }

	public String getName() { return toString(); }

	/** Enumeration of RDN, in encoding order. */
	public Enumeration elements() {
		Vector v = new Vector();
		org.bouncycastle.asn1.x500.RDN[] rdns = myName.getRDNs();
		for (int i = 0; i < rdns.length; i++) {
			v.addElement(new RDN(rdns[i]));
		}
		return v.elements();
	}

	/** String value of the first AVA of the given type, or null. */
	public String getRDN(ObjectID type) {
		org.bouncycastle.asn1.x500.RDN[] rdns = myName.getRDNs();
		for (int i = 0; i < rdns.length; i++) {
			AttributeTypeAndValue[] avas = rdns[i].getTypesAndValues();
			for (int j = 0; j < avas.length; j++) {
				if (avas[j].getType().getId().equals(type.getID()))
					return (String) valueOf(avas[j].getValue(), true);
			}
		}
		return null;
	}

	public boolean equals(Object o) { return o instanceof Name && Arrays.equals(myEncoded, ((Name) o).myEncoded); }

	public int hashCode() { return Arrays.hashCode(myEncoded); }

	public String toString() {
		org.bouncycastle.asn1.x500.RDN[] rdns = myName.getRDNs();
		org.bouncycastle.asn1.x500.RDN[] reversed = new org.bouncycastle.asn1.x500.RDN[rdns.length];
		for (int i = 0; i < rdns.length; i++) {
			reversed[i] = rdns[rdns.length - 1 - i];
		}
		return BCStyle.INSTANCE.toString(new X500Name(reversed));
	}

	/** An attribute value: the String of a string type, else (asString) its RFC 2253 text or the ASN1Object. */
	static Object valueOf(ASN1Encodable value, boolean asString) {
		if (value instanceof ASN1String && !(value instanceof org.bouncycastle.asn1.ASN1BitString))
			return ((ASN1String) value).getString();
		return asString ? IETFUtils.valueToString(value) : iaik(bcEncode(value));
	}

	/** DL encoding of a BouncyCastle object (helper of this package). */
	static byte[] bcEncode(ASN1Encodable e) {
		try {
			return e.toASN1Primitive().getEncoded(ASN1Encoding.DL);
		} catch (java.io.IOException x) {
			throw new IllegalArgumentException(x.toString());
		}
	}

	/** Stand-in value of well-formed encoded data (helper of this package). */
	static ASN1Object iaik(byte[] der) {
		try {
			return DerCoder.decode(der);
		} catch (CodingException x) {
			throw new IllegalArgumentException(x.getMessage());
		}
	}

	/** BouncyCastle object of a stand-in value (helper of this package). */
	static ASN1Primitive bc(ASN1Object o) {
		try {
			return ASN1Primitive.fromByteArray(DerCoder.encode(o));
		} catch (java.io.IOException x) {
			throw new IllegalArgumentException(x.toString());
		}
	}
}
