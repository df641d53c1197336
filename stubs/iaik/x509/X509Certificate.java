/*
 * Stand-in for the IAIK class iaik.x509.X509Certificate: wraps a certificate parsed by the JDK's "SUN"
 * CertificateFactory (which keeps the original encoding, so signatures stay valid) and adds the IAIK members;
 * names and extensions are taken from the original bytes with BouncyCastle.
 */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class X509Certificate extends java.security.cert.X509Certificate {
	private java.security.cert.X509Certificate myCert;
	private byte[] myIssuer;
	private byte[] mySubject;

	/** Empty certificate, to be filled by decode. */
	public X509Certificate() {
	}

	/** DER (or PEM) encoded certificate. */
	public X509Certificate(byte[] der) throws CertificateException {
		parse(new ByteArrayInputStream(der));
	}

	/** Reads one DER or PEM encoded certificate from the stream (which is left open). */
	public X509Certificate(InputStream in) throws CertificateException, IOException {
		parse(in);
	}

	private void parse(InputStream in) throws CertificateException {
		try {
			myCert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
					.generateCertificate(in);
			// The JDK re-encodes names (sorting multi-valued RDNs); take issuer and subject as they are in the TBS.
			ASN1Sequence tbs = ASN1Sequence.getInstance(ASN1Sequence.getInstance(myCert.getEncoded()).getObjectAt(0));
			int off = tbs.getObjectAt(0) instanceof ASN1TaggedObject ? 1 : 0;
			myIssuer = tbs.getObjectAt(2 + off).toASN1Primitive().getEncoded(ASN1Encoding.DL);
			mySubject = tbs.getObjectAt(4 + off).toASN1Primitive().getEncoded(ASN1Encoding.DL);
		} catch (NoSuchProviderException | IOException | RuntimeException e) {
			throw new CertificateException("Cannot parse certificate: " + e, e);
		}
	}

	public void decode(ASN1Object obj) throws CodingException {
		try {
			parse(new ByteArrayInputStream(DerCoder.encode(obj)));
		} catch (CertificateException e) {
			throw new CodingException(e.getMessage());
		}
	}

	/** The Certificate SEQUENCE, decoded from the original encoding. */
	public ASN1Object toASN1Object() {
		try {
			return DerCoder.decode(myCert.getEncoded());
		} catch (CodingException | CertificateEncodingException e) {
			throw new IllegalStateException("Cannot decode certificate: " + e, e);
		}
	}

	/** The registered V3Extension subclass for the extension with this OID, or null if the certificate has none. */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return extension(myCert, oid);
	}

	/** Shared with X509CRL: looks an extension up in a JDK certificate or CRL. */
	static V3Extension extension(java.security.cert.X509Extension x, ObjectID oid) throws X509ExtensionInitException {
		byte[] value = x.getExtensionValue(oid.getID());
		if (value == null)
			return null;
		Set<String> critical = x.getCriticalExtensionOIDs();
		return X509Extensions.create(oid.getID(), critical != null && critical.contains(oid.getID()),
				ASN1OctetString.getInstance(value).getOctets());
	}

	/** Shared with X509CRL: a Name from its DER encoding. */
	static Name name(byte[] der) {
		try {
			return new Name(der);
		} catch (CodingException e) {
			throw new IllegalStateException("Cannot decode name: " + e, e);
		}
	}

	/** SHA-1 hash of the encoding. */
	public byte[] getFingerprint() {
		try {
			return MessageDigest.getInstance("SHA-1").digest(myCert.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The issuer as a Name, with the bytes found in the certificate. */
	public Principal getIssuerDN() {
		return name(myIssuer);
	}

	/** The subject as a Name, with the bytes found in the certificate. */
	public Principal getSubjectDN() {
		return name(mySubject);
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		myCert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		myCert.checkValidity(date);
	}

	public int getVersion() {
		return myCert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return myCert.getSerialNumber();
	}

	public Date getNotBefore() {
		return myCert.getNotBefore();
	}

	public Date getNotAfter() {
		return myCert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return myCert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return myCert.getSignature();
	}

	public String getSigAlgName() {
		return myCert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return myCert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return myCert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return myCert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return myCert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return myCert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return myCert.getBasicConstraints();
	}

	/** The original encoding. */
	public byte[] getEncoded() throws CertificateEncodingException {
		return myCert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		myCert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		myCert.verify(key, sigProvider);
	}

	public String toString() {
		return myCert.toString();
	}

	public PublicKey getPublicKey() {
		return myCert.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return myCert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return myCert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return myCert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return myCert.getExtensionValue(oid);
	}
}
