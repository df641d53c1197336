/* Stand-in for the IAIK class iaik.security.ssl.SSLServerContext: the SSLContext of server sockets (JSSE). */
package iaik.security.ssl;

import java.security.SecureRandom;

public class SSLServerContext extends SSLContext {
	public SSLServerContext(SecureRandom random) {
		super(random);
	}

	/** Key and chain the server authenticates with. */
	public void addServerCredentials(KeyAndCert credentials) {
		addCredentials(credentials);
	}
}
