/* Stand-in for the IAIK class iaik.security.ssl.SSLContext: trusted certificates, credentials, chain verifier and
 * session caching of TLS sockets; builds a JSSE javax.net.ssl.SSLContext from them on first use. */
package iaik.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class SSLContext {
	private static final char[] PASSWORD = "iaik".toCharArray();
	private final Vector myTrusted = new Vector();
	private final Vector myCredentials = new Vector();
	private final SecureRandom myRandom;
	private ChainVerifier myVerifier = new ChainVerifier();
	private boolean myCacheSessions = true;
	private javax.net.ssl.SSLContext myJsse;

	SSLContext(SecureRandom random) {
		myRandom = random;
	}

	public void addTrustedCertificate(X509Certificate cert) {
		myTrusted.add(cert);
	}

	/** The verifier that accepts or rejects the peer's certificate chain. */
	public void setChainVerifier(ChainVerifier verifier) {
		myVerifier = verifier;
	}

	/** With false, a session is not kept for resumption by later sockets: each socket gets a JSSE context of its own. */
	public void setCacheTerminatedSessions(boolean cache) {
		myCacheSessions = cache;
	}

	synchronized void addCredentials(KeyAndCert credentials) {
		myCredentials.add(credentials);
		myJsse = null;
	}

	/** The JSSE context: a key manager over the credentials and a trust manager that asks the chain verifier. */
	synchronized javax.net.ssl.SSLContext getJsseContext() throws IOException {
		if (myJsse == null || !myCacheSessions) {
			try {
				KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
				keys.load(null, null);
				for (int i = 0; i < myCredentials.size(); i++) {
					KeyAndCert kc = (KeyAndCert) myCredentials.get(i);
					keys.setKeyEntry("key" + i, kc.myKey, PASSWORD, toJdk(kc.myChain));
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keys, PASSWORD);
				javax.net.ssl.SSLContext jsse = javax.net.ssl.SSLContext.getInstance("TLS");
				jsse.init(kmf.getKeyManagers(), new TrustManager[] { new Trust() }, myRandom);
				myJsse = jsse;
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot set up TLS: " + e, e);
			}
		}
		return myJsse;
	}

	/** The certificates as the JDK's own X509Certificate objects (parsed from their encodings). */
	static X509Certificate[] toJdk(X509Certificate[] certs) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate[] jdk = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			jdk[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certs[i].getEncoded()));
		}
		return jdk;
	}

	/** JSSE trust manager: hands the peer's chain, the peer's host name and the trusted certificates to the verifier. */
	private class Trust extends X509ExtendedTrustManager {
		private void check(X509Certificate[] chain, String peerHost) throws CertificateException {
			X509Certificate[] trusted = getAcceptedIssuers();
			if (chain == null || chain.length == 0 || !myVerifier.verifyChain(chain, peerHost, trusted)) {
				throw new CertificateException("Peer certificate chain rejected by the chain verifier");
			}
		}

		private String host(Socket s) {
			return ((javax.net.ssl.SSLSocket) s).getHandshakeSession().getPeerHost();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
			check(chain, host(s));
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
			check(chain, host(s));
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException {
			check(chain, e.getPeerHost());
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException {
			check(chain, e.getPeerHost());
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, null);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, null);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return (X509Certificate[]) myTrusted.toArray(new X509Certificate[0]);
		}
	}
}
