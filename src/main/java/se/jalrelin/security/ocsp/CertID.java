package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.security.ssl.Utils;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 An implementation of the CertificateID field of a OCSP Request.
 
 <PRE>
 CertID ::= SEQUENCE {
        hashAlgorithm   AlgorithmIdentifier,
        issuerNameHash  OCTET STRING, -- Hash of Issuer's DN
        issuerKeyHash   OCTET STRING, -- Hash of Issuers public key
        serialNumber    INTEGER }
   </PRE>
 */
public class CertID implements ASN1Type {
    protected AlgorithmID myHashAlgorithm = AlgorithmID.sha1;
    protected OCTET_STRING myIssuerNameHash;
    protected OCTET_STRING myIssuerKeyHash;
    protected INTEGER mySerialNumber;
    protected SEQUENCE myObject = null;

    public CertID() {
    }

    public CertID(byte[] encoded) throws CodingException {
        decode(DerCoder.decode(encoded));
    }

    public CertID(InputStream encoded) throws CodingException, IOException {
        decode(DerCoder.decode(encoded));
    }

    public CertID(X509Certificate subject, X509Certificate issuer,
            boolean addAuthorityKeyId) throws CodingException {
        setIAIKCertificate(issuer, subject, addAuthorityKeyId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
     */
    public void decode(ASN1Object obj) throws CodingException {
        // The default is the shared AlgorithmID.sha1, which must not be decoded into.
        if (myHashAlgorithm == null || myHashAlgorithm == AlgorithmID.sha1) {
            myHashAlgorithm = new AlgorithmID();
        }
        myHashAlgorithm.decode(obj.getComponentAt(0));
        myIssuerNameHash = (OCTET_STRING) obj.getComponentAt(1);
        myIssuerKeyHash = (OCTET_STRING) obj.getComponentAt(2);
        mySerialNumber = (INTEGER) obj.getComponentAt(3);
    }

    /**
     * Returns the hash algorithm of the CertID object.
     */
    public AlgorithmID getHashAlgorithm() {
        return myHashAlgorithm;
    }

    /**
     * Returns the hash of the issuer's Key of the CertID object.
     */
    public byte[] getIssuerKeyHash() {
        try {
            return myIssuerKeyHash.getWholeValue();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the hash of the issuer's DN from the CertID object.
     */
    public byte[] getIssuerNameHash() {
        try {
            return myIssuerNameHash.getWholeValue();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the serial number from the CertID object.
     */
    public BigInteger getSerialNumber() {
        return (BigInteger) mySerialNumber.getValue();
    }

    /**
     * Sets the issuer name hash and serial number from a X.509 certificate.
     * 
     * @param subject  the X.509 certificate whose issuer name hash and serial number
     *                shall be set in the CertID object.
     */
    protected void setCertificate(java.security.cert.X509Certificate cert,
            java.security.cert.X509Certificate subject) throws CodingException {

        try {
            MessageDigest md = MessageDigest.getInstance(myHashAlgorithm.toString());
            byte[] hash = md.digest(((Name) subject.getIssuerDN()).getEncoded());
            myIssuerNameHash = new OCTET_STRING(hash);
            mySerialNumber = new INTEGER(subject.getSerialNumber());
        }
        catch (NoSuchAlgorithmException e) {
            throw new CodingException(e.toString());
        }
    }

    /**
     * Sets the certificates from a IAIK X.509 certificate.
     */
    protected void setIAIKCertificate(X509Certificate issuerCert,
            X509Certificate subjectCert, boolean addAuthorityKeyId)
            throws CodingException {

        try {
            MessageDigest md = MessageDigest.getInstance(myHashAlgorithm.toString());

            byte[] encodedIssDN = ((Name) subjectCert.getIssuerDN()).getEncoded();
            byte[] nameHash = md.digest(encodedIssDN);
            myIssuerNameHash = new OCTET_STRING(nameHash);

            // check for authority key identifier ext
            AuthorityKeyIdentifier authKeyExt = null;
            if (addAuthorityKeyId) {
                try {
                    authKeyExt = (AuthorityKeyIdentifier) subjectCert
                            .getExtension(AuthorityKeyIdentifier.oid);
                }
                catch (Exception ex) {
                    // ignore
                }
            }

            if (authKeyExt != null && myHashAlgorithm.equals(AlgorithmID.sha1)) {
                myIssuerKeyHash = new OCTET_STRING(authKeyExt.getKeyIdentifier());
            } else {
                // calculate own.
                if (issuerCert == null) {
                    String msg = "Missing issuer key info for certificate: Issuer = "
                            + subjectCert.getIssuerDN().toString() + " , subject = "
                            + subjectCert.getSubjectDN().toString();

                    throw new CodingException(msg);
                }
                byte[] encodedKey = getEncodedPublicKey(issuerCert.getPublicKey());
                byte[] keyHash = md.digest(encodedKey);
                myIssuerKeyHash = new OCTET_STRING(keyHash);
            }
            mySerialNumber = new INTEGER(subjectCert.getSerialNumber());
        }
        catch (NoSuchAlgorithmException e) {
            throw new CodingException(e.toString());
        }
    }

    /**
     * Sets the hash of the issuer's public key (the value of its BIT STRING)
     */
    protected void setIssuerKey(PublicKey key) throws CodingException {
        try {
            MessageDigest md = MessageDigest.getInstance(myHashAlgorithm.toString());
            byte[] keyHash = md.digest(getEncodedPublicKey(key));
            myIssuerKeyHash = new OCTET_STRING(keyHash);
        }
        catch (NoSuchAlgorithmException e) {
            throw new CodingException(e.toString());
        }
    }

    /**
     * Sets the hash of the issuer's Name
     */
    protected void setIssuerName(Principal name) throws CodingException {
        try {
            MessageDigest md = MessageDigest.getInstance(myHashAlgorithm.toString());
            byte[] nameHash = md.digest(((Name) name).getEncoded());
            myIssuerNameHash = new OCTET_STRING(nameHash);
        }
        catch (NoSuchAlgorithmException e) {
            throw new CodingException(e.toString());
        }
    }

    /**
     * Sets the serial number which must be set to the serial number of the certificate
     * whose status is requested.
     */
    protected void setSerialNumber(BigInteger serialNumber) throws CodingException {
        mySerialNumber = new INTEGER(serialNumber);
    }

    /*
     * (non-Javadoc)
     * 
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() throws CodingException {
        myObject = new SEQUENCE();
        myObject.addComponent(myHashAlgorithm.toASN1Object());
        myObject.addComponent(myIssuerNameHash);
        myObject.addComponent(myIssuerKeyHash);
        myObject.addComponent(mySerialNumber);
        return myObject;
    }

    public String toString() {
        return new String("hashAlgorithm = " + myHashAlgorithm.toString()
                + "issuerNameHash = " + myIssuerNameHash.toString() + "issuerKeyHash = "
                + myIssuerKeyHash.toString() + "serialNumber = "
                + mySerialNumber.toString());
    }

    byte[] getEncodedPublicKey(PublicKey publicKey) throws CodingException {

        byte[] bitString = null;

        if (publicKey instanceof RSAPublicKey) {
            RSAPublicKey key = (RSAPublicKey) publicKey;

            ConstructedType subjektPublicKey = new SEQUENCE();
            subjektPublicKey.addComponent(new INTEGER(key.getModulus()));
            subjektPublicKey.addComponent(new INTEGER(key.getPublicExponent()));

            bitString = DerCoder.encode(subjektPublicKey);
        }
        else if (publicKey instanceof DSAPublicKey) {
            DSAPublicKey key = (DSAPublicKey) publicKey;
            INTEGER subjektPublicKey = new INTEGER(key.getY());
            bitString = DerCoder.encode(subjektPublicKey);
        }
        else
            throw new CodingException("Unknown key type");

        return bitString;
    }

    /**
     * Compares two CertIDs.
     */
    public boolean equals(CertID certID) {

        if (!Utils.equalsBlock(getIssuerNameHash(), certID.getIssuerNameHash())) {
            return false;
        }
        if (!Utils.equalsBlock(getIssuerKeyHash(), certID.getIssuerKeyHash())) {
            return false;
        }
        if (!Utils.equalsBlock(getSerialNumber().toByteArray(), certID
                .getSerialNumber().toByteArray())) {
            return false;
        }
        return true;
    }

}
