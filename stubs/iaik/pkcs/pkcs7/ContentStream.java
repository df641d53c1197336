/* Stand-in for the IAIK interface iaik.pkcs.pkcs7.ContentStream: content that encodes itself. */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.pkcs.PKCSException;

public interface ContentStream {
	ASN1Object toASN1Object() throws PKCSException;
}
