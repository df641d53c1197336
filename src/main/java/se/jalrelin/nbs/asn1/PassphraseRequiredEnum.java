package se.jalrelin.nbs.asn1;

/**
 * YES is 0 and NO is 1, the reverse of the usual boolean mapping (as in SynchEnum).
 */
public interface PassphraseRequiredEnum
	extends EnumConstants
{
	public static final int PASSPHRASE_REQUIRED_YES = 0;

	public static final int PASSPHRASE_REQUIRED_NO = 1;
}
