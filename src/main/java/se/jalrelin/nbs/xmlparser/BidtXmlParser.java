package se.jalrelin.nbs.xmlparser;

import java.io.StringReader;

import org.apache.xerces.parsers.AbstractDOMParser;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.jalrelin.nbs.xmlparser.interfaces.BidtParser;

public class BidtXmlParser implements BidtParser{

    public static final String copyright = "(c) Copyright Example Corp. 2002";

    private Document mydoc;
    private String myOrgMsg;
    private String[] myXform;
    private BidtXmlSignature myBidtXmlSignature;

    //-- Create a static instance or actually worker of the DOMParser.
    protected static DOMParser mydomparser = new DOMParser();

    static {
	//-- Keep the parser from loading external entities and DTDs.
	try{
	    // One try covers all three features, so a failure on one skips the ones after it.
	    mydomparser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    mydomparser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    mydomparser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}catch (SAXException ex) {
	    //-- Feature not supported by this parser version.
	}
    }

    private BidtXmlExternal myBidtXmlExternal;
    private BidtXmlX509Data myBidtXmlX509Data;
    
    /** 
     * Constructor for the BidtXmlParser.
     * @param XmlMessage String contains the xml message to be parsed. This 
     * Param should correspond to an ONBS XML message format.
     **/
    public BidtXmlParser(String XmlMessage) throws BidtXmlMessageException{

	myOrgMsg = XmlMessage;

	//-- build the DOM tree from the argument string
        InputSource insource = new InputSource(new StringReader(XmlMessage));
            
	try{
	    // All instances share one parser, so parse and getDocument run under its lock. Otherwise
	    // another thread could replace the document in between.
	    synchronized(mydomparser) {
		//-- Create the DOM Document
		mydomparser.parse(insource);
		mydoc = ((AbstractDOMParser)mydomparser).getDocument();
	    }

	    //-- Call to all setters
	    setmySignatureXML(this.mydoc);
	    setmyBidtXmlX509Data(this.mydoc);
	    setmyBidtExternalInfo(this.mydoc);
	    
	}catch (Exception ex)  {
	    // The cause is dropped, so parse errors and failures inside the setters both surface as
	    // PARSING_FAILED.
	    throw new BidtXmlMessageException(BidtXmlMessageException.PARSING_FAILED);
	}
	
    }

    /**
     * Returns the certificate array itself, in document order, with null entries where Base64
     * decoding failed.
     */
    public byte[][] getCertificatePath(){
	byte[][] mybytes = null;
	mybytes = myBidtXmlX509Data.getCertificatePath();
	return mybytes;
    }

    public byte[] getSignatureValue(){
	byte[] mybytes = null;
	mybytes = myBidtXmlSignature.getSignatureValue();
	return mybytes;
    }

    public BidtXmlSignature getSignatureXML(){
	return this.myBidtXmlSignature;
    }
    
    public byte[] getSignText(){
	byte[] mybytes = null;
	mybytes = myBidtXmlSignature.getSignText();
	return mybytes;
    }

    public BidtXmlX509Data getX509DataXML(){
	return this.myBidtXmlX509Data;
    }

    public String getSignAlgorithm(){
	String algo = null;
	algo = myBidtXmlSignature.getSignAlgorithm();
	return algo;
    }

    /**
     * This is the last X509Certificate in document order.
     */
    public byte[] getCertificateb64_decoded(){
	byte[] mybytes = null;
	mybytes = myBidtXmlX509Data.getCertificate_b64_decoded();
	return mybytes;
    }

    public String getCertificateb64_encoded(){
	String mystr = "";
	mystr = myBidtXmlX509Data.getCertificate_b64_encoded();
	return mystr;
    }

    public byte[] getDigestblob(){
	byte[] mybytes = null;
	mybytes = myBidtXmlSignature.getmyDigestblob();  //Note: null if decoding failed
	return mybytes;
    }

    public String getDigestMethod(){
	String mystr = null;
	mystr = myBidtXmlSignature.getmyDigestMethod();
	return mystr;
    }

    public StringBuffer getDigestText(){
	StringBuffer mybuff = null;
	mybuff = myBidtXmlSignature.getmyDigestText();
	return mybuff;
    }

    public String getSignatureValueb64enc(){
	String mystr = "";
	mystr = myBidtXmlSignature.getSignatureValueb64encoded();
	return mystr;
    }
   
    private void setmySignatureXML(Document doc){
	Node isig = null;
	if ((isig = BidtXmlPath.getXPath(doc, "Message/Signature")) != null) {
	    this.myBidtXmlSignature = new BidtXmlSignature(doc);
	}
    }

    private void setmyBidtXmlX509Data(Document doc){
	Node itemx509 = null;
	if ((itemx509 = BidtXmlPath.getXPath(doc, "Message/Signature/KeyInfo/X509Data")) != null) {
	    this.myBidtXmlX509Data = new BidtXmlX509Data(doc);
	}
    }

    private void setmyBidtExternalInfo(Document doc){
	Node itemexternal = null;
	if ((itemexternal = BidtXmlPath.getXPath(doc, "Message/Signature")) != null) {
	    this.myBidtXmlExternal = new BidtXmlExternal(doc);
	}
    }

    public byte[] getDigestTextBuffer(){
	byte[] mybuff = null;
	mybuff = myBidtXmlSignature.getmyDigestTextBuffer();
	return mybuff;
    }

    public byte[] getSignatureValueb64dec(){
	byte[] mybytes = null;
	mybytes = myBidtXmlSignature.getSignatureValueb64decoded();
	return mybytes;
    }

    /**
     * Null when the message has no AddData elements, not an empty array.
     */
    public String[] getAddData(){
	return this.myBidtXmlExternal.getAddData();
    }
 
    public String getCodeBaseHost(){
	return this.myBidtXmlExternal.getCodeBaseHost();
    }

    public String getID(){
	return this.myBidtXmlExternal.getID();
    }

    public String getNonce(){
	return this.myBidtXmlExternal.getNonce();
    }

    public String getNonceType(){
	return this.myBidtXmlExternal.getNonceType();
    }

    public String getCodeBaseIP(){
	return this.myBidtXmlExternal.getCodeBaseIP();
    }

    public String getSignTextDecoded(){
	return this.myBidtXmlExternal.getSignTextDecoded();
    }
}
