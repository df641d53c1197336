package se.jalrelin.pki;

/**
 * This class represents a PKCS10 certificate request.
 *
 */
public class CertificateRequest {
  /**
   * Null until set. The caller's array is held and returned by reference.
   */
  private byte[] mData;
  /**
   * Null unless set through the two-argument constructor or setKeyUsage.
   */
  protected KeyUsage mKeyUsage;

  /**
   * Constructs a PKCS10 with null data.
   */
  public CertificateRequest () {}

  /**
   * Constructs a PKCS10 object from a DER encoded PKCS10
   */
  public CertificateRequest(byte[] data) {
    mData = data;
  }

  /**
   * Constructs a PKCS10 object from a DER encoded PKCS10 and a KeyUsage object
   */
  public CertificateRequest(byte[] data, KeyUsage useage) {
      mData = data;
      mKeyUsage = useage;
  }

  /**
   * Sets the ASN.1 DER encoded CSR
   */
  public void setEncoded(byte[] data) {
    mData = data;
  }

  /**
   * Returns the ASN.1 DER encoded CSR
   */
  public byte[] getEncoded() {
    return (mData);
  }

  public void setKeyUsage(KeyUsage useage) {
      mKeyUsage = useage;
  }

  public KeyUsage getKeyUsage() {
      return mKeyUsage;
  }
}
