package se.jalrelin.security.crlstore;

import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.util.ExtensionFilter;

/**
 * This class contains a method of verifying and caching crls.
 *
 */

public class CRLStore
{
  // The extension of CRL file types in the local store
  static final String CRL_EXTENSION = ".crl";

  // The log instance
  protected Logger           myLog;

  // Generates filenames for cached CRLs
  protected static CRLFilenameFactory myFilenamer;

  // The list of CRL stored in the cache
  protected Hashtable        myCrls;

  // The CRL verifier
  protected CRLVerifier      myVerifier;

  // Application settings
  protected CRLStoreSettings mySettings = null;


  static {
    // The filename factory is static, so every CRLStore shares it, along with the directory given
    // to the most recent init.
    try {
      myFilenamer = new CRLFilenameFactory();
    } catch (Exception e) {
    }
  }


  /**
   * The cache and verifier stay null until init runs, so init must be called before load, addCRL
   * or findCRL.
   */
  public CRLStore() {
    myLog = Logger.getLogger(this.getClass().getName());
    myCrls     = null;
    myVerifier = null;
  }


  /**
   * Initializes the class. Creates the local CRL store directory if
   * necessary.
   *
   * @param   settings            application configuration
   *
   * @throws  CRLStoreException  if the directory could not be set up
   */
  public void init(CRLStoreSettings settings)
    throws CRLStoreException
  {
    myLog.info("Initializing the CRL Store");

    // Each init starts with an empty cache. Call load afterwards to bring back CRLs already on
    // disc.
    myCrls = new Hashtable();
    mySettings = settings;
    // Settings are checked before anything is created, so a missing trusted store, local store or
    // provider fails here with CS_CONFIG.
    mySettings.validate();


    try {
      myFilenamer.init(mySettings.getLocalStore());
      // The verifier loads the trusted CRL signers. Any failure while setting up is reported as
      // CS_CONFIG, with the cause's message appended where one exists.
      myVerifier = new CRLVerifier();
      myVerifier.init(mySettings);
    } catch (SecurityException se) {
      String msg = "Could not create the CRL store directory.";
      myLog.error(msg);
      myLog.debug(MpsLogCategory.exceptionStackTrace(se));
      throw new CRLStoreException(CRLStoreException.CS_CONFIG, msg);
    } catch (IOException tse) {
      String msg = "Error initializing the CRLVerifier. ";
      myLog.error(msg);
      myLog.debug(MpsLogCategory.exceptionStackTrace(tse));
      throw new CRLStoreException(CRLStoreException.CS_CONFIG, msg+ tse.getMessage());
    } catch (Exception e) {
      String msg = "Error initializing the CRLStore. ";
      myLog.error(msg);
      myLog.debug(MpsLogCategory.exceptionStackTrace(e));
      throw new CRLStoreException(CRLStoreException.CS_CONFIG, msg+ e.getMessage());
    }
  }

  /**
   * Loads any already stored CRLs.
   *
   * @throws CRLStoreException  if any error occurs
   */
  public void load()
    throws CRLStoreException
  {
    String msg = null;
    try {
      // Only files ending in ".crl" are read.
      File [] files = mySettings.getLocalStore().listFiles(
        new ExtensionFilter(CRL_EXTENSION));
      CRLStoreEntry entry = null;
      FileInputStream fis = null;
      X509CRL crl = null;

      // listFiles gives null when the directory cannot be listed, and then nothing is loaded.
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          fis = new FileInputStream(files[i]);
          crl = new X509CRL(fis);
          entry = new CRLStoreEntry(crl, files[i]);
          fis.close();
          // Cached files are verified again on load. The first CRL that fails stops the whole
          // load, and files after it are not cached.
          addCRLEntry(entry, true);
        }
      }
    } catch (CRLStoreException cse) {
      myLog.error("Error loading cached CRLs.");
      myLog.debug(MpsLogCategory.exceptionStackTrace(cse));
      throw cse;
    } catch (Exception e) {
      msg = "Error loading cached CRLs. ";
      myLog.error(msg);
      myLog.debug(MpsLogCategory.exceptionStackTrace(e));
      throw new CRLStoreException(CRLStoreException.CS_STORE, msg + e.getMessage());
    }
  }

  /**
   * Verifies and stores a CRL. No duplicate CRLs from the same CA
   * are cached. Previous CRLs are overwritten and the date is updated
   * and filename is kept.
   *
   * @param   crl  the CRL to verify
   * @param   verify  if the CRL signature should be verified
   *
   * @throws  CRLStoreException  if the CRL failed to store.
   */
  public void addCRL(X509CRL crl, boolean verify)
    throws CRLStoreException
  {
    // The cache key is the string form of the issuer DN. findCRL and addCRLEntry must use the same
    // form.
    String name = crl.getIssuerDN().toString();
    CRLStoreEntry entry = null;

    // A newer CRL from the same issuer reuses the existing file, so the disc holds one file per
    // issuer. It goes into a new entry, so the cached one stays until the new CRL is verified.
    if (myCrls.containsKey(name)) {
      entry = new CRLStoreEntry(crl, ((CRLStoreEntry)myCrls.get(name)).getFilename());
    } else {
      entry = new CRLStoreEntry(crl, myFilenamer.generateFilename());
    }

    // Verification throws before anything is written, so a rejected CRL is never persisted.
    addCRLEntry(entry, verify);

    // Persist the entry on disc
    try {
      storeCRLEntry(entry);
    } catch (Exception e) {
      String msg = "Errors storing the CRL on disc. ";
      myLog.error(msg);
      myLog.debug(MpsLogCategory.exceptionStackTrace(e));
      throw new CRLStoreException(CRLStoreException.CS_STORE, msg + e.getMessage());
    }
  }

  /**
   * Finds a CRL in the internal cache. Looks up on issuer name.
   *
   * @param    name the name to find the CRL for
   * @param    checkValidity if the crl should be asserted for time validity
   */
  public X509CRL findCRL(Name name, boolean checkValidity) throws CRLStoreException
  {
    // Returns null when no CRL from that issuer is cached.
    X509CRL crl = null;
    myLog.debug(new StringBuffer().append("Looking up CRL ").append(name.toString()).toString());
    CRLStoreEntry ent = (CRLStoreEntry)myCrls.get(name.toString());
    if (ent != null) {
        crl = (X509CRL) ent.getCRL();
        // Throws CS_CRL_TOO_OLD unless the next update is later than now minus the configured
        // skew.
        if (checkValidity)
          CRLVerifier.validateCRL(crl, mySettings.getInvalidTimeskew());
    }
    return crl;
  }


  /**
   * Adds a CRLStoreEntry to the internal cache.
   *
   * @throws CRLStoreException if the CRL could not be verified.
   */
  protected void addCRLEntry(CRLStoreEntry entry, boolean verify)
    throws CRLStoreException
  {
    // Verify the CRL
    if (verify) {
      // Verification throws before the put, so an unverified CRL is cached only when verify is
      // false.
      myVerifier.verifyCRL(entry.getCRL());
    }

    // Add the entry, replacing the old one
    myCrls.put(entry.getCRL().getIssuerDN().toString(), entry);
    if (myLog.isDebugEnabled()) {
      String name = entry.getCRL().getIssuerDN().toString();
      myLog.debug("Added CRL " + name+ " to store.");
    }
  }

  /**
   * Stores a CRLStoreEntry on disc.
   *
   * @throws IOException if an I/O error occured
   * @throws GeneralSecurityException if an encoding error occured
   */
  protected void storeCRLEntry(CRLStoreEntry entry)
    throws IOException, GeneralSecurityException
  {
    // Overwrites the entry's file in full with the DER encoding.
    FileOutputStream fos = new FileOutputStream(entry.getFilename());
    fos.write(entry.getCRL().getEncoded());
    fos.close();
  }
}
