/*
 * Parses one XML message string into a DOM Document in the constructor, then builds up to three
 * helpers from it: a BidtXmlSignature, a BidtXmlX509Data and a BidtXmlExternal. Each public getter
 * just delegates to one of them, so nothing changes after construction. One DOMParser is shared by
 * all instances and locked for each parse. Any exception raised while parsing or while a helper
 * reads the tree becomes a BidtXmlMessageException with PARSING_FAILED.
 */
package se.jalrelin.nbs.xmlparser;

import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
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
	    // setFeature throws SAXNotRecognizedException or SAXNotSupportedException, both
	    // SAXExceptions, so if one feature is refused the settings after it in this block are not
	    // applied either.
	    mydomparser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    mydomparser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    mydomparser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}catch (SAXException ex) {
	    //-- Feature not supported by this parser version.
	}
    }

    /**
     * Null when the message has no Signature element; the getters delegating to it then throw
     * NullPointerException.
     */
    private BidtXmlExternal myBidtXmlExternal;
    /**
     * Null when no X509Data is found under Signature/KeyInfo; the certificate getters then throw
     * NullPointerException.
     */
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
	    // parse and getDocument must run under the same lock: getDocument returns whatever the
	    // shared parser parsed last, so another thread parsing in between would hand this instance
	    // the wrong tree.
	    synchronized(mydomparser) {
		//-- Create the DOM Document
		mydomparser.parse(insource);
		mydoc = mydomparser.getDocument();
	    }

	    //-- Call to all setters
	    setmySignatureXML(this.mydoc);
	    setmyBidtXmlX509Data(this.mydoc);
	    setmyBidtExternalInfo(this.mydoc);
	    
	}catch (Exception ex)  {
	    // A malformed string and a missing attribute deep inside a helper both end up as this
	    // single code.
	    throw new BidtXmlMessageException(BidtXmlMessageException.PARSING_FAILED);
	}
	
    }

    public byte[][] getCertificatePath(){
	return myBidtXmlX509Data.getCertificatePath();
    }

    public byte[] getSignatureValue(){
	return myBidtXmlSignature.getSignatureValue();
    }

    public BidtXmlSignature getSignatureXML(){
	return this.myBidtXmlSignature;
    }
    
    public byte[] getSignText(){
	return myBidtXmlSignature.getSignText();
    }

    public BidtXmlX509Data getX509DataXML(){
	return this.myBidtXmlX509Data;
    }

    public String getSignAlgorithm(){
	return myBidtXmlSignature.getSignAlgorithm();
    }

    public byte[] getCertificateb64_decoded(){
	return myBidtXmlX509Data.getCertificate_b64_decoded();
    }

    public String getCertificateb64_encoded(){
	return myBidtXmlX509Data.getCertificate_b64_encoded();
    }

    public byte[] getDigestblob(){
	return myBidtXmlSignature.getmyDigestblob();  //Note: null if decoding failed
    }

    public String getDigestMethod(){
	return myBidtXmlSignature.getmyDigestMethod();
    }

    public StringBuffer getDigestText(){
	return myBidtXmlSignature.getmyDigestText();
    }

    public String getSignatureValueb64enc(){
	return myBidtXmlSignature.getSignatureValueb64encoded();
    }
   
    private void setmySignatureXML(Document doc){
	if (BidtXmlPath.getXPath(doc, "Message/Signature") != null) {
	    // getXPath matches each step at any depth, so this tests for a Signature anywhere under
	    // Message.
	    this.myBidtXmlSignature = new BidtXmlSignature(doc);
	}
    }

    private void setmyBidtXmlX509Data(Document doc){
	// BidtXmlX509Data itself looks up Message/Signature/X509Data; because each step searches at
	// any depth, that shorter path also reaches an X509Data nested in KeyInfo.
	if (BidtXmlPath.getXPath(doc, "Message/Signature/KeyInfo/X509Data") != null) {
	    this.myBidtXmlX509Data = new BidtXmlX509Data(doc);
	}
    }

    private void setmyBidtExternalInfo(Document doc){
	if (BidtXmlPath.getXPath(doc, "Message/Signature") != null) {
	    this.myBidtXmlExternal = new BidtXmlExternal(doc);
	}
    }

    public byte[] getDigestTextBuffer(){
	return myBidtXmlSignature.getmyDigestTextBuffer();
    }

    public byte[] getSignatureValueb64dec(){
	return myBidtXmlSignature.getSignatureValueb64decoded();
    }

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
