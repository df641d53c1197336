/*
 * Keystore entry that holds one certificate along with the creation date inherited from
 * KeyStoreEntry; the constructor stores the certificate through the setter.
 */
package se.jalrelin.security.store;

import java.security.cert.Certificate;

class CertificateEntry extends KeyStoreEntry {

    protected Certificate myCert;

    public CertificateEntry(Certificate cert) {
    	setCertificate(cert);
    }

    public Certificate getCertificate() {
        return myCert;
    }
    
    public void setCertificate(Certificate cert) {
        myCert = cert;
    }
}
