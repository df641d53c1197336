package se.jalrelin.nbs.sdk;

import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The result from an authentication operation.
 */
public class NBSAuthResult extends NBSResult {
    /** Object Identitier for Common Name in X.509 certificates. */
    public static final String OID_COMMON_NAME   = "2.5.4.3";

    /** Object Identitier for Serial Number in X.509 certificates. */
    public static final String OID_SERIAL_NUMBER = "2.5.4.5";

    /** Object Identitier for Country in X.509 certificates. */
    public static final String OID_COUNTRY       = "2.5.4.6";

    /** Object Identitier for Organization in X.509 certificates. */
    public static final String OID_ORGANIZATION  = "2.5.4.10";


    /**
     * The subject attributes start empty and are filled through setSubjectAttribute.
     */
    NBSAuthResult(Certificate cert) {
        super(NBSResult.TYPE_AUTH);

        myAttributes = new Hashtable();
        myCert = cert;
    }


    void setSubjectAttribute(String oid, String value) {
        if (oid != null && value != null) {
            myAttributes.put(oid.trim(), value.trim());
        }
    }


    /**
     * Gets the certificate that authenticated the signature.
     *
     * @return the certificate of the client that authenticated.
     */
    public Certificate getCertificate() {
        return myCert;
    }


    /**
     * Gets the certificate's collection of subject attributes.
     *
     * @return collection of subject attribute OIDs.
     */
    public Enumeration getSubjectOids() {
        // Keys come out in Hashtable order.
        return myAttributes.keys();
    }


    /**
     * Gets the value of a certificate subject attribute.
     *
     * @param oid OID of the subject attribute.
     * @return attribute's value.
     */
    public String getSubjectAttributeValue(String oid) {
        // Returns null for an OID that was never set. A null oid throws NullPointerException from
        // Hashtable.
        return (String) myAttributes.get(oid);
    }


    /**
     * Gets the host field of the document signature, if present.
     *
     * @return client host name, or null if it is no present.
     */
    public String getSignatureHost() {
        return myHost;
    }


    void setSignatureHost(String host) {
        myHost = host;
    }


    /**
     * Gets the IP field of the document signature, if present.
     *
     * @return client IP number, or null if it is no present.
     */
    public String getSignatureIP() {
        return myIP;
    }


    void setSignatureIP(String ip) {
        myIP = ip;
    }


    /**
     * Gets the nonce field of the document signature, if present.
     *
     * @return the nonce, or null if it is not present.
     */
    public String getSignatureNonce() {
        return myNonce;
    }


    void setSignatureNonce(String nonce) {
        myNonce = nonce;
    }


    /**
     * Host, IP and nonce stay null unless their setters are called.
     */
    Certificate myCert = null;
    Hashtable myAttributes = null;
    String myHost = null;
    String myIP = null;
    String myNonce = null;
}
