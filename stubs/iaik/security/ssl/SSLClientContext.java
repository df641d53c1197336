/* Stand-in for the IAIK class iaik.security.ssl.SSLClientContext: the SSLContext of client sockets (JSSE). */
package iaik.security.ssl;

import java.security.SecureRandom;

public class SSLClientContext extends SSLContext {
	public SSLClientContext() {
		super(null);
	}

	public SSLClientContext(SecureRandom random) {
		super(random);
	}

	/** Key and chain the client shows when the server asks for a certificate. */
	public void addClientCredentials(KeyAndCert credentials) {
		addCredentials(credentials);
	}
}
