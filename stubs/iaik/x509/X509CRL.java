/*
 * Stand-in for the IAIK class iaik.x509.X509CRL: wraps a CRL parsed by the JDK's "SUN" CertificateFactory
 * (which keeps the original encoding) and adds the IAIK members; the issuer name and extensions are taken from
 * the original bytes with BouncyCastle.
 */
package iaik.x509;

import iaik.asn1.ObjectID;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class X509CRL extends java.security.cert.X509CRL {
	private java.security.cert.X509CRL myCrl;
	private byte[] myIssuer;

	/** DER (or PEM) encoded CRL. */
	public X509CRL(byte[] der) throws CRLException {
		parse(new ByteArrayInputStream(der));
	}

	/** Reads one DER or PEM encoded CRL from the stream (which is left open). */
	public X509CRL(InputStream in) throws CRLException, IOException {
		parse(in);
	}

	private void parse(InputStream in) throws CRLException {
		try {
			myCrl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", "SUN").generateCRL(in);
			// The JDK re-encodes names (sorting multi-valued RDNs); take the issuer as it is in the TBSCertList.
			ASN1Sequence tbs = ASN1Sequence.getInstance(ASN1Sequence.getInstance(myCrl.getEncoded()).getObjectAt(0));
			int off = tbs.getObjectAt(0) instanceof ASN1Integer ? 1 : 0;
			myIssuer = tbs.getObjectAt(1 + off).toASN1Primitive().getEncoded(ASN1Encoding.DL);
		} catch (CertificateException | NoSuchProviderException | IOException | RuntimeException e) {
			throw new CRLException("Cannot parse CRL: " + e, e);
		}
	}

	/** The registered V3Extension subclass for the CRL extension with this OID, or null if the CRL has none. */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return X509Certificate.extension(myCrl, oid);
	}

	/** The issuer as a Name, with the bytes found in the CRL. */
	public Principal getIssuerDN() {
		return X509Certificate.name(myIssuer);
	}

	/** The original encoding. */
	public byte[] getEncoded() throws CRLException {
		return myCrl.getEncoded();
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		myCrl.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		myCrl.verify(key, sigProvider);
	}

	public int getVersion() {
		return myCrl.getVersion();
	}

	public Date getThisUpdate() {
		return myCrl.getThisUpdate();
	}

	public Date getNextUpdate() {
		return myCrl.getNextUpdate();
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		return myCrl.getRevokedCertificate(serialNumber);
	}

	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		return myCrl.getRevokedCertificates();
	}

	public byte[] getTBSCertList() throws CRLException {
		return myCrl.getTBSCertList();
	}

	public byte[] getSignature() {
		return myCrl.getSignature();
	}

	public String getSigAlgName() {
		return myCrl.getSigAlgName();
	}

	public String getSigAlgOID() {
		return myCrl.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return myCrl.getSigAlgParams();
	}

	public String toString() {
		return myCrl.toString();
	}

	public boolean isRevoked(Certificate cert) {
		return myCrl.isRevoked(cert);
	}

	public boolean hasUnsupportedCriticalExtension() {
		return myCrl.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return myCrl.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return myCrl.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return myCrl.getExtensionValue(oid);
	}
}
