/*
 * Holds the responseBytes part of an OCSP response: a type OID and an OCTET STRING. For the basic
 * type, that OCTET STRING carries the DER encoding of a BasicOCSPResponse. Only the basic type is
 * parsed into an object; other types keep just the raw octets.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class ResponseBytes implements ASN1Type {

  protected OCTET_STRING myResponse;

  protected ObjectID myResponseType;

  protected BasicOCSPResponse myBasicOCSPResponse;

  public void decode(ASN1Object asn1Object) throws CodingException {
    ConstructedType seq = (SEQUENCE)asn1Object;
    myResponseType = (ObjectID)seq.getComponentAt(0);
    myResponse = (OCTET_STRING)seq.getComponentAt(1);
    // For any other type myBasicOCSPResponse stays null, so getResponse returns null.
    if (myResponseType.equals(OCSPIdentifiers.theBasic)) {
        // Responsetype is basic ocsp response - instantiate
        myBasicOCSPResponse = new BasicOCSPResponse();
        byte [] encoded = (byte [])myResponse.getValue();
        myBasicOCSPResponse.decode(DerCoder.decode(encoded));
    }
  }

  /**
   * Get OCSP response from response bytes.
   * @return A BasicOCSPResponse
   */
  public GenericOCSPResponseIfc getResponse() {
    return myBasicOCSPResponse;
  }

  public ObjectID getResponseType() {
    return myResponseType;
  }

  public void setResponse(GenericOCSPResponseIfc response) {
    // Set responsetype also
    myResponseType = OCSPIdentifiers.theBasic;
    // Only BasicOCSPResponse instances are accepted; another implementation of the interface fails
    // this cast with ClassCastException.
    myBasicOCSPResponse = (BasicOCSPResponse)response;
  }

  public void setResponseType(ObjectID responseType) {
    myResponseType = responseType;
  }

  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType result = new SEQUENCE();
    result.addComponent(myResponseType);
    // For the basic type the octets are rebuilt from the current response on every encode; for
    // other types the octets stored by decode are written back unchanged.
    if (myResponseType.equals(OCSPIdentifiers.theBasic)) {
        // OCSP_BASIC
        myResponse = new OCTET_STRING(DerCoder.encode(myBasicOCSPResponse.toASN1Object()));
    }
    result.addComponent(myResponse);
    return result;
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append("\nresponseType = " + myResponseType.toString());
    b.append("\nresponseBytes = " + getResponse().toString());
    return b.toString();
  }

}
