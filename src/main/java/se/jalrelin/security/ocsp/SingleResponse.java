package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

/**
 * 4.2.1  Single Response
 * 
 * When a single certificate is being checked, a successful response is
 * composed of: version of the response syntax, the name of the
 * responder, the response for the certificate, the time at which the
 * response is valid, optional time for next update, and optional
 * extensions.
 * 
 * 
 * ASN.1 Specification:
 *
 * SingleResponse ::= SEQUENCE {
 *     certID                       CertID,
 *     certStatus                   CertStatus,
 *     thisUpdate                   GeneralizedTime,
 *     nextUpdate           [0]     EXPLICIT GeneralizedTime OPTIONAL,
 *     singleExtensions     [1]     EXPLICIT Extensions OPTIONAL }
 * 
 * The time at which the status being shown as known to the responder
 * SHOULD be determined by the corresponding field in the ResponseData
 * message.
 * 
 * When generating responses to requests for the status of multiple
 * certificates, an OCSP responder may chose to omit responses for
 * certificates for which the information is deemed to be unreliable.
 * The use and meaning of these extensions will be defined in separate
 * documents.
 */
public class SingleResponse implements ASN1Type {

  /**
   * The CertID.
   */
  protected CertID myCertID;

  /**
   * The certificate status.
   */
  protected CertStatus myCertStatus;

  /**
   * Specifies then the status of the certificate is known by the responder.
   */
  protected GeneralizedTime myThisUpdate;

  /**
   * Specifies at which time the responder will have a fresher status obtained.
   */
  protected GeneralizedTime myNextUpdate;

  /**
   * Optional extensions.
   */
  protected X509Extensions mySingleExtensions;

  /**
   * Creates a new empty object.
   */
  public SingleResponse() {
  }

  /**
   * Decode the ASN.1 encoded SingleResponse.
   */
  public void decode(ASN1Object seq) throws CodingException {
    // Components are read by position: certID at 0, certStatus at 1, thisUpdate at 2. After these
    // come the optional [0] nextUpdate and [1] extensions.
    ConstructedType singleresponse = (SEQUENCE) seq;

    // certID
    myCertID = new CertID();
    myCertID.decode(singleresponse.getComponentAt(0));

    // certStatus
    myCertStatus = new CertStatus();
    // CertStatus decodes its own CHOICE from this component.
    myCertStatus.decode(singleresponse.getComponentAt(1));

    // thisUpdate
    myThisUpdate = (GeneralizedTime) singleresponse.getComponentAt(2);

    // optional nextUpdate [0] and singleExtensions [1]
    ASN1Object next = singleresponse.getComponentAt(3);

    // this is once again optional, so test it
    if (next != null && next.getAsnType().getTag() == 0) {
      // yes, nextUpdate ID: 0
      myNextUpdate = (GeneralizedTime) next.getComponentAt(0);

      // move on to the following component
      next = singleresponse.getComponentAt(4);
    }

    // this is the last one (singleExtensions OPTIONAL) so test this
    if ((next != null) && (next.getAsnType().getTag() == 1)) {
      // the next element contains the singleExtensions element
      try {
        // Reached either from component 3, when nextUpdate is absent, or from component 4 after
        // it. Tags are compared by number only, not by class. The Extensions are the first inner
        // component of the explicit wrapper.
        mySingleExtensions = new X509Extensions(next.getComponentAt(0));
      } catch (X509ExtensionException x) {
        // Extension errors are rethrown as CodingException, so decode keeps one checked exception.
        throw new CodingException(x.getMessage());
      }
    }

  }

  /**
   * Returns the CerID.
   * 
   * @return The CerID.
   */
  public CertID getCertID() {
    return myCertID;
  }

  /**
   * Returns the CertStatus.
   * 
   * @return The CertStatus.
   */
  public CertStatus getCertStatus() {
    return myCertStatus;
  }

  /**
   * Returns the singleExtentsions.
   * 
   * @return The X509Extensions.
   */
  public X509Extensions getExtensions() {
    return mySingleExtensions;
  }

  /**
   * Returns the time of the next update.
   * 
   * @return The GeneralizedTime of the next update.
   */
  public GeneralizedTime getNextUpdate() {
    return myNextUpdate;
  }

  /**
   * Returns the time of the latest update.
   * 
   * @return The GeneralizedTime of the latest update.
   */
  public GeneralizedTime getThisUpdate() {
    return myThisUpdate;
  }

  /**
   * Sets the CerID.
   * 
   * @param certID The CerID.
   */
  public void setCertId(CertID certID) {
    myCertID = certID;
  }

  /**
   * Sets the CertStatus.
   * 
   * @param certStatus The CertStatus.
   */
  public void setCertStatus(CertStatus certStatus) {
    myCertStatus = certStatus;
  }

  /**
   * Sets the singleExtentsions.
   * 
   * @param extensions The X509Extensions.
   */
  public void setExtensions(X509Extensions extensions) {
    mySingleExtensions = extensions;
  }

  /**
   * Sets the time of the next update.
   * 
   * @param nextUpdate The GeneralizedTime of the next update.
   */
  public void setNextUpdate(GeneralizedTime nextUpdate) {
    myNextUpdate = nextUpdate;
  }

  /**
   * Sets the time of the latest update.
   * 
   * @param thisUpdate The GeneralizedTime of the latest update.
   */
  public void setThisUpdate(GeneralizedTime thisUpdate) {
    myThisUpdate = thisUpdate;
  }

  /**
   * ASN.1 encode the SingleResponse.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType result = new SEQUENCE();

    // certID, certStatus and thisUpdate are required and used without null checks. The order must
    // match the positions that decode reads.
    result.addComponent(myCertID.toASN1Object());
    result.addComponent(myCertStatus.toASN1Object());
    result.addComponent(myThisUpdate);

    // nextUpdate is optional
    if (null != myNextUpdate) {
      // The explicit [0] wrapper matches decode, which takes the GeneralizedTime from its first
      // inner component.
      result.addComponent(new CON_SPEC(0, myNextUpdate));
    }

    // if extensions are available
    if (null != mySingleExtensions) {
      try {
        // The explicit [1] wrapper is placed after nextUpdate, so decode finds it at position 3 or
        // 4.
        result.addComponent(new CON_SPEC(1, mySingleExtensions.toASN1Object()));
      } catch (X509ExtensionException x) {
        throw new CodingException(x.getMessage());
      }
    }

    return result;
  }

  /**
   * Get a String description of the SingleResponse.
   * 
   * @return String A String representation of the SingleResponse.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    // Unset fields print as empty text instead of failing, so a partly built object can still be
    // logged.
    result.append("certID = " + ((myCertID != null) ? myCertID.toString() : ""));
    result.append("\ncertStatus = " + ((myCertStatus != null) ? myCertStatus.toString() : ""));
    result.append("\nthisUpdate = " + ((myThisUpdate != null) ? myThisUpdate.toString() : ""));

    if (myNextUpdate != null) {
      result.append("\nnextUpdate = " + myNextUpdate.toString());
    }

    if (mySingleExtensions != null) {
      result.append("\nsingleExtensions = " + mySingleExtensions.toString());
    }

    return result.toString();
  }
}
