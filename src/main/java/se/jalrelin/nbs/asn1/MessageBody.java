/*
 * Defines the base class that Multipass message bodies extend, together with the tag numbers that
 * identify each kind of body inside the message's body choice; a concrete body reports its own tag
 * through the getType() it inherits from MultipassTypedType.
 */
package se.jalrelin.nbs.asn1;

/**
 * Tag numbers MessageBodyChoice uses for the message bodies; each body's getType() returns its
 * own. 1 and 2 are not used.
 */
public abstract class MessageBody
	extends MultipassTypedType
{
	/**
	 * Requests and responses pair up from 3 to 16: each request has an odd tag and its response
	 * the next even one, while 0 is the error reply.
	 */
	public static final int TYPE_ERROR_RESPONSE = 0;
	public static final int TYPE_CUSTOMIZATION_REQUEST = 3;
	public static final int TYPE_CUSTOMIZATION_RESPONSE = 4;
	public static final int TYPE_REGISTRATION_START_REQUEST = 5;
	public static final int TYPE_REGISTRATION_START_RESPONSE = 6;
	public static final int TYPE_REGISTRATION_FINISH_REQUEST = 7;
	public static final int TYPE_REGISTRATION_FINISH_RESPONSE = 8;
	public static final int TYPE_AUTHENTICATION_REQUEST = 9;
	public static final int TYPE_AUTHENTICATION_RESPONSE = 10;
	public static final int TYPE_SIGNATURE_REQUEST = 11;
	public static final int TYPE_SIGNATURE_RESPONSE = 12;
	public static final int TYPE_STORE_RECEIPT_REQUEST = 13;
	public static final int TYPE_STORE_RECEIPT_RESPONSE = 14;
	public static final int TYPE_GET_RECEIPT_REQUEST = 15;
	public static final int TYPE_GET_RECEIPT_RESPONSE = 16;
}
