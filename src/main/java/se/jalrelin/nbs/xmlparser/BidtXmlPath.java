package se.jalrelin.nbs.xmlparser;

import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class is able to format the parsed information from the ONBS Xml message to a
 * predefined format.
 **/
public final class BidtXmlPath{

    public static final String copyright = "(c) Example Corp. 2002";

    /**
     *
     * @param n  Node
     * @param out StringBuffer
     * @param doDecodeBase64 decode the text of AddData and SignText elements
     */
    public static final void formatCanonical(Node n, StringBuffer out, boolean doDecodeBase64){

	switch (n.getNodeType()) {
	case Node.ATTRIBUTE_NODE:
	    break;
	case Node.COMMENT_NODE:
	    break;
	case Node.DOCUMENT_NODE:
	    out.append("<?xml version=\"1.0\" ?>");
	    BidtXmlPath.formatCanonical(((Document)n).getDocumentElement(), out,
				   doDecodeBase64);
	    break;
	case Node.DOCUMENT_TYPE_NODE:
	    break;
	case Node.ENTITY_REFERENCE_NODE:
	    out.append("&" + n.getNodeName() + ";");
	    break;
	case Node.ELEMENT_NODE:
	    out.append("<" + n.getNodeName());

	    // stuff attributes
	    NamedNodeMap attrList = n.getAttributes();
	    for (int i = 0; i < attrList.getLength(); i++) {
		Node attr = attrList.item(i);
		out.append(" " + attr.getNodeName() + '=' + '\"' + 
			   attr.getNodeValue() + '\"');
	    }
	    out.append(">");
	    // traverse kids

	    NodeList nl = n.getChildNodes();
	    if (nl != null) {
		int len = nl.getLength();
		for (int i = 0; i < len; i++) {
		    BidtXmlPath.formatCanonical(nl.item(i), out, doDecodeBase64);
		}
	    }
	    break;
	    
	case Node.PROCESSING_INSTRUCTION_NODE:
	    out.append("<?" + n.getNodeName() + " " + n.getNodeValue() + "?>");
	    break;
	case Node.CDATA_SECTION_NODE:
	    out.append("<![CDATA[" + n.getNodeValue() + "]]>");
	    break;
	case Node.TEXT_NODE:
	    //-- decode the element value if the string is known to be an base64 string
	    String parentnodename = n.getParentNode().getNodeName();	    
	    // Only the direct text of AddData or SignText, compared ignoring case, is decoded, and the
	    // decoded bytes are read as UTF-8.
	    if(doDecodeBase64 && (parentnodename.equalsIgnoreCase("adddata") || parentnodename.equalsIgnoreCase("signtext"))){
		//Decode the string, the structure contains a base64 object
		try{ 
		    out.append(new String(Util.Base64Decode(n.getNodeValue().getBytes()), "UTF8"));
		}catch(UnsupportedEncodingException e){
		    try{
			out.append(new String(Util.Base64Decode(n.getNodeValue().getBytes())));
		    }catch(Base64Exception e1){
			//Just append this if there was some problem with the Base64-decoding.
			//Add a string thats indicates this
			out.append("Base64Decode Failed..");
		    }
		}catch(Base64Exception e){
		    //Just append this if there was some problem with the Base64-decoding.
		    //Add a string thats indicates this
		    out.append("Base64Decode Failed..");
		}
	    }else{
		out.append(n.getNodeValue());
	    }
		
	    break;
	}
	
	// Only elements get an end tag, since every other node type is written whole above.
	if (n.getNodeType() == Node.ELEMENT_NODE) {
	    out.append("</" + n.getNodeName() + ">");
	}
	
	return;
    }

    // find an attribute
    public static final Node getAttr(Node doc, String id) {
	if (doc == null) return null;
	NamedNodeMap cl = doc.getAttributes();
	if (cl == null) return null;
	for (int i = 0; i < cl.getLength(); i++) {
	    if (cl.item(i).getNodeName().equals(id)) {
		return cl.item(i);
	    }
	}
	return null;
    }

    /**
     *
     * @param docIn Node
     * @param id item name
     * @return Node
     */

    public static final Node getTag(Node docIn, String id) {

	if (docIn == null) return null;
	Node doc = docIn;

	switch (doc.getNodeType()) {
	case Node.ELEMENT_NODE:
	case Node.ENTITY_REFERENCE_NODE:
	case Node.PROCESSING_INSTRUCTION_NODE:
	    if (doc.getNodeName().equals(id)) {
		return doc;
	    } else {
		NodeList nl = doc.getChildNodes();
		if (nl == null) return null;
		for (int i = 0; i < nl.getLength(); i++) {
		    Node rv = BidtXmlPath.getTag(nl.item(i), id);
		    if (rv != null) {
			return rv;
		    }
		}
	    }
	    break;
	case Node.DOCUMENT_NODE:
	    return BidtXmlPath.getTag(((Document)doc).getDocumentElement(), id);
	    
	default:
	    break;
	}
	
	return null;
    }
    
    /**
     * Get The element data(text) of the parsed node
     * @param docIn Node
     * @return String element value
     */
    public static final String getText(Node docIn) {

	if (docIn == null)
	    return null;
	Node doc = docIn;

	if (doc.getNodeType() == Node.ELEMENT_NODE) {
	    NodeList nl = doc.getChildNodes();
	    if (nl != null) {
		for (int i = 0; i < nl.getLength(); i++) {
		    Node mychild = nl.item(i);
		    if (mychild.getNodeType() == Node.TEXT_NODE)
			return mychild.getNodeValue();
		}
	    }
	}
	return null;
    }
    
    /**
     * Get the URL reference: the part after the '#', or null when there is none.
     */

    public static final String getURLref(String ref) {
	StringTokenizer tok = new StringTokenizer(ref, "#");
	tok.nextToken();
	return tok.hasMoreTokens() ? tok.nextToken() : null;
    }
     
     /**
      * the equivalent of an Xpath foo/blah kind of expression. 
      */

    public static final Node getXPath(Document doc, String how) {
	StringTokenizer st = new StringTokenizer(how, "/");
	Object o = doc;
	while (o != null) {
	    String item = st.nextToken();
	    o = BidtXmlPath.getTag((Node)o, item);
	    if (st.hasMoreTokens() == false) {

		break;
	    }
	}

	return (Node)o;

    }

    /**
     *
     * @param doc  the Document
     * @param how  the item  like Message/signature/...
     * @return Node
     */
    public static final Node getXPath(Node doc, String how) {
	return BidtXmlPath.getXPath((Document)doc, how);
    }

}
