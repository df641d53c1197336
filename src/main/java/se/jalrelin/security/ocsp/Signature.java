package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 4.2.1  The Signature Value
 * 
 * 
 * ASN.1 Specification:
 *
 * Signature ::= SEQUENCE {
 *     signatureAlgorithm      AlgorithmIdentifier,
 *     signature               BIT STRING,
 *     certs               [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL}
 * 
 * The value for signature is computed on the hash of the DER encoding of
 * ResponseData. The responder MAY include certificates in the certs
 * field of Signature that help the OCSP client verify the responder's
 * signature. If no certificates are included, then certificates may be
 * available through other methods (i.e. LDAP). If there is a set of
 * certificates, the first certificate in the sequence must contain the
 * public key needed to verify the signature. Each following certificate
 * must directly certify the one preceding it. As an example, this would
 * allow Alice's certificate to be issued by Bob, that in turn may be
 * certified by Trent, a trusted root.
 * 
 * In order to verify the signature, two things MUST be considered:
 *        1. The revocation status of each certificate in the chain MUST be
 *           checked,
 *        2. The security association between Alice, the subject of the
 *           OCSP request, and the key that verifies the response.
 * 
 * Possible scenarios regarding this security association are:
 * 
 *    1. The public key is trusted for the whole domain. This is true, if
 *       the public key is contained in a certificate that matches the
 *       criteria of the old OCSP specification [2], i.e., the
 *       certificate carries the ExtendedKeyUsage id-kp-OCSPSigning
 *       extension. In this case, Alice need not take any further
 *       action.
 *    2. The public key is an authorized key, i.e., the key is
 *       identified in the list of TrustedAuthorities in the request.
 *    3. The public key is identified in a locally configured service
 *       authorization policy.
 *    4. No security association can be established.
 * 
 * In any case, Alice of course does not trust any public key contained
 * in a response without security association.
 * 
 * Although a user may explicitly trust the public key of the responder,
 * the OCSP response must indicate the particular CA is revoked or this
 * response should not be considered valid. This can occur if either the
 * CA key was compromised and all certificates must be revoked or the CA
 * key used to sign the response was compromised and a new OCSP
 * responder certificate must be created. If a CA has revoked the
 * OCSP responder, it may not know the date of compromise.
 * To avoid denial of service that would result from a compromised CA
 * rejecting all certificates in response to an OCSP request, the OCSP
 * responder should advertise the earliest date for which the CA
 * maintains complete revocation information (the producedAt
 * GeneralizedTime field in the ResponseData). Used in conjunction with
 * the nextUpdate timestamp, this field acts as a guide for the
 * verification of OCSP responses: verifiers should reject OCSP responses
 * signed by OCSP responders whose certificate was revoked during a
 * period during which no revocation services were provided.
 */
public class Signature implements ASN1Type {

  /**
   * Signature algorithm used to sign the ResponseData.
   */
  protected AlgorithmID mySignatureAlgorithm;

  /**
   * Signature/Hash of the DER encoding of the ResponseData, encrypted by using the
   * signature algorithm, specified in the signature algorithm field.
   */
  protected BIT_STRING mySignature;

  /**
   * Optional certificates that help verify the responder's signature. The first
   * certificate in the sequence must contain the public key needed to verify the signature.
   * Each following certificate must directly certify the one preceding it.
   */
  protected SEQUENCE myCerts;

  /**
   * Create a new empty Signature class.
   */
  public Signature() {
    // The certificates start as an empty SEQUENCE. toASN1Object therefore emits the [0] certs
    // field even when no certificate was added, and toString can call myCerts without a null
    // check.
    myCerts = new SEQUENCE();
  }

  /**
   * Add a certificate.
   * 
   * @param cert Adds a certificate to the optional list of X509Certificates.
   */
  public void addCert(X509Certificate cert) {

    // Guards against myCerts having been set to null elsewhere.
    if (myCerts == null) {
      myCerts = new SEQUENCE();
    }

    try {
      // Going through the encoding converts any provider's certificate into the IAIK form.
      // Encoding or parsing failures become unchecked RuntimeExceptions, so addCert declares
      // nothing.
      iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
      myCerts.addComponent(iaikCert.toASN1Object());
    } catch (CertificateEncodingException cee) {
      throw new RuntimeException(cee.toString());
    } catch (CertificateException ce) {
      throw new RuntimeException(ce.toString());
    }
  }

  /**
   * Decode the ASN.1 encoded Signature.
   */
  public void decode(ASN1Object seq) throws CodingException {
    // Components are read by position: the algorithm at 0, the signature at 1, and the optional
    // certs at 2.
    SEQUENCE thisseq = (SEQUENCE) seq;

    mySignatureAlgorithm = new AlgorithmID(thisseq.getComponentAt(0));
    mySignature = (BIT_STRING) seq.getComponentAt(1);

    // A third component must be the [0] certs wrapper; any other type fails this cast.
    CON_SPEC certificates = (CON_SPEC) seq.getComponentAt(2);
    if (certificates != null) {
      // The certs tag is explicit, so the SEQUENCE OF Certificate is the wrapper's first inner
      // component. Without certs, myCerts keeps the value it had before decode.
      myCerts = (SEQUENCE) certificates.getComponentAt(0);
    }
  }

  /**
   * Get the (optional) list of X509Cerificates as JDK certificates.
   * 
   * @return The (optional) list of X509Cerificates as JDK certificates.
   */
  public java.security.cert.X509Certificate[] getCerts() {
    // Returns null only when myCerts is null. Otherwise it returns an array, which may be empty.
    if (myCerts == null) {
      return null;
    }
    Enumeration cs = myCerts.getComponents();
    Vector v = new Vector();
    while (cs.hasMoreElements()) {
      try {
        // Each certificate is re-encoded to DER and parsed again. One bad entry fails the whole
        // call with a RuntimeException, unlike ResponseData.getResponses, which skips bad entries.
        v.add(new iaik.x509.X509Certificate(DerCoder.encode((ASN1Object) cs.nextElement())));
      } catch (CertificateException ce) {
        throw new RuntimeException(ce.toString());
      }
    }
    return (java.security.cert.X509Certificate[]) v.toArray(new java.security.cert.X509Certificate[v.size()]);
  }

  /**
   * Get the signature value.
   * 
   * @return The signature value.
   */
  public BIT_STRING getSignature() {
    return mySignature;
  }

  /**
   * Get the signature algorithm.
   * 
   * @return The signature algorithm.
   */
  public AlgorithmID getSignatureAlgorithm() {
    return mySignatureAlgorithm;
  }

  /**
   * Sets the signature bits.
   * 
   * @param signature The signature bits.
   */
  public void setSignature(byte[] signature) {
    // The given bytes are wrapped as they are, as the signature BIT STRING.
    mySignature = new BIT_STRING(signature);
  }

  /**
   * Sets the signature algorithm.
   * 
   * @param signatureAlgorithm The signature algorithm.
   */
  public void setSignatureAlgorithm(AlgorithmID signatureAlgorithm) {
    mySignatureAlgorithm = signatureAlgorithm;
  }

  /**
   * ASN.1 encode the Signature.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType result = new SEQUENCE();

    // The algorithm and the signature must be set before encoding; both are used without null
    // checks.
    result.addComponent(mySignatureAlgorithm.toASN1Object());
    result.addComponent(mySignature);

    // encode the certificates only if certificates have been set
    if (myCerts != null) {
      // The explicit [0] wrapper matches decode, which reads component 2 as a CON_SPEC.
      result.addComponent(new CON_SPEC(0, myCerts));
    }

    return result;
  }

  /**
   * Get a String description of the Signature.
   * 
   * @return String A String representation of the Signature.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("\nsignatureAlgorithm = " + mySignatureAlgorithm.toString());
    result.append("\nsignature = " + mySignature.toString());
    result.append("\ncerts = " + myCerts.toString());

    return result.toString();
  }
}
