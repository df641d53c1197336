package se.jalrelin.security.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * KeyStore built from certificate files; entries live only in memory, keyed by file name without
 * extension.
 */
public class DirectoryKeyStore extends KeyStoreSpi {

    protected HashMap myCerts = new HashMap();
    
    public java.security.Key engineGetKey(String alias, char[] password)
	throws NoSuchAlgorithmException, UnrecoverableKeyException {
	// TODO: operation not supported
	return null;
    }

    /**
     * Checks if the given alias exists in this keystore.
     *
     * @param alias the alias name
     *
     * @return boolean true if the alias exists, false otherwise
     */
    public boolean engineContainsAlias(String alias) {
	return myCerts.containsKey(alias);
    }

    /**
     * Returns the (alias) name of the first entry whose certificate
     * matches the given certificate, or null if no entry matches.
     *
     * @param cert the certificate to match with
     *
     * @return the alias name of the first entry with a matching
     *         certificate, or null if no such entry exists in this keystore
     */
    public String engineGetCertificateAlias(Certificate cert) {
        // HashMap order is unspecified, so with duplicate certificates the alias returned is the
        // first in hash order, not in load order.
        for (Iterator i = myCerts.keySet().iterator(); i.hasNext();) {
            String alias = (String) i.next();
            Object entry = myCerts.get(alias);
            // Entries that are not CertificateEntry instances are skipped and never match.
            if (entry instanceof CertificateEntry
                    && cert.equals(((CertificateEntry) entry).getCertificate())) return alias;
        }
        return null;
    }

    /**
     * Reads a path name (UTF-8) from the given input stream and populates
     * the KeyStore with the entries found there.
     * 
     * <p>The path can be specified in two ways:
     * <ul>
     * 	<li>A regular <i>file</i> denoted as <tt>/test/keys/my.cer</tt>. If a
     *      single such a file is given, KeyStore will contain a single
     *      certificate under the alias "my".</li>
     * 	<li>A <i>directory</i> denoted as <tt>/test/keys/</tt>. All files in the
     *      directory will be loaded and stored under the file name without
     *      its extension.</li>
     * </ul>
     */
    public void engineLoad(InputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException {
        
        StringBuffer name = new StringBuffer();
        // Every character up to end of stream becomes part of the path, including any trailing
        // newline.
        InputStreamReader reader = new InputStreamReader(stream, "UTF8");
        int i;
        while ((i = reader.read()) != -1) name.append((char) i);
	File spec = new File(name.toString());
        
        if (! spec.exists())
            throw new IOException("Directory doesn't exist: " + spec.getAbsolutePath());
        
	if (spec.isDirectory()) {
	    // Subdirectories appear in this list, but loadFile skips them, so there is no recursion.
	    File[] files = spec.listFiles();
	    for (int f = 0; f < files.length; f++) {
		loadFile(files[f], password);
	    }
	} else {
	    loadFile(spec, password);
	}
    }
    
    public void engineSetKeyEntry(java.lang.String alias, java.security.Key key, char[] password, java.security.cert.Certificate[] chain) throws KeyStoreException {
	// Only certificate entries are supported; every key-setting call fails.
	throw new KeyStoreException("KeyStore cannot contain keys");
    }
    
    public void engineSetKeyEntry(java.lang.String alias, byte[] key, java.security.cert.Certificate[] chain) throws KeyStoreException {
	throw new KeyStoreException("KeyStore cannot contain keys");
    }

    public int engineSize() {
	return myCerts.size();
    }

    /**
     * Returns the time of creation of the given key alias.
     * For certificates loaded from files, it is set to the last modification
     * time of the file.
     *
     * @param alias the alias name
     *
     * @return the creation date of the entry, or null if the alias is not in the store
     */
    public Date engineGetCreationDate(String alias) {
	// The date is the file's last-modified time for loaded entries and the insertion time for
	// entries added by engineSetCertificateEntry.
	CertificateEntry entry = (CertificateEntry)myCerts.get(alias);
	return entry == null ? null : entry.getCreationDate();
    }

    /**
     * Stores a trusted certificate under given <tt>alias</tt>.
     * This method overrides any previous entries stored under the same
     * <tt>alias</tt>. The creation date is set to the current time.
     * Nothing is written to the directory.
     *
     * @param alias   the alias name to store the certificate under
     * @param cert    the certificate to store
     *
     * @see #engineDeleteEntry
     */
    public void engineSetCertificateEntry(java.lang.String alias, java.security.cert.Certificate cert) throws KeyStoreException {
	CertificateEntry c = new CertificateEntry(cert);
	c.setCreationDate(new Date());
	// Replaces any existing entry stored under the same alias.
	myCerts.put(alias, c);
    }

    /**
     * Returns the certificate chain associated with the given alias. The 
     * certificates returned are derived from the KeyStore contents. The 
     * chain is built from a KeyStore entry specified for the <tt>alias</tt>
     * until a self-signed certificate is found. If such certificate cannot
     * be found, the chain built so far is returned.
     *
     * @return the certificate chain (ordered with the user's certificate 
     *  first and the root certificate authority last)
     */
    public java.security.cert.Certificate[] engineGetCertificateChain(java.lang.String alias) {

	Vector chain = new Vector();
	X509Certificate cert = (X509Certificate)engineGetCertificate(alias);
	if (cert == null) return null;
	chain.add(cert);
	Principal subject = cert.getSubjectDN();
	Principal issuer  = cert.getIssuerDN();

	// A self-issued certificate (subject equals issuer) ends the chain.
	while (! subject.equals(issuer)) {
	    // Finds the keystore certificate whose subject equals the current issuer.
	    cert = getCertByIssuer(issuer);
	    // If no issuer is found, the partial chain built so far is returned.
	    if (cert == null) break;
	    chain.add(cert);
	    subject = cert.getSubjectDN();
 	    issuer = cert.getIssuerDN();
	}

	return (Certificate[])chain.toArray(new Certificate[chain.size()]);
    }
    
    /**
     * Returns the certificate with the given subject DN. Searches the 
     * keyStore for certificates with matching subject DNs - can be more
     * than one.
     * 
     * @param 	dn
     * 			DN of the subject of the certificate to search for
     * @return	first found certificate with the given <tt>dn</tt> or
     * 			null if the search is unsuccessful
     */
    X509Certificate getCertByIssuer(Principal dn) {
    	
    	X509Certificate c = null;
    	X509Certificate candidate = null;
    	Iterator i = myCerts.keySet().iterator();
    	
    	// Stops at the first match; with duplicate subjects, the match returned depends on hash
    	// order.
    	while (i.hasNext() && c == null) {
    		candidate = (X509Certificate)engineGetCertificate((String) i.next());
    		if (candidate.getSubjectDN().equals(dn)) c = candidate;
    	}
    	return c;
    }

    /**
     * Return the certificate associated with the given alias. 
     *
     * @param alias the alias name
     *
     * @return the certificate of the entry, or null if the alias is not in the store
     */
    public java.security.cert.Certificate engineGetCertificate(java.lang.String alias) {
	CertificateEntry entry = (CertificateEntry)myCerts.get(alias);
	return entry == null ? null : entry.getCertificate();
    }

    /**
     * Lists all the alias names of this keystore.
     *
     * @return enumeration of the alias names
     */
    public java.util.Enumeration engineAliases() {
	// Copies the aliases, so later changes to the map do not affect the returned enumeration.
	Vector v = new Vector();
	Iterator i = myCerts.keySet().iterator();
	while (i.hasNext()) v.add(i.next());
	return v.elements();
    }

    /**
     * Stores this keystore to the given output stream.
     *
     * <p><b>NOTE: this method does not store anything. </b>
     */
    public void engineStore(java.io.OutputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException {
	// cannot store
    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     * The directory itself is not modified.
     */
    public void engineDeleteEntry(java.lang.String alias)
	throws KeyStoreException {
	// Removing an alias that is not present leaves the map unchanged.
	myCerts.remove(alias);
    }

    /**
     * Entries of this keystore are trusted certificate entries, so this
     * always returns true.
     *
     * @return true
     */
    public boolean engineIsCertificateEntry(String alias) {
	return true;
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * key entry, otherwise false. Key entries are not supported by
     * this keystore, so you would always get <tt>false</tt>
     *
     * @return false
     */
    public boolean engineIsKeyEntry(String alias) {
	return false;
    }

    /**
     * Loads a given <tt>file</tt> into the KeyStore under its name without
     * extension. The file type is determined by its extension. Anything that
     * is not a regular file is ignored.
     * @param 	file	file to load
     * @param 	password
     * 			password for all entries in the keystore 
     * @throws	NoSuchAlgorithmException
     * 			if the file extension is not recognized
     * @throws	CertificateException
     * 			if certificate or entry content cannot be decoded.
     * @throws IOException
     * 			if file cannot be found or read
     */
    protected void loadFile(File file, char[] password)
    	throws IOException, NoSuchAlgorithmException, CertificateException {

    	// Directories and other non-regular files are ignored.
    	if (! file.isFile()) return;
        
	String fileName = file.getName();
	// The type is the text after the last dot. For example, "ca.root.cer" gives type "cer" and
	// alias "ca.root".
	String fileType = fileName.substring(fileName.lastIndexOf('.') + 1);
	String alias = fileName.substring(0, fileName.lastIndexOf('.'));
	long lastModified = file.lastModified();
	// An unrecognized extension throws before the file is opened, which aborts loading the rest of
	// a directory.
	FileEntryFactory entryFactory = FileEntryFactory.getInstance(fileType);
	InputStream is = new FileInputStream(file);
	KeyStoreEntry entry = entryFactory.loadEntry(is, password);
	is.close();
	
	entry.setCreationDate(new Date(lastModified));
	// Files with the same base name share an alias. For example, "a.cer" and "a.crt" both map to
	// "a", and the one loaded later wins.
	myCerts.put(alias, entry);
    }
}
