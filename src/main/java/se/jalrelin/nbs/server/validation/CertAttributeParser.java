/*
 * Turns selected subject-name attributes of a certificate into message parameters. init reads a
 * comma-separated list of attribute names from the properties under the given prefix, with CN,
 * serialNumber, O and C as the default, and must run first. addParamCertAttributes then walks the
 * subject's RDNs and adds one "type:value" parameter for each RDN whose type is in that list.
 */
package se.jalrelin.nbs.server.validation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.ServerMessageParams;

public class CertAttributeParser {
	protected static String       PARSE_SUBJECT_OIDS         = "parsecert.subject";
	protected static String       PARSE_SUBJECT_OIDS_DEFAULT = "CN, serialNumber, O, C";
	protected CanonicProperties   myProperties               = null;
	protected Vector              mySubjectOids              = null;

	public void init(CanonicProperties cp, String prefix) {
		myProperties = cp;
		mySubjectOids = getSubjectOids(prefix);
    }

    protected Vector getSubjectOids(String prefix) {
    	Vector result = new Vector();
		// With prefix "svc." the key read is "svc.parsecert.subject". Tokens are trimmed, so "CN,
		// O" gives [CN, O].
		String oids = myProperties.getProperty(prefix + PARSE_SUBJECT_OIDS, PARSE_SUBJECT_OIDS_DEFAULT);
		StringTokenizer st = new StringTokenizer(oids, ",");
		while (st.hasMoreTokens()) {
			result.add(st.nextToken().trim());
		}
		return result;
    }
    
	/**
	 * Add all configured certificate attributes as parameters to the given ServerMessage.
	 */
    public void addParamCertAttributes(ServerMessage nbsReq, X509Certificate cert) {
		String type = null;
		String val  = "";
		Name   subjectName = (Name)cert.getSubjectDN();
    	Enumeration e = subjectName.elements();
    	while (e.hasMoreElements()) {
    		RDN rdn = (RDN)e.nextElement();
    		type = getTypeString(rdn);
    		// Reset for each RDN so that an unlisted attribute adds nothing, rather than repeating
    		// the previous value.
    		val = null;
    		if (null != type) {
    			val = (String)rdn.getAVA().getValue();
    		}
    		if (null != val) {
    			nbsReq.addParam(new ServerMessageParam(ServerMessageParams.PARAM_CERT_SUBJECT_ATTRS, type + ":" + val));
    		}
    	}
    }
    
    protected String getTypeString(RDN rdn) {
    	String result = null;
    	ObjectID type = rdn.getAVA().getType();
    	String id = type.getID();
    	String name = type.getName();
    	String shortName = type.getShortName();
    	if (mySubjectOids.contains(shortName)) {
    		result = shortName;
    	} else if (mySubjectOids.contains(name)) {
    		result = name;
    	} else if (mySubjectOids.contains(id)) {
    		result = id;
    	}
    	return result;
    }
}
