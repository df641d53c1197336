package se.jalrelin.cms;

import iaik.security.ssl.ChainVerifier;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * Chain verifier of the SSL context CmsCommunicator talks to the CMS with. With verifyCert the
 * server's chain must lead to one of the certificates given to addCerts; with verifyHost the
 * server's certificate must name the host connected to (a dNSName or iPAddress subject
 * alternative name, or the common name when there is no dNSName).
 */
class MyChainVerifier extends ChainVerifier {
	protected Logger myLog = Logger.getLogger(getClass().getName());
	protected boolean myVerifyCert;
	protected boolean myVerifyHost;
	protected Vector myCerts = new Vector();

	public MyChainVerifier(boolean verifyCert, boolean verifyHost) {
		myVerifyCert = verifyCert;
		myVerifyHost = verifyHost;
	}

	public void addCerts(X509Certificate[] certs) {
		for (int i = 0; i < certs.length; i++) {
			myCerts.add(certs[i]);
		}
	}

	/**
	 * Only the certificates of addCerts count; the trusted certificates of the context are not
	 * used.
	 */
	public boolean verifyChain(X509Certificate[] chain, String peerHost, X509Certificate[] trusted) {
		if (myVerifyCert && !super.verifyChain(chain, peerHost,
				(X509Certificate[]) myCerts.toArray(new X509Certificate[0]))) {
			myLog.error("SSL certificate chain of " + peerHost + " is not trusted: "
					+ chain[0].getSubjectX500Principal());
			return false;
		}
		if (myVerifyHost && !matchesHost(chain[0], peerHost)) {
			myLog.error("SSL certificate " + chain[0].getSubjectX500Principal()
					+ " is not for the host " + peerHost);
			return false;
		}
		return true;
	}

	protected boolean matchesHost(X509Certificate cert, String host) {
		try {
			boolean hasDnsName = false;
			Collection names = cert.getSubjectAlternativeNames();
			Iterator it = (names == null) ? new Vector().iterator() : names.iterator();
			while (it.hasNext()) {
				List name = (List) it.next();
				int type = ((Integer) name.get(0)).intValue();
				hasDnsName |= (type == 2);
				if ((type == 2 || type == 7) && ((String) name.get(1)).equalsIgnoreCase(host)) {
					return true;
				}
			}
			if (!hasDnsName) {
				List rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
				for (int i = 0; i < rdns.size(); i++) {
					Rdn rdn = (Rdn) rdns.get(i);
					if ("CN".equalsIgnoreCase(rdn.getType()) && rdn.getValue().toString().equalsIgnoreCase(host)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			myLog.error("Cannot read the names of SSL certificate " + cert.getSubjectX500Principal()
					+ ": " + e.getMessage());
		}
		return false;
	}
}
