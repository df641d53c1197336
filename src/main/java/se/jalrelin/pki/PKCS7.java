package se.jalrelin.pki;

/**
 * This class extends SignedData and holds
 * a PKCS7 message. The class adds no functionality.
 *
 */
public class PKCS7 extends SignedData {

  /**
   * Constructs a PKCS7 needing to be set with encoded data
   */
  public PKCS7() {}

  /**
   * Constructs a PKCS7 object from a DER encoded PKCS7 SignedData
   */
  public PKCS7(byte[] data) {
    // Stores the bytes as given. Nothing is parsed or checked here.
    super(data);
  }
}
