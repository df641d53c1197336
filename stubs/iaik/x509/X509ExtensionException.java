/* Stand-in for the IAIK class iaik.x509.X509ExtensionException: checked exception of the extension classes. */
package iaik.x509;

public class X509ExtensionException extends Exception {
	public X509ExtensionException(String msg) {
		super(msg);
	}
}
