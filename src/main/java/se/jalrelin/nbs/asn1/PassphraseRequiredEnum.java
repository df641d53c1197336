package se.jalrelin.nbs.asn1;

/**
 * Named by KeyPolicy; the values (0 required, 1 not required) are used as literals.
 */
public interface PassphraseRequiredEnum
	extends EnumConstants
{
}
