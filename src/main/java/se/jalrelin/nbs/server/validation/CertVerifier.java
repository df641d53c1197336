/*
 * Checks a certificate chain against trusted certificates loaded from the trusted.store directory
 * and, when enabled, hands the built chain to a Validator. init loads the store, rejects the
 * configuration if any trusted certificate fails the issuer policy check, and initializes the
 * validator. verifyCertChain climbs from the end certificate, asking verifyCert for each issuer
 * until a trusted one is reached. Period, signature and missing-issuer failures are audited and
 * thrown as NBSCoreServerException with distinct result codes. init must run before
 * verifyCertChain or getCertHints, since both read the trusted store.
 */
package se.jalrelin.nbs.server.validation;

import iaik.asn1.structures.Name;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.serverclient.ServerMessageParams;
import se.jalrelin.nbs.util.AuditFormatter;
import se.jalrelin.security.store.X509CertificateStore;

public class CertVerifier {

	protected CanonicProperties myProperties   = null;
	protected X509CertificateStore myCertStore = null;
	protected Validator myValidator            = null;
	protected SimplePolicyChecker myPolicyChecker;
    protected String            myServiceId    = null;
    protected String            myAuditOperation = null;
	
	public static final String CERT_STORE_NAME  = "trusted.store";
	
	protected Logger myLog      =
		Logger.getLogger(getClass());
	protected Logger myAudit    =
			Logger.getLogger("nbs.audit");
    
	
	public CertVerifier() {
		myValidator = new Validator();
	}
	
	/**
	 * The service id and audit operation set here prefix every audit message this verifier writes.
	 */
	public void init(CanonicProperties cp, String auditOperation) throws NBSCoreServerException {
		myProperties = cp;
		myAuditOperation = auditOperation;
		myServiceId = myProperties.getProperty("service.identifier");
		myCertStore = new X509CertificateStore();
		myPolicyChecker = new SimplePolicyChecker();
		myPolicyChecker.init(cp, null);
		try {
			String dirStr = myProperties.getProperty(CERT_STORE_NAME);
			if (null != dirStr) {
				File trustedStore = new File(dirStr);
				// A path that is not a directory is only logged, not thrown. Nothing is loaded
				// from disk, but the loop below and the validator init still run.
				if (!trustedStore.isDirectory()) {
					myLog.info(auditOperation + ": invalid directory " + dirStr +
							" given for trusted store. Service: " + myServiceId + ", certificates will never verify");
				}
				else
					myCertStore.loadFromDir(trustedStore);
				Iterator it = myCertStore.allCerts().iterator();
				myLog.info("Trusted certificates:");
				X509Certificate cert = null;
				iaik.x509.X509Certificate iaikCert;
				
				// i starts at 1 only to number the log lines.
				for (int i=1; it.hasNext(); i++) {
					cert = (X509Certificate) it.next();

					try {
						iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
						// Each trusted certificate is converted through its encoding and must pass
						// the issuer policy check. One failure aborts init, and any other error
						// here becomes a generic NBSConfigException without its original message.
						if ( !myPolicyChecker.policyCheckIssuer(iaikCert))
						{
							String msg = "Policy check failed for certificate " +
									cert.getSubjectDN().getName();
							throw new NBSConfigException(msg);
						}
					}
					catch (NBSConfigException nbsce)
					{
					    throw nbsce;
					}
					catch (Exception e)
					{
					    throw new NBSConfigException("Error policy checking certificate");
					}
					
					myLog.info("Certificate #" + i + " " + cert.getSubjectDN().getName());
				}
				// The validator is initialized only when a store directory is configured.
				myValidator.init(myProperties);
			}
			else {
				myLog.info(auditOperation + ": no directory given for trusted store. Service: " + myServiceId +
						", certificates will never verify");
			}
		} catch (IOException e) {
			myLog.error("Can't initialize cert verifier");
			myLog.debug(MpsLogCategory.exceptionStackTrace(e));
 			// An IOException from loading is rethrown with its message as a configuration error.
 			throw new NBSConfigException(e.getMessage());
		}
	}
	
	public void stop() {
	    myValidator.stop();
	}
    	
	/**
	 * Checks only the validity period against the current time. Both bounds are inclusive, so a
	 * certificate counts as valid at exactly its notBefore or notAfter instant.
	 */
	protected boolean isValid(X509Certificate cert) {
    	Date now = new Date();
        if (now.compareTo(cert.getNotBefore()) < 0)
        	return false;
        if (now.compareTo(cert.getNotAfter()) > 0)
        	return false;
        return true;
	}
    	
	// check that a trusted certificate issued the given cert
    protected X509Certificate verifyCert(X509CertificateStore certchain, X509Certificate cert) throws NBSCoreServerException {
    	X509Certificate issuer = null;
    	
    	// A certificate outside its period fails before any issuer lookup, with
    	// RESULT_CERT_EXPIRED even when it is merely not yet valid.
    	if (!isValid(cert)) {
    		String msg = "Service: " + myServiceId + " Operation: " + myAuditOperation +
				" the certificate " + AuditFormatter.getCertAuditString(cert) + " is not valid";
    		myAudit.info(msg);
    		throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_EXPIRED, msg);
    	}
    	
    	try {
        	if (null != (issuer = certchain.findIssuer(cert, true))) {
        		// An issuer outside its validity period is only audited; the certificate is still
        		// reported as verified and the issuer is returned.
        		if (!isValid(issuer)) {
        			myAudit.info("Service: " + myServiceId + " Operation: " + myAuditOperation + 
        					" the CA certificate " + AuditFormatter.getCertAuditString(issuer) + " is not valid");
        		}
        		myAudit.info("Service: " + myServiceId + " Operation: " + myAuditOperation +
        				" the certificate " + AuditFormatter.getCertAuditString(cert) + " was successfully verified");
        		return (issuer);
        	}
    	} catch (SignatureException e) {
    		myAudit.info("Service: " + myServiceId + " Operation: " + myAuditOperation + 
    				" failed to verify the cert " + AuditFormatter.getCertAuditString(cert) + ", the signature is invalid.");
  			// Signature and encoding errors from the lookup map to their own result codes; any
  			// other exception is reported as an invalid signature.
  			throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_SIG_INVALID, e.getMessage());
    	} catch (CertificateException e) {
    		myAudit.info("Service: " + myServiceId + " Operation: " + myAuditOperation + 
    				" invalid certificate (encoding).");
  			throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_ENCODING_INVALID, e.getMessage());
  		} catch (Exception e) {
  			myLog.error("Error in certificate verification.");
  			throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_SIG_INVALID, e.getMessage());
		}
    	// Reached when the store holds no issuer, so a missing issuer ends in a RESULT_NO_CA
    	// exception rather than a null result.
    	String msg = "Service: " + myServiceId + " Operation: " + myAuditOperation +
    		" Failed to verify the cert " + AuditFormatter.getCertAuditString(cert) + ", the issuer is not trusted.";
    	myAudit.info(msg);
    	throw new NBSCoreServerException(ServerMessageParams.RESULT_NO_CA, msg);
    }

    /**
     * A null list yields an empty store. Every element must be an X509Certificate, or the cast
     * throws ClassCastException.
     */
    protected X509CertificateStore getStore(Vector certs) throws CertificateException {
    	X509CertificateStore store = new X509CertificateStore();
    	if (null == certs) {
    		return store;
    	}
    	Iterator it = certs.iterator();
    	while (it.hasNext()) {
    		store.add((X509Certificate)it.next());
    	}
    	return store;
    }

    /**
     * Collects the subject names of all trusted certificates in the store's iteration order. Each
     * subject DN must be an iaik Name, or the cast fails.
     */
    public Name[] getCertHints()
    {
    	Iterator it = myCertStore.allCerts().iterator();
    	Vector result = new Vector();

    	while ( it.hasNext())
    	{
    		X509Certificate cert = (X509Certificate) it.next();

    		result.add( (Name) cert.getSubjectDN());
    	}

    	Name[] names = new Name[ result.size()];

    	result.toArray( names);

    	return names;
    }
    
    /**
     * Check the validity of a given certificate chain.
     */
    public boolean verifyCertChain(X509Certificate cert, Vector auxCerts) throws NBSCoreServerException {
    	// The lookup store combines the caller's auxiliary certificates with every trusted
    	// certificate, so intermediates can come from either source.
    	try {
	    	X509Certificate issuer = null;
	    	Vector chain = new Vector();
	    	X509CertificateStore store = getStore(auxCerts);
	    	// Add all trusted stored certificates to the store.
	    	store.addVector(myCertStore.allCerts());
	    	// Example: for end certificate E issued by intermediate I, which is issued by trusted
	    	// root R, the first pass verifies E and finds I, which is not trusted, so cert becomes
	    	// I. The second pass finds R, which is trusted, and with validation on, [E, I, R] goes
	    	// to the validator.
	    	while (true) {
	    		issuer = null;
	    		if (null == (issuer = verifyCert(store, cert))) {
	    			return false;
	    		}
	    		
	    		// We include the last valid certificate into the chain
	    		//  so that it can also be validated using the validator.
	    		if (myValidator.doValidation()) {
	    			chain.add(cert);
	    		}	
	           	if (myCertStore.isTrusted(issuer)) {
	           		// We add our known self signed certificate to the end of the chain
	           		//  so that it can be validated together with the others.
	           		if (myValidator.doValidation()) {
	           			chain.add(issuer);
	           			// The typed toArray requires every collected certificate to be an iaik
	           			// X509Certificate, or it throws ArrayStoreException. The validator's
	           			// answer becomes the result.
	           			iaik.x509.X509Certificate[] cArray = (iaik.x509.X509Certificate[])chain.toArray(new iaik.x509.X509Certificate[chain.size()]);
	    				return myValidator.validateChain(cArray, myAuditOperation);
	           		}
	    			return true;
	    		}
	    		// A self-signed certificate missing from the trusted store ends the walk with
	    		// false and an audit entry, instead of revisiting itself.
	    		if (null == issuer || cert.equals(issuer)) {
	    			String msg = "Service: " + myServiceId + " Operation: " + myAuditOperation + " Self signed cert is not trusted: " +
	    			    AuditFormatter.getCertAuditString(cert);
	    			myAudit.info(msg);
	    			return false;
	    		}
	    		cert = issuer;
	    	} 
		} catch (CertificateException e) {
			myLog.error("Bad certificate in certificate chain." + e.getMessage());
			myLog.debug(MpsLogCategory.exceptionStackTrace(e));
		    // Only getStore throws CertificateException inside this try, so this reports a bad
		    // auxiliary certificate.
		    throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_ENCODING_INVALID, e.getMessage());
		}
    }
}
