package se.jalrelin.cms;

/**
 * Property keys read by CmsCommunicator.init. The enrollment URL has no default, and a missing or
 * malformed URL fails with CONFIG. The three ssl flags default to true.
 */
interface CmsSettings {
    /**
     * Service url, https means SSL.<br>
     * The path part of this parameter is included in the HTTP POST.<br>
     * The protocol, host and port number is translated into a socket connection with the host.
     */
    static final String PARAM_ENROLL_URL = "cms.enrollmentinterface";

    /**
     * Full path to the chain file.
     */
    static final String PARAM_FETCH_CHAIN = "cms.fetchchain";

    /**
     * Directory holding the trusted SSL certificates.
     */
    static final String PARAM_TRUSTED_STORE = "cms.ssl.trustedstore";

    /**
     * Should the pkix client verify each cert?
     */
    static final String PARAM_VERIFY_CERT = "cms.ssl.verifycert";

    /**
     * Should the ssl client check for correct host names?
     */
    static final String PARAM_VERIFY_HOST = "cms.ssl.verifyhost";

    /**
     * Should we perform a handshake and check connection to the CMS on service start.
     */
    static final String PARAM_HANDSHAKE = "cms.ssl.handshakeonstartup";
}
