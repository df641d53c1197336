package se.jalrelin.nbs.server.receipt;

import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;

import java.security.cert.X509Certificate;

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
 * policy and the signer's chain are then checked as SignatureVerifier does.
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
		X509Certificate[] certs = ((SignedData)p_SignatureResponse.getContent()).getCertificates();
		X509Certificate signingCert = null;
		try
		{
			SignerInformation signer = (SignerInformation)new CMSSignedData(p_SignatureResponse.toByteArray())
				.getSignerInfos().getSigners().iterator().next();
			// The signer's certificate is the one in the SignedData that the signer id names.
			for (int i = 0; i < certs.length && signingCert == null; i++)
			{
				if (signer.getSID().match(new JcaX509CertificateHolder(certs[i])))
				{
					signingCert = certs[i];
				}
			}
			if (signingCert == null)
			{
				throw new Exception("No signer certificate found");
			}
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signingCert)))
			{
				throw new Exception("Cryptographic verification failed");
			}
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
