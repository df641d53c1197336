/* Stand-in for the IAIK class iaik.security.ssl.KeyAndCert: a private key with its certificate chain (own
 * certificate first), the credentials of an SSLClientContext or SSLServerContext. */
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyAndCert {
	final X509Certificate[] myChain;
	final PrivateKey myKey;

	public KeyAndCert(X509Certificate[] chain, PrivateKey key) {
		myChain = chain;
		myKey = key;
	}
}
