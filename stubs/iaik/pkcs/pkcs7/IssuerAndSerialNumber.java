/* Stand-in for the IAIK class iaik.pkcs.pkcs7.IssuerAndSerialNumber: wraps BouncyCastle's
 * IssuerAndSerialNumber, taken from the certificate's encoding. */
package iaik.pkcs.pkcs7;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Keeps BouncyCastle's IssuerAndSerialNumber, built from the certificate's DER encoding, for
 * SignerInfo to use.
 */
public class IssuerAndSerialNumber {
	final org.bouncycastle.asn1.cms.IssuerAndSerialNumber myId;

	public IssuerAndSerialNumber(X509Certificate cert) {
		try {
			myId = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(Certificate.getInstance(cert.getEncoded()));
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException("Cannot encode certificate: " + e.getMessage());
		}
	}

	IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber id) {
		myId = id;
	}
}
