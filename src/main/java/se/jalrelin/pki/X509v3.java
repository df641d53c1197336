package se.jalrelin.pki;

/**
 * This class extends Certificate and holds
 * an X509v3 certificate. The class adds no functionality.
 *
 */
public class X509v3 extends Certificate {

  /**
   * Constructs a X509v3 with null data.
   */
  public X509v3 () {}

  /**
   * Constructs a X509v3 object from a DER encoded X509v3 Certificate
   */
  public X509v3(byte[] data) {
    // Stores the bytes as given. No parsing or version check happens here.
    super(data);
  }

}
