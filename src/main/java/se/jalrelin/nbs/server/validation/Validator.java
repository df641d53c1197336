package se.jalrelin.nbs.server.validation;

import java.security.cert.X509Certificate;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.serverclient.ServerMessageParams;
import se.jalrelin.nbs.util.AuditFormatter;

/**
 * 
 * Maybe it would be a bit better to throw CertificateExceptions instead of
 * NBSCoreServerException...
 * 
 */
public class Validator
{
	protected Logger myLog = Logger.getLogger(Validator.class.getName());

	protected static final String VALIDATOR_CLASS_NAME = "Validator.class";
	protected static final String VALIDATOR_VALIDATE_CHAIN =
	                                         "Validator.validateChain";

	protected ValidatorIfc myValidator = null;
	protected CanonicProperties myProperties = null;
	protected boolean myDoValidation = false;
	protected boolean myValidateChain = false;


	protected Logger myAudit = Logger.getLogger("nbs.audit");
	protected String myServiceId;

	/**
	 * Subclasses may override this, and returning null turns validation off in init.
	 */
	protected String getValidatorName()
	{
		return myProperties.getProperty(VALIDATOR_CLASS_NAME, OCSPValidator.class.getName());
	}

	public void init(CanonicProperties props) throws NBSCoreServerException
	{
		myProperties = props;
		myServiceId = myProperties.getProperty("service.identifier");
		String vName = getValidatorName();
		if (null == vName)
		{
			myDoValidation = false;
			return;
		}
		else
		{
			myDoValidation = true;
		}

		try
		{
			// The named class must have a public no-argument constructor and implement
			// ValidatorIfc.
			Class c = Class.forName(vName);
			myValidator = (ValidatorIfc) c.newInstance();
			myValidator.init(myProperties);
			myLog.info("Initialized the Validator provider " + vName);
		}
		catch (NBSCoreServerException nbsEx)
		{
			myLog.error("Error initializing Validator " + vName);
			myLog.error("Details: " + nbsEx.getMessage());
			myLog.debug(MpsLogCategory.exceptionStackTrace(nbsEx));
			throw nbsEx;
		}
		catch (Exception ex)
		{
			myLog.error("Error initializing Validator " + vName);
			myLog.error("Details: " + ex.getMessage());
			myLog.debug(MpsLogCategory.exceptionStackTrace(ex));
			throw new NBSCoreServerException("Can't initialize validator");
		}

		// This is read only after the provider initialized, and only "true" in any case enables
		// chain validation.
		String v = myProperties.getProperty(VALIDATOR_VALIDATE_CHAIN, "false");
		myValidateChain = (v.equalsIgnoreCase("true")) ? true : false;
	}

	/**
	 * Requires an init that created a provider; otherwise myValidator is null.
	 */
	public void stop()
	{
		myValidator.stop();
	}

	public boolean doValidation()
	{
		return myDoValidation;
	}

	/**
	 * This method returns true if the certificate passed validation. If the
	 * certificate did not pass validation an NBSCoreServerException is
	 * thrown with the validation result as message. The result is written
	 * to the audit log.
	 *
	 * @param cert The certificate to be validated
	 * @param caCert The Issuer CA certificate of the certificate
	 * @param operation The operation name written to the audit log
	 * @return <code>true</code> if the certificate passed validation
	 */
	public boolean validate(X509Certificate cert,
	                        X509Certificate caCert, String operation)
	               throws NBSCoreServerException
	{
		// Never returns false: a rejection is written to the audit log first and then thrown with
		// code 207.
		boolean retVal = false;

		ValidationResponse resp = myValidator.validate(cert, caCert);
		retVal = resp.isEndUserOk();

		myAudit.info("Service: " + myServiceId + " Operation: "
			     + operation + " the certificate "
		        + AuditFormatter.getCertAuditString(cert) + " was validated: "
		        + retVal + " - " + resp.getString());

		
		if (! retVal)
		{
			throw new NBSCoreServerException(
			             ServerMessageParams.RESULT_CERT_REVOKED,
			             "Validation result: " + resp.getString());
		}
		
		return retVal;
	}

	public boolean validateChain(X509Certificate[] chain, String operation)
	               throws NBSCoreServerException
	{
		// The chain needs at least two entries, because chain[0] is validated against chain[1] as
		// its issuer.
		if (myValidateChain == false)
		{
			// We do not validate the CA chain
			// So we allow the run if the first Certificate CHAIN[0]
			// validated.
			return validate(chain[0],
				        chain[1],
				        operation);
		}

		// Ok, we should validate the chain...
		ValidationResponse[] respArr = myValidator.validateChain(chain);

		// Response i is audited against chain[i], so there must be no more responses than chain
		// entries. Each response is audited before the first rejection is thrown.
		for (int i=0; i < respArr.length; i++)
		{
			ValidationResponse resp = respArr[i];

			myAudit.info("Service: " + myServiceId + " Operation: "
				     + operation + " the certificate "
			        + AuditFormatter.getCertAuditString(
					         chain[i])
			        + " was validated: "
			        + resp.isEndUserOk() + " - " + resp.getString());

			if (! resp.isEndUserOk())
			{
				throw new NBSCoreServerException(
			             ServerMessageParams.RESULT_CERT_REVOKED,
			             "Validation result: " + resp.getString());
			}
		}
		return true;
	}
}
