/*
 * Empty message body for the registration-finish response: it encodes as an empty SEQUENCE, and
 * decoding reads no fields.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;

public class RegistrationFinishResponse extends MessageBody {

    public int getType() {
	return TYPE_REGISTRATION_FINISH_RESPONSE;
    }

    public void decode(ASN1Object in)
      throws CodingException {
	// The cast is the only check made; any input other than a SEQUENCE throws ClassCastException.
	ConstructedType aSeq = (SEQUENCE) in;
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	return new SEQUENCE();
    }
}
