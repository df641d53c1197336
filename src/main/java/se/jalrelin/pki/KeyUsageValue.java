package se.jalrelin.pki;

/**
 * Key usage identifiers.
 *
 */
public interface KeyUsageValue {

    /**
     * id is digital signature
     */
    public static final int DIGITAL_SIGNATURE = 0;

    /**
     * id is non repudiation
     */
    public final static int NON_REPUDIATION = 1;

    /**
     * id is key encipherment
     */
    public final static int KEY_ENCIPHERMENT = 2;

    /**
     * id is data encipherment
     */
    public final static int DATA_ENCIPHERMENT = 3;

    /**
     * id is key agreement
     */
    public final static int KEY_AGREEMENT = 4;

    /**
     * id is key cert sign
     */
    public final static int KEY_CERT_SIGN = 5;

    /**
     * id is crl sign
     */
    public final static int CRL_SIGN = 6;

    /**
     * id is encipher only
     */
    public final static int ENCIPHER_ONLY = 7;

    /**
     * id is decipher only
     */
    public final static int DECIPHER_ONLY = 8;
}
