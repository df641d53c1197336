/* Stand-in for the IAIK class iaik.asn1.DerCoder: BouncyCastle's ASN1InputStream parses, and the result is
 * turned into the stand-in value classes; encoding turns them back into BouncyCastle objects and writes them
 * with the DL rules. Decoded values keep the BouncyCastle form they were read in and decoded SETs keep their
 * order, so decoding and re-encoding DER input gives the same bytes (signed data stays verifiable). */
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Exception;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.BERTags;

public final class DerCoder {
	public static byte[] encode(ASN1Object obj) {
		try {
			return obj.toBC().getEncoded(ASN1Encoding.DL);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot encode " + obj.getAsnType() + ": " + e.getMessage());
		}
	}

	public static ASN1Object decode(byte[] encoding) throws CodingException {
		try {
			return decode(new ByteArrayInputStream(encoding));
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}

	/** Reads exactly one object. Malformed or truncated data gives CodingException; other IOExceptions (from
	 * the stream, or BouncyCastle's plain ones such as an over-long length) pass through. */
	public static ASN1Object decode(InputStream in) throws CodingException, IOException {
		ASN1Primitive p;
		try {
			p = new ASN1InputStream(in).readObject();
		} catch (ASN1Exception | EOFException | RuntimeException e) {
			throw new CodingException("Invalid ASN.1 data: " + e.getMessage());
		}
		if (p == null)
			throw new CodingException("No ASN.1 object (end of data)");
		return toIaik(p);
	}

	/** The stand-in value for a BouncyCastle object. */
	static ASN1Object toIaik(ASN1Encodable e) throws CodingException {
		ASN1Primitive p = e.toASN1Primitive();
		if (p instanceof ASN1Sequence || p instanceof ASN1Set) {
			ConstructedType c;
			if (p instanceof ASN1Set) {
				c = new SET();
				((SET) c).myDecoded = true;
			} else {
				c = new SEQUENCE();
			}
			for (ASN1Encodable x : p instanceof ASN1Set ? ((ASN1Set) p).toArray() : ((ASN1Sequence) p).toArray()) {
				c.addComponent(toIaik(x));
			}
			return c;
		}
		if (p instanceof ASN1TaggedObject && ((ASN1TaggedObject) p).getTagClass() == BERTags.CONTEXT_SPECIFIC)
			return new CON_SPEC((ASN1TaggedObject) p);
		if (p instanceof ASN1OctetString)
			return new OCTET_STRING(((ASN1OctetString) p).getOctets());
		ASN1Object o = p instanceof ASN1Integer ? new INTEGER() : p instanceof ASN1Enumerated ? new ENUMERATED()
			: p instanceof ASN1Boolean ? new BOOLEAN() : p instanceof ASN1Null ? new NULL()
			: p instanceof ASN1BitString ? new BIT_STRING() : p instanceof ASN1UTF8String ? new UTF8String()
			: p instanceof ASN1GeneralizedTime ? new GeneralizedTime() : p instanceof ASN1ObjectIdentifier ? new ObjectID()
			: new Any(p);
		o.myPrim = p;
		return o;
	}
}
