package se.jalrelin.security.store;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.PKCS8ShroudedKeyBag;
import iaik.security.provider.IAIK;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Read-only KeyStore implementation backed by a PKCS#12 structure.
 */
public class PKCS12KeyStore extends KeyStoreSpi {

  /**
   * Key entries by alias. Each value is the KeyEntry that decode builds, so lookups cast it to
   * KeyEntry.
   */
  protected HashMap  myKeyEntries = new HashMap();

  /**
   * Certificate-only entries by alias. Lookups read each value as a CertEntry.
   */
  protected HashMap  myCertEntries = new HashMap();
  
  /**
   * Verifies and decrypts the given PKCS#12 structure and stores its key with the sorted certificate chain.
   */
  protected void   decode(PKCS12 p12, char[] password) throws KeyStoreException, PKCSException, CertificateException, CertificateEncodingException, SignatureException {
    //
    // Decrypt certificates and key:
    if (null != password) {
      // Integrity is checked before anything is decrypted, so a wrong password or altered data
      // fails here. With a null password both steps are skipped and the bags stay as stored.
      if (!p12.verify(password)) {
        throw new PKCSException("Integrity validation failed");
      }
      p12.decrypt(password);
    }

    // Extract the key:
    KeyBag keyBag = p12.getKeyBag();
    // Only one key bag is read, so each decode call adds at most one key entry.
    if (null == keyBag)
      throw new KeyStoreException("PKCS#12 contains no key");
    // The shrouded bag is wrapped in KeyEntry so the private key is decrypted on getKey, with the
    // key password.
    if (keyBag instanceof PKCS8ShroudedKeyBag)
      keyBag = new KeyEntry(this, (PKCS8ShroudedKeyBag)keyBag);
    else
      throw new KeyStoreException("Unrecognized key bag type");

    // Extract the certificates:
    CertificateBag[] certs = p12.getCertificateBags();
    // At least one certificate is required, because the alias is taken from the first certificate
    // of the chain.
    if (null == certs || 0 == certs.length)
      throw new KeyStoreException("PKCS#12 containts no certificates");

    // The order of the bags in the file does not matter: setCertificates sorts them with the
    // end-entity certificate first.
    X509Certificate[] certChain = new X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++)
      certChain[i] = certs[i].getCertificate();
    ((KeyEntry)keyBag).setCertificates(certChain);

    // Save the key under the common name of its certificate:
    String id = null;

    // After sorting, index 0 holds the end-entity certificate, and its subject common name becomes
    // the alias.
    X509Certificate ownCert = ((KeyEntry)keyBag).getChain()[0];
    // A subject name that cannot be parsed is ignored, and the alias falls back to "key".
    try {
      RFC2253NameParser parser = new RFC2253NameParser(ownCert.getSubjectDN().getName());
      id = parser.parse().getRDN(ObjectID.commonName);
    } catch (RFC2253NameParserException rfc2253npex) {
    }

    if (null == id)
      id = "key";
    // Clashing aliases get a numeric suffix starting at 2. A second "alice" becomes "alice-2" and
    // a third becomes "alice-3".
    if (myKeyEntries.containsKey(id)) {
      int sub = 2;

      while (myKeyEntries.containsKey(id + "-" + sub))
        sub++;

      id += "-" + sub;
    }

    // keyBag now refers to the KeyEntry wrapper, so that is what gets stored.
    myKeyEntries.put(id, keyBag);
  }

  /**
   * Returns an enumeration of the alias names of this KeyStore
   *
   * @return an enumeration of the alias names of this KeyStore
   */
  public Enumeration engineAliases() {
    Set as = myKeyEntries.keySet();  as.addAll(myCertEntries.keySet());
    // The aliases are copied into a new Vector, so the returned enumeration does not change when
    // the maps do.
    Vector avec = new Vector();
    for (Iterator it=as.iterator(); it.hasNext(); ) {
      avec.add(it.next());
    }
    return (avec.elements());
  }

  /**
   * Returns true if the given alias is a name of an entry in this KeyStore
   *
   * @param alias the alias name
   * @return true if the given alias is a name of an entry in this KeyStore, false otherwise
   */
  public boolean engineContainsAlias(String alias) {
    return (myKeyEntries.containsKey(alias) || myCertEntries.containsKey(alias));
  }

  /**
   * Not supported, the keystore is read-only.
   *
   * @param alias the alias
   * @exception KeyStoreException always
   */
  public void engineDeleteEntry(String alias) throws KeyStoreException {
    throw new KeyStoreException("Keystore is read-only");
  }

  /**
   * Returns the (first) certificate associated with the given alias
   *
   * @param alias
   * @return The (first) certificate associated with the given alias,
   *         or null if the given alias can not be found
   */
  public Certificate engineGetCertificate(String alias) {
    X509Certificate cert = null;

    // Certificate entries are checked before key entries. For a key entry the end-entity
    // certificate is returned.
    if (myCertEntries.containsKey(alias))
      cert = ((CertEntry)myCertEntries.get(alias)).getCertificate();
    else if (myKeyEntries.containsKey(alias))
      cert = ((KeyEntry)myKeyEntries.get(alias)).getChain()[0];

    return (cert);
  }

  /**
   * Returns the first alias associated with the given certificate
   *
   * @param cert the certificate
   * @return the first alias associated with the given certificate
   */
  public String engineGetCertificateAlias(Certificate cert) {
    String alias = null;

    // Key entries are searched first, and only their end-entity certificate is compared. HashMap
    // order is unspecified, so if several entries match, which one is "first" is not fixed.
    Iterator it = myKeyEntries.keySet().iterator();
    while (null == alias && it.hasNext()) {
      String candidate = (String)it.next();
      if (((KeyEntry)myKeyEntries.get(candidate)).getChain()[0].equals(cert))
        alias = candidate;
    }

    if (null == alias && myCertEntries.containsValue(cert)) {
      it = myCertEntries.keySet().iterator();
      while (null == alias && it.hasNext()) {
        String candidate = (String)it.next();
        if (cert.equals(myCertEntries.get(candidate)))
          alias = candidate;
      }
    }

    return (alias);
  }

  /**
   * Returns a certificate chain associated with the given alias
   *
   * @param alias
   * @return A certificate chain associated with the given alias,
   *         or null if the given alias can not be found
   */
  public Certificate[] engineGetCertificateChain(String alias) {
    X509Certificate[] chain = null;

    // Only key entries have chains. Certificate entries and unknown aliases give null.
    if (myKeyEntries.containsKey(alias))
      chain = ((KeyEntry)myKeyEntries.get(alias)).getChain();

    return (chain);
  }

  /**
   * Returns the creation date of the entry identified by the given alias
   *
   * @param alias
   * @return null
   */
  public Date engineGetCreationDate(String alias) {
		// Creation dates are not recorded, so this is always null.
		return (null);
  }

  /**
   * Returns the key associated with the given alias, using the given password to recover it
   *
   * @param alias the alias name
   * @param password
   * @return The key associated with the given alias, using the given password to recover it
   */
  public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    PrivateKey key = null;

    // An unknown alias gives null rather than an exception.
    if (myKeyEntries.containsKey(alias)) {
      KeyEntry entry = (KeyEntry)myKeyEntries.get(alias);
      try {
        key = entry.getKey(password);
      } catch (GeneralSecurityException genex) {
        // Any failure to recover the key, such as a wrong password, becomes
        // UnrecoverableKeyException. Only the message is carried over.
        throw new UnrecoverableKeyException(genex.getMessage());
      }
    }

    return (key);
  }

  /**
   * Returns true if the given alias names a certificate entry
   *
   * @param alias the alias
   * @return true if the given alias names a certificate entry, false otherwise
   */
  public boolean engineIsCertificateEntry(String alias) {
    return (myCertEntries.containsKey(alias));
  }


  /**
   * Returns true if the given alias names a key entry
   *
   * @param alias the alias
   * @return true if the given alias names a key entry, false otherwise
   */
  public boolean engineIsKeyEntry(String alias) {
    return (myKeyEntries.containsKey(alias));
  }

  /**
   * Loads the keystore from the given input stream
   *
   * @param stream the input stream from which the keystore is loaded
   * @param password the password used to check the integrity of the keystore
   * @exception IOException if the keystore cannot be loaded
   * @exception NoSuchAlgorithmException if the algorithm used to check the integrity of the keystore cannot be found
   * @exception CertificateException if any of the certificates included in the keystore data could not be loaded
   */
  public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {

    // Library exceptions are mapped to the exception types that engineLoad declares. The stream is
    // not closed here; the caller owns it.
    try {
      PKCS12 p12 = new PKCS12(DerCoder.decode(stream));
      // The maps are not cleared, so a second load adds to the existing entries, and alias
      // suffixes keep them apart.
      decode(p12, password);
    } catch (CodingException cex) {
      throw new IOException("ASN.1 coding error: " + cex.getMessage());
    } catch (PKCSParsingException ppex) {
      throw new IOException("PKCS parsing error: " + ppex.getMessage());
    } catch (PKCSException pex) {
      throw new IOException("PKCS error: " + pex.getMessage());
    } catch (SignatureException sigex) {
      throw new CertificateException("Signature error: " + sigex.getMessage());
    } catch (KeyStoreException ksex) {
      throw new IOException("KeyStore error: " + ksex.getMessage());
    }
  }

  /**
   * Not supported, the keystore is read-only.
   *
   * @param alias the alias name
   * @param cert the certificate
   */
  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
    throw new KeyStoreException("Keystore is read-only");
  }

  /** Not supported, the keystore is read-only. */
  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
    throw new KeyStoreException("Keystore is read-only");
  }

  /** Not supported, the keystore is read-only. */
  public void engineSetKeyEntry(String alias, byte[] encodedKey, Certificate[] chain) throws KeyStoreException {
    throw new KeyStoreException("Keystore is read-only");
  }

  /** Returns the number of entries in this KeyStore. */
  public int engineSize() {
    return (myKeyEntries.size()+myCertEntries.size());
  }

  /** Not supported, the keystore is read-only. */
  public void engineStore(OutputStream outStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    throw new IOException("Keystore is read-only");
  }

  /** Test program */
  public static void main(String[] args) throws Exception {
	  IAIK.addAsProvider();
    String keystoreFile = args[0];
    // The second argument is the key password, used for every key entry.
    char[] keyPass = args[1].toCharArray();
    // The optional third argument is the store password. If it is omitted, null is passed and the
    // integrity check and decryption are skipped.
    char[] keystorePass = ((args.length > 2) ? args[2].toCharArray() : null);

    FileInputStream fis = new FileInputStream(keystoreFile);
    PKCS12KeyStore pks = new PKCS12KeyStore();
    pks.engineLoad(fis, keystorePass);
    fis.close();

    for (Enumeration aliases=pks.engineAliases(); aliases.hasMoreElements(); ) {
      String alias = (String)aliases.nextElement();
      if (pks.engineIsKeyEntry(alias)) {
        System.out.println("KeyEntry \"" + alias + "\" {");
        System.out.println("\tKey: " + pks.engineGetKey(alias, keyPass));
        Certificate[] chain = pks.engineGetCertificateChain(alias);
        // Key entries always have a chain, because decode rejects a PKCS#12 without certificates.
        for (int i = 0; i < chain.length; i++)
          System.out.println("\tCert #" + i + ": " + chain[i].toString());
        System.out.println("}");
      } else {
        System.out.println("CertEntry \"" + alias + "\" {");
        Certificate cert = pks.engineGetCertificate(alias);
        System.out.println("\t" + cert.toString());
        System.out.println("}");
      }
    }
  }

  /**
   * Holds the single certificate of a certificate-only alias.
   */
  protected class CertEntry  {
    protected X509Certificate myCert;

    public CertEntry(X509Certificate cert) { myCert = cert; }

    public X509Certificate getCertificate() { return (myCert); }
  }

  /**
   * Shrouded key bag holding the lazily decrypted private key and its sorted certificate chain.
   */
  protected static class KeyEntry extends PKCS8ShroudedKeyBag {
    /**
     * Stays null until the first successful getKey, then caches the key.
     */
    protected PrivateKey       myDecryptedKey;

    protected X509Certificate[] myChain;
    
    private final PKCS12KeyStore keyStore;

    public KeyEntry(PKCS12KeyStore keyStore, PKCS8ShroudedKeyBag skey) { 
      super(skey); 
      this.keyStore = keyStore;
      myDecryptedKey = null;
      myChain = null; 
    }

    public X509Certificate[] getChain() { return (myChain); }
    
    public PrivateKey getKey(char[] password) throws GeneralSecurityException, NoSuchAlgorithmException {
      // Every call decrypts with the given password, so a wrong one fails even after the key has
      // been cached.
      super.decrypt(password);
      if (null == myDecryptedKey) {
        myDecryptedKey = super.getPrivateKey();
      }
      return(myDecryptedKey);
    }

    /**
     * The chain is stored sorted, end-entity first and top certificate last.
     */
    public void setCertificates(X509Certificate[] chain) throws CertificateEncodingException, CertificateException, SignatureException, KeyStoreException {
      myChain = sortChain(chain);
    }
    
    /**
     * This is the same algorithm as X509CertificateStore.sortChain; see the comments there.
     */
    protected X509Certificate[] sortChain(X509Certificate[] chain) throws CertificateEncodingException, CertificateException, SignatureException, KeyStoreException {
      X509Certificate[] sortedChain = new X509Certificate[chain.length];
      
      X509CertificateStore workStore  = new X509CertificateStore();    //< Store containing all certs from chain
      X509CertificateStore sortStore  = new X509CertificateStore();    //< Sorted certificate store
     
      // Add all certificates to unsorted store:
      for (int i = 0; i < chain.length; i++)
        workStore.add(chain[i]);
      
      // Find all the certificates in the store, starting from the last:
      for (int i = sortedChain.length-1; i >= 0; i--) {
        boolean full = false;
        // allCerts returns a copy, so removing certificates from workStore inside this loop is
        // allowed.
        for (Iterator it = workStore.allCerts().iterator(); !full && it.hasNext(); ) {
          X509Certificate cert = (X509Certificate)it.next();
          X509Certificate issuer = workStore.findIssuer(cert, false);
          full = (null == issuer || (i == sortedChain.length-1 && issuer.equals(cert)));       // Issuer no longer in the work store, or self-signed root
          if (full) {
            if (i < sortedChain.length-1 && !sortStore.findIssuer(cert, false).equals(sortedChain[i+1]))
              throw new KeyStoreException("Multiple top-level certificates in chain");
            sortedChain[i] = cert;
            workStore.remove(cert);
            sortStore.add(cert);
          }
        }
        
        if (!full)
          throw new KeyStoreException("Gaps in chain");
      }
      
      return(sortedChain);
    }
  }
};
