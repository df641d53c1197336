/*
 * Builds one shared table that turns a message's body component into the matching MessageBody
 * subclass and back. The private constructor registers each MessageBody.TYPE_* tag with a SEQUENCE
 * encoding and its class, and getInstance hands out that table. MultipassMessage uses it both to
 * decode and to encode the body.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;

/**
 * Maps each MessageBody.TYPE_* tag to its body class; every body is SEQUENCE-encoded.
 */
public class MessageBodyChoice
	extends TaggedChoice
{
	/**
	 * Holds the shared table; it stays null until a getInstance call completes.
	 */
	protected static MessageBodyChoice ourInstance = null;

	/**
	 * The constructor is private, so only getInstance builds the table. If a registerType call
	 * throws CodingException, it propagates out of getInstance and ourInstance stays null, so the
	 * next call builds the table again.
	 */
	private MessageBodyChoice() throws CodingException
	{
		super();
		registerType(MessageBody.TYPE_ERROR_RESPONSE, ASN.SEQUENCE,
					 ErrorResponse.class);
		registerType(MessageBody.TYPE_CUSTOMIZATION_REQUEST, ASN.SEQUENCE,
					 CustomizationRequest.class);
		registerType(MessageBody.TYPE_CUSTOMIZATION_RESPONSE, ASN.SEQUENCE,
					 CustomizationResponse.class);
		registerType(MessageBody.TYPE_REGISTRATION_START_REQUEST, ASN.SEQUENCE,
					 RegistrationStartRequest.class);
		registerType(MessageBody.TYPE_REGISTRATION_START_RESPONSE, ASN.SEQUENCE,
					 RegistrationStartResponse.class);
		registerType(MessageBody.TYPE_REGISTRATION_FINISH_REQUEST, ASN.SEQUENCE,
					 RegistrationFinishRequest.class);
		registerType(MessageBody.TYPE_REGISTRATION_FINISH_RESPONSE, ASN.SEQUENCE,
					 RegistrationFinishResponse.class);
		registerType(MessageBody.TYPE_AUTHENTICATION_REQUEST, ASN.SEQUENCE,
					 AuthenticationRequest.class);
		registerType(MessageBody.TYPE_AUTHENTICATION_RESPONSE, ASN.SEQUENCE,
					 AuthenticationResponse.class);
		registerType(MessageBody.TYPE_SIGNATURE_REQUEST, ASN.SEQUENCE,
					 SignatureRequest.class);
		registerType(MessageBody.TYPE_SIGNATURE_RESPONSE, ASN.SEQUENCE,
					 SignatureResponse.class);
		registerType(MessageBody.TYPE_STORE_RECEIPT_REQUEST, ASN.SEQUENCE,
					 StoreReceiptRequest.class);
		registerType(MessageBody.TYPE_STORE_RECEIPT_RESPONSE, ASN.SEQUENCE,
					 StoreReceiptResponse.class);
		registerType(MessageBody.TYPE_GET_RECEIPT_REQUEST, ASN.SEQUENCE,
					 GetReceiptRequest.class);
		registerType(MessageBody.TYPE_GET_RECEIPT_RESPONSE, ASN.SEQUENCE,
					 GetReceiptResponse.class);
	}

	/**
	 * Built on the first call and reused afterwards.
	 */
	public static MessageBodyChoice getInstance()
		throws CodingException
	{
		if (ourInstance == null)
			ourInstance = new MessageBodyChoice();
		return ourInstance;
	}
}
