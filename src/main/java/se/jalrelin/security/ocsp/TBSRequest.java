package se.jalrelin.security.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;

/**
 * 4.1.1  OCSP Request Syntax
 * 
 * An OCSP request includes information on the protocol version,
 * requirements for an OCSP response to be signed by the client,
 * requirements for acceptable responses, the name of the requestor, and
 * the CertID for each certificate whose status is being checked. The
 * asn.1 syntax for a request is as follows:
 * 
 * TBSRequest
 * The first field is an optional version which, when present, has the
 * value v1.
 * If the requestorName is present, it must specify the
 * GeneralizedName form of the requestor's name. It is strongly preferred
 * that the requestorName be specified to allow the OCSP responder the
 * option of signing an error message. If no requestorName is specified,
 * the responder may still return signed error messages, but cannot
 * assume that the requester will be able to securely associate the
 * signed response with the request. An OCSP responder may elect not to
 * process requests unless it is sure of the identity of the requestor.
 * 
 * 
 * ASN.1 Specification:
 *
 * TBSRequest      ::=     SEQUENCE {
 *     version             [0]     EXPLICIT Version DEFAULT v1,
 *     requestorName       [1]     EXPLICIT GeneralName OPTIONAL,
 *     requestList                 SEQUENCE OF Request,
 *     requestExtensions   [2]     EXPLICIT Extensions OPTIONAL }
 */
public class TBSRequest implements ASN1Type {

  /**
   * Optional version of the OCSP request syntax. Current value is v1.
   * ASN1.1 Specification: version             [0]     EXPLICIT Version DEFAULT v1
   */
  protected INTEGER myVersion;

  /**
   * The (optional) name of the requestor. If the request is signed, this name can be used in the
   * object's signature to check the requests. Up to now, it is strongly PREFERED to provide a
   * requestorName for new requests (i.e. Signature parameter of a Request).
   * ASN.1 Specification: requestorName       [1]     EXPLICIT GeneralName OPTIONAL
   */
  protected GeneralName myRequestorName;

  /**
   * The list of certificates for which the status is requested.
   * ASN.1 Specification: requestList SEQUENCE OF Request
   */
  protected SEQUENCE myRequestList;

  /**
   * An optional list of extensions.
   * ASN.1 Specification: requestExtensions   [2]     EXPLICIT Extensions OPTIONAL}
   */
  protected X509Extensions myRequestExtensions;

  /**
   * Constant for the TBSRequest version v1.
   */
  static final int theV1 = 0;

  //--- constructors

  /**
   * Constructor for a new, empty TBSRequest.
   */
  public TBSRequest() {
  }

  /**
   * Constructor for a TBSRequest.<br>
   * Decodes the TBSRequest from its DER encoding.
   * 
   * @param encoding The encoded form of the TBSRequest.
   * @exception CodingException if unable to decode
   */
  public TBSRequest(byte[] encoding) throws CodingException {
    // Parses the bytes into one ASN.1 object and decodes it as a TBSRequest.
    decode(DerCoder.decode(encoding));
  }

  /**
   * Constructor for a TBSRequest.<br>
   * Decodes the TBSRequest from its DER encoding.
   * 
   * @param derStream The InputStream from which the DER encoding is read.
   * @exception CodingException Thrown if the encoded value could not be decoded.
   * @exception IOException Thrown if a problem occurred while reading from the InputStream.
   */
  public TBSRequest(InputStream derStream) throws CodingException, IOException {
    // Reads one DER object from the stream. I/O errors propagate as IOException.
    decode(DerCoder.decode(derStream));
  }

  //--- initialization

  /**
   * Adds an extension. The extension has to be of type V3Extension.
   * All X.509 extensions as well as the OCSP-specific extensions can be added.
   * 
   * @param ext Extension to be added.
   * @throws X509ExtensionException if the given Extension is illegal.
   * @see OCSPNonce
   */
  public void addExtension(V3Extension ext) throws X509ExtensionException {

    // Created on first use, so toASN1Object adds the [2] field only when at least one extension
    // was added.
    if (myRequestExtensions == null) {
      myRequestExtensions = new X509Extensions();
    }
    myRequestExtensions.addExtension(ext);
  }

  /**
   * Add a request to the request data.
   * 
   * @param request The request.
   */
  public void addRequest(Request request) throws CodingException {

    // Created on first use. Requests keep the order in which they were added.
    if (myRequestList == null) {
      myRequestList = new SEQUENCE();
    }

    myRequestList.addComponent(request.toASN1Object());
  }

  //--- encoding
  /**
   * Decode the ASN.1 encoded TBSRequest.
   */
  public void decode(ASN1Object seq) throws CodingException {
    // Primitive input is rejected before the cast to SEQUENCE.
    if (!seq.isConstructed()) {
      throw new CodingException();
    }
    ConstructedType thisseq = (SEQUENCE) seq;

    // myVersion is set to v1 before the loop, so a request without a [0] field reads back as
    // version 0.
    int tag;

    // default value is v1, used when the optional version element is not encoded
    myVersion = new INTEGER(theV1);

    // Unlike ResponseData, components are read by tag rather than by position, so the optional
    // fields are accepted in any order. Context-specific tags other than 0, 1 and 2 are ignored.
    Enumeration content = thisseq.getComponents();
    while (content.hasMoreElements()) {
      ASN1Object element = (ASN1Object) content.nextElement();
      if (element.isA(ASN.CON_SPEC)) {
        tag = element.getAsnType().getTag();
        if (tag == 0) {
          // version!
          myVersion = (INTEGER) element.getComponentAt(0);
        }
        if (tag == 1) {
          // requestorName
          myRequestorName = new GeneralName(element.getComponentAt(0));
        }
        if (tag == 2) {
          // requestExtensions
          try {
            // The extensions tag is explicit, so the Extensions are the wrapper's first inner
            // component. Extension errors are rethrown as CodingException.
            myRequestExtensions = new X509Extensions(element.getComponentAt(0));
          } catch (X509ExtensionException x) {
            throw new CodingException(x.getMessage());
          }
        }
        continue;
      }
      myRequestList = new SEQUENCE();
      // Any element that is not context-specific is taken as the requestList, and a later one
      // replaces an earlier one. The cast fails when such an element is not a SEQUENCE.
      myRequestList = (SEQUENCE) element;
    }

  }

  /**
   * Returns the Nonce.
   * 
   * @return OCSPNonce the nonce or null if no nonce is present
   * @throws X509ExtensionException if the nonce extension cannot be read.
   */
  public OCSPNonce getNonce() throws X509ExtensionException {
    // Returns null when there are no extensions. Errors reading the nonce propagate, unlike in
    // ResponseData.getNonce.
    if (myRequestExtensions == null) {
      return null;
    }

    return (OCSPNonce) myRequestExtensions.getExtension(OCSPIdentifiers.theNonce);
  }

  /**
   * Get the (optional) name of the requestor. If the request is signed, this name can be used in
   * the request's signature to check the request. Up to now, it is strongly PREFERED to provide a
   * requestorName for new requests (i.e. Signature parameter of a Request).
   * 
   * @return The requestors name.
   */
  public GeneralName getRequestorName() {
    return myRequestorName;
  }

  /**
   * Return an Enumeration of requests.
   * Returns the requests.
   * 
   * @return Enumeration a list of all Requests of this OCSP-Verify request.
   */
  public Enumeration getRequests() {
    // Enumerates the encoded Request objects, not decoded Request instances. requestList must have
    // been set by decode or addRequest.
    return myRequestList.getComponents();
  }

  /**
   * Returns the version of the used OCSP request syntax.
   * 
   * @return The version of the request.
   */
  public BigInteger getVersion() {
    // After decode without a [0] field this is the default 0, that is v1.
    return (BigInteger) myVersion.getValue();
  }

  /**
   * Sets the Nonce.
   * 
   * @param nonce  A nonce.
   * 
   * @throws X509ExtensionException if the extension cannot be added.
   */
  public void setNonce(OCSPNonce nonce) throws X509ExtensionException {
    // Same on-demand creation as in addExtension.
    if (myRequestExtensions == null) {
      myRequestExtensions = new X509Extensions();
    }
    myRequestExtensions.addExtension(nonce);
  }

  /**
   * Sets the name of the requestor.
   * 
   * @param requestorName the requestors name.
   */
  public void setRequestorName(GeneralName requestorName) {
    myRequestorName = requestorName;
  }

  /**
   * Sets version of the used OCSP request syntax.
   * 
   * @param version for RFC 2560 v1, i.e. 00.
   */
  public void setVersion(int version) {
    // 0 is v1, which toASN1Object then leaves out of the encoding.
    myVersion = new INTEGER(version);
  }

  /**
   * ASN.1 encode the OCSP TBSRequest.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType result = new SEQUENCE();

    // DEFAULT v1 is not encoded. Only a version other than 0 produces the [0] field, and a null
    // version is omitted as well.
    if ((myVersion != null) && (((BigInteger) myVersion.getValue()).intValue() != theV1)) {
      // the version is only encoded if it differs from the default v1
      result.addComponent(new CON_SPEC(0, myVersion));
    }

    if (myRequestorName != null) {
      // The explicit [1] wrapper matches decode, which builds the GeneralName from its first inner
      // component.
      result.addComponent(new CON_SPEC(1, myRequestorName.toASN1Object()));
    }

    // requestList is mandatory and is added without a null check.
    result.addComponent(myRequestList);

    if (myRequestExtensions != null) {
      try {
        // The explicit [2] wrapper matches the tag-2 branch in decode.
        result.addComponent(new CON_SPEC(2, myRequestExtensions.toASN1Object()));
      } catch (X509ExtensionException x) {
        throw new CodingException(x.getMessage());
      }
    }

    return result;
  }

  /**
   * Get a String description of the OCSP-Verify TBSRequest.
   * 
   * @return String A description of the TBSRequest.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    // toString prints the version even when it is the default that the encoding omits.
    if (myVersion != null) {
      result.append("version = " + myVersion.toString());
    }

    if (myRequestorName != null) {
      result.append("\nrequestorName = " + myRequestorName.toString());
    }

    // requestList must be set; a null list fails here.
    result.append("\nrequestList = " + myRequestList.toString());

    if (myRequestExtensions != null) {
      result.append("\nrequestExtensions = " + myRequestExtensions.toString());
    }

    return result.toString();
  }
}
// end class
