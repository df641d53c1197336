package se.jalrelin.nbs.server.validation;

import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.File;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Vector;

import se.jalrelin.security.crlstore.CRLStore;
import se.jalrelin.security.crlstore.CRLStoreException;

class CRLValidationStore {
	protected static final String       MAPFILE_NAME = "crlmap";
	private static Hashtable            myVStores    = new Hashtable();

	protected CRLSettings               mySettings   = null;
	protected CRLStore                  myStore      = null;
	protected File                      myMapFile    = null;
	protected Vector                    myThreads    = null;


	protected CRLValidationStore() {
	}
	
	/**
	 * Initialize this instance.
	 */
	protected void init(CRLSettings settings) throws CRLException {
		mySettings = settings;
		try {
			myStore = new CRLStore();
			myStore.init(mySettings);
			myStore.load();
		} catch (CRLStoreException sex) {
			throw new CRLException(sex);
		} catch (Exception ex) {
			throw new CRLException(CRLException.C_UNSPECIFIED, "Error initializing the CRL store. " + ex.getMessage());
		}
		try {
			myThreads = new Vector();
			CRLSettingsEntry[] entries = mySettings.getCRLs();
			if (null != entries) {
				for (int i = 0; i < entries.length; i++) {
					CRLFetcher fetcher = (CRLFetcher)entries[i].getFetchClass().newInstance();
					fetcher.setName("CRLFetcher" + i);
					fetcher.init(entries[i], mySettings, this);
					myThreads.add(fetcher);
				}
			}
		} catch (CRLException crle) {
			throw crle;
		} catch (Exception ex) {
			throw new CRLException(CRLException.C_UNSPECIFIED, "Error starting fetchers. " + ex.getMessage());
		}
		for (int i = 0; i < myThreads.size(); i++) {
			((CRLFetcher)myThreads.get(i)).start();
		}
	}
    
	/**
	 * Retrieve the instance for the given service id.
	 * If the instance does not exist then it is created and initialized.
	 */
	public synchronized static CRLValidationStore getInstance(String id, CRLSettings settings) throws CRLException {
		CRLValidationStore store = (CRLValidationStore)myVStores.get(id);
		if (null == store) {
			store = new CRLValidationStore();
			store.init(settings);
			myVStores.put(id, store);
		}
		return store;
	}

	public synchronized void stop() {
		if (null == myThreads || 0 == myThreads.size()) {
			return;
		}
		while (!myThreads.isEmpty()) {
			try {
				CRLFetcher fetcher = (CRLFetcher)myThreads.remove(myThreads.size() - 1);
				fetcher.exit();
				fetcher.interrupt();
				fetcher.join(2000);
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Check if the given certificate has been revoked.
	 * @args cert certificate to check.
	 * @exception CRLException if the certificate has been revoked or no CRL is found.
	 */
	public void validateCertificate(X509Certificate cert) throws CRLException {
		try {
			X500Name name = new X500Name((Name)cert.getIssuerDN());
			X509CRL crl = myStore.findCRL(name, true);
			if (null == crl) {
				throw new CRLException(CRLException.C_NO_CRL, "No CRL found for this certificate.");
			}
			if (crl.isRevoked(cert)) {
				throw new CRLException(CRLException.C_CERT_REVOKED, "Certificate revoked.");
			}
		} catch (CRLException crle) {
			throw crle;
		} catch (CRLStoreException sex) {
			throw new CRLException(sex);
		} catch (Exception ex) {
			throw new CRLException(CRLException.C_UNSPECIFIED, "Error validating certificate. " + ex.getMessage());
		}
	}


	/**
	 * Add the given CRL to the store.
	 * To be called from the fetching task(s).
	 */
	public void addCRL(X509CRL crl, X500Name issuerName, String url) throws CRLException {
		try {
			X500Name iName = new X500Name((Name)crl.getIssuerDN());
			myStore.addCRL(crl, true);
		} catch (CRLException crle) {
			throw crle;
		} catch (CRLStoreException sex) {
			throw new CRLException(sex);
		} catch (Exception ex) {
			throw new CRLException(CRLException.C_UNSPECIFIED, "Error adding CRL to store. " + ex.getMessage());
		}
	}

	
	/**
	 * Helper method.
	 * 
	 * @param jsCRL  A Java standard X509CRL.
	 * @return A JCE X509CRL equal to jsCRL.
	 */
	static X509CRL js2IaikCRL(java.security.cert.X509CRL jsCRL) throws Exception
	{
		X509CRL iaikCRL;
		if (jsCRL instanceof X509CRL)
		{
			iaikCRL = (X509CRL) jsCRL;
		}
		else
		{
			iaikCRL = new X509CRL( jsCRL.getEncoded());
		}
		return iaikCRL;
	}

	/**
	 * Helper method.
	 * 
	 * @param jsCert  A Java standard X509Certificate.
	 * @return A JCE X509Certificate equal to jsCert.
	 * @throws Exception 
	 */
	static X509Certificate js2IaikCert(Certificate jsCert) throws Exception
	{
		X509Certificate iaikCert;
		if (jsCert instanceof X509Certificate)
		{
			iaikCert = (X509Certificate) jsCert;
		}
		else
		{
			iaikCert = new X509Certificate( jsCert.getEncoded());
		}
		return iaikCert;
	}
}
