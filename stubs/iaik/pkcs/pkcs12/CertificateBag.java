/* Stand-in for the IAIK class iaik.pkcs.pkcs12.CertificateBag: a PKCS#12 certificate bag. */
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag {
	private final X509Certificate myCert;

	CertificateBag(X509Certificate cert) {
		myCert = cert;
	}

	public X509Certificate getCertificate() {
		return myCert;
	}

	/** The certificates of the bags, in bag order. */
	public static X509Certificate[] getCertificates(CertificateBag[] bags) {
		X509Certificate[] certs = new X509Certificate[bags.length];
		for (int i = 0; i < bags.length; i++)
			certs[i] = bags[i].myCert;
		return certs;
	}
}
