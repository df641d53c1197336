/* Stand-in for the IAIK class iaik.asn1.OCTET_STRING: getValue() is the byte[] value; the constructed form
 * (components that are OCTET_STRINGs) yields their concatenation and is always encoded as one primitive
 * OCTET STRING (BouncyCastle DEROctetString). */
package iaik.asn1;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

public class OCTET_STRING extends ConstructedType {
	private byte[] myBytes;

	public OCTET_STRING() { }

	public OCTET_STRING(byte[] value) { myBytes = value; }

	public ASN getAsnType() { return ASN.OCTET_STRING; }

	public boolean isConstructed() { return myBytes == null; }

	public Object getValue() { return getWholeValue(); }

	/** The content octets, concatenated over the components for the constructed form. */
	public byte[] getWholeValue() {
		if (myBytes != null)
			return myBytes;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < countComponents(); i++) {
			out.writeBytes(((OCTET_STRING) getComponentAt(i)).getWholeValue());
		}
		return out.toByteArray();
	}

	public String toString() { return getAsnType() + ": " + Hex.toHexString(getWholeValue()); }

	ASN1Primitive toBC() { return new DEROctetString(getWholeValue()); }
}
