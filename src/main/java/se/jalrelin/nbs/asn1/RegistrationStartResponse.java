/*
 * Message body answering a registration start with PKCS#10 certificate requests and optional
 * identification info. CertificateRequest objects pass between ASN.1 tree form and object form
 * through DER bytes. decode re-encodes each component and parses the bytes, while toASN1Object
 * serialises each request and parses the bytes back into a tree. The layout is SEQUENCE { SEQUENCE
 * OF request, optional tagged IdentificationInfo }.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;

public class RegistrationStartResponse extends MessageBody {

    protected RegistrationStartResponse() {
    }

    public RegistrationStartResponse(CertificateRequest[] requests) {
	setRequests(requests);
    }

    public RegistrationStartResponse(CertificateRequest[] requests, IdentificationInfo identInfo) {
	this(requests);
	setIdentInfo(identInfo);
    }

    public CertificateRequest[] getRequests() {
	return myRequests;
    }

    public IdentificationInfo getIdentInfo() {
	return myIdentInfo;
    }

    public void setRequests(CertificateRequest[] requests) {
	myRequests = requests;
    }

    public void setIdentInfo(IdentificationInfo identInfo) {
	myIdentInfo = identInfo;
    }

    public int getType() {
	return TYPE_REGISTRATION_START_RESPONSE;
    }

    protected CertificateRequest[] myRequests;

    /**
     * null means no identification info, and the tagged second component is then omitted.
     */
    protected IdentificationInfo myIdentInfo = null;

    public void decode(ASN1Object in)
      throws CodingException {
	ConstructedType aSeq = (SEQUENCE) in;
	ConstructedType bSeq = (SEQUENCE) aSeq.getComponentAt(0);

	myRequests = new CertificateRequest[bSeq.countComponents()];
	for (int i = 0; i < myRequests.length; i++) {
	    // CertificateRequest is built from bytes, so each tree component is first DER-encoded.
	    byte[] derEncoded = DerCoder.encode(bSeq.getComponentAt(i));

	    try {
		myRequests[i] = new CertificateRequest(derEncoded);
	    }
	    catch (PKCSParsingException pkcspe) {
		// Parse failures are reported through throwCodingEx with code 7 and the parser's message.
		throwCodingEx(7, pkcspe.getMessage());
	    }
	}
	if (aSeq.countComponents() > 1) {
	    CON_SPEC cSpec = (CON_SPEC) aSeq.getComponentAt(1);

	    // IdentificationInfoChoice picks the concrete info class from the component's tag.
	    myIdentInfo = (IdentificationInfo) IdentificationInfoChoice.getInstance().decode(cSpec);
	}
	else {
	    // Cleared so that a reused object does not keep info from earlier input.
	    myIdentInfo = null;
	}
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();
	ConstructedType bSeq = new SEQUENCE();

	for (int i = 0; i < myRequests.length; i++) {
	    byte[] derEncoded = myRequests[i].toByteArray();

	    // Parses the request bytes back into an ASN.1 tree so the request can be added to the
	    // SEQUENCE.
	    bSeq.addComponent(DerCoder.decode(derEncoded));
	}
	aSeq.addComponent(bSeq);
	if (myIdentInfo != null) {
	    aSeq.addComponent(IdentificationInfoChoice.getInstance().encode(myIdentInfo));
	}
	return aSeq;
    }
}
