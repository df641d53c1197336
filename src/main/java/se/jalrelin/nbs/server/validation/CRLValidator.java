package se.jalrelin.nbs.server.validation;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.security.crlstore.CRLStoreException;

/**
 * This class implements the CRL validation support module.
 * This module keeps track of all registered CRL's for each service.
 * <p>
 * A fetching thread per registered CRL will fetch the CRL from its source.
 */
public class CRLValidator implements ValidatorIfc {
	protected Logger                    myLog                = Logger.getLogger(getClass().getName());
    
	protected CRLSettings               mySettings           = null;
	protected CRLValidationStore        myValidationStore    = null;

    
	/**
	 * Initialize the CRLValidator with the provided configuration.
	 *
	 * @param cp The configuration properties for this instance.
	 */
	public void init(CanonicProperties cp) throws NBSCoreServerException {
		try {
			mySettings = new CRLSettings();
			mySettings.load(cp);
			// retrieve the instance
			String id = cp.getProperty("service.identifier");
			myValidationStore = CRLValidationStore.getInstance(id, mySettings);
		} catch (NBSCoreServerException nbsse) {
			throw nbsse;
		} catch (CRLException crle) {
			String msg = "Error initializing the CRLValidator. ";
			myLog.error(msg);
			myLog.debug(MpsLogCategory.exceptionStackTrace(crle));
			throw new CRLValidatorException(crle);
		} catch (Exception ex) {
			String msg = "Error reading configuration. ";
			myLog.error(msg);
			myLog.debug(MpsLogCategory.exceptionStackTrace(ex));
			throw new CRLValidatorException(msg + ex.getMessage());
		}
	}

    /**
     * Stop whatever is running.
     */
    public void stop() {
      	myValidationStore.stop();
    }

    
    /**
     * Check the revocation of the entire chain of certificates.
	 * 
     * @param certs The chain of certificates
     * @return Response indicates the status of the certificates.
     * @exception NBSCoreServerException on errors during validation.
     */
    public ValidationResponse[] validateChain(Certificate[] certs) throws NBSCoreServerException {
       	ValidationResponse[] rc = new CRLValidationResponse[certs.length];
       	for (int i = 0; i < certs.length; i++) {
       		rc[i] = validate(certs[i], null);
    	}
       	return rc;
    }
    
    /**
     * Check one single certificate.
     * 
     * @param cert The certificate that is checked for revocation.
     * @param issuer The certificate of the issuer.
     * @return result of the CRL validation.
     */
    public ValidationResponse validate(Certificate cert, Certificate issuer) throws NBSCoreServerException {
    	CRLValidationResponse rc = new CRLValidationResponse();
        try {
        	X509Certificate iaikCert = CRLValidationStore.js2IaikCert(cert);
        	if (myLog.isDebugEnabled() && null != cert) {
        		String subject = iaikCert.getSubjectDN().toString();
        		String issuerName = iaikCert.getIssuerDN().toString();
				myLog.debug("Checking certificate " + subject + " with issuer " + issuerName + " for revocation.");
            }
			myValidationStore.validateCertificate(iaikCert);
            rc.setResponseCode(CRLValidationResponse.OK);
            rc.setEndUserOk(true);
        } catch (CRLException crle) {
        	handleException(crle, rc);
        } catch (Exception ex) {
			String msg = "Error validating certificate. ";
			myLog.error(msg);
			myLog.debug(MpsLogCategory.exceptionStackTrace(ex));
			throw new CRLValidatorException(msg + ex.getMessage());
        }
        return rc;
    }

    
    protected void handleException(CRLException crle, CRLValidationResponse rc) throws NBSCoreServerException {
		int code = crle.getCode();
        rc.setStatus(crle.getMessage());
		switch (code) {
		case CRLException.C_CERT_REVOKED :
			myLog.debug(crle.getMessage());
			rc.setResponseCode(CRLValidationResponse.CERT_REVOKED);
			break;
		case CRLException.C_NO_CRL :
			myLog.debug(crle.getMessage());
			rc.setResponseCode(CRLValidationResponse.CRL_NOT_FOUND);
			break;
		case CRLStoreException.CS_CRL_TOO_OLD :
			myLog.debug(crle.getMessage());
			rc.setResponseCode(CRLValidationResponse.CRL_TOO_OLD);
			if (mySettings.getApproveWhenUnavailable()) {
				myLog.debug("Validation succeeded but the CRL is too old.");
				rc.setEndUserOk(true);
			}
			break;
		default :
			myLog.error(crle);
			myLog.debug(MpsLogCategory.exceptionStackTrace(crle));
			throw new CRLValidatorException(crle);
		}
	}

}
