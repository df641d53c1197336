/* Stand-in for the IAIK class iaik.pkcs.pkcs7.ContentInfo: PKCS#7 ContentInfo ::= SEQUENCE
 * { contentType OID, content [0] EXPLICIT ANY OPTIONAL }, coded with BouncyCastle's
 * org.bouncycastle.asn1.cms.ContentInfo; signedData content becomes a SignedData. */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

/**
 * Decodes through BouncyCastle's ContentInfo, parsing signedData content into a SignedData and
 * keeping any other content as raw DER, and re-encodes from whichever of the two is set.
 */
public class ContentInfo {
	private ObjectID myType;
	private Content myContent;
	/** Content of a type other than signedData, kept as received. */
	private byte[] myOtherContent;

	public ContentInfo(ObjectID contentType) {
		myType = contentType;
	}

	public ContentInfo(ASN1Object obj) throws PKCSParsingException {
		try {
			decode(ASN1Primitive.fromByteArray(DerCoder.encode(obj)));
		} catch (IOException e) {
			throw new PKCSParsingException("Invalid ContentInfo: " + e.getMessage());
		}
	}

	public ContentInfo(InputStream in) throws PKCSParsingException, IOException {
		decode(new ASN1InputStream(in).readObject());
	}

	private void decode(ASN1Primitive obj) throws PKCSParsingException, IOException {
		org.bouncycastle.asn1.cms.ContentInfo ci;
		try {
			ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(obj);
		} catch (RuntimeException e) {
			throw new PKCSParsingException("Invalid ContentInfo: " + e.getMessage());
		}
		if (ci == null)
			throw new PKCSParsingException("No ContentInfo");
		myType = new ObjectID(ci.getContentType().getId());
		if (ci.getContent() != null) {
			byte[] der = ci.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DL);
			if (ci.getContentType().equals(CMSObjectIdentifiers.signedData))
				myContent = SignedData.parse(der);
			else
				myOtherContent = der;
		}
	}

	/** Parses content of the given type; only signedData (giving a SignedData) is known. */
	public static Content create(ObjectID contentType, ASN1Object content) throws PKCSParsingException {
		// Other types throw PKCSParsingException in this stub, unlike IAIK, whose create also
		// builds content for other registered PKCS#7 types such as data.
		if (!CMSObjectIdentifiers.signedData.getId().equals(contentType.getID()))
			throw new PKCSParsingException("Unsupported content type: " + contentType.getID());
		return new SignedData(content);
	}

	public void setContent(Content content) {
		myContent = content;
		myOtherContent = null;
	}

	public Content getContent() {
		return myContent;
	}

	public ObjectID getContentType() {
		return myType;
	}

	public boolean hasContent() {
		return myContent != null || myOtherContent != null;
	}

	public ASN1Object toASN1Object() throws PKCSException {
		try {
			return DerCoder.decode(toByteArray());
		} catch (CodingException e) {
			throw new PKCSException("Cannot decode ContentInfo: " + e.getMessage());
		}
	}

	public byte[] toByteArray() throws PKCSException {
		byte[] content = myOtherContent;
		if (myContent != null)
			content = ((SignedDataStream)myContent).getEncoding();
		try {
			return new org.bouncycastle.asn1.cms.ContentInfo(new ASN1ObjectIdentifier(myType.getID()),
				(content == null) ? null : ASN1Primitive.fromByteArray(content)).getEncoded(ASN1Encoding.DL);
		} catch (IOException e) {
			throw new PKCSException("Cannot encode ContentInfo: " + e.getMessage());
		}
	}

	public String toString() {
		String s = "ContentInfo: type " + myType.getID();
		if (myContent != null) {
			SignedData sd = (SignedData)myContent;
			s += ", SignedData with " + (sd.getContent() == null ? "no" : sd.getContent().length + " bytes of")
				+ " content, " + sd.getCertificates().length + " certificate(s), " + sd.getSignerInfos().length + " signer info(s)";
		}
		return s;
	}
}
