package se.jalrelin.nbs.server.receipt;

import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.server.validation.SignatureVerifier;

/**
 * Verifies receipts. A receipt's SignerInfo carries authenticated attributes (content type and
 * signing time), so the signature covers those attributes and not the content itself, which the
 * plain SignatureVerifier check does not handle. The signature is checked by BouncyCastle; the
 * policy and the signer's chain are then checked as SignatureVerifier does, under the audit
 * operation given to init (ReceiptHandler uses "receipt").
 */
public class ReceiptVerifier extends SignatureVerifier
{
	/**
	 * Returns the receipt signer's certificate, or null when the signature does not verify or the
	 * certificate check fails.
	 */
	public X509Certificate verifySignature(ContentInfo p_SignatureResponse, final int p_CertVerification)
		throws NBSCoreServerException
	{
		ObjectID signOid = p_SignatureResponse.getContentType();
		if (!signOid.equals(ObjectID.pkcs7_signedData))
		{
			throw new NBSCoreServerException(210,
				"Invalid content in receipt: Oid=" + signOid + " name=" + signOid.getName());
		}

		SignedData signedData = (SignedData)p_SignatureResponse.getContent();
		X509Certificate[] certs = signedData.getCertificates();

		CMSSignedData cmsSignedData;
		try
		{
			cmsSignedData = new CMSSignedData(p_SignatureResponse.toByteArray());
		}
		catch (Exception e)
		{
			throw new NBSCoreServerException(210, "Invalid receipt signature: " + e.getMessage());
		}

		Collection signers = cmsSignedData.getSignerInfos().getSigners();
		if (signers.size() == 0)
		{
			return null;
		}
		if (signers.size() != 1)
		{
			throw new NBSCoreServerException(210, "Invalid number of signers: " + signers.size());
		}
		SignerInformation signer = (SignerInformation)signers.iterator().next();

		X509Certificate signingCert = null;
		try
		{
			// The signer's certificate is the one in the SignedData that the signer id names.
			X509Certificate cert = null;
			for (int i = 0; certs != null && i < certs.length && cert == null; i++)
			{
				if (signer.getSID().match(new JcaX509CertificateHolder(certs[i])))
				{
					cert = certs[i];
				}
			}
			if (cert == null)
			{
				throw new Exception("No signer certificate found");
			}
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
			{
				throw new Exception("Cryptographic verification failed");
			}
			signingCert = cert;
		}
		catch (Exception e)
		{
			myAudit.info(
				"Service: " + myServiceId +
				" Operation: " + myAuditOperation +
				" the signature verification failed for receipt: " +
				p_SignatureResponse.toString() +
				" details: " + e.getMessage());
			return null;
		}

		checkPolicy(signingCert);

		if (p_CertVerification != CERT_VERIFICATION_NONE)
		{
			if (!verifyCertificates(signingCert, allButOne(signingCert, certs), p_CertVerification))
			{
				return null;
			}
		}

		return signingCert;
	}
}
