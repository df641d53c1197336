/*
 * Holds a list of directory names given as receipt hints, encoded as SEQUENCE { SEQUENCE OF Name
 * }. decode reads only the inner list at position 0, and toASN1Object rebuilds the same nesting,
 * so each undoes the other.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

public class ReceiptHints extends MultipassType {

    protected ReceiptHints() {
    }

    public ReceiptHints(Name[] hints) {
	setHints(hints);
    }

    public Name[] getHints() {
	return myHints;
    }

    public void setHints(Name[] hints) {
	myHints = hints;
    }

    protected Name[] myHints;

    public void decode(ASN1Object in)
      throws CodingException {
	ConstructedType aSeq = (SEQUENCE) ((SEQUENCE) in).getComponentAt(0);

	myHints = new Name[aSeq.countComponents()];
	for (int i = 0; i < myHints.length; i++) {
	    myHints[i] = new Name(aSeq.getComponentAt(i));
	}
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();
	ConstructedType bSeq = new SEQUENCE();

	// Example: two hints give an outer SEQUENCE holding one inner SEQUENCE of two Names. myHints
	// must be set before encoding.
	for (int i = 0; i < myHints.length; i++) {
	    bSeq.addComponent(myHints[i].toASN1Object());
	}
	aSeq.addComponent(bSeq);
	return aSeq;
    }
}
