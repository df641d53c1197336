/*
 * Message body carrying a list of X.509 certificates for the registration-finish request. It is
 * encoded as a SEQUENCE whose single component is a SEQUENCE of certificates. decode and
 * toASN1Object use the same nesting, so a body survives a round trip.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

public class RegistrationFinishRequest extends MessageBody {

    protected RegistrationFinishRequest() {
    }

    public RegistrationFinishRequest(X509Certificate[] certificates) {
	setCertificates(certificates);
    }

    public X509Certificate[] getCertificates() {
	return myCertificates;
    }

    public void setCertificates(X509Certificate[] certificates) {
	myCertificates = certificates;
    }

    public int getType() {
	return TYPE_REGISTRATION_FINISH_REQUEST;
    }

    protected X509Certificate[] myCertificates;

    public void decode(ASN1Object in)
      throws CodingException {
	// Only the first component of the outer SEQUENCE is read; a non-SEQUENCE there fails the cast.
	ConstructedType aSeq = (SEQUENCE) ((SEQUENCE) in).getComponentAt(0);

	myCertificates = new X509Certificate[aSeq.countComponents()];
	for (int i = 0; i < myCertificates.length; i++) {
	    // Each certificate is created empty and then filled by decode, so a malformed certificate
	    // raises its CodingException here.
	    myCertificates[i] = new X509Certificate();
	    myCertificates[i].decode(aSeq.getComponentAt(i));
	}
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();
	ConstructedType bSeq = new SEQUENCE();

	// myCertificates must be set first; an empty array yields an outer SEQUENCE holding one empty
	// SEQUENCE.
	for (int i = 0; i < myCertificates.length; i++) {
	    bSeq.addComponent(myCertificates[i].toASN1Object());
	}
	aSeq.addComponent(bSeq);
	return aSeq;
    }
}
