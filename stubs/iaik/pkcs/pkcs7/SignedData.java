/* Stand-in for the IAIK class iaik.pkcs.pkcs7.SignedData: PKCS#7 SignedData with the content
 * included; the work is done in SignedDataStream with BouncyCastle's ASN.1 classes. */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.pkcs.PKCSParsingException;

public class SignedData extends SignedDataStream implements Content {
	private SignedData() {
	}

	/** mode IMPLICIT includes the content in the encoding, any other mode leaves it out. */
	public SignedData(byte[] content, int mode) {
		myContent = content;
		myMode = mode;
	}

	/** Parses a SignedData SEQUENCE (the content of a signedData ContentInfo). */
	public SignedData(ASN1Object obj) throws PKCSParsingException {
		decode(DerCoder.encode(obj));
	}

	static SignedData parse(byte[] der) throws PKCSParsingException {
		SignedData sd = new SignedData();
		sd.decode(der);
		return sd;
	}

	/** The encapsulated content octets, null if the content is not included. */
	public byte[] getContent() {
		return myContent;
	}
}
