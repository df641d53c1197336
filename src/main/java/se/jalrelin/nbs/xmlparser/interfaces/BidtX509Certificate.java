/*
 * Declares accessors for an X.509 certificate's subject name, its certificate path, and the
 * certificate bytes both base64-decoded and base64-encoded.
 */
package se.jalrelin.nbs.xmlparser.interfaces;

public interface BidtX509Certificate {
    final static String copyright = "(c) Copyright Example Software.2002";
    public byte[][] getCertificatePath();
    public String getSubjectName();
    public byte[] getCertificate_b64_decoded();
    public String getCertificate_b64_encoded();
}
