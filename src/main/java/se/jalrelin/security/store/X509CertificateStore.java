package se.jalrelin.security.store;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.utils.CryptoUtils;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A class for storing X.509 certificates as trusted.
 */
public class X509CertificateStore 
{
  /**
   * Written as the first field of the store file, and required on decode.
   */
  protected static final int VERSION_1  = 0;
  
  /**
   * Maps getKey(cert) to the certificate. Adding a certificate with the same encoding again leaves
   * a single entry.
   */
  protected Hashtable myCertificates = new Hashtable();
  
  /**
   * Converts any X509Certificate to the IAIK form through its encoding, so its extensions can be
   * read.
   */
  public X509Certificate findIssuer(X509Certificate cert, boolean verify) throws SignatureException, CertificateException {
    iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
    return(findIssuer(iaikCert, verify));
  }
  
  /** 
   *  Find the issuer of the given certificate in this store
   *
   *  @param cert The certificate to find the issuer of
   *  @param verify If <code>true</code> verify the signature on <code>cert</code>
   */
  public X509Certificate findIssuer(iaik.x509.X509Certificate cert, boolean verify) 
    throws SignatureException, CertificateException 
  {
    // A self-signed certificate that is in the store is returned as its own issuer.
    try {
      // Get authKeyID from certificate:
      AuthorityKeyIdentifier authKeyID = (AuthorityKeyIdentifier)cert.getExtension(AuthorityKeyIdentifier.oid);
      // The issuer name is compared as DER bytes. Names that are equal but encoded differently do
      // not match.
      byte[] issuerDN = ((Name)cert.getIssuerDN()).getEncoded();
      
      // Search for matching certificate:
      iaik.x509.X509Certificate issuer = null;
      boolean found = false;
      // The first match wins, and Hashtable order is unspecified. When both key identifiers exist,
      // the names are not compared at all. Certificates of other providers are read in IAIK form.
      for (Iterator it = allCerts().iterator(); it.hasNext(); ) {
        issuer = new iaik.x509.X509Certificate(((X509Certificate)it.next()).getEncoded());
        // get subjectKeyID from certificate:
        SubjectKeyIdentifier subjKeyID = (SubjectKeyIdentifier)issuer.getExtension(SubjectKeyIdentifier.oid);
        
        // Check which method to use:
        if (null != authKeyID && null != subjKeyID) {
          // Check authKeyID / subjKeyID:
          if (CryptoUtils.equalsBlock(authKeyID.getKeyIdentifier(), subjKeyID.get())) {
            found = true;
            break;
          }
        } else {
          // Key identifiers not available, check issuer name:
          if (CryptoUtils.equalsBlock(((Name)issuer.getSubjectDN()).getEncoded(), issuerDN)) {
            found = true;
            break;
          }
        }
      }
      
      // If certificate found, check signature if verify is true:
      if (found) {
        // Verification runs only when asked. A bad signature throws instead of returning null.
        if (verify)
          cert.verify(issuer.getPublicKey());
      } else
        issuer = null;

      return(issuer);
    } catch (X509ExtensionInitException x509extex) {
      // Extension and algorithm failures are narrowed to the two exception types this method
      // declares.
      throw new CertificateException(x509extex.getMessage());
    } catch (NoSuchAlgorithmException nsaex) {
      throw new SignatureException(nsaex.getMessage());
    } catch (InvalidKeyException invkex) {
      throw new SignatureException(invkex.getMessage());
    } catch (NoSuchProviderException nspex) {
      throw new SignatureException(nspex.getMessage());
    }
  }
  
  /**
   * Takes a certificate chain in random order and sorts it by issuer.
   * The end-entity certificate is first and the root certificate last
   * in the returned chain.
   */
  public static X509Certificate[] sortChain(X509Certificate[] chain) 
      throws CertificateEncodingException, CertificateException, SignatureException, KeyStoreException 
  {
    // The chain is filled from the last slot toward the first. Example with A the leaf, B the
    // intermediate and C the root, given as [A, C, B]: C goes to slot 2, B to slot 1, A to slot 0,
    // giving [A, B, C].
    X509Certificate[] sortedChain = new X509Certificate[chain.length];

    // Duplicate certificates collapse to one entry here. A chain with a repeated certificate
    // therefore leaves too few certificates for the slots and fails with "Gaps in chain".
    X509CertificateStore workStore  = new X509CertificateStore();    //< Store containing all certs from chain
    X509CertificateStore sortStore  = new X509CertificateStore();    //< Sorted certificate store

    // Add all certificates to unsorted store:
    for (int i = 0; i < chain.length; i++)
      workStore.add(chain[i]);

    // Find all the certificates in the store, starting from the last:
    for (int i = sortedChain.length-1; i >= 0; i--) {
      boolean full = false;
      // allCerts returns a copy, so workStore.remove inside this loop is allowed.
      for (Iterator it = workStore.allCerts().iterator(); !full && it.hasNext(); ) {
        X509Certificate cert = (X509Certificate)it.next();
        X509Certificate issuer = workStore.findIssuer(cert, false);
        // In the last slot a self-signed certificate qualifies. In every other slot the chosen
        // certificate's issuer must already have been moved out of workStore.
        full = (null == issuer || (i == sortedChain.length-1 && issuer.equals(cert)));       // Issuer no longer in the work store, or self-signed root
        if (full) {
          // The issuer found among the placed certificates must be exactly the one in the next
          // slot. Otherwise the chain has more than one top.
          if (i < sortedChain.length-1 && !sortStore.findIssuer(cert, false).equals(sortedChain[i+1]))
            throw new KeyStoreException("Multiple top-level certificates in chain");
          sortedChain[i] = cert;
          // Moving the certificate lets its subject qualify in the next round.
          workStore.remove(cert);
          sortStore.add(cert);
        }
      }

      // No slot candidate means every remaining certificate still has an issuer among the
      // remaining ones.
      if (!full)
        throw new KeyStoreException("Gaps in chain");
    }

    return(sortedChain);
  }

  /** Returns <code>true</code> if all the certificates in this store contain issuers in the store 
   *  (including self-signed certificates) and all signatures are valid
   */
  public boolean verifyStore() {
    // Stops at the first failure. An empty store counts as verified. A root passes only if it is
    // self-signed.
    boolean ok = true;
    
    // Walk all certificates:
    for (Enumeration e = myCertificates.elements(); ok && e.hasMoreElements(); ) {
      try {
        // Any exception makes the result false.
        X509Certificate cert = (X509Certificate)e.nextElement();
        X509Certificate issuer = findIssuer(cert, true);
        ok = (null != issuer);
      } catch (Exception ex) {
        ok = false;
      }
    }
    
    return(ok);
  }
  
  public void add(X509Certificate cert) throws CertificateEncodingException {
    myCertificates.put(getKey(cert), cert);
  }
  
  /** Add a Vector of certificates to the store */
  public void addVector(Vector certvec) throws CertificateEncodingException {
    for (Iterator it = certvec.iterator(); it.hasNext(); ) {
      X509Certificate cert = (X509Certificate)it.next();
      myCertificates.put(getKey(cert), cert);
    }
  }
  
  public void remove(X509Certificate cert) throws CertificateEncodingException {
    myCertificates.remove(getKey(cert));
  }
  
  public boolean isTrusted(X509Certificate cert) throws CertificateEncodingException {
    // Membership is by exact encoding, not by name.
    return(null != myCertificates.get(getKey(cert)));
  }
  
  /** Returns a <code>Vector</code> of all certificates in the store */
  public Vector allCerts() {
    // A fresh Vector is built each time, so callers may change the store while iterating it.
    Vector certvec = new Vector();
    for (Enumeration e = myCertificates.keys(); e.hasMoreElements(); ) 
      certvec.add(myCertificates.get(e.nextElement()));
    return(certvec);
  }

  /** Creates a key from the given certificate */
  protected String getKey(X509Certificate cert) throws CertificateEncodingException {
    String key = null;
    
    try {
      // The key is the SHA-1 digest of the DER encoding. If SHA1 is unavailable the key is null,
      // and Hashtable rejects it with NullPointerException.
      MessageDigest sha1 = MessageDigest.getInstance("SHA1");
      
      byte[] certdata = cert.getEncoded();
      byte[] digest = sha1.digest(certdata);
      key = new String(digest);
    } catch (NoSuchAlgorithmException nsaex) {
    }
    
    return(key);
  }
  
  /** Encode certificate file
   *
   *  X509CertStore ::= SEQUENCE {
   *      version   INTEGER,
   *      certs     SEQUENCE OF Certificate
   *  }
   */
  protected byte[] encodeFile() throws CodingException, CertificateEncodingException {
    // Each certificate is written as its own encoding, whatever its provider. The output order
    // follows the Hashtable.
    SEQUENCE certList = new SEQUENCE();  
    for (Enumeration e = myCertificates.keys(); e.hasMoreElements(); ) 
      certList.addComponent(DerCoder.decode(((X509Certificate)myCertificates.get(e.nextElement())).getEncoded()));
    
    SEQUENCE realCertList = new SEQUENCE();
    realCertList.addComponent(new INTEGER(VERSION_1));
    realCertList.addComponent(certList);
    
    return(DerCoder.encode(realCertList));
  }
  
  /** Decode certificate file */
  protected void decodeFile(InputStream inStream) throws CertificateException, IOException, CodingException {
    SEQUENCE certList = (SEQUENCE)DerCoder.decode(inStream);
    // Component 0 is the version, and it must equal VERSION_1. Component 1 is the certificate
    // list.
    if (((BigInteger)((INTEGER)certList.getComponentAt(0)).getValue()).intValue() != VERSION_1)
      throw new CodingException("Bad store file version");
    
    SEQUENCE certListList = (SEQUENCE)certList.getComponentAt(1);
    int length = certListList.countComponents();
    for (int i = 0; i < length; i++) {
      ASN1Object obj = certListList.getComponentAt(i);
      // Each component is re-encoded to DER to build a certificate.
      iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(DerCoder.encode(obj));
      myCertificates.put(getKey(cert), cert);
    }
  }
  
  /** Decode certificate directory */
  protected void decodeDir(File[] list) throws IOException {
    for (int i = 0; i < list.length; i++) {
      try {
        // Entries that are not files, and files that do not parse as certificates, are skipped.
        if (list[i].isFile()) {
          iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(new FileInputStream(list[i]));
          myCertificates.put(getKey(cert), cert);
        }
      } catch (CertificateException certex) {
        // Ignore certificates that cannot be loaded
      }
    }
  }
  
  /** Load certificate store from a file */
  public void loadFromFile(InputStream inStream) throws IOException {
    try {
      decodeFile(inStream);
    } catch (Exception ex) {
      // Every failure is reported as IOException carrying only the original message.
      throw new IOException(ex.getMessage());
    }
  }
  
  /** Load certificate store from a directory */
  public void loadFromDir(File dir) throws IOException {
    // If the path is not a directory, the method returns and the store is unchanged.
    if (!dir.isDirectory()) 
      return;
    
    File[] list = dir.listFiles();
    try {
      decodeDir(list);
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }
  
  /** Save certificate store to a file */
  public void saveToFile(OutputStream outStream) throws IOException {
    try {
      outStream.write(encodeFile());
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }
  
  /** Saving to a directory is not implemented; does nothing */
  public void saveToDir(File dir) throws IOException {
  }
  
  /** Test program */
  public static void main(String[] args) {
    try {
      // The arguments are the operation, the store file or directory, and an optional certificate
      // file.
      if (args.length < 2)
        throw new Exception("Parameters must be <oper> <storefile> <cert>");
      
      Security.addProvider(new IAIK());
      
      X509CertificateStore store = new X509CertificateStore();
      
      String storefile  = args[1];
      String certfile   = ((args.length > 2) ? args[2] : null);
      File   sFile = new File(storefile);
      // A directory is loaded file by file. A missing file is created empty, and an empty file is
      // not parsed.
      if (sFile.isDirectory()) {
        store.loadFromDir(sFile);
      } else if (!sFile.exists()) {
        sFile.createNewFile();
      } else if (sFile.length() > 0) {
        FileInputStream fis = new FileInputStream(sFile);
        store.loadFromFile(fis);
        fis.close();
      }
      // Verification runs on the store as loaded, before the operation is applied.
      System.out.println("Store verified: " + store.verifyStore());
      
      FileInputStream fis = null;
      if (null != certfile)
        fis = new FileInputStream(new File(certfile));
      
      if (args[0].equalsIgnoreCase("add") && null != fis) {
        store.add(new iaik.x509.X509Certificate(fis));
      } else if (args[0].equalsIgnoreCase("verify")) {
        iaik.x509.X509Certificate toVerify = new iaik.x509.X509Certificate(fis);
        X509Certificate issuer = store.findIssuer(toVerify, true);
        System.out.println("Issuer is: " + issuer.toString());
      } else if (args[0].equalsIgnoreCase("remove")) {
        
      }
      if (null != fis)
        fis.close();
      
      store.saveToFile(new FileOutputStream(sFile));
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      ex.printStackTrace();
    }
  }

}
