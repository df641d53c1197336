/* Stand-in for the IAIK class iaik.pkcs.pkcs10.CertificateRequest: a PKCS#10 request, parsed by
 * BouncyCastle's PKCS10CertificationRequest; the received encoding is kept as it is. */
package iaik.pkcs.pkcs10;

import iaik.pkcs.PKCSParsingException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CertificateRequest {
	private final byte[] myEncoding;

	public CertificateRequest(byte[] der) throws PKCSParsingException {
		try {
			new PKCS10CertificationRequest(der);
		} catch (Exception e) {
			throw new PKCSParsingException("Invalid PKCS#10 request: " + e.getMessage());
		}
		myEncoding = der.clone();
	}

	public byte[] toByteArray() {
		return myEncoding.clone();
	}
}
