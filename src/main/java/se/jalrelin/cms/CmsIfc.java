package se.jalrelin.cms;

import java.util.Properties;

import se.jalrelin.pki.Certificate;
import se.jalrelin.pki.KeyAlgorithm;

/**
 * Defines a CMS and it's API.
 */
public interface CmsIfc {

    // Flags used for certifiate validation.

    /**
     * Verify certificate validity: CERT_NOT_YET_VALID, CERT_TOO_OLD.
     */
    int VERIFY_VALIDITY = (1 << 0);

    /**
     * Verify certificate signature: CERT_SIGNATURE_INVALID.
     */
    int VERIFY_SIGNATURE = (1 << 1);

    /**
     * Verify certificate revocation: CERT_REVOKED.
     */
    int VERIFY_REVOCATION = (1 << 2);

    /**
     * Verify certificate for non repudiation: CERT_NOT_NONREPUDIATION.
     */
    int VERIFY_NONREPUDIATION = (1 << 3);

    // Verification return codes.

    /**
     * All verifications succeded.
     */
    int CERT_OK = 0x00000000;

    /**
     * Certificate has not yet been verified.
     */
    int CERT_NOT_VERIFIED = 0x00000001;

    /**
     * Certificate verification failed: Certificate is not yet valid (not active). This error indicates that certificate is a
     * postdated certificate, which notBefore attribute is set to some future date.
     */
    int CERT_NOT_YET_VALID = 0x00000002;

    /**
     * Certificate verification failed: Certificate is too old (expired). This error indicates that certificate is expired and
     * its notAfter attribute is set to some date in past.
     */
    int CERT_TOO_OLD = 0x00000003;

    /**
     * Certificate verification failed: Certificate signature is invalid. This error indicates that certificate signature is
     * invalid and cannot be validated using issuer certificate.
     */
    int CERT_SIGNATURE_INVALID = 0x00000004;

    /**
     * Certificate verification failed: Certificate was revoked by issuer.
     */
    int CERT_REVOKED = 0x00000005;

    /**
     * Certificate verification failed: The certificate doesn't have non repudiation set.
     */
    int CERT_NOT_NONREPUDIATION = 0x00000006;

    /**
     * Initialize the CMS.
     *
     * @param props
     *            CMS instance specific property settings.
     * @exception CmsException
     */
    void init(Properties props) throws CmsException;

    /**
     * Get the key algorithms supported by this CMS.
     *
     * @return The algorithms.
     * @exception CmsException
     */
    KeyAlgorithm[] getKeyAlgorithms() throws CmsException;

    /**
     * Requests (a) certificate(s) to be issued to a user/component by the CMS.
     *
     * @param request
     *            The request.
     * @return The response.
     * @exception CmsException
     */
    CmsResponse requestCertificates(CmsRequest request) throws CmsException;

    /**
     * Verify a certificate.
     *
     * @param cert
     *            The certificate to verify.
     * @param verifyFlags
     *            flags stating what should be verified regarding a certificate. This paramater is a bitfield, where multiple
     *            options may be used.
     * @return A return code telling us the result of the verification.
     * @throws CmsException
     */
    int verifyCertificate(Certificate cert, int verifyFlags) throws CmsException;
}
