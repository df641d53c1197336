package se.jalrelin.security.ocsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ENUMERATED;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.ReasonCode;

/**
 * This class provides information about a revoked certificate.
 *
 * ASN.1 Specification:
 *
 * RevokedInfo          ::= SEQUENCE {
 *                  revocationTime          GeneralizedTime,
 *                  revocationReason    [0] EXPLICIT CRLReason OPTIONAL }
 */
public class RevokedInfo implements ASN1Type {

  /**
   * The time, in GeneralizedTime, at which the certificate was revoked or placed on hold.
   */
  protected GeneralizedTime myRevocationTime;

  /**
   * The reason for the certificate being revoked. Note that there's an explicit CRL Reason Code
   * CRL entry extension in RFC 2459.
   */
  protected ENUMERATED myRevocationReason;

  /**
   * Creates a new, empty RevokedInfo class.
   */
  public RevokedInfo() {
  }

  /**
   * Decodes the RevokedInfo.
   */
  public void decode(ASN1Object detail) throws CodingException {
    // A SEQUENCE is read as a full RevokedInfo. A bare GeneralizedTime is also accepted as
    // time-only, and anything else is rejected.
    if (detail instanceof SEQUENCE) {
      // we have both revocationTime and RevocationReason
      SEQUENCE revokedInfo = (SEQUENCE) detail;
      myRevocationTime = (GeneralizedTime) revokedInfo.getComponentAt(0);
      // The second component is optional. Only a context-specific [0] element is taken as the
      // reason, and the ENUMERATED is its first inner component.
      ASN1Object next = revokedInfo.getComponentAt(1);
      if (null != next && next.isA(ASN.CON_SPEC) && next.getAsnType().getTag() == 0) {
        myRevocationReason = (ENUMERATED) next.getComponentAt(0);
      }
    } else {
      if (detail instanceof GeneralizedTime) {
        // we only have revocationTime
        myRevocationTime = (GeneralizedTime) detail;
        myRevocationReason = null;
      } else {
        // error, we can't handle this (there's no such thing as "Reason only"
        throw new CodingException("Invalid encoding of RevokedInfo");
      }
    }

  }

  /**
   * Returns the time at which the certificate was revoked or placed on hold.
   * 
   * @return The revocation time.
   */
  public GeneralizedTime getRevocationTime() {
    return myRevocationTime;
  }

  /**
   * Returns the reason for the revocation.
   * 
   * @return The reason for the revocation.
   */
  public String getRevokationReason() {
    // Returns null when no reason was decoded.
    if (myRevocationReason == null) {
      return null;
    }

    // The numeric reason is turned into text through ReasonCode.
    Integer intval = (Integer) myRevocationReason.getValue();
    ReasonCode code = new ReasonCode(intval);
    return code.toString();
  }

  /**
   * Sets the time at which the certificate was revoked or placed on hold.
   * 
   * @param revocationTime The revocation time.
   */
  public void setRevocationTime(GeneralizedTime revocationTime) {
    myRevocationTime = revocationTime;
  }

  /**
   * ASN.1 encode the RevokedInfo.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // A SEQUENCE is always emitted, even with only the time set. decode accepts that form through
    // its first branch.
    ConstructedType result = new SEQUENCE();

    result.addComponent(myRevocationTime);

    if (myRevocationReason != null) {
      // The explicit [0] wrapper matches the tag-0 lookup in decode.
      result.addComponent(new CON_SPEC(0, myRevocationReason));
    }

    return result;
  }

  /**
   * Get a String description of the RevokedInfo.
   * 
   * @return String A String representation of the RevokedInfo.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("\nrevocationTime = " + myRevocationTime.toString());

    if (myRevocationReason != null) {
      result.append("\nrevocationReason = " + myRevocationReason.toString());
    }

    return result.toString();
  }
}
