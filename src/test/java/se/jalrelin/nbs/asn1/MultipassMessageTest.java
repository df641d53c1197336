/*
 * Builds one instance of each message body type, wraps it in a MultipassMessage under a fixed
 * version 1.0 header, DER-encodes it and decodes it again through roundTrip, and then reads one
 * field of the decoded body to show that its contents came through. roundTrip compares class and
 * type first, so the cast after each call matches what the decoder produced. Several bodies share
 * one ContentInfo and one receipt built at the start of the test.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.x509.X509Certificate;

import java.util.Arrays;
import java.util.Date;

import junit.framework.TestCase;

/**
 * Each message body survives a MultipassMessage DER round trip with its type and one
 * distinguishing field intact.
 */
public class MultipassMessageTest extends TestCase {

	public MultipassMessageTest(String aName) {
		super(aName);
	}

	/**
	 * Encodes the body in a version 1.0 message, decodes it again and checks the body's type.
	 */
	protected MessageBody roundTrip(MessageBody body) throws Exception {
		// The header is the same for every body and only the body varies, so a failure points at
		// that body's encoding rather than the header's.
		MessageHeader header = new MessageHeader(1, 0, new Date(),
				new ServerFields("service", "UTF-8".getBytes()));
		byte[] encoded = DerCoder.encode(new MultipassMessage(header, body).toASN1Object());
		// The message is rebuilt from the decoded ASN.1 object, and the body comes out of it. The
		// class check below shows whether the decode produced the same subclass as the original.
		MessageBody decoded = new MultipassMessage(DerCoder.decode(encoded)).getMessageBody();
		assertEquals(body.getClass(), decoded.getClass());
		assertEquals(body.getType(), decoded.getType());
		return decoded;
	}

	public void testAllBodies() throws Exception {
		// A ContentInfo of content type data, and a version 3 receipt over it. Both authentication
		// and signature responses carry the ContentInfo, and both receipt messages carry the
		// receipt.
		ContentInfo data = new ContentInfo(ObjectID.pkcs7_data);
		CmsReceipt receipt = new CmsReceipt(3, data);

		// ErrorResponse carries a nested body, so this one round trip also covers an inner body's
		// encoding. The assertions check its code, its text and the inner body's type.
		ErrorResponse error = (ErrorResponse) roundTrip(
				new ErrorResponse(201, "unknown service", new RegistrationFinishResponse()));
		assertEquals(201, error.getErrorCode());
		assertEquals("unknown service", error.getErrorDescription());
		assertEquals(MessageBody.TYPE_REGISTRATION_FINISH_RESPONSE, error.getMessageBody().getType());

		CustomizationRequest custReq = (CustomizationRequest) roundTrip(
				new CustomizationRequest(new Capabilities(new IconSpec(1, 2, 0))));
		assertEquals(2, custReq.getCapabilities().getIconSpec().getIconColor());

		CustomizationResponse custResp = (CustomizationResponse) roundTrip(new CustomizationResponse(
				new CustomizationCookie("id-7".getBytes(), new byte[] {1, 2}, "short", "long", "http://x/")));
		assertEquals("long", custResp.getCustomizationCookie().getLongName());

		// Empty arrays of key policies, requests, certificates and names are encoded too. The
		// zero-length checks show that an empty sequence decodes to an empty array, not to null.
		RegistrationStartRequest regStartReq = (RegistrationStartRequest) roundTrip(
				new RegistrationStartRequest(new KeyPolicy[0], new UserAndSecretMethod()));
		assertTrue(regStartReq.getIdentMethod() instanceof UserAndSecretMethod);

		RegistrationStartResponse regStartResp = (RegistrationStartResponse) roundTrip(
				new RegistrationStartResponse(new CertificateRequest[0]));
		assertEquals(0, regStartResp.getRequests().length);

		RegistrationFinishRequest regFinishReq = (RegistrationFinishRequest) roundTrip(
				new RegistrationFinishRequest(new X509Certificate[0]));
		assertEquals(0, regFinishReq.getCertificates().length);

		// RegistrationFinishResponse has no fields, so the class and type checks inside roundTrip
		// are the only checks it gets.
		roundTrip(new RegistrationFinishResponse());

		AuthenticationRequest authReq = (AuthenticationRequest) roundTrip(
				new AuthenticationRequest(new Name[0], new byte[] {9, 8, 7}));
		assertTrue(Arrays.equals(new byte[] {9, 8, 7}, authReq.getChallenge()));

		AuthenticationResponse authResp = (AuthenticationResponse) roundTrip(new AuthenticationResponse(data));
		assertEquals(ObjectID.pkcs7_data, authResp.getResponse().getContentType());

		SignatureRequest signReq = (SignatureRequest) roundTrip(
				new SignatureRequest(new Name[0], "I agree to pay 100 kr"));
		assertEquals("I agree to pay 100 kr", signReq.getToBeSigned());

		SignatureResponse signResp = (SignatureResponse) roundTrip(new SignatureResponse(data, true));
		assertTrue(signResp.getWantsReceipt());

		// getReceipt returns the Receipt supertype. The cast to CmsReceipt shows that the decoder
		// rebuilt the concrete kind, and version 3 matches the receipt built above.
		StoreReceiptRequest storeReq = (StoreReceiptRequest) roundTrip(new StoreReceiptRequest(receipt));
		assertEquals(3, ((CmsReceipt) storeReq.getReceipt()).getVersion());

		StoreReceiptResponse storeResp = (StoreReceiptResponse) roundTrip(new StoreReceiptResponse(true));
		assertTrue(storeResp.getReceiptStored());

		GetReceiptRequest getReq = (GetReceiptRequest) roundTrip(new GetReceiptRequest(new ReceiptHints(new Name[0])));
		assertEquals(0, getReq.getReceiptHints().getHints().length);

		GetReceiptResponse getResp = (GetReceiptResponse) roundTrip(new GetReceiptResponse(new Receipt[] {receipt}));
		assertEquals(3, ((CmsReceipt) getResp.getReceipts()[0]).getVersion());
	}
}
