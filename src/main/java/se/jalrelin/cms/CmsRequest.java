package se.jalrelin.cms;

import java.util.Vector;

import se.jalrelin.pki.CertificateRequest;

/**
 * Request for a CMS.
 */
public class CmsRequest {
    /**
     * Information about the user to get the certs issued for.
     */
    private CmsUserInfo m_ui = null;

    /**
     * Certificate requests to the cms.
     */
    private Vector m_cr = null;

    /**
     * Starts with no user info and an empty list, so getCertRequests returns an empty array, never
     * null.
     */
    public CmsRequest() {
        m_ui = null;
        m_cr = new Vector();
    }

    /**
     * Constructor allowing user information and a set of cert requests to be passed in.
     *
     * @param ui
     *            Info about the user that we are getting certificates for.
     * @param crs
     *            References to certificate requests to pass to the CMS.
     */
    public CmsRequest(CmsUserInfo ui, CertificateRequest[] crs) {
        // A null array gives an empty list. Null entries inside the array are kept as given.
        m_ui = ui;
        if (null != crs) {
            m_cr = new Vector(crs.length);
            for (int i = 0; i < crs.length; ++i)
                m_cr.addElement(crs[i]);

        } else {
            m_cr = new Vector();
        }
    }

    /**
     * Set info about the user that we are asking certificates for.
     *
     * @param ui
     *            Info about the user that we are getting certificates for.
     */
    public void setUserInfo(CmsUserInfo ui) {
        m_ui = ui;
    }

    /**
     * Get info about the user that we are asking certificates for.
     *
     * @return Info about the user that we are getting certificates for.
     */
    public CmsUserInfo getUserInfo() {
        return m_ui;
    }

    /**
     * Add a reference to a certificate request to pass to the cms.
     *
     * @param cr
     *            Cert Request.
     */
    public void addCertRequest(CertificateRequest cr) {
        // Appends as given. Duplicates and null are not filtered.
        m_cr.addElement(cr);
    }

    /**
     * Set certificate requests to pass to the CMS.
     *
     * @param crs
     *            The cert requests.
     */
    public void setCertRequests(CertificateRequest[] crs) {
        // Replaces the list instead of adding to it. Earlier requests are dropped, and null leaves
        // the list empty.
        m_cr = new Vector();
        if (null != crs) {
            for (int i = 0; i < crs.length; ++i)
                m_cr.addElement(crs[i]);
        }
    }

    /**
     * Get the certificate requests to pass to the CMS.
     *
     * @return The cert requests. A copy is performed.
     */
    public CertificateRequest[] getCertRequests() {
        // Builds a new array on every call. The request objects themselves are shared, not copied.
        CertificateRequest[] a = null;
        int cnt = m_cr.size();
        a = new CertificateRequest[cnt];
        for (int i = 0; i < cnt; ++i) {
            a[i] = (CertificateRequest) m_cr.elementAt(i);
        }
        return a;
    }
}
