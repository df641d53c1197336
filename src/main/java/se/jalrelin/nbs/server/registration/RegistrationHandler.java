package se.jalrelin.nbs.server.registration;

import iaik.x509.X509Certificate;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.cms.CmsException;
import se.jalrelin.cms.CmsIfc;
import se.jalrelin.cms.CmsProvider;
import se.jalrelin.cms.CmsRequest;
import se.jalrelin.cms.CmsUserAttribute;
import se.jalrelin.cms.CmsUserInfo;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.KeyPolicy;
import se.jalrelin.nbs.asn1.MessageBody;
import se.jalrelin.nbs.asn1.RegistrationFinishRequest;
import se.jalrelin.nbs.asn1.RegistrationStartRequest;
import se.jalrelin.nbs.asn1.RegistrationStartResponse;
import se.jalrelin.nbs.asn1.UserAndSecretInfo;
import se.jalrelin.nbs.asn1.UserAndSecretMethod;
import se.jalrelin.nbs.server.AppLogicModuleIfc;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.server.keypolicy.KeyPolicyModule;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.pki.Certificate;
import se.jalrelin.pki.CertificateRequest;
import se.jalrelin.pki.PKCS10;

/**
 * Serves the registration operation. create sends the service's key policies and asks for user
 * name and secret. handle passes the client's PKCS#10 requests with that user name and secret to
 * the CMS and sends the issued certificates to the client. createFinish sends certificates the
 * caller already holds (message parameter 5). A service without cms.enrollmentinterface does not
 * use registration; its handler stays uninitialized.
 */
public class RegistrationHandler implements AppLogicModuleIfc
{
	protected Logger myLog   = Logger.getLogger(getClass().getName());
	protected Logger myAudit = Logger.getLogger("nbs.audit");

	// The key policies sent in the registration start request
	protected KeyPolicyModule myKeyPolicyModule = null;

	// The CMS issuing the certificates
	protected CmsIfc myCms = null;

	protected String myServiceId = null;

	/**
	 * Reads the key policies (keypolicies.N.keypolicy.*) and sets up the CMS (cms.*).
	 */
	public void init(CanonicProperties aProps) throws NBSCoreServerException
	{
		myServiceId = aProps.getProperty("service.identifier");

		if (aProps.getProperty("cms.enrollmentinterface") == null)
		{
			myLog.info("Service: " + myServiceId + " Not using registration. Registration handler not initialized.");
			return;
		}

		// The key infos come from the configured policies, not from the CMS.
		myKeyPolicyModule = new KeyPolicyModule();
		myKeyPolicyModule.init(aProps, null);
		if (myKeyPolicyModule.getKeyPolicies() == null)
		{
			throw new NBSConfigException("No key policies defined for registration in service " + myServiceId);
		}

		myCms = new CmsProvider();
		try
		{
			myCms.init(aProps);
		}
		catch (CmsException e)
		{
			throw new NBSConfigException(e.getMessage());
		}
	}

	public void stop()
	{
	}

	/**
	 * Creates a registration start request with the key policies, asking for user name and
	 * secret.
	 */
	public MessageBody create(ServerMessage aMessage) throws NBSCoreServerException
	{
		Vector policies = myKeyPolicyModule.getKeyPolicies();
		return new RegistrationStartRequest((KeyPolicy[])policies.toArray(new KeyPolicy[policies.size()]),
			new UserAndSecretMethod());
	}

	/**
	 * Asks the CMS for certificates for the PKCS#10 requests of the RegistrationStartResponse and
	 * returns a registration finish request carrying them.
	 * @exception NBSCoreServerException If no certificates were issued (203, 204, 213)
	 */
	public MessageBody handle(MessageBody aAppMessageBody, ServerMessage aMessage)
		throws NBSCoreServerException
	{
		RegistrationStartResponse startResponse = (RegistrationStartResponse)aAppMessageBody;

		iaik.pkcs.pkcs10.CertificateRequest[] requests = startResponse.getRequests();
		CertificateRequest[] certRequests = new CertificateRequest[requests.length];
		for (int i = 0; i < requests.length; i++)
		{
			certRequests[i] = new PKCS10(requests[i].toByteArray());
		}

		UserAndSecretInfo identInfo = (UserAndSecretInfo)startResponse.getIdentInfo();
		CmsUserInfo userInfo = new CmsUserInfo();
		userInfo.setAttribute(CmsUserAttribute.USERNAME, identInfo.getUserName());
		userInfo.setAttribute(CmsUserAttribute.PASSWORD, identInfo.getSharedSecret());

		Certificate[] issued;
		try
		{
			issued = myCms.requestCertificates(new CmsRequest(userInfo, certRequests)).getCertificates();
		}
		catch (CmsException e)
		{
			myAudit.info("Service: " + myServiceId +
				" Operation: registration no certificates issued for user: " + identInfo.getUserName() +
				" code: " + e.getCode() + " details: " + e.getMessage());
			// The CMS failures as the server's result codes
			int code = (e.getCode() == CmsException.COMM_FAILURE) ? 204
				: (e.getCode() == CmsException.CONTINUE) ? 213 : 203;
			throw new NBSCoreServerException(code, e.getMessage());
		}

		X509Certificate[] certificates = new X509Certificate[issued.length];
		for (int i = 0; i < issued.length; i++)
		{
			certificates[i] = toX509Certificate(issued[i].getEncoded());
		}

		myAudit.info("Service: " + myServiceId +
			" Operation: registration " + issued.length +
			" certificates issued for user: " + identInfo.getUserName());

		return new RegistrationFinishRequest(certificates);
	}

	/**
	 * Creates a registration finish request with the certificates in parameters 5.
	 */
	public MessageBody createFinish(ServerMessage aMessage) throws NBSCoreServerException
	{
		Vector certificates = new Vector();
		for (Enumeration e = aMessage.getParams(ServerMessage.PARAM_CERTIFICATE); e.hasMoreElements();)
		{
			certificates.add(toX509Certificate(((ServerMessageParam)e.nextElement()).getBytesValue()));
		}

		return new RegistrationFinishRequest(
			(X509Certificate[])certificates.toArray(new X509Certificate[certificates.size()]));
	}

	protected X509Certificate toX509Certificate(byte[] aEncoded) throws NBSCoreServerException
	{
		try
		{
			return new X509Certificate(aEncoded);
		}
		catch (Exception e)
		{
			throw new NBSCoreServerException(ServerMessage.RESULT_CERT_ENCODING_INVALID, "Invalid certificate: " + e.getMessage());
		}
	}
}
