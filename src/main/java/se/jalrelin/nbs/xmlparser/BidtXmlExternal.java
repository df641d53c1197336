/*
 * Reads the Object-level details of a signed message (its Id, AddData texts, nonce, code base IP
 * and host, and decoded sign text) out of a parsed DOM Document in one constructor pass, and
 * exposes them through plain getters. Every lookup goes through BidtXmlPath.getXPath, where each
 * path step takes the first element of that name at any depth below the previous match. The
 * Object's Id attribute decides whether SignText is Base64-decoded, so it is read first. Values
 * that are not found keep their defaults: empty strings, or null for the AddData array and the
 * decoded sign text.
 */
package se.jalrelin.nbs.xmlparser;

import iaik.utils.Util;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser special elements
 **/
public class BidtXmlExternal{

    public static final String copyright = "(c) Copyright Example Corp. 2002";


    protected String mynonce = "";
    protected String mynonceType = "";
    protected String myid = "";
    /**
     * Null, not an empty array, when the Object has no AddData children.
     */
    protected String [] myaddData = null;

    protected String myip = "";
    protected String myhost = "";
    /**
     * Unlike the other strings this starts as null, and stays null unless the Id is signtext and
     * decoding succeeds.
     */
    protected String mySignText;


    public BidtXmlExternal(Document doc){
	Node nobj = BidtXmlPath.getXPath(doc, "Message/Signature/Object");

	// getAttr returns null for a null node, so a message without an Object leaves myid as an empty
	// string.
	if (BidtXmlPath.getAttr(nobj, "Id") != null)
	    myid = BidtXmlPath.getAttr(nobj, "Id").getNodeValue();

	Vector addVec = new Vector();
	if (nobj != null) {
	    // iterate over children of the object.
	    NodeList children = nobj.getChildNodes();
	    if (children != null) {
		// Only direct children of Object are checked, in document order, and the name match is
		// case-sensitive; an AddData with no text child adds a null entry.
		for (int i = 0; i < children.getLength(); i++) {
		    Node current = children.item(i);
		    String curname = current.getNodeName();
		    if("AddData".equals(curname))
			addVec.addElement(BidtXmlPath.getText(current));
		}
	    }
	}

	if(addVec.size() > 0) {
	    myaddData = new String [addVec.size()];
	    for(int i = 0; i < addVec.size(); i++){
                myaddData[i] = (String)addVec.elementAt(i);
            }
	}

	// Nonce is matched at any depth under Object, not only as a direct child.
	Node itemnonce = BidtXmlPath.getXPath(doc, "Message/Signature/Object/Nonce");
	if(itemnonce != null){
	    mynonce = BidtXmlPath.getText(itemnonce);
	    if (BidtXmlPath.getAttr(itemnonce, "Type") != null)
		mynonceType = BidtXmlPath.getAttr(itemnonce, "Type").getNodeValue();
	}

	Node itemip = BidtXmlPath.getXPath(doc, "Message/Signature/Object/CodeBase/IP");
	if(itemip != null){
	    myip = BidtXmlPath.getText(itemip);
	}

	Node itemhost = BidtXmlPath.getXPath(doc, "Message/Signature/Object/CodeBase/Host");
	if(itemhost != null){
	    myhost = BidtXmlPath.getText(itemhost);
	}

	byte [] signText64Dec = null;
	// Any exception in this block, a Base64 error or a SignText without text, is swallowed and
	// leaves mySignText null; decoded bytes are read as UTF-8.
	try{
	    // The Id comparison ignores case, so Id="SignText" also triggers decoding.
	    if("signtext".equalsIgnoreCase(myid)){
		Node ntext = BidtXmlPath.getXPath(doc, "Message/Signature/Object/SignText");
		String textb64 = "";
		if(ntext != null){		
		    textb64 = BidtXmlPath.getText(ntext);

		    //-- Base64 decoded the signed text.
		    signText64Dec = Util.Base64Decode(textb64.getBytes());
		    //Build up a string from this bytes array
		    mySignText = new String(signText64Dec, "UTF-8");
		}
	    }else if("logon".equalsIgnoreCase(myid) || "register".equalsIgnoreCase(myid)){
            }
	}catch(Exception ex) {}
    }
    
    /**
     * Returns the field itself, so a caller that changes the array changes what later calls see.
     */
    public String [] getAddData(){
	return myaddData;
    }
    
    public String getCodeBaseHost(){
	return myhost;
    }
    
    public String getCodeBaseIP(){
	return myip;
    }

    public String getID(){
	return myid;
    }

    public String getNonce(){
	return mynonce;
    }

    public String getSignTextDecoded(){
	return mySignText;
    }

    public String getNonceType(){
	return mynonceType;
    }

    public String toString(){
	String dump = "\tid=" + getID() + "\n";
	dump += "\taddData=" + getAddData() + "\n";
	dump += "\tNonce=" + getNonce() + "\n";
	dump += "\tNonceType=" + getNonceType() + "\n";
	dump += "\tCodeBaseIP=" + getCodeBaseIP() + "\n";	
	dump += "\tCodeBaseHost=" + getCodeBaseHost() + "\n";
	
	return dump;
    }
}
