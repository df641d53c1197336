package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 OID: 1.3.6.1.5.5.7.48.1.1
 
<PRE>
  BasicOCSPResponse ::= SEQUENCE {
   tbsResponseData      ResponseData,
   signatureAlgorithm   AlgorithmIdentifier,
   signature            BIT STRING,  
   certs            [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
 </PRE>
 */
public class BasicOCSPResponse implements GenericOCSPResponseIfc {

    protected ResponseData myTbsResponseData;
    protected AlgorithmID mySignatureAlgorithm;
    protected BIT_STRING mySignature;
    protected SEQUENCE myCerts;
    protected static final String theSignatureAlgorithm = "SHA-1/RSA";
    protected Signature mySigner;
    protected String myProvider = null;
    X509Certificate[] myCertificates = null;
    X509Certificate myResponderCertificate = null;

    public BasicOCSPResponse() {
        super();
    }

    public void setSignatureProvider(String provider) {
        myProvider = provider;
    }

    /**
     * Adds another Certificate to the field "certs".
     */
    public void addCertificate(java.security.cert.X509Certificate cert)
            throws CertificateException, CodingException {
        if (myCerts == null) {
            myCerts = new SEQUENCE();
        }
        myCerts.addComponent(new X509Certificate(cert.getEncoded())
                .toASN1Object());
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
     */
    public void decode(ASN1Object asn) throws CodingException {
        ConstructedType type = (SEQUENCE) asn;
        myTbsResponseData = new ResponseData();
        myTbsResponseData.decode(type.getComponentAt(0));
        mySignatureAlgorithm = new AlgorithmID();
        mySignatureAlgorithm.decode(type.getComponentAt(1));
        mySignature = (BIT_STRING) type.getComponentAt(2);

        CON_SPEC buildInCerts = (CON_SPEC) asn.getComponentAt(3);
        if (buildInCerts != null) {
            myCerts = (SEQUENCE) buildInCerts.getComponentAt(0);
        }
    }

    /**
     * Returns all certificates. These may be used to verify the BasicOCSPResponse and
     * optionally find the Responder's cert.
     */
    public X509Certificate[] getCertificates() {
        // If we have already done this evaluation, return the cached array.
        if (myCertificates != null) {
            return myCertificates;
        }

        // A response without certs has none.
        if (myCerts == null) {
            return new X509Certificate[0];
        }

        // Otherwise, decode certificates from a temporary array.
        Enumeration components = myCerts.getComponents();
        Vector tmpArray = new Vector();
        while (components.hasMoreElements()) {
            ASN1Object obj = (ASN1Object) components.nextElement();
            X509Certificate cert = new X509Certificate();
            try {
                cert.decode(obj);
            } catch (CodingException e){
                continue;
            }
            tmpArray.addElement(cert);
        }

        // Convert the temporary array to one with correct size and with the decoded
        // certificates.     
        myCertificates = new X509Certificate[tmpArray.size()];
        for (int i = 0; i < myCertificates.length; i++) {
            myCertificates[i] = (X509Certificate) tmpArray.elementAt(i);
        }
        return myCertificates;
    }

    public ResponseData getTbsResponseData() {
        if (myTbsResponseData == null)
            myTbsResponseData = new ResponseData();
        return myTbsResponseData;
    }

    protected void initSignature(PrivateKey key) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException {
        // Create a Signature object to sign OCSP Responses.
        mySigner = Signature.getInstance(theSignatureAlgorithm, myProvider);
        mySigner.initSign(key);
    }

    protected void initVerify(PublicKey key) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException {
        mySigner = Signature
                .getInstance(mySignatureAlgorithm.getImplementationName(), myProvider);
        mySigner.initVerify(key);
    }

    public void setTbsResponseData(ResponseData data) {
        myTbsResponseData = data;
    }

    public void sign(PrivateKey key) throws CodingException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, SignatureException {
        // Initialize Signature engine. Any errors must be catched and handled
        // in a appropriate manner in the OCSPResponder...
        initSignature(key);

        // We encode the ResponseData ((TBSResponseData) prior to signing
        // it with DerCoder.
        byte[] encodedData = DerCoder.encode(myTbsResponseData.toASN1Object());
        mySigner.update(encodedData);
        byte[] sig = mySigner.sign();
        mySignature = new BIT_STRING(sig);
        mySignatureAlgorithm = AlgorithmID.sha1WithRSAEncryption;
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() throws CodingException {
        ConstructedType type = new SEQUENCE();
        type.addComponent(myTbsResponseData.toASN1Object());
        type.addComponent(mySignatureAlgorithm.toASN1Object());
        type.addComponent(mySignature);
        if (myCerts != null) {
            type.addComponent(new CON_SPEC(0, myCerts));
        }
        return type;
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("tbsResponse = " + myTbsResponseData);
        ret.append("\nsignatureAlgorithm = " + mySignatureAlgorithm);
        ret.append("\nsignature = " + mySignature);
        ret.append("\ncerts = " + myCerts);

        return ret.toString();
    }

    /**
     * Verify signature in ResponseData.
     * 
     * @param key  The public key used to verify the signature.
     */
    public boolean verify(PublicKey key) throws CodingException, InvalidKeyException,
            SignatureException, NoSuchProviderException, NoSuchAlgorithmException {

        // Return false if we have no signature.
        if (mySignature == null) {
            return false;
        }

        initVerify(key);
        mySigner.update(DerCoder.encode(myTbsResponseData.toASN1Object()));
        return mySigner.verify((byte[]) mySignature.getValue());
    }

    /**
     * Returns the certficate of the responder. This can be used to verify the
     * BasicOCSPResponse. The method first searches the "certs" field of
     * BasicOCSPResponse and returns the correct certificate.
     */
    public X509Certificate getResponderCert() {

        if (myResponderCertificate != null) {
            return myResponderCertificate;
        }

        X509Certificate certificates[] = getCertificates();
        ResponderId respId = getTbsResponseData().getResponderId();

        // Try to find the correct responder certificate using the responder name
        if (respId.getName() != null) {
            Name respName = respId.getName();
            for (int i = 0; i < certificates.length; i++) {
                if (certificates[i].getSubjectDN().getName()
                        .equalsIgnoreCase(respName.getName())) {
                    myResponderCertificate = certificates[i];
                    return myResponderCertificate;
                }
            }
            return null;
        }
        else {
            // Otherwise try to find the correct responder certificate using byKey, which
            // is the hash of the Responder's Public Key
            if (respId.getKeyHash() != null) {
                byte[] hash = respId.getKeyHash();
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance(AlgorithmID.sha1.toString());
                }
                catch (NoSuchAlgorithmException e) {
                }
                for (int i = 0; i < certificates.length; i++) {
                    // The hash is of the key's BIT STRING value, not of the whole encoded key.
                    byte[] certKeyHash;
                    try {
                        certKeyHash = md.digest((byte[]) DerCoder.decode(certificates[i].getPublicKey()
                                .getEncoded()).getComponentAt(1).getValue());
                    }
                    catch (CodingException e) {
                        continue;
                    }

                    for (int j = 0; j <= certKeyHash.length; j++) {
                        // Check if we got an equal Key Hash.
                        if (j == certKeyHash.length) {
                            myResponderCertificate = certificates[i];
                            return myResponderCertificate;
                        }

                        // Otherwise compare current byte, break if not equal.
                        if (j >= hash.length || certKeyHash[j] != hash[j])
                            break;
                    }
                }
                return null;
            }
            return null;
        }
    }
}
