package se.jalrelin.security.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 4.2.1  Definite Response
 * 
 * The definite response message is composed of:  version of the response
 * syntax, the name of the responder, the time at which the response was
 * signed, the response for each of the certificates in a request, and
 * optional extensions.
 * 
 * 
 * ASN.1 Specification:
 *
 * ResponseData ::= SEQUENCE {
 *         version              [0] EXPLICIT Version DEFAULT v1,
 *         responderID              ResponderID,
 *         producedAt               GeneralizedTime,
 *         responses                SEQUENCE OF SingleResponse,
 *         responseExtensions   [1] EXPLICIT Extensions OPTIONAL }
 * 
 * The OCSP responder may include single response extensions in its
 * ResponseData message. 
 */
public class ResponseData implements ASN1Type {

  /**
   * Version of the response syntax.
   * 
   * Currently: v1
   * ASN.1 Specification:
   *
   * Version  ::=  INTEGER  {  v1(0) }
   */
  protected INTEGER myVersion;

  /**
   * The name of the responder.
   * 
   * ASN.1 Specification:
   *
   * ResponderID ::= CHOICE {
   *     byName   [1] Name,
   *     byKey    [2] KeyHash }
   */
  protected ResponderId myResponderId;

  /**
   * The time at which the response was signed.
   */
  protected GeneralizedTime myProducedAt;

  /**
   * The response for each of the certificates in a request.
   */
  protected SEQUENCE myResponses;

  /**
   * Optional extensions.
   */
  protected X509Extensions myResponseExtensions;

  /**
   * Create a new, empty ResponseData.
   */
  public ResponseData() {
  }

  /**
   * Add extensions. The extension has to be of type V3Extension.
   * 
   * @param ext Extension to be added.
   * @see OCSPNonce
   * @throws X509ExtensionException if the given Extension is illegal
   */
  public void addExtension(V3Extension ext) throws X509ExtensionException {
    // Created on first use, so toASN1Object adds the [1] field only when at least one extension
    // was added.
    if (myResponseExtensions == null) {
      myResponseExtensions = new X509Extensions();
    }

    myResponseExtensions.addExtension(ext);
  }

  /**
   * Add a response to the OCSP response data.
   * 
   * @param response The SingleResponse.
   * @throws CodingException failed
   */
  public void addResponse(SingleResponse response) throws CodingException {
    // Created on first use. Responses keep the order in which they were added.
    if (myResponses == null) {
      myResponses = new SEQUENCE();
    }

    myResponses.addComponent(response.toASN1Object());

  }

  /**
   * Decode the ASN.1 encoded ResponseData.
   */
  public void decode(ASN1Object seq) throws CodingException {
    // Components are read by position. Version [0] is optional, so the index moves past it only
    // when the first component carries that tag. Otherwise the first component is already the
    // responder id.
    SEQUENCE thisseq = (SEQUENCE) seq;
    int index = 0;

    // first element is version but this one is optional and is left in context specific typ
    ASN1Object element = thisseq.getComponentAt(index++);
    // The version is explicitly tagged, so the INTEGER is the first component inside the [0]
    // wrapper.
    if (element.isA(ASN.CON_SPEC) && (element.getAsnType().getTag() == 0)) {
      myVersion = (INTEGER) element.getComponentAt(0);
      element = thisseq.getComponentAt(index++);
    } else {
      // An absent version leaves myVersion null, and toASN1Object then omits the [0] field, so the
      // encoding round-trips.
      myVersion = null;
    }

    // next element is a ResponderId - where it is encoded as a DER encoded choice not element
    myResponderId = new ResponderId();
    // Here element is the second component when a version was present, and the first component
    // otherwise.
    myResponderId.decode(element);

    // next element is a GeneralisedTime indicating when the response was signed
    myProducedAt = (GeneralizedTime) thisseq.getComponentAt(index++);

    // next element is the actual list of responses SEQUENCE of SingleResponses
    myResponses = (SEQUENCE) thisseq.getComponentAt(index++);

    // final element is a context specific [1] responseExtensions
    element = thisseq.getComponentAt(index++);

    // make sure we've not run out of components (it's an optional one)
    if (null != element && element.getAsnType().getTag() == 1) {
      // the bit we're looking for is the X509Extensions element
      try {
        // The [1] tag is explicit, so the Extensions SEQUENCE is the wrapper's first inner
        // component. Extension errors are rethrown as CodingException, so decode keeps one checked
        // exception.
        myResponseExtensions = new X509Extensions(element.getComponentAt(0));
      } catch (X509ExtensionException x) {
        throw new CodingException(x.getMessage());
      }
    } else {
      // Cleared so that decoding into a reused instance does not keep extensions from earlier
      // data.
      myResponseExtensions = null;
    }
  }

  /**
   * Get all extensions.
   * 
   * @return All extensions or null if there are no extensions.
   */
  public Enumeration getExtensions() {
    // Returns null, not an empty enumeration, when nothing was added or decoded.
    if (myResponseExtensions == null) {
      return null;
    }
    return myResponseExtensions.listExtensions();
  }

  /**
   * Returns the Nonce.
   * 
   * @return OCSPNonce the nonce or null if no nonce is present
   */
  public OCSPNonce getNonce() {
    if (myResponseExtensions == null) {
      return null;
    }

    // Any failure while reading the nonce returns null, just as an absent nonce does. This
    // includes a ClassCastException when the entry under that identifier is not an OCSPNonce.
    try {
      return (OCSPNonce) myResponseExtensions.getExtension(OCSPIdentifiers.theNonce);
    } catch (Exception x) {
      // the nonce extension could not be read
      return null;
    }
  }

  /**
   * Returns the time at with the response was signed.
   * 
   * @return GeneralizedTime the time at with the response was signed.
   */
  public GeneralizedTime getProducedAt() {
    return myProducedAt;
  }

  /**
   * Returns the name of the responder.
   * 
   * @return ResponderId the name of the responder.
   */
  public ResponderId getResponderId() {
    return myResponderId;
  }

  /**
   * Returns the OCSP responses.
   * 
   * @return SingleResponse[] the OCSP responses.
   */
  public SingleResponse[] getResponses() {
    // An entry that fails to decode is dropped without notice, so the array can be shorter than
    // the encoded sequence. The surviving entries keep their order.
    Enumeration responses = myResponses.getComponents();
    Vector v = new Vector();
    while (responses.hasMoreElements()) {
      ASN1Object response = (ASN1Object) responses.nextElement();
      SingleResponse sglResp = new SingleResponse();

      try {
        sglResp.decode(response);
      } catch (CodingException ce) {
        // skip it!
        continue;
      }

      v.addElement(sglResp);
    }

    SingleResponse[] result = new SingleResponse[v.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (SingleResponse) v.elementAt(i);
    }

    return result;
  }

  /**
   * Returns the version of the response syntax.
   * 
   * @return The version of the response, 0 (v1) when it was omitted.
   */
  public int getVersion() {
    return myVersion == null ? 0 : ((java.math.BigInteger) myVersion.getValue()).intValue();
  }

  /**
   * Sets the Nonce.
   * 
   * @param nonce  A nonce.
   * 
   * @throws X509ExtensionException thrown by addExtension().
   */
  public void setNonce(OCSPNonce nonce) throws X509ExtensionException {
    // Goes through addExtension, so the extensions container is created on demand.
    addExtension(nonce);
  }

  /**
   * Sets the time at with the response was signed.
   * 
   * @param date The time.
   */
  public void setProducedAt(GeneralizedTime date) {
    myProducedAt = date;
  }

  /**
   * Sets the responder id.
   * 
   * @param key_hash the SHA-1 hash of responder's key. This value is used to calculate the key_hash in the 
   * ResponderID of the response.
   */
  public void setResponderId(byte[] key_hash) {
    myResponderId = new ResponderId(key_hash);
  }

  /**
   * Sets the responder id.
   * 
   * @param name the X.500-name of the responder. This name is used as name-value for the
   * ResponderID of the response.
   */
  public void setResponderId(Name name) {
    myResponderId = new ResponderId(name);
  }

  /**
   * Sets the responder id.
   * 
   * @param public_key that public key used to verify the response. The SHA-1 message digest of this key is
   * used as key_hash value in the corresponding ResponderId.
   */
  public void setResponderId(PublicKey public_key) {
    myResponderId = new ResponderId(public_key);
  }

  /**
   * Set the response for each of the certificate in request in form of a SEQUENCE
   * of SingleResponse.
   * 
   * @param responses The response SEQUENCE.
   */
  public void setResponses(SEQUENCE responses) {
    myResponses = responses;
  }

  /**
   * Sets the version of the response syntax.
   * 
   * @param version The version of the response (current 0).
   */
  public void setVersion(int version) {
    // 0 stands for v1, according to the Version definition above.
    myVersion = new INTEGER(version);
  }

  /**
   * ASN.1 encode the ResponseData.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The components follow the order of the ResponseData SEQUENCE. decode reads them by position,
    // so reordering these steps breaks decoding.
    ConstructedType result = new SEQUENCE();

    // The version is encoded whenever it is set, whatever its value, including 0.
    if (myVersion != null) {
      result.addComponent(new CON_SPEC(0, myVersion));
    }

    // The responder id, producedAt and responses are added without null checks. A null
    // myResponderId fails here with a NullPointerException.
    result.addComponent(myResponderId.toASN1Object());
    result.addComponent(myProducedAt);
    result.addComponent(myResponses);

    // only if extensions are present
    if (null != myResponseExtensions) {
      try {
        // The explicit [1] wrapper matches decode, which takes the wrapper's first inner
        // component.
        result.addComponent(new CON_SPEC(1, myResponseExtensions.toASN1Object()));
      } catch (X509ExtensionException x) {
        throw new CodingException(x.getMessage());
      }
    }

    return result;
  }

  /**
   * Get a String description of the ResponseData.
   * 
   * @return String A String representation of the ResponseData.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    if (myVersion != null) {
      result.append("\nversion = " + myVersion);
    }

    result.append("\nresponderId = " + myResponderId);
    result.append("\nproducedAt = " + myProducedAt);
    result.append("\nresponses = " + myResponses);

    if (myResponseExtensions != null) {
      result.append("\nresponseExtensions = " + myResponseExtensions);
    }

    return result.toString();
  }

  /**
   * Returns true when at least one extension is marked critical. Returns false when there are no
   * extensions at all.
   */
  public boolean hasCriticalExtension() {
    if (myResponseExtensions != null) {
      return !myResponseExtensions.getCriticalExtensionOIDs().isEmpty();
    } else {
      return false;
    }
  }
}

/**
 * ASN.1 Specification:
 *
 * ResponseData ::= SEQUENCE {
 *     version              [0] EXPLICIT Version DEFAULT v1,
 *     responderID              ResponderID,
 *     producedAt               GeneralizedTime,
 *     responses                SEQUENCE OF SingleResponse,
 *     responseExtensions   [1] EXPLICIT Extensions OPTIONAL }
 */
