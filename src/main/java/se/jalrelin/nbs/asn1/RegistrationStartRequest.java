/*
 * Message body for starting registration: a list of key policies plus an optional identification
 * method. The wire form is SEQUENCE { SEQUENCE OF KeyPolicy, optional context-tagged
 * IdentificationMethod }. IdentificationMethodChoice picks the concrete method class from the tag
 * on decode and adds the tag on encode.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;

public class RegistrationStartRequest extends MessageBody {

    protected RegistrationStartRequest() {
    }

    public RegistrationStartRequest(KeyPolicy[] keyPolicies) {
	setKeyPolicies(keyPolicies);
    }

    public RegistrationStartRequest(KeyPolicy[] keyPolicies, IdentificationMethod identMethod) {
	this(keyPolicies);
	setIdentMethod(identMethod);
    }

    public KeyPolicy[] getKeyPolicies() {
	return myKeyPolicies;
    }

    public IdentificationMethod getIdentMethod() {
	return myIdentMethod;
    }

    public void setKeyPolicies(KeyPolicy[] keyPolicies) {
	myKeyPolicies = keyPolicies;
    }

    public void setIdentMethod(IdentificationMethod identMethod) {
	myIdentMethod = identMethod;
    }

    public int getType() {
	return TYPE_REGISTRATION_START_REQUEST;
    }

    protected KeyPolicy[] myKeyPolicies;

    /**
     * null means the optional second component is absent, and encoding leaves it out.
     */
    protected IdentificationMethod myIdentMethod = null;

    public void decode(ASN1Object in)
      throws CodingException {
	ConstructedType aSeq = (SEQUENCE) in;
	ConstructedType bSeq = (SEQUENCE) aSeq.getComponentAt(0);

	myKeyPolicies = new KeyPolicy[bSeq.countComponents()];
	for (int i = 0; i < myKeyPolicies.length; i++) {
	    myKeyPolicies[i] = new KeyPolicy();
	    myKeyPolicies[i].decode(bSeq.getComponentAt(i));
	}
	// A second component, when present, must be a context-specific tag; its tag number selects the
	// identification method subtype.
	if (aSeq.countComponents() > 1) {
	    CON_SPEC cSpec = (CON_SPEC) aSeq.getComponentAt(1);

	    myIdentMethod = (IdentificationMethod) IdentificationMethodChoice.getInstance().decode(cSpec);
	}
	else {
	    // Reset explicitly so that a reused object does not keep a method from an earlier decode.
	    myIdentMethod = null;
	}
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();
	ConstructedType bSeq = new SEQUENCE();

	// myKeyPolicies must be set; each policy becomes one element of the inner SEQUENCE, in array
	// order.
	for (int i = 0; i < myKeyPolicies.length; i++) {
	    bSeq.addComponent(myKeyPolicies[i].toASN1Object());
	}
	aSeq.addComponent(bSeq);
	if (myIdentMethod != null) {
	    aSeq.addComponent(IdentificationMethodChoice.getInstance().encode(myIdentMethod));
	}
	return aSeq;
    }
}
