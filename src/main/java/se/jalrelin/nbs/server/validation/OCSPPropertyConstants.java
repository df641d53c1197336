/*
 * Holds the property names read when configuring OCSP validation, plus the allowed values of the
 * validation order setting. The names starting with "ocsp." are top-level keys that name groups or
 * defaults. The short names are read inside the sub-properties of one responder, key store or map
 * entry. KeyStoreSettings reads the key store names, such as id, provider, type, location and
 * password, and OCSPResponderSetting reads the responder names. Some strings repeat, such as
 * "provider", "dn" and "keystoreId". That is harmless only because each is looked up in a
 * different property subset.
 */
package se.jalrelin.nbs.server.validation;

/**
 * This interface contains constants used when evaluating properties.
 */
public interface OCSPPropertyConstants {
	// ordering
	public static final String PROP_VL_ORDER = "ocsp.validationOrder";
	/**
	 * The four accepted values of ocsp.validationOrder; each names which of AIA and the configured
	 * list is tried, and in what order.
	 */
	public static final String PROP_VL_ORDER_AIA_THEN_LIST = "AIA_THEN_LIST";
	public static final String PROP_VL_ORDER_AIA_ONLY = "AIA_ONLY";
	public static final String PROP_VL_ORDER_LIST_THEN_AIA = "LIST_THEN_AIA";
	public static final String PROP_VL_ORDER_LIST_ONLY = "LIST_ONLY";
	// ocsp responders default
	public static final String PROP_VL_DEFAULT = "ocsp.responder.default";
	// ocsp responders
	public static final String PROP_VL_RESPONDERS = "ocsp.responders";
	/**
	 * Boolean flags of a responder entry. OCSPResponderSetting defaults signRequest and
	 * useAIAForCertID to true, and useSSL and allowCriticalExtensions to false.
	 */
	public static final String PROP_VL_RESPONDER_SIGN_REQUEST = "signRequest";
  public static final String PROP_VL_RESPONDER_USE_SSL = "useSSL";
  public static final String PROP_VL_RESPONDER_ALLOW_BATCH = "allowBatch";
  public static final String PROP_VL_RESPONDER_USE_AIA_FOR_CERTID = "useAIAForCertID";
	public static final String PROP_VL_RESPONDER_PROVIDER = "provider";
	/**
	 * Names the key store entry whose id matches this value; OCSPResponderSetting resolves it
	 * through KeyStoreKeeper.
	 */
	public static final String PROP_VL_RESPONDERS_KEYSTORE_ID = "keystoreId";
	// ssl key store id
	public static final String PROP_VL_RESPONDERS_SSL_KEYSTORE_ID = "sslKeystoreId";
	public static final String PROP_VL_RESPONDER_TRUSTED_STORE_PATH = "trusted.store";
	/**
	 * Read as whole numbers, with -1 as the default when absent. A value that is not a number
	 * fails configuration with an OCSPPropertyException.
	 */
	public static final String PROP_VL_ALLOW_THIS_UPDATE_EXPIRED = "allowThisUpdateExpired";
	public static final String PROP_VL_ALLOW_NEXT_UPDATE_EXPIRED = "allowNextUpdateExpired";
  public static final String PROP_VL_ALLOW_CRITICAL = "allowCriticalExtensions";
	public static final String PROP_VL_RESPONDER_ID = "responderId";
	public static final String PROP_VL_RESPONDER_URI = "uri";
	// ocsp key store id map (responder --> key store)
	public static final String PROP_VL_KEYSTOREID_MAP = "ocsp.keystoreIdMap";
	/**
	 * Field names within one entry of the key store id map, an entry that pairs a dn with a
	 * keystoreId.
	 */
	public static final String PROP_VL_KEYSTOREID_AIA = "dn";
	public static final String PROP_VL_KEYSTOREID_ALIAS = "keystoreId";
	// ocsp responderid map (dn --> responder)
	public static final String PROP_VL_RESPONDERID_MAP = "ocsp.responderIdMap";
	public static final String PROP_VL_RESPONDERID_DN = "dn";
	public static final String PROP_VL_RESPONDERID_RESPONDER = "responderId";
	// keystore default
	public static final String PROP_VL_KEYSTORE_DEFAULT = "ocsp.keystore.default";
	// ocsp keystores
	public static final String PROP_VL_KEYSTORES = "ocsp.keystores";
	/**
	 * Keys read by KeyStoreSettings within one key store's property subset. Location and id must
	 * be present, and password may be left out so that the passphrase is asked for when the store
	 * is loaded.
	 */
	public static final String PROP_VL_KEYSTORE_ID = "id";
	public static final String PROP_VL_KEYSTORE_PROVIDER = "provider";
	public static final String PROP_VL_KEYSTORE_TYPE = "type";
	public static final String PROP_VL_KEYSTORE_SIGNATURE_PROVIDER = "signatureProvider";
	public static final String PROP_VL_KEYSTORE_PASSWORD = "password";
	public static final String PROP_VL_KEYSTORE_LOCATION = "location";
	public static final String PROP_VL_KEYSTORE_ALIAS = "alias";
	
	/**
	 * Per-responder settings: proxy is kept as a raw string, and compareNonce is a boolean that
	 * defaults to false.
	 */
	public static final String PROP_PROXY = "proxy";
	public static final String PROP_COMPARE_NONCE = "compareNonce";
}
