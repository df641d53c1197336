package se.jalrelin.security.store;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Generates the matching entry factory for a file by its extension.
 */
abstract class FileEntryFactory {

    /**
     * Certificate extensions supported by this provider
     */
    protected static final String[] x509extensions = 
    	{"crt", "cer", "cert", "x509"};

    /**
     * PKCS#12 extensions supported by this provider
     */
    protected static final String[] p12extensions = 
    	{"p12", "pkcs12", "pfx"};

    protected FileEntryFactory() { }

    /**
     * Extensions are matched exactly and case-sensitively: "cer" matches but "CER" does not. The
     * X.509 list is checked before the PKCS#12 list, and every call returns a new factory.
     */
    public static FileEntryFactory getInstance(String extension) 
    	throws NoSuchAlgorithmException {
    	
    	// check if extension is an X.509 certificate extension
    	for (int i = 0; i < x509extensions.length; i++) {
    		if (x509extensions[i].equals(extension)) return new X509EntryFactory();
    	}

    	// check if extension is a PKCS#12 extension
    	for (int i = 0; i < p12extensions.length; i++) {
    		if (p12extensions[i].equals(extension)) return new P12EntryFactory();
    	}

    	// extension not recognized - throw exception
    	throw new NoSuchAlgorithmException("Unrecognized extension: " + extension);
    }

    /**
     * Loads a KeyStoreEntry from stream.
     */
    public abstract KeyStoreEntry loadEntry(InputStream is, char[] password) 
    	throws IOException, CertificateException;
}
