/* Stand-in for the IAIK class iaik.pkcs.pkcs7.SignedDataStream: holds content, certificates and
 * signer infos of a PKCS#7 SignedData; encoding (which signs the added SignerInfos) and parsing are
 * handed to BouncyCastle's org.bouncycastle.asn1.cms classes. */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class SignedDataStream implements ContentStream {
	/** mode: the content is included in the SignedData */
	public static final int IMPLICIT = 1;

	/**
	 * Content is held here as a byte array, while IAIK's SignedDataStream reads its content from
	 * an InputStream.
	 */
	byte[] myContent;
	/**
	 * This stub defines only IMPLICIT, while IAIK also defines EXPLICIT. Here any mode other than
	 * IMPLICIT leaves the content out when getEncoding builds the SignedData.
	 */
	int myMode = IMPLICIT;
	X509Certificate[] myCerts = new X509Certificate[0];
	final List<SignerInfo> mySignerInfos = new ArrayList<SignerInfo>();
	/** SignedData encoding: as received, or as made by the last toASN1Object(); null after a change. */
	byte[] myEncoding;

	protected SignedDataStream() {
	}

	public void setCertificates(X509Certificate[] certs) {
		myCerts = certs;
		myEncoding = null;
	}

	public X509Certificate[] getCertificates() {
		return myCerts;
	}

	public X509Certificate getCertificate(IssuerAndSerialNumber id) throws PKCSException {
		for (int i = 0; i < myCerts.length; i++) {
			if (new IssuerAndSerialNumber(myCerts[i]).myId.equals(id.myId))
				return myCerts[i];
		}
		throw new PKCSException("No certificate for the given issuer and serial number");
	}

	public SignerInfo[] getSignerInfos() {
		return mySignerInfos.toArray(new SignerInfo[mySignerInfos.size()]);
	}

	public void addSignerInfo(SignerInfo info) {
		mySignerInfos.add(info);
		myEncoding = null;
	}

	/** The SignedData SEQUENCE; signs the SignerInfos that were added with a private key. */
	public ASN1Object toASN1Object() throws PKCSException {
		try {
			return DerCoder.decode(getEncoding());
		} catch (CodingException e) {
			throw new PKCSException("Cannot decode SignedData: " + e.getMessage());
		}
	}

	byte[] getEncoding() throws PKCSException {
		if (myEncoding == null) {
			try {
				Set<ASN1Encodable> digestAlgs = new LinkedHashSet<ASN1Encodable>();
				ASN1EncodableVector infos = new ASN1EncodableVector();
				for (SignerInfo si : mySignerInfos) {
					org.bouncycastle.asn1.cms.SignerInfo info = si.sign(myContent);
					digestAlgs.add(info.getDigestAlgorithm());
					infos.add(info);
				}
				ASN1EncodableVector certs = new ASN1EncodableVector();
				for (int i = 0; i < myCerts.length; i++)
					certs.add(ASN1Primitive.fromByteArray(myCerts[i].getEncoded()));
				org.bouncycastle.asn1.cms.ContentInfo encap = new org.bouncycastle.asn1.cms.ContentInfo(
					CMSObjectIdentifiers.data, myMode == IMPLICIT ? new DEROctetString(myContent) : null);
				myEncoding = new org.bouncycastle.asn1.cms.SignedData(
					new DERSet(digestAlgs.toArray(new ASN1Encodable[digestAlgs.size()])), encap,
					certs.size() == 0 ? null : new DLSet(certs), null, new DLSet(infos)).getEncoded(ASN1Encoding.DL);
			} catch (Exception e) {
				throw new PKCSException("Cannot create SignedData: " + e);
			}
		}
		return myEncoding;
	}

	void decode(byte[] der) throws PKCSParsingException {
		try {
			org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(ASN1Primitive.fromByteArray(der));
			ASN1Encodable content = sd.getEncapContentInfo().getContent();
			myContent = (content == null) ? null : ASN1OctetString.getInstance(content).getOctets();
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			if (sd.getCertificates() != null) {
				for (ASN1Encodable c : sd.getCertificates()) {
					if (c.toASN1Primitive() instanceof ASN1Sequence)   // other CertificateChoices are skipped
						certs.add(new X509Certificate(c.toASN1Primitive().getEncoded()));
				}
			}
			myCerts = certs.toArray(new X509Certificate[certs.size()]);
			for (ASN1Encodable si : sd.getSignerInfos())
				mySignerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(si)));
			myEncoding = der;
		} catch (Exception e) {
			throw new PKCSParsingException("Invalid SignedData: " + e);
		}
	}
}
