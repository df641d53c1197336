package se.jalrelin.cms;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

import se.jalrelin.http.HttpRequest;
import se.jalrelin.http.HttpResponse;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.pki.Certificate;
import se.jalrelin.pki.CertificateRequest;
import se.jalrelin.pki.KeyAlgorithm;
import se.jalrelin.util.Base64;

/**
 * The CMS reached through its enrollment interface (cms.enrollmentinterface, http or https, see
 * CmsCommunicator). Each requestCertificates call is one HTTP/1.0 POST.
 * <p>
 * Request body, application/x-www-form-urlencoded:
 * <ul>
 * <li>pkcs10 - one field per certificate request, in request order, holding the Base64 (no line
 * breaks) DER encoded PKCS#10 request.</li>
 * <li>commonname, surname, givenname, email, serialnumber, username, password - the user
 * attributes 1 to 7 of CmsUserAttribute that are set.</li>
 * <li>attribute.N - any other attribute number N that is set, e.g. attribute.101.</li>
 * </ul>
 * Reply, HTTP status 200 with a text body:
 * <ul>
 * <li>Issued: the certificates as PEM blocks (-----BEGIN CERTIFICATE-----).</li>
 * <li>Refused: "ERROR code text", where code is a CmsException code (e.g. 2 not issued, 5
 * continue at a later stage) and the text is optional.</li>
 * </ul>
 * Any other HTTP status, and any I/O failure, is a communication failure (COMM_FAILURE). A reply
 * without certificates means NOT_ISSUED.
 */
public class CmsProvider implements CmsIfc
{
	static final String[] FIELD_USER_ATTRIBUTES =
		{ null, "commonname", "surname", "givenname", "email", "serialnumber", "username", "password" };

	protected Logger myLog = Logger.getLogger(getClass().getName());
	protected CmsCommunicator myCommunicator = new CmsCommunicator();

	public void init(Properties props) throws CmsException
	{
		myCommunicator.init((CanonicProperties)props);
	}

	/**
	 * The enrollment interface has no query for algorithms; it takes RSA PKCS#10 requests.
	 */
	public KeyAlgorithm[] getKeyAlgorithms() throws CmsException
	{
		return new KeyAlgorithm[] { new KeyAlgorithm(KeyAlgorithm.KEYID_RSA) };
	}

	/**
	 * Posts the requests and the user info to the CMS and returns the certificates it issued.
	 */
	public CmsResponse requestCertificates(CmsRequest request) throws CmsException
	{
		HttpRequest post = new HttpRequest();
		CertificateRequest[] crs = request.getCertRequests();
		for (int i = 0; i < crs.length; i++)
		{
			post.addNameValuePair("pkcs10", new String(Base64.encode(crs[i].getEncoded())));
		}
		CmsUserInfo ui = request.getUserInfo();
		int[] names = ui.getAttributeNames();
		for (int i = 0; i < names.length; i++)
		{
			String field = (names[i] > 0 && names[i] < FIELD_USER_ATTRIBUTES.length)
				? FIELD_USER_ATTRIBUTES[names[i]] : "attribute." + names[i];
			post.addNameValuePair(field, ui.getAttribute(names[i]));
		}

		myLog.info("Requesting " + crs.length + " certificates from the CMS");
		HttpResponse reply;
		try
		{
			reply = myCommunicator.post(post);
		}
		catch (Exception e)
		{
			throw new CmsException(CmsException.COMM_FAILURE,
					"Error communicating with the CMS. " + e.getMessage());
		}
		if (reply.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new CmsException(CmsException.COMM_FAILURE,
					"The CMS answered " + reply.getResponseCode() + " " + reply.getResponseMessage());
		}

		String body = new String(reply.getResponseData(), StandardCharsets.UTF_8).trim();
		if (body.startsWith("ERROR"))
		{
			String[] error = body.split("\\s+", 3);
			throw new CmsException(Integer.parseInt(error[1]),
					"The CMS refused the request: " + (error.length > 2 ? error[2] : ""));
		}

		CmsResponse response = new CmsResponse();
		try
		{
			Iterator certs = CertificateFactory.getInstance("X.509").generateCertificates(
					new ByteArrayInputStream(reply.getResponseData())).iterator();
			while (certs.hasNext())
			{
				response.addCertificate(new Certificate(((X509Certificate)certs.next()).getEncoded()));
			}
		}
		catch (Exception e)
		{
			throw new CmsException(CmsException.UNSPECIFIED,
					"Invalid certificate in the CMS reply. " + e.getMessage());
		}
		if (response.getCertificates().length == 0)
		{
			throw new CmsException(CmsException.NOT_ISSUED, "No certificates in the CMS reply");
		}
		return response;
	}

	/**
	 * Checks validity and non repudiation locally. The enrollment interface gives neither the
	 * issuer's certificate nor the revocation status, so those checks leave it CERT_NOT_VERIFIED.
	 */
	public int verifyCertificate(Certificate cert, int verifyFlags) throws CmsException
	{
		X509Certificate x509;
		try
		{
			x509 = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(cert.getEncoded()));
		}
		catch (Exception e)
		{
			throw new CmsException(CmsException.UNSPECIFIED, "Invalid certificate. " + e.getMessage());
		}
		if ((verifyFlags & VERIFY_VALIDITY) != 0)
		{
			try
			{
				x509.checkValidity();
			}
			catch (CertificateExpiredException e)
			{
				return CERT_TOO_OLD;
			}
			catch (CertificateNotYetValidException e)
			{
				return CERT_NOT_YET_VALID;
			}
		}
		if ((verifyFlags & VERIFY_NONREPUDIATION) != 0
			&& (x509.getKeyUsage() == null || !x509.getKeyUsage()[1]))
		{
			return CERT_NOT_NONREPUDIATION;
		}
		return (verifyFlags & (VERIFY_SIGNATURE | VERIFY_REVOCATION)) != 0 ? CERT_NOT_VERIFIED : CERT_OK;
	}
}
