/*
 * Stand-in for the IAIK class iaik.x509.extensions.KeyUsage (2.5.29.15). The int value has bit i of the X.509
 * named bit list at (1 << i): digitalSignature=1, nonRepudiation=2, keyEncipherment=4, dataEncipherment=8,
 * keyAgreement=0x10, keyCertSign=0x20, cRLSign=0x40, encipherOnly=0x80, decipherOnly=0x100.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERBitString;

public class KeyUsage extends V3Extension {
	public static final ObjectID oid = new ObjectID("2.5.29.15", "keyUsage");

	private int myUsage;

	public KeyUsage() {
	}

	public void set(int usage) {
		myUsage = usage;
	}

	public int get() {
		return myUsage;
	}

	/** Index i = bit i (as java.security.cert.X509Certificate.getKeyUsage()), always 9 entries. */
	public boolean[] getBooleanArray() {
		boolean[] b = new boolean[9];
		for (int i = 0; i < b.length; i++)
			b[i] = (myUsage & (1 << i)) != 0;
		return b;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	/** Reads the BIT STRING; unchecked IllegalArgumentException if it is none. */
	public void init(ASN1Object extnValue) {
		byte[] bits;
		try {
			bits = ASN1BitString.getInstance(BC.toBC(extnValue)).getBytes();
		} catch (X509ExtensionException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		myUsage = 0;
		for (int i = 0; i < bits.length * 8 && i < 32; i++) {
			if ((bits[i / 8] & (0x80 >> (i % 8))) != 0)
				myUsage |= 1 << i;
		}
	}

	/** The BIT STRING in DER form (trailing zero bits dropped). */
	public ASN1Object toASN1Object() {
		int high = 31 - Integer.numberOfLeadingZeros(myUsage);
		byte[] bits = new byte[high / 8 + 1];
		for (int i = 0; i <= high; i++) {
			if ((myUsage & (1 << i)) != 0)
				bits[i / 8] |= 0x80 >> (i % 8);
		}
		try {
			return BC.fromBC(high < 0 ? new DERBitString(new byte[0], 0) : new DERBitString(bits, 7 - high % 8));
		} catch (X509ExtensionException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
