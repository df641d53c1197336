/*
 * Holds the directory, provider and time-skew settings for the CRL store. Subclasses fill the
 * protected fields and supply getValue, and CRLStore.init calls validate() before anything reads
 * the directories.
 */
package se.jalrelin.security.crlstore;

import java.io.File;

/**
 * This class contains application settings.
 *
 */

public abstract class CRLStoreSettings
{
  protected File myTrustedStore  = null;
  protected File myLocalStore    = null;
  protected String mySecProvider = null;
  /**
   * Seconds of slack allowed when checking a CRL's next update; zero means the check uses the
   * current time with no slack.
   */
  protected int myInvalidTimeskew = 0;

  public CRLStoreSettings() {}

  public abstract String getValue(String property);

  public File getTrustedStore()
  {
    return myTrustedStore;
  }

  public File getLocalStore()
  {
    return myLocalStore;
  }

  public String getSecurityProvider()
  {
    return mySecProvider;
  }

  public int getInvalidTimeskew()
  {
    return myInvalidTimeskew;
  }

  /**
   * Checks the trusted store, then the local store, then the provider, and throws a CS_CONFIG
   * exception at the first failure; for a null directory the message ends in an empty name.
   */
  void validate()
    throws CRLStoreException
  {
    if (myTrustedStore == null
        || !myTrustedStore.exists()
        || !myTrustedStore.isDirectory()) {
        String msg = "";
        if (myTrustedStore!=null)
            msg = myTrustedStore.toString();
      msg = "The CRL store trusted CA store does not exist: "+ msg;
      throw new CRLStoreException(CRLStoreException.CS_CONFIG, msg);
    }
    if (myLocalStore == null
        || !myLocalStore.exists()
        || !myLocalStore.isDirectory()) {
        String msg = "";
        if (myLocalStore!=null)
            msg = myLocalStore.toString();
      msg = "The CRL store directory does not exist: "+ msg;
      throw new CRLStoreException(CRLStoreException.CS_CONFIG, msg);
    }
    if (mySecProvider == null
        || mySecProvider.length() < 1) {
      String msg = "The CRL store security provider is not defined.";
      throw new CRLStoreException(CRLStoreException.CS_CONFIG, msg);
    }
  }
}
