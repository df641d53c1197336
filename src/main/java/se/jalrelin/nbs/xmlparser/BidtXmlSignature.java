/*
 * Extracts the signature parts of a parsed message: the Base64 SignatureValue, the canonical
 * SignedInfo text as bytes, the canonical Object text with its DigestValue and DigestMethod, and
 * the signature algorithm split into crypt, padding and hash names. The constructor resets every
 * field, then runs the setters in a fixed order. Each setter reads the whole Document through
 * BidtXmlPath.getXPath, whose steps match the first element of that name at any depth below the
 * previous match. Both canonical texts come from formatCanonical without Base64 decoding and are
 * stored as UTF-8 bytes. An exception from a setter leaves the constructor and reaches the caller.
 */
package se.jalrelin.nbs.xmlparser;

import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.jalrelin.nbs.xmlparser.interfaces.BidtSignature;

public class BidtXmlSignature implements BidtSignature{

    public static final String copyright = "(c) Example Corp 2002";

    Document mydoc;	
    String mysignedValueb64encoded;
    byte[] mysignedValueb64decoded;
    /**
     * UTF-8 bytes of the canonical SignedInfo text; null when there is no SignedInfo.
     */
    byte[] mysignText;
    String mySignCryptAlg = "";
    String mySignPadAlg = "";
    String mySignhashAlg = "";
    String[] myxform;
    /**
     * DigestValue after Base64 decoding.
     */
    byte[] myDigestblob;
    String myDigestMethod;
    StringBuffer myDigestText;
    /**
     * UTF-8 bytes of myDigestText, the canonical Object text.
     */
    byte[] myDigestTextBuffer;
    /**
     * Stays empty when there is no DigestMethod.
     */
    String myURLref;

    public BidtXmlSignature(Document doc) {
	this.mydoc = doc;
	//-- Reset all the global variables for each new creation.
	this.mysignedValueb64encoded = "";
	this.mysignedValueb64decoded = null;
	this.mysignText = null;
	this.myDigestText = null;
	this.myDigestTextBuffer = null;
	this.myDigestMethod = "";
	this.myURLref = "";
	this.myDigestblob = null;

	Node itemsignedValue = BidtXmlPath.getXPath(this.mydoc, "Message/Signature/SignatureValue");

	//-- Call of all setters --
	setSignatureValue(itemsignedValue);
	setSignText(itemsignedValue, this.mydoc);
	setDigestText(itemsignedValue, this.mydoc);	
	setDigestMethod(itemsignedValue, this.mydoc);
	setDigestValue(itemsignedValue, this.mydoc);
	// Runs last, after every other field is set; it throws when SignatureMethod or its Algorithm
	// attribute is missing, or the value has fewer than three '-'-separated parts after '#'.
	setSignatureAlgorithm(itemsignedValue, this.mydoc);
    }

    /**
     * @return the signature type of the document.
     */
    public String getSignAlgorithm() {
 	// With an Algorithm value of base#rsa-pkcs1-sha1 this returns rsa-pkcs1-sha1.
 	return mySignCryptAlg + "-" + mySignPadAlg + "-" + mySignhashAlg;
    }

    public byte[] getSignatureValue() {
	return this.mysignedValueb64decoded;
    }

    public String getSignatureValueb64encoded(){
	return this.mysignedValueb64encoded;
    }

    public byte[] getSignText(){
	return this.mysignText;
    }

    /**
     * Case-insensitive membership test; a null name or a null array gives false.
     */
    private boolean isPresent(String name, String[] names) {
	if ((name == null) || (names == null)) {
	    return false;
	}
	for (int i = 0; i < names.length; i++) {
	    if (names[i].equalsIgnoreCase(name)) {
		return true;
	    }
	}
	return false;
    }
  
    /**
     * Set Digest and URL methods
     **/
    private void setDigestMethod(Node doc, Document mydoc){
	// The trailing '/' adds no step, since StringTokenizer ignores a delimiter at the end.
	Node  itemDigest = BidtXmlPath.getXPath(mydoc, "Message/Signature/SignedInfo/Reference/DigestMethod/");
	if(itemDigest != null){
	    this.myDigestMethod  = BidtXmlPath.getAttr(itemDigest, "Algorithm").getNodeValue();
	    // myURLref is the part after '#' of the Algorithm URI, or null when it has none.
	    this.myURLref = BidtXmlPath.getURLref(this.myDigestMethod );
	}
    }

    /**
     * Retrieve the Digest Text
     * @param doc
     */
    private void setDigestText(Node doc, Document mydoc){
	Node itemobj = BidtXmlPath.getXPath(mydoc, "Message/Signature/Object");
	if(itemobj != null){
            this.myDigestText = new StringBuffer(200);
	    // Passing false keeps AddData and SignText text Base64-encoded, exactly as it appears in
	    // the message.
	    BidtXmlPath.formatCanonical(itemobj, this.myDigestText, false);
	    try{
		this.myDigestTextBuffer = this.myDigestText.toString().getBytes("UTF8");
	    }catch(UnsupportedEncodingException e){
		this.myDigestTextBuffer = this.myDigestText.toString().getBytes();
	    }
        }
    }

    /**
     * Set the DigestValue
     * @param doc
     */
    private void setDigestValue(Node doc, Document mydoc){
	try{
	    Node  itemdigestValue = BidtXmlPath.getXPath(mydoc, "Message/Signature/SignedInfo/Reference/DigestValue");
	    if(itemdigestValue != null){
		String digestb64 = BidtXmlPath.getText(itemdigestValue);
		//-- Store the DigestValue base64 decoded!
		this.myDigestblob = Util.Base64Decode(digestb64.getBytes());
	    } 
	}catch(Base64Exception e){
	    // A bad Base64 value leaves myDigestblob null, the same as an absent DigestValue.
	    this.myDigestblob = null;
	}
    }

    /**
     * Split the signature method URL into crypt, padding and hash parts
     * and collect the transform references.
     * @param doc
     */
    private void setSignatureAlgorithm(Node doc, Document mydoc){

	// Although this path leaves out Signature, getTag searches at any depth, so it still reaches
	// the SignedInfo inside Message/Signature.
	Node itemSignMeth = BidtXmlPath.getXPath(this.mydoc, "Message/SignedInfo/SignatureMethod");
	// For base#rsa-pkcs1-sha1 the tokenizer first returns base using '#', then switches to '-' and
	// returns #rsa, pkcs1 and sha1 in turn.
	StringTokenizer mystoken = new StringTokenizer(BidtXmlPath.getAttr(itemSignMeth,"Algorithm").getNodeValue(), "#");
	//Get rid of first part of method URL:
	mystoken.nextToken("#");
	//
	String myalg = mystoken.nextToken("-");
	//Skip the leading '#'
	this.mySignCryptAlg = myalg.substring(1);
	this.mySignPadAlg =  mystoken.nextToken();
	this.mySignhashAlg = mystoken.nextToken();

	// Reference is likewise matched at any depth under Signature, so one inside SignedInfo is
	// reached.
	Node itemTransf = BidtXmlPath.getXPath(this.mydoc, "Message/Signature/Reference/Transforms");
	if (itemTransf == null){
	    return;
	}
	NodeList children = itemTransf.getChildNodes();
	if (children == null){
	    return;
	}
	// There is one slot per child node, whitespace text nodes included; only elements fill theirs.
	this.myxform = new String[children.getLength()];
 	for (int i = 0; i < children.getLength(); i++) {
	    Node curtrans = children.item(i);
	    if (curtrans.getNodeType() != Node.ELEMENT_NODE)
		continue;
	    // A Transform without an Algorithm attribute makes getAttr return null and this line
	    // throw; a value without '#' stores null in its slot.
	    String tmpalgo = BidtXmlPath.getAttr(curtrans, "Algorithm").getNodeValue();
	    this.myxform[i] = BidtXmlPath.getURLref(tmpalgo);
	}
    }


    /**
     * Set the signatureValue
     * @param n Node
     **/
    private void setSignatureValue(Node n){
	try{
	    if (n != null) {
		this.mysignedValueb64encoded = BidtXmlPath.getText(n);
		// On a Base64 error both fields become null, while an absent SignatureValue leaves them as
		// "" and null.
		this.mysignedValueb64decoded = Util.Base64Decode(this.mysignedValueb64encoded.getBytes());
	    }
	}catch(Base64Exception e){
	    this.mysignedValueb64encoded = null;
	    this.mysignedValueb64decoded = null;
	}
    }

    public String getmySignCryptAlg() {
       return mySignCryptAlg;
    }

    public String getmySignPadAlg() {
       return mySignPadAlg;
    }

    public String getmySignhashAlg() {
       return mySignhashAlg;
    }

    public String getmyURLref() {
       return myURLref;
    }

    public byte[] getmyDigestblob() {
       return myDigestblob;
    }


    private void setSignText(Node doc, Document mydoc){
	Node itemSignedInfo = BidtXmlPath.getXPath(mydoc, "Message/Signature/SignedInfo");
	if(itemSignedInfo != null){
	    StringBuffer info = new StringBuffer(200);
	    // The whole SignedInfo element, with its tags, attributes and text, is written into info;
	    // comments are dropped.
	    BidtXmlPath.formatCanonical(itemSignedInfo, 
					info,
					false);
	    try{
		this.mysignText = info.toString().getBytes("UTF8");
	    }catch(UnsupportedEncodingException e){
		this.mysignText = info.toString().getBytes();
	    }
	}
    }

    public String getmyDigestMethod() { 
	return this.myDigestMethod;
    }

    public StringBuffer getmyDigestText() {
	return this.myDigestText;
    }

    public byte[] getmyDigestTextBuffer() {
	return this.myDigestTextBuffer;
    }

    public byte[] getSignatureValueb64decoded() {
	return this.mysignedValueb64decoded;
    }

    // create a string from the bytes.
    private static final String byte2string(byte[] bits) {
	return BidtXmlSignature.byte2string(bits, 0, bits.length);
    }
    
    // create a string from the bytes.
    private static final String byte2string(byte[] bits, int offset, int len) {
	// A length that runs past the end is cut back, so offset 2 with len 10 on 8 bytes reads 6
	// bytes.
	if (offset + len > bits.length) {
	    len = bits.length - offset;
	}
	try {
	    // ISO-8859-1 maps each byte to one char, so the result has exactly len characters.
	    return new String(bits, offset, len, "8859_1");
	} catch (UnsupportedEncodingException e) {
	    return new String(bits, offset, len);
	}
    }

    public String signTextToString(){
	// The SignedInfo bytes are UTF-8 but are decoded here as ISO-8859-1, so each non-ASCII
	// character shows as several characters, one per UTF-8 byte.
	return "\tsigntext=" + BidtXmlSignature.byte2string(this.getSignText()) + "\n";
    }
}
