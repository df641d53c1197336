package se.jalrelin.cms;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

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
 * CmsCommunicator and CmsSettings). Each requestCertificates call is one HTTP/1.0 POST.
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
 * <li>Issued: the certificates, either as PEM blocks (-----BEGIN CERTIFICATE-----) or one
 * Base64 DER certificate per line.</li>
 * <li>Refused: a single line "ERROR code text", where code is a CmsException code (e.g. 2 not
 * issued, 5 continue at a later stage) and the text is optional.</li>
 * </ul>
 * Any other HTTP status, and any I/O failure, is a communication failure (COMM_FAILURE). An empty
 * reply means NOT_ISSUED.
 * <p>
 * When cms.fetchchain names a file of CA certificates (PEM or DER), those certificates follow the
 * issued ones in every CmsResponse and are the issuers verifyCertificate checks against.
 */
public class CmsProvider implements CmsIfc
{
	static final String FIELD_PKCS10 = "pkcs10";
	static final String FIELD_ATTRIBUTE = "attribute.";
	static final String[] FIELD_USER_ATTRIBUTES =
		{ null, "commonname", "surname", "givenname", "email", "serialnumber", "username", "password" };
	static final String REPLY_ERROR = "ERROR";
	static final String PEM_BEGIN = "-----BEGIN";

	protected Logger myLog = Logger.getLogger(getClass().getName());
	protected CmsCommunicator myCommunicator = null;
	protected X509Certificate[] myChain = new X509Certificate[0];

	public CmsProvider()
	{
	}

	/**
	 * Reads the cms.* settings. Every failure is a CONFIG CmsException.
	 */
	public void init(Properties props) throws CmsException
	{
		CanonicProperties cprops;
		if (props instanceof CanonicProperties)
		{
			cprops = (CanonicProperties)props;
		}
		else
		{
			cprops = new CanonicProperties();
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
			{
				String name = (String)e.nextElement();
				cprops.setProperty(name, props.getProperty(name));
			}
		}

		CmsCommunicator communicator = new CmsCommunicator();
		communicator.init(cprops);

		String chainFile = cprops.getProperty(CmsSettings.PARAM_FETCH_CHAIN);
		if (chainFile != null)
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(chainFile);
				Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
				myChain = (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
				myLog.info("CMS chain: " + myChain.length + " certificates from " + chainFile);
			}
			catch (Exception e)
			{
				throw new CmsException(CmsException.CONFIG,
						"Error loading the CMS chain from " + chainFile + ". " + e.getMessage());
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		myCommunicator = communicator;
	}

	/**
	 * The enrollment interface has no query for algorithms; it takes RSA PKCS#10 requests.
	 */
	public KeyAlgorithm[] getKeyAlgorithms() throws CmsException
	{
		return new KeyAlgorithm[] { new KeyAlgorithm(KeyAlgorithm.KEYID_RSA) };
	}

	/**
	 * Posts the requests and the user info to the CMS and returns the certificates it issued,
	 * followed by the cms.fetchchain certificates.
	 */
	public CmsResponse requestCertificates(CmsRequest request) throws CmsException
	{
		if (myCommunicator == null)
		{
			throw new CmsException(CmsException.CONFIG, "The CMS is not initialized");
		}

		HttpRequest post = new HttpRequest();
		CertificateRequest[] crs = request.getCertRequests();
		int count = 0;
		for (int i = 0; i < crs.length; i++)
		{
			if (crs[i] != null && crs[i].getEncoded() != null)
			{
				post.addNameValuePair(FIELD_PKCS10, new String(Base64.encode(crs[i].getEncoded())));
				count++;
			}
		}
		if (count == 0)
		{
			throw new CmsException(CmsException.NOT_ISSUED, "No certificate requests");
		}

		CmsUserInfo ui = request.getUserInfo();
		if (ui != null)
		{
			int[] names = ui.getAttributeNames();
			for (int i = 0; i < names.length; i++)
			{
				post.addNameValuePair(getFieldName(names[i]), ui.getAttribute(names[i]));
			}
		}

		myLog.info("Requesting " + count + " certificates from the CMS");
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

		CmsResponse response = new CmsResponse();
		X509Certificate[] issued = parseReply(reply.getResponseData());
		for (int i = 0; i < issued.length; i++)
		{
			response.addCertificate(toCertificate(issued[i]));
		}
		for (int i = 0; i < myChain.length; i++)
		{
			response.addCertificate(toCertificate(myChain[i]));
		}
		return response;
	}

	/**
	 * Checks the certificate locally: validity, signature by its issuer among the
	 * cms.fetchchain certificates (or itself when self-signed) and non repudiation. The
	 * enrollment interface offers no revocation status, so VERIFY_REVOCATION gives
	 * CERT_NOT_VERIFIED once the other checks have passed.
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
		if ((verifyFlags & VERIFY_SIGNATURE) != 0 && !isSignedByIssuer(x509))
		{
			return CERT_SIGNATURE_INVALID;
		}
		if ((verifyFlags & VERIFY_NONREPUDIATION) != 0)
		{
			boolean[] keyUsage = x509.getKeyUsage();
			if (keyUsage == null || keyUsage.length < 2 || !keyUsage[1])
			{
				return CERT_NOT_NONREPUDIATION;
			}
		}
		if ((verifyFlags & VERIFY_REVOCATION) != 0)
		{
			return CERT_NOT_VERIFIED;
		}
		return CERT_OK;
	}

	// The form field for a user attribute number.
	String getFieldName(int attribute)
	{
		if (attribute > 0 && attribute < FIELD_USER_ATTRIBUTES.length)
		{
			return FIELD_USER_ATTRIBUTES[attribute];
		}
		return FIELD_ATTRIBUTE + attribute;
	}

	// Reads the certificates of a reply, or throws the CmsException an ERROR line names.
	X509Certificate[] parseReply(byte[] data) throws CmsException
	{
		String body = (data == null) ? "" : new String(data, StandardCharsets.UTF_8).trim();
		if (body.length() == 0)
		{
			throw new CmsException(CmsException.NOT_ISSUED, "Empty reply from the CMS");
		}

		if (body.startsWith(REPLY_ERROR))
		{
			// "ERROR code text": only the first line counts.
			String rest = new StringTokenizer(body, "\r\n").nextToken().substring(REPLY_ERROR.length()).trim();
			int space = rest.indexOf(' ');
			String text = (space < 0) ? "" : rest.substring(space + 1).trim();
			int code;
			try
			{
				code = Integer.parseInt((space < 0) ? rest : rest.substring(0, space));
			}
			catch (NumberFormatException e)
			{
				code = CmsException.UNSPECIFIED;
				text = rest;
			}
			throw new CmsException(code, "The CMS refused the request: " + text);
		}

		Vector certs = new Vector();
		try
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			if (body.indexOf(PEM_BEGIN) >= 0)
			{
				certs.addAll(factory.generateCertificates(new ByteArrayInputStream(data)));
			}
			else
			{
				StringTokenizer lines = new StringTokenizer(body, "\r\n");
				while (lines.hasMoreTokens())
				{
					String line = lines.nextToken().trim();
					if (line.length() > 0)
					{
						certs.add(factory.generateCertificate(
								new ByteArrayInputStream(Base64.decode(line.toCharArray()))));
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new CmsException(CmsException.UNSPECIFIED,
					"Invalid certificate in the CMS reply. " + e.getMessage());
		}
		if (certs.size() == 0)
		{
			throw new CmsException(CmsException.NOT_ISSUED, "No certificates in the CMS reply");
		}
		return (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
	}

	Certificate toCertificate(X509Certificate cert) throws CmsException
	{
		try
		{
			return new Certificate(cert.getEncoded());
		}
		catch (Exception e)
		{
			throw new CmsException(CmsException.UNSPECIFIED, "Certificate encoding failed. " + e.getMessage());
		}
	}

	// True if an issuer among the chain certificates, or the certificate itself when
	// self-signed, verifies its signature.
	boolean isSignedByIssuer(X509Certificate cert)
	{
		Vector issuers = new Vector();
		if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()))
		{
			issuers.add(cert);
		}
		for (int i = 0; i < myChain.length; i++)
		{
			if (myChain[i].getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
			{
				issuers.add(myChain[i]);
			}
		}
		for (int i = 0; i < issuers.size(); i++)
		{
			try
			{
				cert.verify(((X509Certificate)issuers.get(i)).getPublicKey());
				return true;
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}
}
