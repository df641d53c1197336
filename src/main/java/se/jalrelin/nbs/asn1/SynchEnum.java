/*
 * Integer codes for a yes/no synch flag; SYNCH_YES is 0 and SYNCH_NO is 1.
 */
package se.jalrelin.nbs.asn1;

public interface SynchEnum extends EnumConstants {

    public static final int SYNCH_YES = 0;

    public static final int SYNCH_NO = 1;
}
