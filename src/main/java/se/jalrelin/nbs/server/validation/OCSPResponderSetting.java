/*
 * Builds the settings of one OCSP responder from its properties and checks them as it goes; any
 * invalid or missing value makes the constructor throw. Only the trusted certificate path falls
 * back to the default properties. The key store ids are resolved through the given KeyStoreKeeper,
 * so the key stores must already be registered there. The signing certificate only becomes
 * available after loadKeys has run on the resolved KeyStoreSettings. The constructor finishes by
 * loading the trusted certificates from the configured directory.
 */
package se.jalrelin.nbs.server.validation;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;
import se.jalrelin.net.UriParser;
import se.jalrelin.security.store.X509CertificateStore;
import se.jalrelin.test.TestUtil;

/**
 * OCSP responder configuration settings
 */
public class OCSPResponderSetting {
    protected static final String SRC_DIR = "{SRC_DIR}";
	private Logger myLog = Logger.getLogger(OCSPResponderSetting.class);

	KeyStoreSettings myKeyStoreSettings = null;
	KeyStoreSettings mySSLKeyStoreSettings = null;
	KeyStoreKeeper myKeyStoreKeeper = null;

	String myTrustedCertStorePath = null;
	String myKeyStoreId = null;
	String mySSLKeyStoreId = null;

  protected String myProxy;

  /**
   * -1 when the property is absent; otherwise the parsed value, for example "300" gives 300.
   */
  long myMaxThisUpdateLaterThanSystemTime = -1;
	long myMaxNextUpdateLaterThanSystemTime = -1;
  boolean myAllowCriticalExtensions = false;
	String myId = null;
	UriParser myUri = null;
	X509CertificateStore myTrustedCertificateStore = null;
	boolean mySignRequest = false;
	/** whether we should use SSL. */
	boolean myUseSSL = false;

  /** whether AIA is used for CertID creation. */
  boolean myUseAIAForCertID = false;
  
	private HashMap myKeyStoreIdAliasMap = null;
	private HashMap myResponderIdAliasMap = null;
  boolean myCompareNonce = false;
  

	/**
	 * The order of the checks decides which error a bad configuration reports first. Flags and
	 * numbers are checked first, then the key store ids, then the trusted store path, and the
	 * certificate directory is read last. When keyStoreIsOptional is true, a missing keystoreId or
	 * sslKeystoreId is allowed even when signing or SSL is on.
	 */
	public OCSPResponderSetting(CanonicProperties props, CanonicProperties defaultProps, KeyStoreKeeper keyStoreKeeper,
			HashMap keyStoreIdAliasMap, HashMap responderIdAliasMap, boolean keyStoreIsOptional) throws OCSPConfigException {
		myKeyStoreIdAliasMap = keyStoreIdAliasMap;
		myResponderIdAliasMap = responderIdAliasMap;
		myKeyStoreKeeper = keyStoreKeeper;
		// certificate path falls back to the default properties when not set for this responder
		myTrustedCertStorePath = TestUtil.filterFileName(props.getProperty(OCSPPropertyConstants.PROP_VL_RESPONDER_TRUSTED_STORE_PATH));
		if (myTrustedCertStorePath == null) {
			myTrustedCertStorePath = TestUtil.filterFileName(defaultProps.getProperty(OCSPPropertyConstants.PROP_VL_RESPONDER_TRUSTED_STORE_PATH));
		}

		myId = props.getProperty(OCSPPropertyConstants.PROP_VL_RESPONDER_ID);
		myUri = UriParser.parseUri(props.getProperty(OCSPPropertyConstants.PROP_VL_RESPONDER_URI));
        
		myKeyStoreId = props.getProperty(OCSPPropertyConstants.PROP_VL_RESPONDERS_KEYSTORE_ID);
        mySSLKeyStoreId = props.getProperty(OCSPPropertyConstants.PROP_VL_RESPONDERS_SSL_KEYSTORE_ID);
		try {
			// Defaults: signRequest and useAIAForCertID true, useSSL, allowCriticalExtensions and
			// compareNonce false.
			mySignRequest = CanonicPropertiesUtil.getBooleanSetting(props, OCSPPropertyConstants.PROP_VL_RESPONDER_SIGN_REQUEST,
					new Boolean(true), myLog);
		} catch (Exception e) {
			throw new OCSPConfigException(e.getMessage());
		}

    try {
      myUseSSL = CanonicPropertiesUtil.getBooleanSetting(props, OCSPPropertyConstants.PROP_VL_RESPONDER_USE_SSL,
          new Boolean(false), myLog);
    } catch (Exception e) {
      throw new OCSPConfigException(e.getMessage());
    }

    try {
      myUseAIAForCertID = CanonicPropertiesUtil.getBooleanSetting(props, OCSPPropertyConstants.PROP_VL_RESPONDER_USE_AIA_FOR_CERTID,
          new Boolean(true), myLog);
    } catch (Exception e) {
      throw new OCSPConfigException(e.getMessage());
    }

    try {
      myAllowCriticalExtensions = CanonicPropertiesUtil.getBooleanSetting(props, OCSPPropertyConstants.PROP_VL_ALLOW_CRITICAL,
          new Boolean(false), myLog);
    } catch (Exception e) {
      throw new OCSPConfigException(e.getMessage());
    }

		try {
			// A non-numeric value such as "abc" raises an OCSPPropertyException with the message
			// "Invalid number format - allowThisUpdateExpired".
			myMaxThisUpdateLaterThanSystemTime = new Long(props.getProperty(OCSPPropertyConstants.PROP_VL_ALLOW_THIS_UPDATE_EXPIRED, "-1"))
					.longValue();
		} catch (NumberFormatException nfe) {
			throw new OCSPPropertyException(OCSPPropertyException.INVALID_NUMBER_FORMAT + " - "
					+ OCSPPropertyConstants.PROP_VL_ALLOW_THIS_UPDATE_EXPIRED);
		}
		try {
			myMaxNextUpdateLaterThanSystemTime = new Long(props.getProperty(OCSPPropertyConstants.PROP_VL_ALLOW_NEXT_UPDATE_EXPIRED, "-1"))
					.longValue();
		} catch (NumberFormatException nfe) {
			throw new OCSPPropertyException(OCSPPropertyException.INVALID_NUMBER_FORMAT + " - "
					+ OCSPPropertyConstants.PROP_VL_ALLOW_NEXT_UPDATE_EXPIRED);
		}

		// Because signRequest defaults to true, a responder with no keystoreId fails here unless
		// key stores are optional. An id that is given must match a registered store, whether or
		// not signing is on.
		if (myKeyStoreId != null) {
			// get the signature key store in case it is mentioned
			myKeyStoreSettings = myKeyStoreKeeper.getKeyStoreSettings(myKeyStoreId);
			if (myKeyStoreSettings == null) {
				throw new OCSPConfigException("Failed to find specified key store id ( " + myKeyStoreId + ")");
			}
		} else if (mySignRequest && !keyStoreIsOptional) {
			// no key store is specified but still it's required (signing is enabled)
			throw new OCSPConfigException("No key store identifier specified,key store must be specified when signing is enabled.");
		}

        // The SSL key store id is looked up only when useSSL is true; otherwise it is ignored.
        if(myUseSSL && mySSLKeyStoreId != null) {
            // try to find the ssl id key store 
            mySSLKeyStoreSettings = myKeyStoreKeeper.getKeyStoreSettings(mySSLKeyStoreId);
            if(mySSLKeyStoreSettings == null) {
                throw new OCSPConfigException("Failed to find specified key store id ( " + mySSLKeyStoreId + ")");
            }
        } else if(myUseSSL && !keyStoreIsOptional) {
            // ssl is enabled and no key store is specified but still it's required
            throw new OCSPConfigException("No ssl key store identifier specified,key store must be specified when SSL is enabled.");
        }
		myTrustedCertificateStore = new X509CertificateStore();
		// The path must come from the responder's properties or the default properties, and
		// neither may be missing.
		if (myTrustedCertStorePath == null) {
			throw new OCSPPropertyException("No trusted certificate path specified for this responder");
		}
        
        myProxy = props.getProperty(OCSPPropertyConstants.PROP_PROXY);
        try {
            myCompareNonce = CanonicPropertiesUtil.getBooleanSetting(props, OCSPPropertyConstants.PROP_COMPARE_NONCE,
                    new Boolean(false), myLog);
        } catch (Exception e) {
            throw new OCSPConfigException(e.getMessage());
        }
        
		// Reads the trusted certificates from the directory at the path, turning an IOException
		// into an OCSPPropertyException.
		try {
            myTrustedCertificateStore.loadFromDir(new File(myTrustedCertStorePath));
        } catch (IOException ioe) {
            String msg = "Failed to load trusted certificates" + ioe.getMessage();
			throw new OCSPPropertyException(msg);
		}
	}

	public X509CertificateStore getTrustedCertsStore() {
		return myTrustedCertificateStore;
	}

	public String getId() {
		return myId;
	}

	public UriParser getUri() {
		return myUri;
	}

	public boolean signRequest() {
		return mySignRequest;
	}

  public boolean useSSL() {
    return myUseSSL;
  }

  public boolean useAIAForCertID() {
      return myUseAIAForCertID;
  }

  public String getTrustedCertStorePath() {
		return myTrustedCertStorePath;
	}

	public boolean getAllowCriticalExtensions() {
		return myAllowCriticalExtensions;
	}

	public long getMaxThisUpdateLaterThanSystemTime() {
		return myMaxThisUpdateLaterThanSystemTime;
	}

	public long getMaxNextUpdateLaterThanSystemTime() {
		return myMaxNextUpdateLaterThanSystemTime;
	}

  

	public KeyStoreSettings getOCSPSignatureKeyStoreSettings() {
		return myKeyStoreSettings;
	}

	/**
	 * Replaces the signing key store chosen in the constructor; getSignatureCertificate then reads
	 * from the new one.
	 */
	public void setOCSPSignatureKeyStoreSettings(KeyStoreSettings keyStoreSettings) {
		this.myKeyStoreSettings = keyStoreSettings;
	}

	public KeyStoreSettings getSSLKeyStoreSettings() {
		return mySSLKeyStoreSettings;
	}

	/**
	 * Returns null when no signing key store is set. It also returns null until loadKeys has run
	 * on that store.
	 */
	public X509Certificate getSignatureCertificate() throws OCSPValidationException {
		if (myKeyStoreSettings != null) {
			return myKeyStoreSettings.getSignatureCertificate();
		}
		return null;
	}
    
    /**
     * The raw proxy property, or null when the responder does not set one.
     */
    public String getProxy() {
        return myProxy;
    }

    public boolean getCompareNonce() {
        return myCompareNonce;
    }
}
