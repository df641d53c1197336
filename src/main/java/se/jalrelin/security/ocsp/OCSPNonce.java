package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

/**
 An implementation of the Nonce extension to a OCSP Request/Response. The nonce
 is a value produced by a client and inserted into a OCSPRequest which is then
 sent to the responder. The nonce has to be copied to the ResponseData structure in
 the OCSPResponse sent to the client.

 OCSPNonce ::= ASN1Object

 */
public class OCSPNonce extends V3Extension {

    protected ASN1Object myNonce;
    protected static boolean isRegistered = false;
    protected static Object mySync = new Object();

    public OCSPNonce() {
        super();
        synchronized (mySync) {
            // Check if the OCSPNonce has been registered with the X509Extension class
            // before, and if not then register it.
            if (!isRegistered) {
                X509Extensions.register(OCSPIdentifiers.theNonce, getClass());
                isRegistered = true;
            }
        }
    }

    public OCSPNonce(ASN1Object obj) throws X509ExtensionInitException {
        super();
        init(obj);
    }

    public ObjectID getObjectID() {
        return OCSPIdentifiers.theNonce;
    }

    /**
     * Always returns 0.
     */
    public int hashCode() {
        return 0;
    }

    public void init(ASN1Object value) throws X509ExtensionInitException {
        myNonce = value;
    }

    /**
     * @see iaik.x509.V3Extension#toASN1Object
     */
    public ASN1Object toASN1Object() throws X509ExtensionException {
        return myNonce;
    }

    public String toString() {
        return myNonce.toString();
    }
}
