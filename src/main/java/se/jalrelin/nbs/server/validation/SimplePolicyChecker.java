package se.jalrelin.nbs.server.validation;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.utils.CryptoUtils;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;
import se.jalrelin.nbs.util.KeyUsageParser;

/**
 * This class checks that a certificate complies with the policy that is
 * specified in the property file.
 *
 * For the time being, the key usage is the only policy that is supported.
 * It is read from the property "policy.keyusage", and whether it is
 * required from "policy.keyusage.must", both with an optional prefix.
 */
public class SimplePolicyChecker
{
	/** The class logger */
	protected Logger myLog = Logger.getLogger(this.getClass().getName());

	protected static final String POLICY_KEYUSAGE = "policy.keyusage";
	protected static final String POLICY_KEYUSAGE_MUST =
		                                           "policy.keyusage.must";

	protected Vector myDesiredExtensions = null;
	/**
	 * Pairs one desired extension with whether a certificate that lacks it violates the policy.
	 */
	protected class ExtensionAttribute
	{
		boolean myMust = false;
		V3Extension myExtension;

		public ExtensionAttribute()
		{

		}

		public ExtensionAttribute(V3Extension ext, boolean must)
		{
			myMust = must;
			myExtension = ext;
		}

		public boolean isMust()
		{
			return myMust;
		}

		public V3Extension getExtension()
		{
			return myExtension;
		}
		public void setExtension(V3Extension extension)
		{
			this.myExtension = extension;
		}

	}
	public SimplePolicyChecker()
	{
		myDesiredExtensions = new Vector();
	}

	/**
	 * Reads the key usage policy. If the property is absent or does not parse, no policy is added
	 * and every certificate passes. A null prefix means unprefixed names, and each call appends
	 * another entry.
	 */
	public void init(CanonicProperties props, String prefix)
	                                         throws NBSCoreServerException
	{
		String tmpStr;
		ExtensionAttribute desExt;

		if (null == prefix)
		{
			prefix = "";
		}

		tmpStr = props.getProperty(prefix + POLICY_KEYUSAGE);
		if (tmpStr != null)
		{
			/* The keyusage extension */
			KeyUsage keyUsage = KeyUsageParser.parseKeyUsage(tmpStr);

			/* Whether the extension is required */
			boolean tmpMust = CanonicPropertiesUtil.getBooleanSetting(props,
						prefix + POLICY_KEYUSAGE_MUST, Boolean.FALSE, myLog);

			/* If we got a desired extension */
			if (null != keyUsage)
			{
				/* This is the extension in the props file */
				desExt = new ExtensionAttribute(keyUsage, tmpMust);

				/* Store the desired extension */
				myDesiredExtensions.add(desExt);
			}
		}
	}

	/**
	 * Every bit set in desired must also be set in test, and extra bits in test are allowed. For
	 * example, desired {true, false, true} passes against {true, true, true} but fails against
	 * {true, true, false}.
	 */
	protected boolean checkKeyUsage(KeyUsage desired, KeyUsage test)
	        throws X509ExtensionException
	{
		boolean[] desBA = desired.getBooleanArray();
		boolean[] testBA = test.getBooleanArray();
		for (int i = 0; i < desBA.length; i++)
		{
			if (desBA[i] && ! testBA[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Key usage is matched as a subset of bits, while any other extension must have a
	 * byte-identical DER encoding.
	 */
	protected boolean compareExtension(V3Extension desired, V3Extension test)
	        throws X509ExtensionException
	{
		boolean retVal = true;

		if (KeyUsage.oid.equals(desired.getObjectID()))
		{
			retVal = checkKeyUsage((KeyUsage) desired, (KeyUsage) test);
		}
		else
		{
			// This is basically a way to check a certificate extension,
			// e.g. basic constraints, if we do not know how to check it.
			retVal = CryptoUtils.equalsBlock(
					 DerCoder.encode(desired.toASN1Object()),
					 DerCoder.encode(test.toASN1Object()));
		}

		return retVal;
	}


	
	/**
	 * This method is called to do any policy checking that is specified
	 * in the properties file. If the policy is violated, false is returned. If
	 * the policy is not violted or if no policy is defined, true is returned.
	 *
	 * @param checkCert The certificate which shall have its policy checked
	 * @return false if a policy is violated
	 */
	public boolean policyCheck(X509Certificate checkCert)
	        throws CertificateException
	{
		boolean retVal;
		retVal = true;

		// Desired extensions are checked in order and the first violation returns false. An empty
		// list passes every certificate.
		if (null != myDesiredExtensions)
		{
			Iterator it = myDesiredExtensions.iterator();
			while (it.hasNext())
			{
				ExtensionAttribute desExt =
				                          (ExtensionAttribute) it.next();
				try
				{
					V3Extension ext2Check = desExt.getExtension();

					ObjectID tmpOid = ext2Check.getObjectID();

					V3Extension testExt = checkCert.getExtension(tmpOid);
					// A missing extension fails only when it is marked as required; otherwise the
					// next desired extension is checked.
					if (null == testExt)
					{
						if (desExt.isMust())
						{
							/*
							 * If there should have been an extension, but
							 *  theres is not and that causes the policy to
							 * be violated
							 */
							return false;
						}
						else
						{
							/* No extension is ok then */
							continue;
						}
					}

					boolean searchedExtOK =
						        compareExtension(ext2Check, testExt);

					if (! searchedExtOK)
					{
						/* The extension was not compliant */
						return false;
					}
				}
				catch (X509ExtensionException e)
				{
					/*
					 * If the extension could not be read and is specified as
					 * a must it means that the policy is violated. If the
					 * extension is not a must it is ok.
					 */
					if (desExt.isMust())
					{
						return false;
					}
				}
			}
		}

		// This is reached only when no check failed, so it is always true here.
		return retVal;
	}

	/**
	 * This method takes a iterator with X509 Certificate and returns
	 * true if all the certificates adhere to the Issuing certificate
	 * policy which is set in <code>policyCheckIssuer</code>

	 * @param iterator
	 * @return true if all the X509 certificates adhere to the policy
	 * @throws CertificateException
	 * @see SimplePolicyChecker.policyCheckIssuer
	 */
	public boolean policyCheckIssuers(Iterator iterator)
	        throws CertificateException
	{
		boolean retVal = true;
		X509Certificate tmpCert;

		// The loop stops at the first certificate that fails, and an empty iterator gives true.
		while (iterator.hasNext() && retVal)
		{
			tmpCert = (X509Certificate) iterator.next();
			retVal = retVal && policyCheckIssuer(tmpCert);
		}
		return retVal;
	}

	/**
	 * The policyCheckIssuer method checks that a certificate obeys to
	 * the issuer certificate rules.<br/>
	 * The rules are that the certificate should contain a basic constraint
	 * extension where CA is set to true, and a key usage extension where
	 * the certificate signing bit must be set.

	 * @param cert A X509 Certificate that should adhere to the rules
	 * @return <code>true</code> if the certificate dosen't violate the rules
	 */
	public boolean policyCheckIssuer(X509Certificate cert)
	        throws CertificateException
	{
		// This stays false if either extension is missing, unreadable or of another type, because
		// any exception skips the assignment below.
		boolean isOk = false;

		try
		{
			BasicConstraints baseConst =
			                    (BasicConstraints) cert.getExtension(
			                                          BasicConstraints.oid);

			KeyUsage key_usage =
			                    (KeyUsage) cert.getExtension(
			                                           KeyUsage.oid);

			boolean isCa = baseConst != null && baseConst.ca();
			// Every bit of the mask 32 must be set in the value returned by get().
			boolean canSignCerts = (key_usage != null) && (isBitSet(key_usage.get(),
			                                       32));
			isOk = isCa && canSignCerts;
		}
		catch (Exception e)
		{
			// an extension that cannot be read fails the check
		}

		return isOk;
	}

	/**
	 * This is true only if every bit of the mask is set in ref, so a mask of 0 always gives true.
	 */
	protected static boolean isBitSet(int ref,                                                     int bit)
	{
		return ((ref & bit) == bit);
	}

}
