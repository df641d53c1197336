package se.jalrelin.pki;

/**
 * This class represents a X509 certificate.
 *
 */
public class Certificate {
  /**
   * Stays null until a constructor or setEncoded supplies bytes. The array is kept by reference,
   * not copied.
   */
  private byte[] mData;

  /**
   * Constructs a X509 certificate with null data.
   */
  public Certificate() {}

  /**
   * Constructs a X509 certificate object from a DER encoded
   * X509 certificate
   */
  public Certificate(byte[] data) {
    mData = data;
  }

  /**
   * Sets the ASN.1 DER encoded certificate
   */
  public void setEncoded(byte[] data) {
    mData = data;
  }

  /**
   * Returns the ASN.1 DER encoded certificate
   */
  public byte[] getEncoded() {
    return (mData);
  }
}
