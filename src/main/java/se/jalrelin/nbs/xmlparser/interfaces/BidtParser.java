/*
 * Declares read-only accessors for a parsed XML signature: signature value and signed text,
 * certificate path and certificate in raw and base64 forms, digest data and the algorithms used.
 */
package se.jalrelin.nbs.xmlparser.interfaces;

public interface BidtParser {
    final static String copyright = "(c) Copyright Example Software Ltd. 2002";
    byte[] getSignatureValue();
    byte[] getSignText();
    byte[][] getCertificatePath();
    String getSignAlgorithm();
    byte[] getCertificateb64_decoded();
    String getCertificateb64_encoded();
    byte[] getDigestblob();
    String getDigestMethod();
    StringBuffer getDigestText();
    String getSignatureValueb64enc();
}
