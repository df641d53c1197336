/* Stand-in for the IAIK class iaik.x509.X509ExtensionInitException: a present extension could not be parsed. */
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {
	public X509ExtensionInitException(String msg) {
		super(msg);
	}
}
