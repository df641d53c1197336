package se.jalrelin.pki;

/**
 * This class extends CertificateRequest and holds
 * a PKCS#10 certificate request. The class adds no functionality.
 *
 */
public class PKCS10 extends CertificateRequest {

  /**
   * Constructs a PKCS10 with null data.
   */
  public PKCS10 () {}

  /**
   * Constructs a PKCS10 object from a DER encoded PKCS10
   */
  public PKCS10(byte[] data) {
    // Passes the bytes up unchanged. The key usage stays null with this constructor.
    super(data);
  }
}
