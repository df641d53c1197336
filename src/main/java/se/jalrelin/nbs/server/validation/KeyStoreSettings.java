/*
 * Reads the settings for one key store from configuration properties, opens the store on request
 * and extracts a signing key and a signing certificate from it. The constructor reads the
 * settings, either from the whole property set or from the subset under a prefix, and rejects a
 * missing location or id. loadKeys then opens the store. It takes the password from the settings
 * or, if none is set, asks the user for it in a dialog until the store opens or the user gives
 * none. Only after that does it fill the key and certificate fields. Callers must call loadKeys
 * before getSignatureKey, getSignatureCertificate or getKeyStore return anything but null.
 */
package se.jalrelin.nbs.server.validation;

import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;
import se.jalrelin.test.TestUtil;
import se.jalrelin.util.ui.AskPassphrase;

/**
 * This class deals with pkcs 12 format key stores.<br>
 * Configuration settings contains an identifier,password,signature
 * algorithm and location.
 */
public class KeyStoreSettings {
	String myId = null;
	String myProvider = null;
	String myType = null;
	/**
	 * Null when the settings hold no password; loadKeys then fills it with the passphrase the user
	 * entered, and that value also serves as the key password.
	 */
	String myPassword = null;
	String myLocation = null;
	String mySignatureProvider = null;
	String myAlias = null;
	String myServiceID = null;
	private Logger myLog = null;
	/**
	 * Stays null until loadKeys succeeds; both load methods dereference it, so they can only run
	 * after loadKeys has loaded the store.
	 */
	KeyStore myKeyStore = null;
	PrivateKey mySignatureKey = null;
	X509Certificate mySignatureCertificate = null;

	/**
	 * With a null prefix, the per-store keys are read straight from props. The service identifier
	 * is always read from the outer props, even when a prefix is given. Provider, signature
	 * provider and type have defaults, with type defaulting to PKCS12. Location and id are
	 * required. A missing password is allowed here and is resolved later in loadKeys.
	 */
	KeyStoreSettings(CanonicProperties props, String keyStorePrefix) throws NBSConfigException {
		CanonicProperties keyStoreProps = null;
		if (keyStorePrefix != null) {
			keyStoreProps = CanonicPropertiesUtil.getSubProperties(props, keyStorePrefix);
		} else {
			keyStoreProps = props;
		}

		myServiceID = props.getProperty("service.identifier");
		myLog = MpsLogCategory.getLogger(KeyStoreSettings.class.getName());
		myProvider = keyStoreProps.getProperty(OCSPPropertyConstants.PROP_VL_KEYSTORE_PROVIDER, "Blueice");
		mySignatureProvider = keyStoreProps.getProperty(OCSPPropertyConstants.PROP_VL_KEYSTORE_SIGNATURE_PROVIDER, "IAIK");
		myType = keyStoreProps.getProperty(OCSPPropertyConstants.PROP_VL_KEYSTORE_TYPE, "PKCS12");
		myLocation = TestUtil.filterFileName(keyStoreProps.getProperty(OCSPPropertyConstants.PROP_VL_KEYSTORE_LOCATION));
		if (myLocation == null) {
			throw new NBSConfigException("No keystore location specified");
		}
		myId = keyStoreProps.getProperty(OCSPPropertyConstants.PROP_VL_KEYSTORE_ID);
		if (myId == null) {
			throw new NBSConfigException("No key store id specified");
		}
		myPassword = keyStoreProps.getProperty(OCSPPropertyConstants.PROP_VL_KEYSTORE_PASSWORD);
	}

	/**
	 * Creates the store for the configured type and provider, opens the file, loads the store and
	 * then extracts the key and the certificate. Every failure is reported as an
	 * OCSPConfigException.
	 */
	public void loadKeys() throws OCSPConfigException {
		FileInputStream in = null;
		try {
			myKeyStore = KeyStore.getInstance(myType, myProvider);
		} catch (java.security.KeyStoreException kse) {
			throw new OCSPConfigException(kse.getMessage());
		} catch (java.security.NoSuchProviderException nspe) {
			throw new OCSPConfigException(nspe.getMessage());
		}
		try {
			if (myLocation == null) {
				throw new OCSPConfigException("No key store location specified");
			}
			in = new FileInputStream(myLocation);
		} catch (Exception e) {
			throw new OCSPConfigException("Failed to load keystore specified at: " + myLocation + " error: " + e.getMessage());
		}

		// Interactive path. Each round prompts for a passphrase and tries to load with it. A wrong
		// passphrase shows an error dialog and resets the password to null, so the loop asks
		// again. A null answer is logged and ends the load with an exception. A failure inside the
		// prompt itself also ends it with an exception.
		if (myPassword == null) {
			while (true) {
				try {
					myPassword = AskPassphrase.show(myLocation);
				} catch (Throwable th) {
					throw new OCSPConfigException("No password found for: " + myLocation);
				}
				if (myPassword != null) {
					try {
						// Each attempt opens a new stream, because a failed load may already have
						// read part of the previous one.
						myKeyStore.load(new FileInputStream(myLocation), myPassword.toCharArray());
						break;
					} catch (Exception second) {
						JOptionPane.showMessageDialog(null, "Invalid passphrase or corrupt keystore", "Passphrase",
								JOptionPane.ERROR_MESSAGE);
						myPassword = null;
					}
				} else {
					OCSPConfigException configExc = new OCSPConfigException("No password found for: " + myLocation);
					handle(configExc, Priority.ERROR, myLog);
					throw configExc;
				}
			}
		} else {
			try {
				myKeyStore.load(in, myPassword.toCharArray());
			} catch (Exception e) {
				throw new OCSPConfigException("Failed to open keystore specified at: " + myLocation + " error: " + e.getMessage()
						+ ", is the specified password correct?");
			}
		}
		// The key is loaded before the certificate, and both reuse the store password. With
		// several key entries, each method picks its own last match, so the key and the
		// certificate can come from different entries.
		mySignatureKey = loadSignatureKey();
		mySignatureCertificate = loadSignatureCertificate();
	}

	/**
	 * Returns the private key of the last key entry, in alias order, that holds one. The store
	 * password is used as the key password. Returns null when no key entry yields a private key, and
	 * fails when a key can't be read with that password.
	 */
	public PrivateKey loadSignatureKey() throws OCSPConfigException {
		// private key
		PrivateKey toReturn = null;
		try {
			Enumeration aliases = myKeyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				if (myKeyStore.isKeyEntry(alias)) {
					Key key = myKeyStore.getKey(alias, myPassword.toCharArray());
					if (key instanceof PrivateKey) {
						toReturn = ((PrivateKey) key);
					}
					// certificate
				} else if (myKeyStore.isCertificateEntry(alias)) {
					Certificate cert = myKeyStore.getCertificate(alias);
				}
			}
		} catch (java.security.NoSuchAlgorithmException nsae) {
			throw new OCSPConfigException(nsae.getMessage());
		} catch (java.security.UnrecoverableKeyException ukse) {
			throw new OCSPConfigException("Failed to read the key of keystore specified at: " + myLocation + " error: " + ukse.getMessage()
					+ ", is the key password the store password?");
		} catch (java.security.KeyStoreException kse) {
			throw new OCSPConfigException(kse.getMessage());
		}
		return toReturn;
	}

	/**
	 * Walks the aliases and, for each key entry, re-encodes the first certificate of its chain as
	 * an X509Certificate; the last key entry wins. For example, with key entries a then b, b's
	 * first chain certificate is returned. A key entry with no chain fails the whole call, and a
	 * store with no key entries returns null.
	 */
	public X509Certificate loadSignatureCertificate() throws OCSPConfigException {
		// certificate
		X509Certificate toReturn = null;
		try {
			Enumeration aliases = myKeyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				if (myKeyStore.isKeyEntry(alias)) {
					Certificate[] chain = myKeyStore.getCertificateChain(alias);
					if (chain == null || chain.length == 0) {
						throw new OCSPConfigException("No signature certificate found in pkcs 12 file");
					}
					// the returned certificate will be the first one...
					toReturn = new X509Certificate(chain[0].getEncoded());
				}
			}
		} catch (java.security.cert.CertificateException ce) {
			throw new OCSPConfigException(ce.getMessage());
		} catch (java.security.KeyStoreException kse) {
			throw new OCSPConfigException(kse.getMessage());
		}
		return toReturn;
	}

	String getProvider() {
		return myProvider;
	}

	String getSignatureProvider() {
		return mySignatureProvider;
	}

	String getLocation() {
		return myLocation;
	}

	/**
	 * Returns the configured password, or the passphrase the user entered during loadKeys.
	 */
	String getPassword() {
		return myPassword;
	}

	String getType() {
		return myType;
	}

	String getAlias() {
		return myAlias;
	}

	String getId() {
		return myId;
	}

	PrivateKey getSignatureKey() {
		return mySignatureKey;
	}

	X509Certificate getSignatureCertificate() {
		return mySignatureCertificate;
	}

	KeyStore getKeyStore() {
		return myKeyStore;
	}

	/**
	 * Logs the service id together with the exception class and message at the given priority. The
	 * full stack trace is written only when debug logging is enabled.
	 */
	private void handle(Exception e, Priority priority, Logger log) {
		log.log(priority, "Service: " + myServiceID + " " + "Exception: " + e.getClass().getName() + ": " + e.getMessage());
		if (log.isDebugEnabled()) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.debug(sw.toString());
		}
	}
}
