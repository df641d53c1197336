/* Stand-in for the IAIK class iaik.security.ssl.ChainVerifier: decides whether a TLS peer's certificate chain is
 * accepted; the SSLContext's trust manager asks it, subclasses (se.jalrelin.cms.MyChainVerifier) override
 * verifyChain. Signatures and dates are checked by the JDK. */
package iaik.security.ssl;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class ChainVerifier {
	public ChainVerifier() {
	}

	/**
	 * Accepts the chain (peer's certificate first) when each certificate is within its validity period and signed by
	 * the next one, up to a certificate that is one of the trusted certificates or is signed by one of them.
	 * peerHost is the peer's host name as the socket knows it (may be null); not looked at here.
	 */
	public boolean verifyChain(X509Certificate[] chain, String peerHost, X509Certificate[] trusted) {
		try {
			X509Certificate[] certs = SSLContext.toJdk(chain);
			X509Certificate[] anchors = SSLContext.toJdk(trusted);
			for (int i = 0; i < certs.length; i++) {
				X509Certificate c = certs[i];
				c.checkValidity();
				for (int j = 0; j < anchors.length; j++) {
					if (Arrays.equals(c.getEncoded(), anchors[j].getEncoded())
							|| (c.getIssuerX500Principal().equals(anchors[j].getSubjectX500Principal())
									&& signedBy(c, anchors[j].getPublicKey()))) {
						return true;
					}
				}
				if (i + 1 == certs.length || certs[i + 1].getBasicConstraints() < 0
						|| !c.getIssuerX500Principal().equals(certs[i + 1].getSubjectX500Principal())
						|| !signedBy(c, certs[i + 1].getPublicKey())) {
					return false;
				}
			}
		} catch (GeneralSecurityException e) {
			// expired, not yet valid or unparsable: rejected
		}
		return false;
	}

	private static boolean signedBy(X509Certificate cert, PublicKey key) {
		try {
			cert.verify(key);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
