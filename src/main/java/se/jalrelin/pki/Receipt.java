package se.jalrelin.pki;

/**
 * This class is a convenience class for PKCS#7 messages.
 *
 */

public class Receipt extends PKCS7
{
  /**
   * Status codes returned by getStatus. toString treats every value other than RES_OK as an
   * invalid signature.
   */
  public static int RES_OK = 0;
  public static int RES_SIG_INVALID = 1;

  // The service ID
  private String myServiceID = null;

  // The title of the item signed
  private String myServiceType = null;

  // The data signed
  private String myTbs = null;

  // The status of this message
  private int myStatus = RES_SIG_INVALID;

  // The optional user signature
  private SignedData mySignedData = null;

  // The certificate of the server signer.
  private java.security.cert.Certificate mySignerCert = null;

  /**
   * Every field stays null and the status stays RES_SIG_INVALID, since the field initializers
   * apply to all constructors.
   */
  public Receipt() {}

  /**
   * Only the encoded bytes are set. Status stays RES_SIG_INVALID and the other fields stay null.
   */
  public Receipt(byte[] bytes) { super (bytes); }

  /**
   * All references are stored as given. The status is not checked against RES_OK or
   * RES_SIG_INVALID.
   */
  public Receipt(byte[]        encoded,
                 String        serviceId,
                 String        serviceType,
                 String        tbs,
                 int           status,
                 SignedData    signedData,
                 java.security.cert.Certificate   signerCert)
  {
    super(encoded);
    myServiceID=serviceId;
    myServiceType = serviceType;
    myTbs = tbs;
    myStatus = status;
    mySignedData = signedData;
    mySignerCert = signerCert;
  }

  /**
   * Returns the service id.
   */
  public String getServiceID() {
    return myServiceID;
  }

  /**
   * Returns the title of the item being signed.
   */
  public String getTitle() {
    // The title is the service type field.
    return myServiceType;
  }

  /**
   * Returns the data being signed.
   */
  public String getReceiptData() {
    return myTbs;
  }

  /**
   * Returns the signature of the user.
   */
  public SignedData getUserSignature() {
    return mySignedData;
  }

  /**
   * Returns the signer certificate.
   */
  public java.security.cert.Certificate getSignerCertificate() {
    return mySignerCert;
  }

  /**
   * Returns the status of the message: RES_OK if the signature could be
   * verified, RES_SIG_INVALID otherwise.
   */
  public int getStatus() {
    return myStatus;
  }

  /**
   * Returns a string interpretation of the contained data.
   */
  public String toString() {
    Object signerCertInfo = null;
    String strBlankCertTreatment = "could not be parsed";

    if (mySignerCert != null) {
        String strCert = mySignerCert.toString();
        // Keeps the first quarter of the certificate text, rounded down. For example, a
        // 1000-character string shows 250 characters followed by "....".
        int trim = strCert.length() / 4;
        signerCertInfo = strCert.substring(0, trim) + "....";
    } else {
        // A null signer certificate prints as "could not be parsed".
        signerCertInfo = strBlankCertTreatment;
    }

    return new StringBuffer()
      .append("Receipt: \r\n")
      .append("ServiceID: ").append(myServiceID).append("\r\n")
      .append("Title: ").append(myServiceType).append("\r\n")
      .append("Receipt data: ").append(myTbs).append("\r\n")
      .append("Status: ").append((myStatus == RES_OK) ? "Signature verified" : "Signature invalid").append("\r\n")
      .append("User signature: ").append((mySignedData == null) ? "not included" : mySignedData.toString()).append("\r\n")
      .append("Signer certificate: ").append(signerCertInfo)
      .toString();
  }
}
