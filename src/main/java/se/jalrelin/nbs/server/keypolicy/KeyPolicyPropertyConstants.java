/*
 * Holds the property-key fragments and the fixed values used by key policy settings in
 * CanonicProperties; the test builds full keys from them with numeric list indexes, for example
 * keypolicies.1.keypolicy.keyinfos.1.keyinfo.algid.oid.
 */
package se.jalrelin.nbs.server.keypolicy;

public interface KeyPolicyPropertyConstants {

	//
	// Key policy
	//
	String PROP_KP_KEYPOLICIES = "keypolicies";
	String PROP_KP_KEYINFOS = "keypolicy.keyinfos";
	String PROP_KP_KEYINFO_ALGID_OID = "keyinfo.algid.oid";
	String PROP_KP_KEYINFO_ALGID_PARAM = "keyinfo.algid.param";
	String PROP_KP_KEYINFO_KEYLENGTH = "keyinfo.keylength";
	String PROP_KP_KEYUSAGE = "keypolicy.keyusage";

	/**
	 * Values for keypolicy.keyusage, spelled like the bit names of the X.509 KeyUsage extension.
	 */
	String PROP_KP_KEYUSAGE_DIGITALSIGNATURE = "digitalSignature";
	String PROP_KP_KEYUSAGE_NONREPUDIATION = "nonRepudiation";
	String PROP_KP_KEYUSAGE_KEYENCIPHERMENT = "keyEncipherment";
	String PROP_KP_KEYUSAGE_DATAENCIPHERMENT = "dataEncipherment";
	String PROP_KP_KEYUSAGE_KEYCERTSIGN = "keyCertSign";
	String PROP_KP_KEYUSAGE_CRLSIGN = "cRLSign";
	String PROP_KP_SYNCH = "keypolicy.synch";
	String PROP_KP_PASSPHRASE_RESTRICTIONS = "keypolicy.passphraseRestrictions";
	/**
	 * Values for keypolicy.passphraseRestrictions; the test expects "medium" to load as 2 and
	 * "high" as 3.
	 */
	String PROP_KP_PASSPHRASE_RESTRICTIONS_NONE = "none";
	String PROP_KP_PASSPHRASE_RESTRICTIONS_LOW = "low";
	String PROP_KP_PASSPHRASE_RESTRICTIONS_MEDIUM = "medium";
	String PROP_KP_PASSPHRASE_RESTRICTIONS_HIGH = "high";
	String PROP_KP_PASSPHRASE_REQUIRED = "keypolicy.passphraseRequired";
}
