package se.jalrelin.nbs.xmlparser.interfaces;

/**
 * Represents the signature in an XML document.
 * The signature is composed of three fields:
 * signature algorithm, signature itself
 * and signature text.
 */
public interface BidtSignature {
    final static String copyright = "(c) Copyright Example Software Ltd. 2002";
    public String      getSignAlgorithm();
    public byte[]      getSignatureValue();
    public byte[]      getSignText();
}
