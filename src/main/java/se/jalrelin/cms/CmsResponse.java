package se.jalrelin.cms;

import java.util.Vector;

import se.jalrelin.pki.Certificate;

/**
 * Response from a CMS.
 */
public class CmsResponse {
    /**
     * List of the certificates obtained during a request to the CMS.
     */
    private Vector m_certs = null;

    /**
     * References to the certificates obtained during a request to a CMS.
     */
    private Vector m_refs = null;

    /**
     * Default constructor.
     */
    public CmsResponse() {
        // Both lists start empty, so the getters return empty arrays, not null.
        m_certs = new Vector();
        m_refs = new Vector();
    }

    /**
     * Add a certificate to this instance.
     *
     * @param cert
     *            Certificate to add to the instance.
     */
    public void addCertificate(Certificate cert) {
        m_certs.addElement(cert);
    }

    /**
     * Set the certificates in this instance.
     *
     * @param certs
     *            The certificates to set.
     */
    public void setCertificates(Certificate[] certs) {
        // Replaces the whole list. Earlier certificates are dropped, and null leaves it empty.
        m_certs = new Vector();
        if (null != certs) {
            for (int i = 0; i < certs.length; ++i)
                m_certs.addElement(certs[i]);
        }
    }

    /**
     * Get the certificates obtained in a certificate request to a CMS.
     *
     * @return The certificates (a copy is made).
     */
    public Certificate[] getCertificates() {
        // Builds a new array on every call. The certificate objects are shared with this response.
        Certificate[] a = null;
        int cnt = m_certs.size();
        a = new Certificate[cnt];
        for (int i = 0; i < cnt; ++i) {
            a[i] = (Certificate) m_certs.elementAt(i);
        }
        return a;
    }

    /**
     * Add a reference to a certificate.
     *
     * @param ref
     *            A reference to include.
     */
    public void addCertRef(Object ref) {
        m_refs.addElement(ref);
    }

    /**
     * Set references to certificates.
     *
     * @param refs
     *            The references to set.
     */
    public void setCertRefs(Object[] refs) {
        // Replaces the whole list. Null leaves it empty.
        m_refs = new Vector();
        if (null != refs) {
            for (int i = 0; i < refs.length; ++i)
                m_refs.addElement(refs[i]);
        }
    }

    /**
     * Get references to certificates.
     *
     * @return The references.
     */
    public Object[] getCertRefs() {
        // Returns a new Object array holding the same references.
        return m_refs.toArray();
    }
}
