package se.jalrelin.security.crlstore;

import java.io.File;
import java.security.Principal;
import java.security.cert.X509CRL;

/**
 * Helper class holding a entry in the CRL store.
 *
 */

class CRLStoreEntry {
  protected File      myFilename;
  protected X509CRL   myCrl;
  protected Principal myName;


  /**
   * Constructor specifying a CRL.
   *
   * @param   crl       the CRL
   * @param   filename  the filename to use for this CRL
   */
  public CRLStoreEntry(X509CRL crl, File filename)
  {
    myFilename = filename;
    myCrl      = crl;
    // The issuer principal is fixed here. setCRL does not update it, so equals keeps comparing by
    // the original issuer.
    myName     = crl.getIssuerDN();
  }


  /**
   * Constructor specifying just the principal name. For lookups only.
   *
   * @param   name the issuer name of the CRL
   */
  CRLStoreEntry(Principal name)
  {
    // Entries built this way have no CRL or file, so getCRL and getFilename return null.
    myName = name;
  }


  /**
   * Overrides Object.equals
   */
  public boolean equals(Object o)
  {
    // Two entries are equal when their issuer principals are equal, whatever their CRL or file.
    CRLStoreEntry other = (CRLStoreEntry)o;
    return myName.equals(other.getName());
  }


  /**
   * Returns the CRL of this entry.
   */
  public X509CRL getCRL()
  {
    return myCrl;
  }


  public void setCRL(X509CRL crl)
  {
    myCrl = crl;
  }


  /**
   * Returns the file of the CRL.
   */
  public File getFilename()
  {
    return myFilename;
  }


  /**
   * Returns the name used to store this CRL.
   */
  public Principal getName()
  {
    return myName;
  }
}
