package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.AuthorityInfoAccess;

/**
 * The OCSP service locator.
 * 
 *
 * ASN.1 Specification:
 *
 * ServiceLocator ::= SEQUENCE {
 *     issuer                  Name,
 *     locator             AuthorityInfoAccess
 * }
 */
public class ServiceLocator implements ASN1Type {

  /**
   * The issuer.
   */
  protected Name myIssuer;

  /**
   * The locator.
   */
  protected AuthorityInfoAccess myLocator;

  /**
   * Create a new, empty ServiceLocator.
   */
  public ServiceLocator() {
  }

  /**
   * Decode the ASN.1 encoded ServiceLocator.
   */
  public void decode(ASN1Object seq) throws CodingException {
    // Components are read by position: the issuer Name at 0, and the AuthorityInfoAccess at 1.
    SEQUENCE thisseq = (SEQUENCE) seq;

    myIssuer = new Name();
    myIssuer.decode(thisseq.getComponentAt(0));
    myLocator = new AuthorityInfoAccess();

    try {
      // Extension errors are rethrown as CodingException, so decode keeps one checked exception.
      myLocator.init(thisseq.getComponentAt(1));
    } catch (X509ExtensionException x) {
      throw new CodingException(x.getMessage());
    }

  }

  /**
   * Returns the issuer.
   */
  public Name getIssuer() {
    return myIssuer;
  }

  /**
   * Returns the locator.
   */
  public AuthorityInfoAccess getLocator() {
    return myLocator;
  }

  /**
   * Sets the issuer.
   */
  public void setIssuer(Name issuer) {
    myIssuer = issuer;
  }

  /**
   * Sets the locator.
   */
  public void setLocator(AuthorityInfoAccess locator) {
    myLocator = locator;
  }

  /**
   * ASN.1 encode the ServiceLocator.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Both the issuer and the locator must be set, since each is called without a null check. The
    // order matches decode.
    ConstructedType result = new SEQUENCE();

    result.addComponent(myIssuer.toASN1Object());

    try {
      result.addComponent(myLocator.toASN1Object());
    } catch (X509ExtensionException x) {
      throw new CodingException(x.getMessage());
    }

    return result;
  }

  /**
   * Get a String description of the ServiceLocator.
   * 
   * @return String A String representation of the ServiceLocator.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("\nissuer = " + myIssuer);

    // The locator may be null here, unlike in toASN1Object.
    if (myLocator != null) {
      result.append("\nlocator = " + myLocator);
    }

    return result.toString();
  }
}
// end class
