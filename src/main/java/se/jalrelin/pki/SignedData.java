package se.jalrelin.pki;

/**
 * This class represents a PKCS7 SignedData message.
 *
 */

public class SignedData {
  /**
   * Null until set. The caller's array is shared by reference, and getEncoded returns that same
   * array.
   */
  private byte[] mData;

  /**
   * Constructs a PKCS7 SignedData with null data.
   */
  public SignedData() {}

  /**
   * Constructs a PKCS7 SignedData object from a DER encoded
   * PKCS7 SignedData
   */
  public SignedData(byte[] data) {
    mData = data;
  }

  /**
   * Sets the ASN.1 DER encoded PKCS7 SignedData
   */
  public void setEncoded(byte[] data) {
    mData = data;
  }

  /**
   * Returns the ASN.1 DER encoded PKCS7 SignedData
   */
  public byte[] getEncoded() {
    return (mData);
  }
}
