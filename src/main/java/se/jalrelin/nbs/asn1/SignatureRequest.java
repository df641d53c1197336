/*
 * Message body asking for text to be signed, with a list of name hints and two optional enumerated
 * flags. The layout is SEQUENCE { SEQUENCE OF Name, UTF8String, [0] IMPLICIT chainUsage OPTIONAL,
 * [1] IMPLICIT hasReceipt OPTIONAL }. Each flag is written only when it differs from its default,
 * and decode restores the default when the flag is absent. This keeps defaults intact across a
 * round trip without adding bytes.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ENUMERATED;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;

import java.util.Enumeration;

public class SignatureRequest extends MessageBody implements ChainUsageEnum, HasReceiptEnum {

    protected SignatureRequest() {
    }

    public SignatureRequest(Name[] hints, String toBeSigned) {
	setHints(hints);
	setToBeSigned(toBeSigned);
    }

    public SignatureRequest(Name[] hints, String toBeSigned, int chainUsage, int hasReceipt) {
	this(hints, toBeSigned);
	setChainUsage(chainUsage);
	setHasReceipt(hasReceipt);
    }

    public Name[] getHints() {
	return myHints;
    }

    public String getToBeSigned() {
	return myToBeSigned;
    }

    public int getChainUsage() {
	return myChainUsage;
    }

    public int getHasReceipt() {
	return myHasReceipt;
    }

    public void setHints(Name[] hints) {
	myHints = hints;
    }

    public void setToBeSigned(String toBeSigned) {
	myToBeSigned = toBeSigned;
    }

    public void setChainUsage(int chainUsage) {
	myChainUsage = chainUsage;
    }

    public void setHasReceipt(int hasReceipt) {
	myHasReceipt = hasReceipt;
    }

    public int getType() {
	return TYPE_SIGNATURE_REQUEST;
    }

    protected Name[] myHints;

    protected String myToBeSigned;

    /**
     * This default applies when the two-argument constructor is used and when the [0] field is
     * absent on the wire.
     */
    protected int myChainUsage = CHAIN_USAGE_NO;

    protected int myHasReceipt = HAS_RECEIPT_NO;

    public void decode(ASN1Object in)
      throws CodingException {
	// Read as an enumeration because zero to two optional components may follow the required ones.
	Enumeration aEnum = ((SEQUENCE) in).getComponents();
	ConstructedType bSeq = (SEQUENCE) aEnum.nextElement();

	myHints = new Name[bSeq.countComponents()];
	for (int i = 0; i < myHints.length; i++) {
	    myHints[i] = new Name();
	    myHints[i].decode(bSeq.getComponentAt(i));
	}
	// The text to sign must be the second component and must be a UTF8String.
	myToBeSigned = (String) ((UTF8String) aEnum.nextElement()).getValue();

	// These flags make sure each optional field appears at most once and that [0] comes before
	// [1].
	boolean chainUsageSeen = false;
	boolean hasReceiptSeen = false;

	while (aEnum.hasMoreElements()) {
	    CON_SPEC cSpec = (CON_SPEC) aEnum.nextElement();
	    int tag = cSpec.getAsnType().getTag();

	    switch (tag) {
	      case 0: {
		// A [0] that follows [1] is out of order and is reported with code 0; a second [0] is a
		// duplicate and is reported with code 1.
		if (hasReceiptSeen) {
		    throwCodingEx(0);
		}
		else if (chainUsageSeen) {
		    throwCodingEx(1, "chainUsage");
		}
		// Implicit tagging hides the ENUMERATED type, so the type is restored before the value is
		// read.
		cSpec.forceImplicitlyTagged(ASN.ENUMERATED);
		myChainUsage = ((Integer) ((ENUMERATED) cSpec.getValue()).getValue()).intValue();
		chainUsageSeen = true;
	      }
	      break;

	      case 1: {
		if (hasReceiptSeen) {
		    throwCodingEx(1, "hasReceipt");
		}
		cSpec.forceImplicitlyTagged(ASN.ENUMERATED);
		myHasReceipt = ((Integer) ((ENUMERATED) cSpec.getValue()).getValue()).intValue();
		hasReceiptSeen = true;
	      }
	      break;

	      default: {
		// Any tag other than 0 or 1 is rejected; for example, tag 2 is reported as "[2] IMPLICIT".
		throwCodingEx(2, "[" + tag + "] IMPLICIT");
	      }
	    }
	}
	// Restores the defaults for fields not seen, so an object decoded twice never keeps a flag
	// from earlier input.
	myChainUsage = chainUsageSeen ? myChainUsage: CHAIN_USAGE_NO;
	myHasReceipt = hasReceiptSeen ? myHasReceipt : HAS_RECEIPT_NO;
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();
	ConstructedType bSeq = new SEQUENCE();

	for (int i = 0; i < myHints.length; i++) {
	    bSeq.addComponent(myHints[i].toASN1Object());
	}
	aSeq.addComponent(bSeq);
	aSeq.addComponent(new UTF8String(myToBeSigned));
	// Example: a chainUsage of CHAIN_USAGE_NO adds nothing here, and decoding that output gives
	// CHAIN_USAGE_NO again.
	if (myChainUsage != CHAIN_USAGE_NO) {
	    ENUMERATED enumer = new ENUMERATED(myChainUsage);

	    // The true argument asks for implicit tagging, which matches forceImplicitlyTagged in
	    // decode.
	    aSeq.addComponent(new CON_SPEC(0, enumer, true));
	}
	if (myHasReceipt != HAS_RECEIPT_NO) {
	    ENUMERATED enumer = new ENUMERATED(myHasReceipt);

	    aSeq.addComponent(new CON_SPEC(1, enumer, true));
	}
	return aSeq;
    }
}
