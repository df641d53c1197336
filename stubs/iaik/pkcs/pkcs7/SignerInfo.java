/* Stand-in for the IAIK class iaik.pkcs.pkcs7.SignerInfo: a PKCS#7 SignerInfo, either parsed
 * (wrapping BouncyCastle's org.bouncycastle.asn1.cms.SignerInfo) or to be signed with a private
 * key when its SignedData is encoded (JCA Signature, BouncyCastle algorithm finders). */
package iaik.pkcs.pkcs7;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.DefaultCMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class SignerInfo {
	private IssuerAndSerialNumber mySid;
	private AlgorithmIdentifier myDigestAlg;
	private AlgorithmIdentifier myEncAlg;
	private String myDigestName;
	private String mySigName;
	private PrivateKey myKey;
	/** Authenticated attributes given by the caller (messageDigest is added when signing), or null. */
	private List<ASN1Encodable> myAttributes;
	/** The SignerInfo as parsed, or as made by the last sign(). */
	private org.bouncycastle.asn1.cms.SignerInfo myInfo;

	/** digestEncryptionAlgorithm follows from the key: rsaEncryption for RSA, else digestWithKeyAlgorithm. */
	public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm, PrivateKey privateKey)
		throws NoSuchAlgorithmException {
		mySid = issuerAndSerialNumber;
		myKey = privateKey;
		try {
			myDigestAlg = AlgorithmIdentifier.getInstance(DerCoder.encode(digestAlgorithm.toASN1Object()));
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("Invalid digest algorithm: " + digestAlgorithm);
		}
		String keyAlg = privateKey.getAlgorithm();
		myDigestName = new DefaultAlgorithmNameFinder().getAlgorithmName(myDigestAlg.getAlgorithm());
		mySigName = myDigestName + "with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);
		Signature.getInstance(mySigName);
		try {
			myEncAlg = new DefaultCMSSignatureEncryptionAlgorithmFinder().findEncryptionAlgorithm(
				new DefaultSignatureAlgorithmIdentifierFinder().find(mySigName));
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException("Unknown signature algorithm: " + mySigName);
		}
	}

	SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info) {
		myInfo = info;
		myDigestAlg = info.getDigestAlgorithm();
		myEncAlg = info.getDigestEncryptionAlgorithm();
		SignerIdentifier sid = info.getSID();
		if (!sid.isTagged())
			mySid = new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(sid.getId()));
	}

	public void setAuthenticatedAttributes(Attribute[] attributes) {
		myAttributes = new ArrayList<ASN1Encodable>();
		for (int i = 0; i < attributes.length; i++)
			myAttributes.add(org.bouncycastle.asn1.cms.Attribute.getInstance(DerCoder.encode(attributes[i].toASN1Object())));
	}

	/** null if the signer is identified by a subject key identifier. */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return mySid;
	}

	public AlgorithmID getDigestEncryptionAlgorithm() {
		try {
			return new AlgorithmID(DerCoder.decode(myEncAlg.getEncoded()));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot convert algorithm " + myEncAlg.getAlgorithm() + ": " + e);
		}
	}

	/** The signature value, null before the SignedData was encoded. */
	public byte[] getEncryptedDigest() {
		return (myInfo == null) ? null : myInfo.getEncryptedDigest().getOctets();
	}

	/** Signs content (if this SignerInfo has a key) and returns the SignerInfo structure. */
	org.bouncycastle.asn1.cms.SignerInfo sign(byte[] content) throws GeneralSecurityException, java.io.IOException {
		if (myKey == null)
			return myInfo;
		Signature sig = Signature.getInstance(mySigName);
		sig.initSign(myKey);
		ASN1Set signedAttrs = null;
		if (myAttributes == null) {
			sig.update(content);
		} else {
			byte[] digest = MessageDigest.getInstance(myDigestName).digest(content);
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (ASN1Encodable attr : myAttributes)
				v.add(attr);
			v.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
			signedAttrs = new DERSet(v);
			sig.update(signedAttrs.getEncoded(ASN1Encoding.DER));
		}
		myInfo = new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(mySid.myId), myDigestAlg, signedAttrs,
			myEncAlg, new DEROctetString(sig.sign()), (ASN1Set)null);
		return myInfo;
	}
}
