/*
 * Factory chosen for PKCS#12 file extensions; its loadEntry reads nothing from the stream and
 * returns null.
 */
package se.jalrelin.security.store;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

class P12EntryFactory extends FileEntryFactory {

    protected P12EntryFactory() { }

    public KeyStoreEntry loadEntry(InputStream is, char[] password) 
    	throws IOException, CertificateException {
    	return null;
    }
}
