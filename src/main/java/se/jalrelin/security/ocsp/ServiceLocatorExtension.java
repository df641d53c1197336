package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.AuthorityInfoAccess;

/**
 * Authority Information Access 
 * The authority information access extension indicates how to access
 * CA information and services for the issuer of the certificate in
 * which the extension appears. Information and services may include
 * on-line validation services and CA policy data. (The location of
 * CRLs is not specified in this extension; that information is
 * provided by the CRL distribution point extension.)
 * This profile mandates support of the authority information access and
 * subject information access extensions; support of other extensions is
 * optional. Individual access descriptors can be marked critical or
 * non-critical. To promote interoperability, issuers are RECOMMENDED
 * not to mark access descriptors critical.
 * In certificates, this extension may be non-critical.
 * The extension consists of a sequence of AccessDescription field. Each
 * field consists of an OID indicating the specific access method and a
 * value giving the location of the information as a general name.
 * id-pe OBJECT IDENTIFIER ::= { id-pkix 1 } -- privat extension
 * id-ad OBJECT IDENTIFIER ::= { id-pe 1 } -- Authority info access
 * id-ad-ocsp OBJECT IDENTIFIER ::= { id-ad 1 } -- OCSP
 * id-ad-caIssuers OBJECT IDENTIFIER ::= { id-ad 2 } -- Issuer info.
 * AuthorityInfoAccessSyntax ::=
 * SEQUENCE SIZE (1..MAX) OF AccessDescription
 * AccessDescription ::= SEQUENCE {
 * accessMethod OBJECT IDENTIFIER,
 * accessLocation GeneralName
 * }
 * 
 *
 * ASN.1 Specification:
 *
 * ServiceLocatorExtension ::= SEQUENCE {
 *     issuer                  Name,
 *     locator                 AuthorityInfoAccess
 * }
 *
 * id-pe-ocspServiceLocator ::= ServiceLocatorExtension 
 */
public class ServiceLocatorExtension extends V3Extension {
  protected ServiceLocator myInnerData = null;

  /** Object Identifier for this extension. */
  public static final ObjectID oid = OCSPIdentifiers.theServiceLocator;

  /**
   * Construct a new ServiceLocatorExtension object.
   * 
   * @param issuer      a Name object
   * @param locator     an AuthorityInfoAccess object
   */
  public ServiceLocatorExtension(Name issuer, AuthorityInfoAccess locator) {
    // The inner ServiceLocator is created before the argument checks. Both arguments are required,
    // so encoding never meets a null issuer or locator.
    myInnerData = new ServiceLocator();

    if (issuer == null) {
      throw new IllegalArgumentException("issuer may not be null");
    }

    if (locator == null) {
      throw new IllegalArgumentException("locaor may not be null");
    }

    myInnerData.setLocator(locator);
    myInnerData.setIssuer(issuer);
  }

  /**
   * Return the object identifier of the extension.
   * 
   * @return The object identifier of this extension.
   */
  public ObjectID getObjectID() {
    // Returns the shared constant defined from OCSPIdentifiers.theServiceLocator.
    return oid;
  }

  /**
   * Initializes the extension. Not supported.
   */
  public void init(ASN1Object extnValue) throws X509ExtensionException {
    // Always throws. An instance can only be built through the constructor and encoded; it cannot
    // be read back from an encoded extension value.
    throw new X509ExtensionException("Not implemented");
  }

  /**
   * ASN.1 encode the ServiceLocator.
   */
  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      // Any failure of the inner encoding, including CodingException and runtime errors, comes out
      // as X509ExtensionException, the one exception this method may declare.
      return myInnerData.toASN1Object();
    } catch (Exception x) {
      throw new X509ExtensionException(x.getMessage());
    }
  }

  /**
   * Returns a constant hash code.
   */
  public int hashCode() {
    // Equal instances trivially share a hash code. All instances land in the same bucket of a
    // hashed collection, so lookups there degrade to a linear scan.
    return 0;
  }
}
// end class
