/*
 * Encodes and decodes one single-certificate entry of an OCSP request: a SEQUENCE of a CertID
 * followed by optional extensions in explicit context tag 0.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

public class Request implements ASN1Type {

  protected CertID myCertId;

  /**
   * Null means no extensions. addExtension creates the container on first use, and toASN1Object
   * writes it only when present.
   */
  protected X509Extensions myExtensions;

  public Request() { }

  public Request(CertID certId, X509Extensions extensions)  {
    myCertId = certId;
    myExtensions = extensions;
  }

  public void addExtension(V3Extension extension)  throws X509ExtensionException {
    if (myExtensions == null) {
        myExtensions = new X509Extensions();
    }
    myExtensions.addExtension(extension);
  }

  public void decode(ASN1Object asn1Object) throws CodingException {
    ConstructedType seq = (SEQUENCE)asn1Object;
    myCertId = new CertID();
    myCertId.decode(asn1Object.getComponentAt(0));
    ASN1Object extObj = asn1Object.getComponentAt(1);
    // Extensions are optional; only a second component with tag 0 is parsed.
    if ((extObj != null) && (extObj.getAsnType().getTag() == 0)) {
        // Try parsing explicitly tagged extensions object
        try {
            // If the extensions cannot be parsed, the error is swallowed and the CertID alone is
            // kept, so decoding still succeeds.
            myExtensions = new X509Extensions(extObj.getComponentAt(0));
        } catch (X509ExtensionException xee) {
            // Bad luck
        }
    }
  }

  public CertID getCertID() {
    return myCertId;
  }

  public X509Extensions getExtensions() {
    return myExtensions;
  }

  public void setCertID(CertID certID) {
    myCertId = certID;
  }

  public ASN1Object toASN1Object() throws CodingException {
    ConstructedType seq = new SEQUENCE();

    // myCertId must already be set, through the constructor, setCertID or decode, before encoding.
    seq.addComponent(myCertId.toASN1Object());
    if (myExtensions != null) {
        try {
            seq.addComponent(new CON_SPEC(0, myExtensions.toASN1Object()));
        } catch (X509ExtensionException e) {
            // Extension encoding errors are rethrown as CodingException to fit the ASN1Type
            // signature, keeping only the message.
            throw new CodingException(e.getMessage());
        }
    }
    return seq;
  }

  public String toString(){
    StringBuffer b = new StringBuffer();
    b.append("\ncertID = " + myCertId.toString());
    if (myExtensions != null) b.append("\nextensions = " + myExtensions.toString());

    return b.toString();
  }

}
