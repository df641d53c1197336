package se.jalrelin.pki;

/**
 * This class holds a specific key algorithm identifier and associated parameters.
 *
 */
public class KeyAlgorithm {

  /**
   * Key ID: RSA
   */
  public final static int KEYID_RSA = 1;

  /**
   * Key ID: DSA
   */
  public final static int KEYID_DSA = 2;

  /**
   * Zero with the no-argument constructor, which matches neither KEYID_RSA nor KEYID_DSA.
   */
  private int mKeyID;
  /**
   * Null means no parameters. The array is stored by reference.
   */
  private byte[] mKeyParams;

  public KeyAlgorithm() {}

  public KeyAlgorithm(int keyID) {
    mKeyID = keyID;
    mKeyParams = null;
  }

  public KeyAlgorithm(int keyID, byte[] keyParams) {
    mKeyID = keyID;
    mKeyParams = keyParams;
  }

  /**
   * Set the key ID.
   */
  public void setKeyID(int keyID) {
    mKeyID=keyID;
  }

  /**
   * Get the key ID.
   */
  public int getKeyID() {
    return mKeyID;
  }

  /**
   * Set the key parameters
   */
  public void setKeyParams(byte[] keyParams) {
    mKeyParams=keyParams;
  }

  /**
   * Get the parameters.
   */
  public byte[] getKeyParams() {
    return mKeyParams;
  }
}
