package se.jalrelin.nbs.server.validation;

import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.utils.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.ServerMessageParams;
import se.jalrelin.nbs.util.AuditFormatter;
import se.jalrelin.security.store.X509CertificateStore;

/**
 * A class for verifying crypto signatures.
 */
public class SignatureVerifier {
	
	  /** No certificate verification */
	  public static final int	CERT_VERIFICATION_NONE		= 0;

	  /** Check the signer's certificate */
	  public static final int	CERT_VERIFICATION_SIGNER		= 1;

	  /** Check the signer's certificate chain */
	  public static final int	CERT_VERIFICATION_CHAIN		= 2;
	
	protected CertVerifier myCertVerifier = null;
	
	/**
	 * The properties for the configuration.
	 */
	protected CanonicProperties	myProperties	= null;

	/**
	 * Auditing log
	 */
	protected Logger myAudit = Logger.getLogger( "nbs.audit" );

    /**
     * The secure random object used
     */
    protected SecureRandom mySecureRandom = null;


	protected SimplePolicyChecker myPolicyChecker = null;

	/**
	 * The name of the service doing the verification
	 */
	protected String      myServiceId = null;

	/**
	 * The name of the audit operation
	 */
	protected String	  myAuditOperation = null;

	public SignatureVerifier(){
			myCertVerifier = new CertVerifier();

	}

	/**
	 * Initiate the SignatureChecker according to given
	 * properties.
	 * 
	 * @param p_Properties      The properties for the signature checker to operate
	 *                          according to.
	 * @param p_AuditOperation  The name of the audit operation written to log.
	 */
	public void init(
		CanonicProperties p_Properties,
		String p_AuditOperation )
	throws NBSCoreServerException {

		myProperties = p_Properties;
		myAuditOperation = p_AuditOperation;

		myCertVerifier.init( myProperties, p_AuditOperation );

		myServiceId = myProperties.getProperty( "service.identifier" );

	}

	/**
	 * Remove all I/O resources right now.
	 */
	public void stop() {
		myCertVerifier.stop();
	}
	

    /**
	 *
	 * @param   p_Cert The cert that should be verified
	 * @param   p_Certs An array containing the signer's claimed certificate chain.
	 * @param   p_CertVerification How the certificates should be verified;
	 *                             for CERT_VERIFICATION_SIGNER the chain is ignored.
	 * @return  True if the certificate was verified
	 * @throws se.jalrelin.nbs.server.NBSCoreServerException
	 */
	protected boolean verifyCertificates( 
			X509Certificate     p_Cert  ,
			Vector	            p_Certs ,
	  final int                 p_CertVerification )
	throws NBSCoreServerException {
	
		if( p_CertVerification == CERT_VERIFICATION_SIGNER ){
			p_Certs = null;
		}
		
		return myCertVerifier.verifyCertChain( p_Cert, p_Certs );

	}


	/**
	 * Collect all certificates except the signer certificate.
	 *
	 * @param p_SignerCert The signer certificate to leave out
	 * @param p_Cert The certificates of the signature
	 * @return The remaining certificates; empty if the signer certificate is null
	 */
	protected Vector allButOne(X509Certificate p_SignerCert, X509Certificate[] p_Cert) {
		Vector certVec = new Vector();
		if( null == p_Cert ) {
			return certVec;
		}
		for (int i = 0; i < p_Cert.length; i++) {
			if( null != p_SignerCert ) {
				if( !p_SignerCert.equals( p_Cert[i] ) ) {
					certVec.add(p_Cert[i]);
				}
			}
		}
		return certVec;
	}
	
	/**
	 * Compare the byte array in the request with the signed data
	 * 
	 * @param p_SignedData
	 * 				The signed data parsed from the request
	 * 				
	 * @param p_ToBeSigned
	 * 				The tobesigned data from the request
	 * 
	 * @return True if the data is verified correct
	 * 
	 */
	public boolean compareSignedData(
			ContentInfo p_SignedData,
			ServerMessageParam p_ToBeSigned )
	{
		try{

			// does the signature data have content?
			// is this a signature version of previous tobesigned. 
			if( null == p_ToBeSigned ){
				myAudit.info(
						"Service: " + myServiceId +  
						" Operation: "      + myAuditOperation +
						" invalid Signature Data: "+
				"No parameter data from serverclient" );
				return false;
			}

			if (!p_SignedData.hasContent()) {
				myAudit.info(
						"Service: " + myServiceId +  
						" Operation: "      + myAuditOperation +
						" invalid Signature Data: "+
				"No content in signature" );
				return false;
			}
			// how did we verify?
			if( !p_SignedData.getContentType().equals(ObjectID.pkcs7_signedData) ) {
				myAudit.info(
						"Service: " + myServiceId +  
						" Operation: "      + myAuditOperation +
						" invalid Signature Data: "+
				"Incorrect content in signature" );
				return false;
			}
			
			byte[] contentInSgndData = ((SignedData) p_SignedData.getContent()).getContent();

			// Get the TBS data from the request
			String tbs = p_ToBeSigned.getStringValue();

			boolean equal;
			if( null == tbs ){
				byte[] tbsBytes = p_ToBeSigned.getBytesValue();
				if( null == tbsBytes ){
					myAudit.info(
							"Service: " + myServiceId +  
							" Operation: "      + myAuditOperation +
							" invalid Signature Data: "+
					"No verification data from serverclient" );
					return false;
				}
				if (tbsBytes.length * 2 == contentInSgndData.length ){
					// the second half of the signed content must equal the tbs bytes
					equal = CryptoUtils.equalsBlock( 
							contentInSgndData, tbsBytes.length,
							tbsBytes, 0, tbsBytes.length );
				}else{
					equal = false;
				}
			}
			else{
				// The tbs is a string, convert to UTF-8 and test
				equal = CryptoUtils.equalsBlock( 
						contentInSgndData, 
						UTF8String.getUTF8EncodingFromString( tbs ) );
			}
			
			if( !equal ){
				myAudit.info( 
						"Service: " + myServiceId +  
						" Operation: "      + myAuditOperation +
						" invalid Signature: "+
						"The signature contents do not match" );
			}

			return equal;

		}catch( Exception e ){
			return false;
		}
	}

	/**
	 * This method parses a signature response and checks the validity
	 * of the signature (matching of signing cert against content).
	 * The certificate of the signer will be returned if so.
	 *
	 * @param   p_SignatureResponse      The signature to be checked.
	 * @param   p_CertVerification  One of CERT_VERIFICATION_NONE, CERT_VERIFICATION_SIGNER,
	 *                              or CERT_VERIFICATION_CHAIN. This determine if and how
	 *                              the certificates of the signature should be verified
	 *                              agains truted roots (cfg. store).
	 * @return                      The X509Certificate which produced the signature.
	 * @throws se.jalrelin.nbs.server.NBSCoreServerException
	 */
	public X509Certificate verifySignature (
			ContentInfo             p_SignatureResponse,
	  final int                 p_CertVerification
	) throws NBSCoreServerException {
		
		X509Certificate	  signingCert;

		// Get the content type (oid)
		ObjectID signOid = p_SignatureResponse.getContentType();

		if (!signOid.equals(ObjectID.pkcs7_signedData) ) {
			
			throw new NBSCoreServerException( 
				ServerMessageParams.RESULT_SIG_INVALID,
				"Invalid content in signature: Oid=" + signOid +
				" name=" + signOid.getName());
		}

		// The answer for this one should always be SignedData
		SignedData signedData = (SignedData) p_SignatureResponse.getContent();
		
		SignerInfo[] origSignerInfos = signedData.getSignerInfos();

		if (origSignerInfos.length == 0) {
			return null;
		}

		if( origSignerInfos.length != 1 ){
			throw new NBSCoreServerException( 
				ServerMessageParams.RESULT_SIG_INVALID,
				"Invalid number of signers: " + origSignerInfos.length );
		}

        try {
	        // get certificates from the signature data
	        X509Certificate[] certs = signedData.getCertificates();
	        
	        if( certs.length < 1 ){
	        	throw new SignatureException("No signer certificate found");
	        }else if( certs.length > 1 ){
	        	try{
	        		certs = X509CertificateStore.sortChain( certs );
	        	}catch( Exception ce ){
	            	throw new SignatureException("Bad certificates in signature: " +
						ce.getMessage() );
	        	}
	        }
	        
			X509Certificate cert = certs[0];

	        Signature signAlg;

			AlgorithmID algoId = origSignerInfos[0].getDigestEncryptionAlgorithm();
			           
            if( algoId.equals( AlgorithmID.rsaEncryption ) ) {
                signAlg = Signature.getInstance( "SHA/RSA" );
            } else {
            	signAlg = algoId.getSignatureInstance();
            }
            
            signAlg.initVerify(cert);
            signAlg.update(signedData.getContent());

            if (!signAlg.verify( origSignerInfos[0].getEncryptedDigest() ) ) {
                throw new SignatureException("Cryptographic verification failed");
            }

            signingCert = cert;
        } catch (SignatureException se) {
            myAudit.info(
			"Service: " + myServiceId +
			" Operation: "      + myAuditOperation +
			" the signature verification failed for signature: " +
                p_SignatureResponse.toString() + 
                " details: " + se.getMessage());
			return null;
		} catch (NoSuchAlgorithmException nae) {
            myAudit.info(
			"Service: " + myServiceId +
			" Operation: "      + myAuditOperation +
			" no such algorothm: " +
                p_SignatureResponse.toString() +
                " details: " + nae.getMessage());
			return null;
        } catch (InvalidKeyException ike) {
            myAudit.info(
			"Service: " + myServiceId +
			" Operation: "      + myAuditOperation +
            " invalid key in signer certificate: " +
                p_SignatureResponse.toString() +
                " details: " + ike.getMessage());
			return null;                
		}
        
		if( null == signingCert ){
			return null;
		}

		// Do the policy matching
		this.checkPolicy( signingCert );

		// try to verify signer-certificate against the truststore
		if( p_CertVerification != CERT_VERIFICATION_NONE ) {
            if (!verifyCertificates( signingCert, allButOne(signingCert, signedData.getCertificates()), p_CertVerification )) {
                return null;
            }
		}

		return signingCert;
	}


	/**
	 * Check the certificate against the policy checker, if one is set.
	 *
	 * @param p_Cert The certificate to check
	 * @throws NBSCoreServerException if the policy check fails
	 */
	protected void checkPolicy(X509Certificate p_Cert)
		throws NBSCoreServerException {

		// Do a policy check
		if( null == myPolicyChecker ){
			return;
		}

		try {

			// Do a policy check
			if( !myPolicyChecker.policyCheck((iaik.x509.X509Certificate) p_Cert)){

				String s = "Service: " + myServiceId +
					" Operation: "      + myAuditOperation +
					" policy check for cert " + AuditFormatter.getCertAuditString(p_Cert) + " failed.";				

				myAudit.info(s);
				
				throw new NBSCoreServerException(
					ServerMessageParams.RESULT_CERT_POLICY, s );

			}

		} catch (CertificateException cee) {
            throw new NBSCoreServerException(
		    ServerMessageParams.RESULT_CERT_ENCODING_INVALID,
            "Policy checking problem: " +
                cee.getMessage());
		}
	}


	/**
	 * Set the policy checker
	 * 
	 * @param policyChecker The policy checker
	 */
	public void setPolicyChecker(SimplePolicyChecker policyChecker) {
		myPolicyChecker = policyChecker;
	}

	/**
	 * Get the certificate verifier
	 * 
	 * @return the certificate verifier 
	 */
	public CertVerifier getCertVerifier() {
		return this.myCertVerifier;
	}

	/**
	 * Verify the signature in the file given as first argument.
	 * @param args
	 */
	public static void main(String[] args) {
		try {

			BasicConfigurator.configure();

			// Install IAIK as a security provider
			Security.addProvider(new IAIK());

			File file = new File( args[0] );
			FileInputStream fis = new FileInputStream( file );
			ContentInfo request = new ContentInfo( fis );

			SignatureVerifier sv = new SignatureVerifier();
			CanonicProperties props = new CanonicProperties();
			props.load( new FileInputStream( new File("c:/src/MpServer/mp20/conf/services/test/service.properties") ) );
			sv.init( props, "test" );
			X509Certificate result = sv.verifySignature( request, CERT_VERIFICATION_SIGNER );

			System.out.println( "Result of the verification is: " + result );
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
		}
		
	}
}
