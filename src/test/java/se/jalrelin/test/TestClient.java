package se.jalrelin.test;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs7.ContentInfo;
import se.jalrelin.nbs.asn1.AuthenticationRequest;
import se.jalrelin.nbs.asn1.AuthenticationResponse;
import se.jalrelin.nbs.asn1.ClientFields;
import se.jalrelin.nbs.asn1.MessageBody;
import se.jalrelin.nbs.asn1.MessageHeader;
import se.jalrelin.nbs.asn1.MultipassMessage;
import se.jalrelin.nbs.asn1.SignatureRequest;
import se.jalrelin.nbs.asn1.SignatureResponse;
import se.jalrelin.nbs.sdk.NBSMessage;
import se.jalrelin.nbs.sdk.NBSMessageResult;
import se.jalrelin.nbs.sdk.NBSResult;
import se.jalrelin.util.Base64;

/**
 * Plays the end user's client: reads the multipass message the server sent (through the SDK) and
 * answers it with a PKCS#7 SignedData made by BouncyCastle, as the server's SignatureVerifier
 * expects (content = 32 bytes of the client + the challenge, or the UTF-8 text; no signed
 * attributes; SHA1withRSA).
 */
public class TestClient {
	private PrivateKey myKey;
	private X509Certificate[] myChain;

	/** A client holding the key and its certificate chain (user certificate first). */
	public TestClient(PrivateKey key, X509Certificate[] chain) {
		myKey = key;
		myChain = chain;
	}

	public X509Certificate getCertificate() {
		return myChain[0];
	}

	/** The message body of a multipass message result (from doAuthenticate, doSign, ...). */
	public static MessageBody read(NBSResult result) throws Exception {
		String b64 = ((NBSMessageResult) result).getMessage().toString();
		return new MultipassMessage(DerCoder.decode(Base64.decode(b64.toCharArray()))).getMessageBody();
	}

	/** Encodes a body as the client's multipass message, ready for handleMessage. */
	public static NBSMessage message(MessageBody body) throws Exception {
		MultipassMessage m = new MultipassMessage(new MessageHeader(1, 0, new Date(), new ClientFields("1.0", "test")), body);
		return new NBSMessage(new String(Base64.encode(DerCoder.encode(m.toASN1Object()))));
	}

	/** Answers an authentication request: signs the client's own bytes (zeros here) followed by the challenge. */
	public NBSMessage authenticate(NBSResult request) throws Exception {
		byte[] challenge = ((AuthenticationRequest) read(request)).getChallenge();
		byte[] content = new byte[challenge.length * 2];
		System.arraycopy(challenge, 0, content, challenge.length, challenge.length);
		return message(new AuthenticationResponse(sign(content)));
	}

	/** Answers a signature request: signs the UTF-8 text it holds (or the given text, if not null). */
	public NBSMessage sign(NBSResult request, String text, boolean wantsReceipt) throws Exception {
		if (text == null) {
			text = ((SignatureRequest) read(request)).getToBeSigned();
		}
		return message(new SignatureResponse(sign(text.getBytes("UTF-8")), wantsReceipt));
	}

	/** A PKCS#7 SignedData over the content, with the content and this client's chain. */
	public ContentInfo sign(byte[] content) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
		b.setDirectSignature(true);
		gen.addSignerInfoGenerator(b.build(new JcaContentSignerBuilder("SHA1withRSA").build(myKey), myChain[0]));
		gen.addCertificates(new JcaCertStore(Arrays.asList(myChain)));
		byte[] der = gen.generate(new CMSProcessableByteArray(content), true).getEncoded();
		return new ContentInfo(DerCoder.decode(der));
	}
}
