/* Stand-in for the IAIK class iaik.asn1.CON_SPEC: a context-specific tagged value [n], encoded through
 * BouncyCastle's DLTaggedObject. new CON_SPEC(n, x) tags EXPLICITLY (x's whole TLV inside a constructed [n]);
 * new CON_SPEC(n, x, true) IMPLICITLY (x's tag replaced by [n]). A decoded [n] cannot tell which it was: if
 * constructed, its components are the TLVs inside it (component 0 = an explicitly tagged value) and getValue()
 * is the single inner value, or an ASN1Object[] when there are several; forceImplicitlyTagged(type) re-reads
 * the content as that universal type, which getValue() then returns. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

public class CON_SPEC extends ConstructedType {
	private final int myTag;
	/** The tagged value: given to a constructor, or re-read by forceImplicitlyTagged. */
	private ASN1Object myValue;
	private boolean myImplicit;
	/** The decoded form (null for a value built in memory). */
	private ASN1TaggedObject myTagged;
	private boolean myConstructed = true;

	/** Explicit tagging. */
	public CON_SPEC(int tag, ASN1Object obj) {
		this(tag, obj, false);
	}

	public CON_SPEC(int tag, ASN1Object obj, boolean implicitlyTagged) {
		myTag = tag;
		myValue = obj;
		myImplicit = implicitlyTagged;
		if (!implicitlyTagged)
			addComponent(obj);
	}

	/** A decoded [n]; DerCoder converts the inner TLVs. */
	CON_SPEC(ASN1TaggedObject tagged) throws CodingException {
		myTag = tagged.getTagNo();
		myTagged = tagged;
		myConstructed = tagged.isExplicit() || !(tagged.getBaseObject() instanceof ASN1OctetString);
		if (myConstructed) {
			ASN1Sequence inner = ASN1Sequence.getInstance(tagged, false);
			for (int i = 0; i < inner.size(); i++) {
				addComponent(DerCoder.toIaik(inner.getObjectAt(i)));
			}
		}
	}

	public ASN getAsnType() { return ASN.forTag(ASN.CONTEXT, myTag); }

	public boolean isA(ASN type) { return type == ASN.CON_SPEC; }

	public boolean isConstructed() {
		return myValue == null ? myConstructed : !myImplicit || myValue.isConstructed();
	}

	public Object getValue() {
		if (myValue != null)
			return myValue;
		if (!myConstructed)
			return ((ASN1OctetString) myTagged.getBaseObject()).getOctets();
		return countComponents() == 1 ? getComponentAt(0) : super.getValue();
	}

	/** Re-reads a decoded implicitly tagged content as the universal type; no-op for a value built in memory. */
	public void forceImplicitlyTagged(ASN type) throws CodingException {
		if (myTagged == null)
			return;
		try {
			myValue = DerCoder.toIaik(myTagged.getBaseUniversal(false, type.getTag()));
			myImplicit = true;
		} catch (RuntimeException e) {
			throw new CodingException("Cannot read [" + myTag + "] IMPLICIT as " + type + ": " + e.getMessage());
		}
	}

	ASN1Primitive toBC() {
		if (myValue != null)
			return new DLTaggedObject(!myImplicit, myTag, myValue.toBC());
		if (myConstructed)
			return countComponents() == 1 ? new DLTaggedObject(true, myTag, getComponentAt(0).toBC())
				: new DLTaggedObject(false, myTag, new DLSequence(bcComponents()));
		return myTagged;
	}

	public String toString() {
		return "[" + myTag + "] " + (myValue != null ? myValue.toString() : countComponents() + " components");
	}
}
