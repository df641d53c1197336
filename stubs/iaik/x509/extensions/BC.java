/* Part of the stand-ins for the IAIK package iaik.x509.extensions: converts between the stand-in ASN.1 objects and BouncyCastle through DER bytes. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.x509.X509ExtensionException;
import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

final class BC {
	static ASN1Primitive toBC(ASN1Object obj) throws X509ExtensionException {
		try {
			return ASN1Primitive.fromByteArray(DerCoder.encode(obj));
		} catch (IOException | RuntimeException e) {
			throw new X509ExtensionException("Bad extension value: " + e);
		}
	}

	static ASN1Object fromBC(ASN1Encodable obj) throws X509ExtensionException {
		try {
			return DerCoder.decode(obj.toASN1Primitive().getEncoded(ASN1Encoding.DER));
		} catch (IOException | CodingException | RuntimeException e) {
			throw new X509ExtensionException("Cannot encode extension value: " + e);
		}
	}
}
