/*
 * Checks a client's signed XML reply against the server message that asked for it, and returns the
 * signer's certificate when the reply holds up. verifySignature parses the XML with BidtXmlParser
 * and checks the client host. It then checks the embedded digest and compares the signed payload
 * with the original challenge or text. Next it verifies the RSA signature, either through the
 * provider's RSA/SHA1 or by ISO 9796-1 digest recovery. Policy, certificate matching and optional
 * chain checks follow. init must run before any verification, because it sets the properties,
 * service id and all three checkers. Each outcome is written as one info line to the "nbs.audit"
 * logger, and failures either return null or throw NBSCoreServerException.
 */
package se.jalrelin.nbs.validation;

import iaik.security.provider.IAIK;
import iaik.utils.CryptoUtils;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.server.validation.CertVerifier;
import se.jalrelin.nbs.server.validation.SimplePolicyChecker;
import se.jalrelin.nbs.server.validation.TrustedHostChecker;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.ServerMessageParams;
import se.jalrelin.nbs.util.AuditFormatter;
import se.jalrelin.nbs.xmlparser.BidtMessageException;
import se.jalrelin.nbs.xmlparser.BidtXmlParser;
import se.jalrelin.util.Base64;

public class SignatureVerifier {
	
	/**
	 * Check levels for verifySignature: NONE skips the issuer policy and chain checks, SIGNER
	 * hands CertVerifier only the signer, and CHAIN or any other nonzero value also hands it the
	 * received chain.
	 */
	public static final int CERT_VERIFICATION_NONE = 0;
	public static final int CERT_VERIFICATION_SIGNER = 1;
	public static final int CERT_VERIFICATION_CHAIN = 2;

	// some standard strings used for identifying the type
	// of the operation.
	
	// authentication verification
	public static final String OPER_AUTH = "authentication";
	// signature verification
	public static final String OPER_SIGN = "signature";
	
	// non-static members
	
	// certificate verifier used
	protected CertVerifier myCertVerifier;
	/**
	 * Stays null until init stores the properties passed to it.
	 */
	protected CanonicProperties myProperties = null;
	/**
	 * Gets one info line per rejected or accepted signature, and one per failed policy, host or
	 * certificate-match check.
	 */
	protected Logger myAudit = Logger.getLogger("nbs.audit");
	protected SecureRandom mySecureRandom = null;
	/**
	 * Created in init with the property prefixes "signature." and "authentication."; checkPolicy
	 * and checkPolicyIssuers return early while they are still null.
	 */
	protected SimplePolicyChecker mySignaturePolicyChecker = null;
	protected SimplePolicyChecker myAuthenticationPolicyChecker = null;
	protected TrustedHostChecker myTrustedHostChecker = null;
	/**
	 * Read from the "service.identifier" property and used as the prefix of every audit line.
	 */
	protected String myServiceId;
	
	/** used for doing audit */
	protected String myAuditOperation;

	/**
	 * The certificate verifier is created here but only configured in init, so init must be called
	 * before verifySignature.
	 */
	public SignatureVerifier() {
		// initialize the certificate verifier
		myCertVerifier = new CertVerifier();
	}
	
	/**
	 * Initializes the certificate verifier with the
	 * specific properties.
	 */
	public void init(CanonicProperties aProperties, String operationName)
		throws NBSCoreServerException {
		// initialize the cert verifier
		myProperties = aProperties;
		myAuditOperation = operationName;
		// The same operation name is kept for audit and passed on to the certificate verifier;
		// main passes "test".
		myCertVerifier.init(myProperties, operationName);
		myServiceId = myProperties.getProperty("service.identifier");
		// initialize the policy checkers
		mySignaturePolicyChecker = new SimplePolicyChecker();
		mySignaturePolicyChecker.init(aProperties, "signature.");
		myAuthenticationPolicyChecker = new SimplePolicyChecker();
		myAuthenticationPolicyChecker.init(aProperties, "authentication.");
		myTrustedHostChecker = new TrustedHostChecker();
		myTrustedHostChecker.init(aProperties);
	}
	
	/**
	 * Forwards to the certificate verifier's stop; no other member is touched.
	 */
	public void stop() {
		myCertVerifier.stop();
	}
		
	/* these are the base verification methods */	
	protected boolean verifyCertificates(X509Certificate aCert, Vector aChain, int level)	  
		throws NBSCoreServerException {
		Vector theChain;
		
		// For SIGNER the chain is replaced by null, so only the signer certificate reaches
		// verifyCertChain. For any other level, such as 2 with two CA certificates, both CA
		// certificates are passed on.
		if (level == CERT_VERIFICATION_SIGNER) {
		    theChain = null;
		} else {
			theChain = aChain;
		}
		return myCertVerifier.verifyCertChain(aCert, theChain);
		
	}
	
	/**
	 * Returns the chain entries that are not equal to aCert. For example, [signer, ca1, ca2] with
	 * signer gives [ca1, ca2], and every duplicate of aCert is dropped. A null array or a null
	 * aCert gives an empty vector.
	 */
	protected Vector allButOne(X509Certificate aCert, X509Certificate aCertChain[]) {
		Vector result = new Vector();
		
		if (aCertChain == null) {
			return result;
		}
		for (int i = 0; i < aCertChain.length; i++) {
			if (aCert != null && !aCert.equals(aCertChain[i])) {
				result.add(aCertChain[i]);
			}
		}
		
		return result;
	}
	
	protected void checkPolicy(X509Certificate aCert, String operation)
		throws NBSCoreServerException {
		SimplePolicyChecker checker;
		
		// Only an exact, case-sensitive "signature" selects the signing checker; every other
		// operation string uses the authentication checker, and a null operation throws
		// NullPointerException.
		if (operation.equals(OPER_SIGN)) {
			checker = mySignaturePolicyChecker;
		} else { 
			checker = myAuthenticationPolicyChecker;
		}
		if (null == checker) {
			return;
		}
		try {
			// The cast requires an IAIK certificate; verifySignature always passes one, since it
			// builds the signer with the IAIK class.
			if (!checker.policyCheck((iaik.x509.X509Certificate)aCert)) {
				String reason = "Service: " + myServiceId 
					+ " Operation: " + operation 
					+ " policy check for cert " + AuditFormatter.getCertAuditString(aCert) + " failed.";
				myAudit.info(reason);
				throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_POLICY,
										reason);
			} else {
			    return;
			}
		} catch (CertificateException ce) {
			// Encoding problems are reported with RESULT_CERT_ENCODING_INVALID, kept apart from
			// RESULT_CERT_POLICY for a plain policy rejection.
			throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_ENCODING_INVALID, 
				"Policy checking problem: " + ce.getMessage());			
		}
	}
	
	protected void checkPolicyIssuers(Vector chain, String operation)
		throws NBSCoreServerException {
			
	    SimplePolicyChecker checker;
		X509Certificate crt;
		Iterator it;
	    
	    if (operation.equals(OPER_SIGN)) {
			checker = mySignaturePolicyChecker;
		} else { 
			checker = myAuthenticationPolicyChecker;
		}
		if (null == checker) {
			return;
		}
		try {
		    // Checks each issuer in order and throws on the first rejection; an empty chain passes
		    // without any check.
		    it = chain.iterator();
			while (it.hasNext()) {
	       		crt = (X509Certificate)it.next();
			
				if (!checker.policyCheckIssuer((iaik.x509.X509Certificate)crt)) {
					String reason = "Service: " + myServiceId 
						+ " Operation: " + operation 
						+ " policy check for cert " + AuditFormatter.getCertAuditString(crt) + " failed.";
					myAudit.info(reason);
					throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_POLICY,
											reason);
				} 
			}
		} catch (CertificateException ce) {
			throw new NBSCoreServerException(ServerMessageParams.RESULT_CERT_ENCODING_INVALID, 
				"Policy checking problem: " + ce.getMessage());			
		}		
	}	
	
	protected void checkTrustedHost(BidtXmlParser bidtParser)
		throws NBSCoreServerException {
			
		// The code base IP comes from the client XML; a null IP fails the check the same way an
		// untrusted one does.
		String clientHost = bidtParser.getCodeBaseIP();
		
		if (clientHost != null && myTrustedHostChecker.isTrustedHost(clientHost)) 
			return;
		
		String reason = "Service: " + myServiceId 
					+ " trusted host check for host "
					+ clientHost
					+ " failed.";
					
		myAudit.info(reason);
		// A host failure is reported as an invalid signature, not as a policy result.
		throw new NBSCoreServerException(ServerMessageParams.RESULT_SIG_INVALID, reason);
	} 
	
	public void compareCertificates(iaik.x509.X509Certificate authCert,
									ServerMessage msg,
									String operation)
		throws NBSCoreServerException {
		ServerMessageParam param;
		byte[] signerCertBytes;
		iaik.x509.X509Certificate signerCert;
		AuthorityKeyIdentifier signerAki, authAki;
		byte []signerKey, authKey;
		Principal signerSubject, authSubject;
											
		try {				
			// The check only runs for signing when the original message carries a stored
			// certificate; for authentication, or when no certificate is stored, the method
			// returns without a check.
			param = msg.getParam(ServerMessageParams.PARAM_CERTIFICATE);
			if (param != null && OPER_SIGN.equals(operation)) {
				
				signerCertBytes = param.getBytesValue();
				signerCert = new iaik.x509.X509Certificate(signerCertBytes);
				
				// test with the subject DN and the key identifier extentions				
				signerSubject = signerCert.getSubjectDN();
				authSubject = authCert.getSubjectDN();
				// get the key identifiers
				signerAki = (AuthorityKeyIdentifier)signerCert.getExtension(AuthorityKeyIdentifier.oid);
				authAki = (AuthorityKeyIdentifier)authCert.getExtension(AuthorityKeyIdentifier.oid);
				signerKey = signerAki.getKeyIdentifier();
				authKey = authAki.getKeyIdentifier();
				// The two certificates match only if they share the subject DN and the key
				// identifier of their AuthorityKeyIdentifier extensions.
				if (!signerSubject.equals(authSubject) ||
					!CryptoUtils.equalsBlock(signerKey, authKey)) {
					String reason = "Service: " + myServiceId 
						+ " signer certificate does not correspond" 
						+ " to authentication certificate.";					
					myAudit.info(reason);
					throw new NBSCoreServerException(ServerMessageParams.RESULT_SIG_INVALID, reason);
				}
			}
		} catch(NBSCoreServerException pve) {
			// Rethrown unchanged so that the mismatch keeps its own message instead of being
			// rewrapped by the generic catch below.
			throw pve;
		} catch (Exception e) {
			// Any other failure, such as undecodable stored bytes, is reported as an invalid
			// signature.
			throw new NBSCoreServerException(ServerMessageParams.RESULT_SIG_INVALID,
			"Unable to compare signer cert with authentication cert" +
			e.getMessage());
			
		}
		
	}
		
	public CertVerifier getCertVerifier() {
		return myCertVerifier;
	}
	
	
	/**
	 * Compare the signed data received from the client
	 * with the data in the original message.
	 */
	public boolean compareSignedData(BidtXmlParser parser, ServerMessage originalMsg, String operation) {
		
		String value = null;
		boolean matched = false;

		try {
			// this is a special case - authentication payload is not returned
		    // by the client as text
			if (OPER_AUTH.equalsIgnoreCase(operation)) {
				// we need to base64 decode the input string
				byte[] origAuth = originalMsg.getParam(ServerMessageParams.PARAM_CHALLENGE).getBytesValue();
				
				
				value = (parser.getAddData())[0];
				
				byte[] clientAuth = Base64.decode(value.toCharArray());
				matched = Arrays.equals(origAuth, clientAuth);
				
			} else {
				value = originalMsg.getParam(ServerMessageParams.PARAM_TBS).getStringValue();
				// For signing, the PARAM_TBS string must equal the decoded sign text exactly.
				matched = (value.equals(parser.getSignTextDecoded()));
			}
				
		} catch (Exception bme) {
			
		}
		// Any exception, such as a missing parameter or an empty add-data array, leaves matched
		// false, which verifySignature turns into a failed signature.
		return matched;
	}
		
	public X509Certificate verifySignature(String xmlSignature,
									 	   ServerMessage originalMsg, 
									 	   ServerMessage resultMsg,
									 	   int certCheckLevel,
									 	   String operation)
		throws NBSCoreServerException {
		
		// parsed data from the xml item
		byte[] signature = null;
		byte[] signtext = null;
		iaik.x509.X509Certificate signerCert = null;
		byte[][] certBytes;
		byte[] certArray;
		
		// this will hold the result
		X509Certificate result = null;
		// this will hold the complete certificate chain
		Vector certChain = new Vector(); 
		// used to determine whether the verification was successfull
		boolean authenticated = false;
		
	    NBSCoreServerException ve = null;
		// the bidt xml parser
		BidtXmlParser bidtParser;
		int k;
		
		try {
			bidtParser = new BidtXmlParser(xmlSignature);
			signature = bidtParser.getSignatureValue();
			signtext = bidtParser.getSignText();
			// The host check runs before any cryptographic work. Its NBSCoreServerException is not
			// caught by the two catches below, so it propagates to the caller.
			checkTrustedHost(bidtParser);
			// get the certificate items
			certBytes = bidtParser.getCertificatePath();
			// The last path entry is taken as the signer, and the others are added in reverse
			// order. For example, the path [root, ca, signer] gives the signer and the chain [ca,
			// root].
			certArray = certBytes[certBytes.length - 1];
			signerCert = new iaik.x509.X509Certificate(certArray);
			
		    for (k = certBytes.length - 2; k >= 0; k--) {
		    	certArray = certBytes[k];
				certChain.add(new iaik.x509.X509Certificate(certArray));
			}
		} catch (BidtMessageException bme) {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation + " invalid cbt xml data: " + xmlSignature.toString()
				+ " details: " + bme.getMessage());			
			return null;
		} catch (CertificateException ce) {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation  + " x509 certificate could not be parsed: " + xmlSignature.toString()
				+ " details: " + ce.getMessage());
			return null;
		}
		try {
			// perform digest verification before any other action
			if (!verifyXmlDigest(bidtParser.getDigestTextBuffer(), bidtParser.getDigestblob(),
								 bidtParser.getDigestMethod())) {
				throw new SignatureException("Cryptographic verification failed, XML digest invalid");
			}							 
		    // perform a check whether the signature has 
			// the same data as the original message.
			if (!compareSignedData(bidtParser, originalMsg, operation)) {
				throw new SignatureException("Cryptographic verification failed, signed data do not match");
			}
			// we need to determine the algorithm to be used in the verification.
			// if it is a normal RSA signature, we use the provider's methods 
			// for verification.
			if (bidtParser.getSignAlgorithm().compareToIgnoreCase("rsa-iso9796-sha1") == 0)  {	
				if (!verifyIso97961Signature(signtext,
											signature,
											signerCert)) {
					throw new SignatureException("Cryptographic verification failed");
				}
			} else {
				// perform usual signature verification
				java.security.Signature sigVerifier = Signature.getInstance("RSA/SHA1", "IAIK");	 
				sigVerifier.initVerify(signerCert);			
				sigVerifier.update(signtext);
				if (!sigVerifier.verify(signature)) {
					throw new SignatureException("Cryptographic verification failed");				
				}
			}					
		} catch (SignatureException se) {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation  + " the signature verification failed for signature: " + xmlSignature.toString()
				+ " details: " + se.getMessage());
			return null;
		} catch (NoSuchAlgorithmException ex) {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation  + " no such algorothm: " + xmlSignature.toString()
				+ " details: " + ex.getMessage());
			return null;			
		} catch (java.security.InvalidKeyException ex) {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation  + " invalid key in signer certificate: " + xmlSignature.toString()
				+ " details: " + ex.getMessage());
			return null;
		} catch (java.security.NoSuchProviderException nse) {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation  +
						" no such provider details: " + nse.getMessage() + " signature: " +
						xmlSignature.toString());
			return null;
		} catch (Exception ie) {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation  + " error details: "
				+ ie.getMessage() + " signature: " + xmlSignature.toString());
			return null;
		}
		// if all is OK, set the return result
		if (signerCert != null && authenticated == false && certChain.size() != 0) {
			result = signerCert;
			authenticated = true;				
		}

		if (!authenticated) {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation +  
						 " failed to verify the signature: " + xmlSignature.toString());
			return null;
		}
		// add the client attributes to the result message
		addResultAttributes(resultMsg, bidtParser);
		checkPolicy(signerCert, operation);
		// check whether the authentication and signature certificates correspond
		compareCertificates(signerCert, originalMsg, operation);
		
		// At level NONE the result is returned after the signature, policy and certificate-match
		// checks, without issuer or chain verification.
		if (certCheckLevel != CERT_VERIFICATION_NONE) {			
			// now verify the character of the certificate
			authenticated = false;
			boolean verificationFailure = false;
			
			// An issuer policy failure throws at once, before the chain is verified.
			checkPolicyIssuers(certChain, operation);
			try {
				authenticated = verifyCertificates(signerCert, certChain, certCheckLevel);
			} catch (NBSCoreServerException ev) {
				ve = ev;
				authenticated = false;
				verificationFailure = true;
			}
			if (authenticated) {
				myAudit.info("Service: " + myServiceId + " Operation: " + operation  + 
					" successfull verification of the signature: " + xmlSignature.toString());
				return result;
			} else {
				myAudit.info("Service: " + myServiceId + " Operation: " + operation  + 
					" failed to verify the signature: " + xmlSignature.toString());
				if (verificationFailure) {
					throw ve;
				} else {
					return null;
				}
			}
		} else {
			myAudit.info("Service: " + myServiceId + " Operation: " + operation  + 
				" successfull verification of the signature: " + xmlSignature.toString());
		    return result;
		}	
	}

	
	public boolean verifyXmlDigest(byte[] buffer, byte[] expectedDigest, String methodName)
	    throws SignatureException {
		byte computedDigest[] = null;
		
		try  {
			MessageDigest digest = null;
			
			// The method URI is matched case-insensitively to pick SHA1 or MD5, and the whole
			// buffer is hashed.
			if (methodName.compareToIgnoreCase("http://www.ibm.com/cbt/digest#sha1") == 0) {
				digest = MessageDigest.getInstance("SHA1");			
			} else if (methodName.compareToIgnoreCase("http://www.ibm.com/cbt/digest#md5") == 0) {
				digest = MessageDigest.getInstance("MD5");
			} else {
				// This exception is thrown inside the try, so the generic catch below rewraps it
				// with the prefix "Message digest verification failed: ". A null method name fails
				// the same way.
				throw new SignatureException("Message digest verification failed, unknown XML digest");
			}
			digest.update(buffer);
			computedDigest = digest.digest();
			
			return CryptoUtils.equalsBlock(computedDigest, expectedDigest);
			
		} catch (NoSuchAlgorithmException nae) {
			throw new SignatureException("Message digest verification failed, NoSuchAlgorithmException");
		} catch (Exception ex) {
			throw new SignatureException("Message digest verification failed: " + ex.getMessage());
		}		
	}
    
    public static byte[] iso9796RsaVerify(X509Certificate cert, byte signature[])
	   throws Exception {
		int				modulusLen;
		BigInteger		s;
		RSAPublicKey	verifyKey;		
		
		verifyKey = (RSAPublicKey)cert.getPublicKey();			
		// The modulus length in whole bytes: a 1024-bit or a 1023-bit modulus both give (bits+7)/8
		// = 128.
		modulusLen = (verifyKey.getModulus().bitLength()+7)/8;					
		// The signature bytes are read as an unsigned integer and passed with the public modulus
		// and exponent.
		s = RSAAlgorithm.rsa(new BigInteger(1,signature), verifyKey.getModulus(), verifyKey.getPublicExponent(), null,null,null);			
		
		// ISO 9796-1 keeps a recovered value that is 6 modulo 16 and otherwise takes modulus minus
		// value. For example, a result ending in 0x6 is kept as it is.
		if ( !((s.remainder(BigInteger.valueOf(16))).equals(BigInteger.valueOf(6))) ) {
			s = verifyKey.getModulus().subtract(s);
		}
		return RSAAlgorithm.toFixedLenByteArray(s, modulusLen);
    }
    
	public boolean verifyIso97961Signature(byte signtext[], byte signature[], X509Certificate signerCert)  
		throws SignatureException {
		byte decoded[], textDigest[], recoveredDigest[];
		java.security.interfaces.RSAKey key;

		try {
			decoded = iso9796RsaVerify(signerCert, signature);
			
			// The SHA1 digest of the sign text must equal the digest recovered from the block,
			// which is decoded over its full length using the modulus bit length.
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(signtext);
			textDigest = digest.digest();
			
			key = (java.security.interfaces.RSAKey)signerCert.getPublicKey();

			recoveredDigest = ISO9796d1Encoding.decodeBlock(decoded, 0, decoded.length, key.getModulus().bitLength());
			return CryptoUtils.equalsBlock(textDigest, recoveredDigest);
		}
		
		catch (Exception e) {
			// Every failure, including a decoding error, becomes a SignatureException, which
			// verifySignature treats as a rejected signature.
			throw new SignatureException("Cryptographic verification failed: "+e.getMessage());
		}
	}
	
	protected void addResultAttributes(ServerMessage rsltMessage, BidtXmlParser parser)
		throws NBSCoreServerException {
		// Adds the nonce, code base IP and host from the client XML; any exception is reported as
		// RESULT_INTERNAL_ERROR.
		try {
			rsltMessage.addParam(new ServerMessageParam(ServerMessageParams.PARAM_SIGNATURE_NONCE, parser.getNonce()));
			rsltMessage.addParam(new ServerMessageParam(ServerMessageParams.PARAM_SIGNATURE_IP, parser.getCodeBaseIP()));
			rsltMessage.addParam(new ServerMessageParam(ServerMessageParams.PARAM_SIGNATURE_HOST, parser.getCodeBaseHost()));
		} catch (Exception ex) {
			throw new NBSCoreServerException(ServerMessageParams.RESULT_INTERNAL_ERROR,
			ex.getMessage());
		}
	}
	
	public static void dumpProviderProperties(Provider prov) {
		
		// Prints each provider property name on its own line.
		Enumeration e = prov.propertyNames();
		Object el;
		
		while (e.hasMoreElements()) {
			el = e.nextElement();
			System.out.println(" : " + el.toString());
		}
		
	}
	
	public static byte[] loadFile(String filename) {
		
		File file = new File(filename);
		// The buffer is sized from the file length cast to int, and readFully fills it exactly. A
		// missing file, an I/O error or a security error gives null.
		int ts = (int)file.length();
		byte[] data = new byte[ts];
		
		try {
			DataInputStream in = null;
			
			in = new DataInputStream(new FileInputStream(file));
			
			in.readFully(data);
			in.close();
		} catch (java.io.FileNotFoundException fne) {
			return null;
		} catch (java.io.IOException ioe) {
			return null;
		} catch (java.lang.SecurityException se) {
			return null;
		}
		return data;	
	}

	// routine used for testing the SignatureVerifier class
	public static void main(String[] args) {
		
		try {			
            // Test entry: args[0] names the signature XML file and args[1] the properties file.
            // The IAIK provider is registered because the RSA/SHA1 branch asks for it by name.
            org.apache.log4j.BasicConfigurator.configure();
			// register the iaik crypto provider
			IAIK prov = new IAIK();
			java.security.Security.addProvider(prov);
			dumpProviderProperties(prov);
			// this is a test application. As an argument it gets the
			// filename where the signature CBT XML data is read from.
			// the second argument is the properties file used
			// for initializing the verifier.
			byte[] fileData = loadFile(args[0]);
			String signatureXml = new String(fileData);
			SignatureVerifier verifier = new SignatureVerifier();
			// initialize the signature verifier
			CanonicProperties props = new CanonicProperties();
			props.load(new FileInputStream(new File(args[1])));
			verifier.init(props, "test");
			// a file has no original message: the challenge or text it carries stands for it
			BidtXmlParser parsed = new BidtXmlParser(signatureXml);
			// An ID of "signtext", in any case, means signing. The original message is then built
			// from the XML's own sign text; otherwise it is built from its decoded challenge, so
			// compareSignedData compares the file with itself.
			boolean sign = "signtext".equalsIgnoreCase(parsed.getID());
			ServerMessage original = ServerMessage.getInstance(null);
			original.addParam(sign ? new ServerMessageParam(ServerMessageParams.PARAM_TBS, parsed.getSignTextDecoded())
					: new ServerMessageParam(ServerMessageParams.PARAM_CHALLENGE, Base64.decode(parsed.getAddData()[0].toCharArray())));
			// this will produce the signer certificate
		    X509Certificate resCerts = verifier.verifySignature(signatureXml, 
								   				  original, 
										   	       ServerMessage.getInstance(null),
										   	       0,
										   	       sign ? OPER_SIGN : OPER_AUTH);
		    // Check level 0 skips chain verification, and null is printed when verification fails.
		    System.out.println("Result of the verification is: " + resCerts);
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage()); 
		}
	}
	
}
