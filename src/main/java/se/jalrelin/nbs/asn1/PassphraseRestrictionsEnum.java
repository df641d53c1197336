/*
 * Integer codes for passphrase restriction levels, numbered in rising order from none (0) to high
 * (3).
 */
package se.jalrelin.nbs.asn1;

public interface PassphraseRestrictionsEnum extends EnumConstants {

    public static final int PASSPHRASE_RESTRICTIONS_NONE = 0;

    public static final int PASSPHRASE_RESTRICTIONS_LOW = 1;

    public static final int PASSPHRASE_RESTRICTIONS_MEDIUM = 2;

    public static final int PASSPHRASE_RESTRICTIONS_HIGH = 3;
}
