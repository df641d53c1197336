/* Stand-in for the IAIK class iaik.asn1.ASN1Object: base of the ASN.1 value classes. A primitive value is
 * held as the BouncyCastle object it was built or decoded as; DerCoder hands the encoding to BouncyCastle. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.util.encoders.Hex;

public abstract class ASN1Object {
	/** The BouncyCastle value of a primitive type; decoded values keep the form they were read in. */
	ASN1Primitive myPrim;

	protected ASN1Object() { }

	public abstract ASN getAsnType();

	public boolean isA(ASN type) { return getAsnType() == type; }

	public boolean isConstructed() { return false; }

	public Object getValue() { return myPrim; }

	/** The index-th component of a constructed value, or null past the end (and for primitive values). */
	public ASN1Object getComponentAt(int index) { return null; }

	/** The BouncyCastle form of this value (DerCoder encodes it with the DL rules, so nothing is re-sorted). */
	ASN1Primitive toBC() { return myPrim; }

	public String toString() {
		Object v = getValue();
		return getAsnType() + ": " + (v instanceof byte[] ? Hex.toHexString((byte[]) v) : String.valueOf(v));
	}
}
