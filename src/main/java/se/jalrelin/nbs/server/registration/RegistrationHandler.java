package se.jalrelin.nbs.server.registration;

import iaik.x509.X509Certificate;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.cms.CmsException;
import se.jalrelin.cms.CmsIfc;
import se.jalrelin.cms.CmsProvider;
import se.jalrelin.cms.CmsRequest;
import se.jalrelin.cms.CmsResponse;
import se.jalrelin.cms.CmsUserAttribute;
import se.jalrelin.cms.CmsUserInfo;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.IdentificationInfo;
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
import se.jalrelin.nbs.serverclient.TaggedMessageParam;
import se.jalrelin.pki.Certificate;
import se.jalrelin.pki.CertificateRequest;
import se.jalrelin.pki.PKCS10;

/**
 * Serves the registration operation. create sends the service's key policies and asks for user
 * name and secret. handle passes the client's PKCS#10 requests with that user name and secret to
 * the CMS and sends the issued certificates to the client. createFinish sends certificates the
 * caller already holds (message parameter 5), e.g. after the CMS answered "continue later" (213).
 * A service without cms.enrollmentinterface does not use registration; its handler stays
 * uninitialized and refuses requests with 201.
 */
public class RegistrationHandler implements AppLogicModuleIfc
{
	// The operation name
	public static final String OPER_REG = "registration";

	// The enrollment interface of the CMS; registration is on when it is set
	protected static final String CMS_ENROLL_URL = "cms.enrollmentinterface";

	// Logging
	protected Logger myLog   = Logger.getLogger(getClass().getName());
	protected Logger myAudit = Logger.getLogger("nbs.audit");

	// The key policies sent in the registration start request
	protected KeyPolicyModule myKeyPolicyModule = null;

	// The CMS issuing the certificates
	protected CmsIfc myCms = null;

	// Service id
	protected String myServiceId = null;

	public RegistrationHandler()
	{
	}

	/**
	 * Reads the key policies (keypolicies.N.keypolicy.*) and sets up the CMS (cms.*).
	 * @param aProps The properties
	 * @exception NBSCoreServerException If the configuration is invalid
	 */
	public void init(CanonicProperties aProps) throws NBSCoreServerException
	{
		myLog.info("Initializing registration handler");

		myServiceId = aProps.getProperty("service.identifier");

		if (aProps.getProperty(CMS_ENROLL_URL) == null)
		{
			myLog.info("Service: " + myServiceId + " Not using registration. Registration handler not initialized.");
			return;
		}

		// The key infos come from the configured policies, not from the CMS.
		KeyPolicyModule keyPolicyModule = new KeyPolicyModule();
		keyPolicyModule.init(aProps, null);
		if (keyPolicyModule.getKeyPolicies() == null)
		{
			throw new NBSConfigException("No key policies defined for registration in service " + myServiceId);
		}

		CmsIfc cms = new CmsProvider();
		try
		{
			cms.init(aProps);
		}
		catch (CmsException e)
		{
			myLog.error("Service: " + myServiceId + " Can't initialize the CMS: " + e.getMessage());
			throw toServerException(e);
		}

		myKeyPolicyModule = keyPolicyModule;
		myCms = cms;
	}

	/**
	 * The CMS keeps nothing open between requests, so there is nothing to stop.
	 */
	public void stop()
	{
	}

	/**
	 * Creates a registration start request with the key policies, asking for user name and
	 * secret.
	 * @param aMessage The ServerMessage received
	 * @return The registration start request
	 * @exception NBSCoreServerException If registration is not configured
	 */
	public MessageBody create(ServerMessage aMessage) throws NBSCoreServerException
	{
		checkInitialized();

		Vector policies = myKeyPolicyModule.getKeyPolicies();
		KeyPolicy[] keyPolicies = (KeyPolicy[])policies.toArray(new KeyPolicy[policies.size()]);

		return new RegistrationStartRequest(keyPolicies, new UserAndSecretMethod());
	}

	/**
	 * Handles a registration start response: asks the CMS for certificates for the PKCS#10
	 * requests and returns a registration finish request carrying them.
	 * @param aAppMessageBody The RegistrationStartResponse received
	 * @param aMessage The ServerMessage received; tagged parameters 7 named by an attribute
	 *                 number (CmsUserAttribute) are passed to the CMS as user attributes
	 * @return The registration finish request
	 * @exception NBSCoreServerException If no certificates were issued (203, 204, 213 ...)
	 */
	public MessageBody handle(MessageBody aAppMessageBody, ServerMessage aMessage)
		throws NBSCoreServerException
	{
		checkInitialized();

		RegistrationStartResponse startResponse = (RegistrationStartResponse)aAppMessageBody;

		iaik.pkcs.pkcs10.CertificateRequest[] requests = startResponse.getRequests();
		if (requests == null || requests.length == 0)
		{
			throw new NBSCoreServerException(203, "No certificate requests in the registration response");
		}
		CertificateRequest[] certRequests = new CertificateRequest[requests.length];
		for (int i = 0; i < requests.length; i++)
		{
			certRequests[i] = new PKCS10(requests[i].toByteArray());
		}

		CmsUserInfo userInfo = getUserAttributes(aMessage);
		// The user name and secret the client gave win over attributes from the parameters.
		IdentificationInfo identInfo = startResponse.getIdentInfo();
		if (identInfo instanceof UserAndSecretInfo)
		{
			userInfo.setAttribute(CmsUserAttribute.USERNAME, ((UserAndSecretInfo)identInfo).getUserName());
			userInfo.setAttribute(CmsUserAttribute.PASSWORD, ((UserAndSecretInfo)identInfo).getSharedSecret());
		}
		String user = userInfo.getAttribute(CmsUserAttribute.USERNAME);

		Certificate[] issued;
		try
		{
			CmsResponse cmsResponse = myCms.requestCertificates(new CmsRequest(userInfo, certRequests));
			issued = cmsResponse.getCertificates();
			if (issued.length == 0)
			{
				throw new CmsException(CmsException.NOT_ISSUED, "No certificates issued");
			}
		}
		catch (CmsException e)
		{
			myAudit.info("Service: " + myServiceId +
				" Operation: " + OPER_REG +
				" no certificates issued for user: " + user +
				" code: " + e.getCode() + " details: " + e.getMessage());
			throw toServerException(e);
		}

		X509Certificate[] certificates = new X509Certificate[issued.length];
		for (int i = 0; i < issued.length; i++)
		{
			certificates[i] = toX509Certificate(issued[i].getEncoded());
		}

		myAudit.info("Service: " + myServiceId +
			" Operation: " + OPER_REG +
			" " + requests.length + " requests, " + issued.length +
			" certificates issued for user: " + user);

		return new RegistrationFinishRequest(certificates);
	}

	/**
	 * Creates a registration finish request with the certificates in parameters 5.
	 * @param aMessage The ServerMessage received
	 * @return The registration finish request
	 * @exception NBSCoreServerException If there are no certificates or one can not be parsed
	 */
	public MessageBody createFinish(ServerMessage aMessage) throws NBSCoreServerException
	{
		checkInitialized();

		Vector certificates = new Vector();
		for (Enumeration e = aMessage.getParams(5); e.hasMoreElements();)
		{
			certificates.add(toX509Certificate(((ServerMessageParam)e.nextElement()).getBytesValue()));
		}
		if (certificates.size() == 0)
		{
			throw new NBSCoreServerException(200, "No certificates (parameter 5) in the registration finish request");
		}

		return new RegistrationFinishRequest(
			(X509Certificate[])certificates.toArray(new X509Certificate[certificates.size()]));
	}

	/**
	 * Maps a CMS failure to the server's result codes.
	 */
	protected NBSCoreServerException toServerException(CmsException e)
	{
		switch (e.getCode())
		{
			case CmsException.CONFIG:
				return new NBSConfigException(e.getMessage());
			case CmsException.COMM_FAILURE:
				return new NBSCoreServerException(204, e.getMessage());
			case CmsException.CONTINUE:
				return new NBSCoreServerException(213, e.getMessage());
			default:
				// NOT_ISSUED and the unspecified CMS problems
				return new NBSCoreServerException(203, e.getMessage());
		}
	}

	/**
	 * Collects the tagged parameters 7 whose name is an attribute number.
	 */
	protected CmsUserInfo getUserAttributes(ServerMessage aMessage)
	{
		CmsUserInfo userInfo = new CmsUserInfo();
		for (Enumeration e = aMessage.getParams(7); e.hasMoreElements();)
		{
			Object param = e.nextElement();
			if (param instanceof TaggedMessageParam)
			{
				TaggedMessageParam tagged = (TaggedMessageParam)param;
				try
				{
					userInfo.setAttribute(Integer.parseInt(tagged.getName().trim()),
						new String(tagged.getValue(), "UTF-8"));
				}
				catch (Exception ex)
				{
					myLog.debug("Service: " + myServiceId + " Ignoring user attribute: " + tagged.getName());
				}
			}
		}
		return userInfo;
	}

	protected X509Certificate toX509Certificate(byte[] aEncoded) throws NBSCoreServerException
	{
		try
		{
			return new X509Certificate(aEncoded);
		}
		catch (Exception e)
		{
			throw new NBSCoreServerException(252, "Invalid certificate: " + e.getMessage());
		}
	}

	protected void checkInitialized() throws NBSCoreServerException
	{
		if (myCms == null)
		{
			throw new NBSConfigException("Registration is not configured for service " + myServiceId);
		}
	}
}
