/* Stand-in for the IAIK interface iaik.pkcs.pkcs7.Content: the content of a ContentInfo (SignedData). */
package iaik.pkcs.pkcs7;

public interface Content {
}
