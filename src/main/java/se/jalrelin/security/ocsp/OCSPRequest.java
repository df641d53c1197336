/*
 * Models an OCSP request as a DER SEQUENCE of the to-be-signed request data followed by an
 * optional signature in explicit context tag 0, and converts it to and from IAIK ASN.1 objects.
 * The TBSRequest, the optional Signature holder and a JCA Signature engine are shared instance
 * state. sign() and verify() both DER-encode the current TBS data and feed it to that engine, so a
 * signature covers whatever TBS is set at the moment of the call. The provider name must be set
 * before sign or verify, because both pass it to the JCA lookup.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import se.jalrelin.util.HexDumper;

public class OCSPRequest implements ASN1Type {

    /**
     * Starts as an empty TBSRequest so toASN1Object works on a fresh object; decode and setTbs
     * replace it.
     */
    protected TBSRequest myTbs = new TBSRequest();
    protected String myProvider;
    /**
     * Null means the request is unsigned: it is then left out of the encoding, and hasSignature
     * and verify report false.
     */
    protected se.jalrelin.security.ocsp.Signature mySignature;
    /**
     * Holds the engine from the last initSign or initVerify; each sign or verify call initializes
     * it again before use.
     */
    protected java.security.Signature mySigner;

    /**
     * The JCA name used for signing, and also the implementation name stored in the AlgorithmID that
     * sign() sets. Keep it in step with that OID.
     */
    protected final static String theSignatureAlgorithm = "SHA/RSA";
    
    static {
        // To make sure OCSP oid's are loaded (for parsing)
        new OCSPIdentifiers();
    }
    
    public void setSignatureProvider(String provider) {
        myProvider = provider;
    }
    
    /**
     * Certificates accumulate on the current Signature holder. sign() creates a new holder, so
     * certificates added before sign() are dropped; add them after signing.
     */
    public void addCert(X509Certificate cert) {
        if (cert == null) {
            return;
        }
        if (mySignature == null) {
            mySignature = new Signature();
        }
        mySignature.addCert(cert);
    }

    public void decode(ASN1Object obj) throws CodingException {
        SEQUENCE seq = (SEQUENCE)obj;
        myTbs = new TBSRequest();
        myTbs.decode(seq.getComponentAt(0));
        // Component 1 is optional. Only an explicit [0] wrapper is read as a signature; anything
        // else leaves mySignature as it was.
        CON_SPEC signObj = (CON_SPEC)seq.getComponentAt(1);
        if ((signObj != null) && (signObj.getAsnType().getTag() == 0)) {
            mySignature = new Signature();
            mySignature.decode(signObj.getComponentAt(0));
        }
    }

    public X509Certificate [] getCertificateChain() {
        if (mySignature == null) {
            return null;
        }
        return mySignature.getCerts();
    }

    public TBSRequest getTbs() {
        return myTbs;
    }

    public boolean hasSignature() {
        return mySignature != null;
    }

    protected void initSign(PrivateKey pkey)
        throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException
    {
        // Signature.getInstance with a provider name rejects a null provider with
        // IllegalArgumentException, so setSignatureProvider must have been called first.
        mySigner = java.security.Signature.getInstance(theSignatureAlgorithm, myProvider);
        mySigner.initSign(pkey);
    }

    protected void initVerify(PublicKey pkey)
        throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException
    {
        // Chooses the engine from the algorithm recorded in the current Signature, so mySignature
        // must be non-null, which verify checks before calling.
        mySigner = java.security.Signature.getInstance(mySignature.getSignatureAlgorithm().getImplementationName(), myProvider);
        mySigner.initVerify(pkey);
    }

    public void setTbs(TBSRequest tbs) {
        myTbs = tbs;
    }

    public void sign(PrivateKey pkey)
        throws CodingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, java.security.SignatureException
    {
        // Each call initializes the signer with the given key.
        initSign(pkey);
        
        // Update signature with TBS
        byte [] encTbs = DerCoder.encode(myTbs.toASN1Object());
        // The signature is computed over the DER encoding of the TBS data, the same bytes that
        // verify later re-encodes and checks.
        mySigner.update(encTbs);
        byte [] sig = mySigner.sign();
        mySignature = new se.jalrelin.security.ocsp.Signature();
        mySignature.setSignature(sig);
        // Stores the OID paired with theSignatureAlgorithm as the implementation name, so
        // initVerify on this same object looks up the same JCA algorithm.
        AlgorithmID id = new AlgorithmID("1.2.840.113549.1.1.5","sha1WithRSAEncryption", theSignatureAlgorithm);
        mySignature.setSignatureAlgorithm(id);
    }
    
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE result = new SEQUENCE();

        result.addComponent(myTbs.toASN1Object());
        if (mySignature != null) {
            result.addComponent(new CON_SPEC(0, mySignature.toASN1Object()));
        }
        return result;
    }
    
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("OCSP request data:\n");
        ret.append("    Version: 1 (0x0)\n");
        ret.append("    Requestor name: " + (myTbs.getRequestorName() != null ? myTbs.getRequestorName().toString() : "N/A") + "\n");
        ret.append("    Requestor list:\n");
        Enumeration reqs = myTbs.getRequests();
        while (reqs.hasMoreElements()) {
            ASN1Object obj = (ASN1Object)reqs.nextElement();
            Request req = new Request();
            try {
                req.decode(obj);
            } catch (Exception e) {
                // Requests that fail to decode are skipped, so a partial listing is still
                // returned.
                continue;
            }
            ret.append("        Certificate ID:\n");
            ret.append("          Hash algorithm:" + req.getCertID().getHashAlgorithm().toString() + "\n");
            ret.append("          Issuer name hash: " + new String(HexDumper.formatBytes(req.getCertID().getIssuerNameHash())) + "\n");
            ret.append("          Issuer key hash: " + new String(HexDumper.formatBytes(req.getCertID().getIssuerKeyHash())) + "\n");
            ret.append("          Serial number: " + req.getCertID().getSerialNumber().toString() + "\n");
            // TODO request extensions
            // TODO singleRequestExtensions extensions
        }
        ret.append("    Requestor extensions:\n");
        ret.append("    Signature:" + hasSignature() + "\n");
        return ret.toString();
    }
    
    public boolean verify(PublicKey pkey)
        throws CodingException, InvalidKeyException, java.security.SignatureException, NoSuchProviderException, NoSuchAlgorithmException
    {
        // Returns false rather than throwing when there is no signature or no key. Otherwise the
        // TBS data is re-encoded from the current object, so a TBS changed after decoding is
        // verified in its changed form.
        if (mySignature == null) {
            return false;
        }
        if (pkey == null) {
            return false;
        }
        initVerify(pkey);
        byte [] encTbs = DerCoder.encode(myTbs.toASN1Object());
        mySigner.update(encTbs);

        // The stored signature value is read as a raw byte array and passed unchanged to the JCA
        // engine.
        byte [] sig = (byte[])mySignature.getSignature().getValue();
        return mySigner.verify(sig);
        
    }
}
