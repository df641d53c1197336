package se.jalrelin.nbs.asn1;

/**
 * A MultipassType that is one alternative of a TaggedChoice; getType() is its tag there.
 */
public abstract class MultipassTypedType
	extends MultipassType
{
	public abstract int getType();
}
