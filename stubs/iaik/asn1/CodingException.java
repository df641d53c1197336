/* Stand-in for the IAIK class iaik.asn1.CodingException: checked exception of ASN.1 encoding and decoding. */
package iaik.asn1;

public class CodingException extends Exception {
	public CodingException() { super(); }

	public CodingException(String msg) { super(msg); }
}
