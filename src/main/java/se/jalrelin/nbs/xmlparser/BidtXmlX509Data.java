/*
 * Collects the Base64 X509Certificate texts that are direct children of the first X509Data under
 * the message's Signature, decodes each one, and keeps the subject name text. Strings and decoded
 * bytes sit in two parallel arrays with the same length and order, and both are null when no
 * certificate is present.
 */
package se.jalrelin.nbs.xmlparser;

import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.jalrelin.nbs.xmlparser.interfaces.BidtX509Certificate;

public class BidtXmlX509Data implements BidtX509Certificate{

    public static final String copyright = "(c) Example Corp. 2002";

    String myId = "x509data";
    String[] mysCerts;
    byte[][] mybCerts;
    String mySubj;
    public BidtXmlX509Data(Document doc){
	Node n;
	// getText of a null node gives null, so a missing X509SubjectName leaves mySubj null.
	mySubj = BidtXmlPath.getText(BidtXmlPath.getXPath(doc, "Message/Signature/X509Data/X509SubjectName"));
	n = BidtXmlPath.getXPath(doc, "Message/Signature/X509Data");
	Vector v = new Vector();
	if (n != null) {
	    NodeList children = n.getChildNodes();
	    if (children != null) {
		for (int i = 0; i < children.getLength(); i++) {
		    Node current = children.item(i);
		    String curname = current.getNodeName();
		    // Only direct children with this exact, case-sensitive name are collected.
		    if("X509Certificate".equals(curname)) {
			v.addElement(BidtXmlPath.getText(current));
		    }
		}
	    }
	}
	if (v.size() > 0) {
	    mysCerts = new String [v.size()];
	    mybCerts = new byte[v.size()][];
	    for(int i = 0; i < v.size(); i++) {
                mysCerts[i] = (String)v.elementAt(i);
		try {
		    mybCerts[i]=Util.Base64Decode(mysCerts[i].getBytes());
		} catch (Base64Exception ex) {
		    // A certificate that fails to decode keeps its string but gets a null byte slot.
		    mybCerts[i] = null;
		}
            }
	}
    }

    public byte[] getCertificate_b64_decoded(){
	// Returns the last certificate in document order, for example index 2 of three, or null
	// when there is none.
	return mybCerts == null ? null : mybCerts[mybCerts.length - 1];
    }

    public String getCertificate_b64_encoded(){
	// Both arrays have the same length, so this picks the string of that same last certificate.
	return mysCerts == null ? null : mysCerts[mybCerts.length - 1];
    }

    public byte[][] getCertificatePath() {
	return mybCerts;
    }

    public String getID() {
	return myId;
    }

    public String getSubjectName() {
	return mySubj;
    }
}
