/*
 * Checks the revocation status of X.509 certificates by sending OCSP requests, signed or unsigned,
 * to responders and scoring the replies. init reads the configuration into one default responder
 * setting, a list of named responder settings and two issuer-DN alias maps, and seeds the random
 * source the nonces need, so it must run before any validation. validate chooses responders from
 * the certificate's AIA extension, from the configured list, or both, in the order set by
 * ocsp.validationOrder. Every path ends in validateCertificate, which builds the request, posts it
 * over a plain or TLS socket and decodes the reply. validateOcspResponse then runs a series of
 * checks, each recording a pass flag in the shared OCSPValidationResponse, and the first failed
 * flag becomes the final status.
 */
package se.jalrelin.nbs.server.validation;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.utils.CryptoUtils;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;
import se.jalrelin.net.SocketFactory;
import se.jalrelin.net.UriParser;
import se.jalrelin.net.http.HttpResponseParser;
import se.jalrelin.net.ssl.KeyManagerFactory;
import se.jalrelin.net.ssl.SSLContext;
import se.jalrelin.net.ssl.TrustManagerFactory;
import se.jalrelin.net.ssl.impl.SSLProviderIAIK;
import se.jalrelin.security.BlueiceProvider;
import se.jalrelin.security.ocsp.BasicOCSPResponse;
import se.jalrelin.security.ocsp.CertID;
import se.jalrelin.security.ocsp.CertStatus;
import se.jalrelin.security.ocsp.OCSPNonce;
import se.jalrelin.security.ocsp.OCSPRequest;
import se.jalrelin.security.ocsp.OCSPResponse;
import se.jalrelin.security.ocsp.OCSPResponseStatus;
import se.jalrelin.security.ocsp.Request;
import se.jalrelin.security.ocsp.ResponderId;
import se.jalrelin.security.ocsp.RevokedInfo;
import se.jalrelin.security.ocsp.ServiceLocatorExtension;
import se.jalrelin.security.ocsp.SingleResponse;
import se.jalrelin.util.Base64;

public class OCSPValidator   implements ValidatorIfc {

  public static final String HTTP = "HTTP";
  public static final String TCP = "TCP";
  /**
   * Header prefix that postHttpRequest writes together with the byte length of the DER request.
   */
  public static final String CONTENT_LENGTH = "Content-Length: ";
  public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding:";


  private Logger myLog = null;
  private CanonicProperties myProperties = null;
  /**
   * After init this holds the canonicalized ocsp.validationOrder value; validate runs no lookup at
   * all when it matches none of its four branches.
   */
  private String myValidationOrder = null;
  /**
   * Configured OCSPResponderSetting objects in configuration order; the list path walks them in
   * this order and stops at the first good response.
   */
  private List myResponders = null;
  /**
   * Maps an issuer DN string to a key store alias, which on the AIA path picks the key used to
   * sign requests.
   */
  private HashMap myKeyStoreIdAliasMap = null;
  /**
   * Maps an issuer DN string to a responder id; when an entry exists, the list path queries only
   * the responder with that id.
   */
  private HashMap myResponderIdAliasMap = null;
  private HashMap myResponderMap = null;
  /**
   * Settings for the AIA path, where the responder URI comes from the certificate; its trusted
   * store is also consulted first on that path.
   */
  private OCSPResponderSetting myDefaultValidatorSettings = null;
  /**
   * Source of key store settings shared by every responder setting and used to resolve signing key
   * aliases.
   */
  private KeyStoreKeeper myKeyStoreKeeper = null;
  
  /**
   * Receives Base64 dumps of every request sent and every response received, kept apart from the
   * diagnostic log.
   */
  protected Logger myAudit = Logger.getLogger("nbs.audit");
  /**
   * Fills the random part of each request nonce; it is created in init, so makeNonce cannot work
   * before init has run.
   */
  protected SecureRandom myRandom;

  
  /**
   * Starts with empty collections, so alias lookups find nothing and the list path has no
   * responders until init runs.
   */
  public OCSPValidator () {
    myResponders = new ArrayList ();
    myResponderIdAliasMap = new HashMap ();
    myKeyStoreIdAliasMap = new HashMap ();
    myResponderMap = new HashMap ();
    myLog = Logger.getLogger (OCSPValidator.class.getName());
  }

   public void init (CanonicProperties props) 
     throws NBSCoreServerException {
     myProperties = props;
	  	  
	  try {
	  
		// Built first because every responder setting below needs it to resolve key store ids.
		myKeyStoreKeeper = new KeyStoreKeeper (props);
	
	    // Only the four listed values are accepted, and the canonicalized form is what validate
	    // compares against.
	    myValidationOrder =
		 CanonicPropertiesUtil.getCanonicalizedString (props,
													   "ocsp.validationOrder",
													   new String[] { "AIA_THEN_LIST",
																	  "LIST_THEN_AIA",
																	  "LIST_ONLY",
																	  "AIA_ONLY" },
													   null,
													   myLog);
		  
                        
	    // Properties under ocsp.responder.default describe the responder used when the URI comes
	    // from the AIA extension.
	    CanonicProperties defVal =
	    	CanonicPropertiesUtil.getSubProperties (props,
				                                    "ocsp.responder.default");
                     
	    // The final true marks this as the default setting; the list entries built below pass
	    // false.
	    myDefaultValidatorSettings =
	      new OCSPResponderSetting (defVal,
									props,
									myKeyStoreKeeper,
                          			myResponderIdAliasMap,
                          			myKeyStoreIdAliasMap,
									true);
		                

		Iterator responders =
		CanonicPropertiesUtil.getListItems (props,
				                            "ocsp.responders",
				                            "ocsp.responder.default");
		
		// Clearing first keeps a repeated init from appending a second copy of the same
		// responders.
		myResponders.clear ();
		
		while (responders.hasNext()) {
		    CanonicProperties p = (CanonicProperties) responders.next();
		    myResponders.add (new OCSPResponderSetting (p,
														props,
														myKeyStoreKeeper,
														myResponderIdAliasMap,
														myKeyStoreIdAliasMap,
														false));
		}
		
		  
					  
	    // These two maps replace the instances created in the constructor; the responder settings
	    // built above were handed the earlier instances, so only the lookups in this class see the
	    // maps read here.
	    myKeyStoreIdAliasMap =
		  CanonicPropertiesUtil.getHashMap (props,
				                            "ocsp.keystoreIdMap",
				                            "dn",
				                            "keystoreId");
				  
		myResponderIdAliasMap =
		  CanonicPropertiesUtil.getHashMap (props,
				                            "ocsp.responderIdMap",
				                            "dn",
				                            "responderId");
					  
		try {
			
		  // SHA1PRNG is requested explicitly, and drawing one int makes it seed itself now instead
		  // of on the first nonce.
		  myRandom = SecureRandom.getInstance ("SHA1PRNG");
		  myRandom.nextInt ();
		} catch (Exception e) {
			// Failing to get the generator is reported as a configuration problem, so init throws
			// instead of returning with no nonce source.
			throw new OCSPPropertyException (e.getMessage());
		}
	  }
	  catch (NBSConfigException e) {
			// Configuration parse errors reach the caller as OCSPPropertyException carrying the
			// original message.
			throw new OCSPPropertyException (e.getMessage());
	  }	
  }
  
  
  /**
   * There is nothing to release here, because each validateCertificate call opens and closes its
   * own socket.
   */
  public void stop () {
	  
  }


  /**
      Validates the certificate chain.
   */
  public ValidationResponse[] validateChain (Certificate[] chain) 
    throws NBSCoreServerException {
    // One response per chain element, index for index, and an empty chain yields an empty array.
    // Each certificate is checked against the next one as its issuer; the last has no parent in
    // the chain and is checked against itself. For a chain [leaf, intermediate, root] the calls
    // are (leaf, intermediate), (intermediate, root) and (root, root).
    ValidationResponse[] resp = new ValidationResponse[chain.length];

    for (int i = 0; i < chain.length; i++) {
      if (i == chain.length - 1) {
		// no parent -> validate agains itself
		resp[i] = validate (chain[i], chain[i]);
      }
      else {
		resp[i] = validate (chain[i], chain[i + 1]);
      }
    }

    return resp;
  }


  /**
      Validates subject certificate agains the issuer certificate according to the specified method.
      Using one or both of the methods:

      <lu>
      <li>Extracting the URI from the AIA extension of the certificate.</li>
      <li>Looking for OCSP responder URI in a list of configured OCSP responders.</li>
      </lu>
   */
  public ValidationResponse validate (Certificate subject, 
									  Certificate issuer) 
    throws NBSCoreServerException {

    // One response object collects the outcome of every lookup run below, so a second lookup
    // starts from the state the first one left.
    OCSPValidationResponse ret = new OCSPValidationResponse ();

    // Either value is null when the certificate cannot be turned into an IAIK X509Certificate; the
    // AIA path rejects a null subject.
    X509Certificate x509SubjectCert = getIAIKX509Certificate (subject);
    X509Certificate x509IssuerCert = getIAIKX509Certificate (issuer);

	// The second lookup runs only when the first did not leave the result end-user ok, and the
	// _ONLY orders never fall back to the other lookup. If none of the four branches matches, ret
	// is returned without any lookup.
	if (myValidationOrder == "AIA_THEN_LIST") {
		validateCertificateUsingAIA (x509SubjectCert,
									 x509IssuerCert,
									 ret);
		if (!ret.isEndUserOk()) {
		    validateCertificateUsingList (x509SubjectCert,
										  x509IssuerCert,
										  ret);
		}
	}
	else if (myValidationOrder == "AIA_ONLY") {
		validateCertificateUsingAIA (x509SubjectCert,
									 x509IssuerCert,
									 ret);
	}
	else if (myValidationOrder == "LIST_THEN_AIA") {
		validateCertificateUsingList (x509SubjectCert,
									  x509IssuerCert,
									  ret);
		if (!ret.isEndUserOk()) {
			validateCertificateUsingAIA (x509SubjectCert,
										 x509IssuerCert,
										 ret);
		}
	}
	else if (myValidationOrder == "LIST_ONLY") {
		validateCertificateUsingList (x509SubjectCert,
									  x509IssuerCert,
									  ret);
	}
    
     
    return ret;
  }
  
  
  /**
  	This method is called to check a certificate if an AIA extension is found in the certificate.
   */
  protected void validateCertificateUsingAIA (X509Certificate subjectCert,
											  X509Certificate issuerCert,
											  OCSPValidationResponse ret)
    throws OCSPValidationException, OCSPConfigException {

    // A null subject is rejected before the trusted store lookup.
    if (subjectCert == null) {
		String msg = "No subject specified (null)";
		
		myLog.debug (msg);
		
		throw new OCSPValidationException (msg);
    }

    //----------------------------------------------------------------
    // If the certificate is trusted, we are done. Everything is ok.
    //----------------------------------------------------------------
    try {	
    	// A subject found in the default setting's trusted store is accepted without contacting
    	// any responder; errors from the store are ignored and validation goes on.
    	if (myDefaultValidatorSettings.getTrustedCertsStore().isTrusted (subjectCert)) {
			ret.setAllOk();
		    myLog.debug("Certificate is in trusted certificate store, no ocsp validation performed");
			return;
    	}
    }
    catch (Exception e) {

    }

    AuthorityInfoAccess aia = null;

    try {
	// A missing AIA extension ends this path with E_NO_AIA_IN_CERT, which under AIA_THEN_LIST lets
	// validate fall back to the list.
	aia =
	  (AuthorityInfoAccess) subjectCert.getExtension (AuthorityInfoAccess.oid);
	
	if (aia == null) {
	  // No AIA extension found.
	  ret.setResponseStatus (OCSPValidationResponse.E_NO_AIA_IN_CERT);
	  // We are done. AIA extension is required.
	  return;
	}
    }
    catch (X509ExtensionInitException e) {
      throw new OCSPValidationException (e.getMessage());
    }
    
    UriParser uri = null;
    
    // When several OCSP access descriptions exist the last one wins, because uri is overwritten on
    // each pass; when none exists, uri stays null and validateCertificate throws.
    Enumeration accessDescriptions = aia.getAccessDescriptions ();

    while (accessDescriptions.hasMoreElements()) {
		AccessDescription ad =
	  (AccessDescription) accessDescriptions.nextElement ();
		// Only id-ad-ocsp entries name a responder; CA issuers entries are skipped.
		if (!ad.getAccessMethod ().equals (new ObjectID ("1.3.6.1.5.5.7.48.1"))) {
		    continue;
		}
		GeneralName name = ad.getAccessLocation ();
		
		if (name.getType() !=
			GeneralName.uniformResourceIdentifier) {
		    // Returns without setting any status, so the caller sees ret exactly as the trusted
		    // store check left it.
		    myLog.error ("Unsupported AIA type in certificate, only URI allowed");
		    return;
		}
		
		uri = UriParser.parseUri (name.toString());
    }
    
	// An issuer DN listed in the key store map switches the signing key of the shared default
	// setting, and that change stays in place for later calls whose issuer has no mapping.
	String alias = getDnKeyAliasEntry (subjectCert);
    	
    if (alias != null) {
    	myDefaultValidatorSettings.setOCSPSignatureKeyStoreSettings (myKeyStoreKeeper.getKeyStoreSettings (alias));
    }
		
    validateCertificate (subjectCert,
    					 issuerCert,
    					 uri,
						 myDefaultValidatorSettings,
						 ret);
  }  


  /**
  	This method is called to check a certificate if a list of responders is configured
   */
  protected void validateCertificateUsingList (X509Certificate subjectCert,
											   X509Certificate issuerCert,
											   OCSPValidationResponse ret)
    throws OCSPValidationException, OCSPConfigException {
   	
   	// Works in two modes. If the issuer DN maps to a responder id, only that responder is tried,
   	// and an id that names no configured responder is a configuration error. Otherwise every
   	// configured responder is tried in order until one reports good. In both modes a responder's
   	// own trusted store is checked first, and a hit accepts the certificate outright.
   	UriParser uri = null;
    OCSPResponderSetting rs = null;
    UriParser parser = null;
    	  	  	
    String responderId = getResponderIdAlias (subjectCert);
	    	
    if (responderId != null) {
    	
    	Iterator iter = myResponders.iterator();
  
    	while (iter.hasNext()) {
    		
    		rs = (OCSPResponderSetting) iter.next();
    		
    		// Ids are compared ignoring case; the first match is used, and the method returns
    		// after that one query whatever its result.
    		if (rs.getId().equalsIgnoreCase (responderId)) {
    		
		    	try {
					if (rs.getTrustedCertsStore().isTrusted (subjectCert)) {
						ret.setAllOk();
					    myLog.debug("Certificate is in trusted certificate store, no ocsp validation performed");
						return;
				  	}
		    	}
		    	catch (Exception e) {	
		    	}
		    	
    			validateCertificate (subjectCert,
    								 issuerCert,
    								 rs.getUri(),
									 rs,
    								 ret);
    			
    			return;
    		}
    	}
    		    			    	
    	// Reached only when the mapped id names none of the configured responders.
    	throw new OCSPConfigException ("Failed to corresponding responder id as specified in dn-responder map");
    }
    else {

    	// With no responders configured this loop does nothing and ret is returned unchanged.
    	Iterator iter = myResponders.iterator();
  
    	while (iter.hasNext()) {
    		rs = (OCSPResponderSetting) iter.next();
    		
	    	try {
				if (rs.getTrustedCertsStore().isTrusted (subjectCert)) {
					ret.setAllOk();
				    myLog.debug("Certificate is in trusted certificate store, no ocsp validation performed");
					return;
			  	}
	    	}
	    	catch (Exception e) {	
	    	}	
    		
    		validateCertificate (subjectCert,
    		                     issuerCert,
    		                     rs.getUri(),
								 rs,
    		                     ret);
    		
    		// isResponseGood reflects only the certificate status sent by the responder, not the
    		// later checks, so a good status whose signature check failed still ends the loop.
    		if (ret.isResponseGood()) {
    		    // As soon as we have a responder that accepts/acknowledges the
    		    // certificate we stop querying other responders.
    		    break;
    		}
    	}
    }
  }
  
  
  /**
   * Performs one complete OCSP exchange with the responder at uri using the options in rs, and
   * records the outcome in ret. Only a missing uri or subject and errors while building or
   * encoding the request reach the caller; connection, transport and decoding failures are logged
   * here, and only some of them set a status.
   */
  protected void validateCertificate (X509Certificate subjectCert,
									  X509Certificate issuerCert,
									  UriParser uri,
									  OCSPResponderSetting rs,
									  OCSPValidationResponse ret)
    throws OCSPValidationException, OCSPConfigException {

    Socket socket = null;
    HttpResponseParser response = null;
    byte[] respData = null;
	    	
	if (uri == null) {
		throw new OCSPValidationException ("No uri found");
	}

	//---------------------------------------------------------------
    // An ocsp signing certificate with the no-check flag is accepted
    // without querying the ocsp responder.
    //---------------------------------------------------------------
	if (hasNoCheckFlag (subjectCert) && hasOcspExtendedKeyUsage (subjectCert)) {
		ret.setAllOk();
		myLog.debug("Certificate has no check flag set, no ocsp validation performed");
		return;
   	}
   

    if (subjectCert == null) {
		String msg = "No subject specified (null)";
		
	  	myLog.debug (msg);
		
	  	throw new OCSPValidationException (msg);
    }

    	
    if (myLog.isDebugEnabled()) {
    	myLog.debug (new StringBuffer()
					 .append ("validateCertificate:\n")
					 .append ("   subj cert dn = ")
					 .append (subjectCert.getSubjectDN())
					 .append ("\n")
					 .append ("  issuer cert dn = ")
					 .append (subjectCert.getIssuerDN().toString())
			 		 .toString());
    }

    OCSPRequest request = null;
    
    byte[] eReq = null;
    
    try {
		// Building and DER-encoding the request happen before any socket is opened, so a failure
		// here throws to the caller instead of being only logged.
		request = buildOcspRequest (rs, subjectCert, issuerCert);		
		eReq = DerCoder.encode (request.toASN1Object());
    } 
    catch (CodingException e) {
    	throw new OCSPValidationException (e.getMessage());
    }

    String newLine = "\n";

    StringBuffer  requestLog = new StringBuffer();

    // The encoded request is audited as a Base64 block between BEGIN and END markers before it is
    // sent.
    requestLog.append (newLine);
    requestLog.append ("-----BEGIN OCSP REQUEST -----");
    requestLog.append (newLine);
    requestLog.append (Base64.format (new String (Base64.encode(eReq))));
    requestLog.append (newLine);
    requestLog.append ("-----END OCSP REQUEST -----");
    requestLog.append (newLine);

    myAudit.info (requestLog.toString());

	try {
	  	try {
	      	// Connects to the proxy when rs names one, otherwise to the URI's host and port. An
	      	// IOException here sets E_SOCKET_OPEN and returns, and socket stays null for the
	      	// finally block.
	      	socket = createSocket (uri, rs);
			
			if (myLog.isDebugEnabled()) {
				myLog.debug (new StringBuffer()
						 	 .append ("Successfully opened socket to ")
						 	 .append (uri.getProtocol())
						 	 .append ("://")
						 	 .append (uri.getHost())
						 	 .append (":")
						 	 .append (uri.getPort())
						 	 .toString());
			}
	  	}
      	catch (IOException e) {
			String msg = new StringBuffer()
			 .append ("Failed to open socket to ")
			 .append (uri.getProtocol())
			 .append ("://")
			 .append (uri.getHost())
			 .append (":")
			 .append (uri.getPort())
			 .append (" - Error: ")
			 .append (e.getMessage())
			 .toString();

        	myLog.error (msg);
        	ret.setResponseStatus (OCSPValidationResponse.E_SOCKET_OPEN);
			return;
        }
	    	
  
		// Only an HTTP scheme sends the request and reads a reply; for any other protocol respData
		// stays null.
		if (HTTP.equalsIgnoreCase (uri.getProtocol())) {
	    	postHttpRequest (socket.getOutputStream(), eReq, uri, rs);	
	    	respData = null;
	    	 
	    	try {
	        	// A read or parse failure sets E_SOCKET_READ and returns, and the finally block
	        	// still closes the socket.
	        	response = HttpResponseParser.parse (socket.getInputStream());
	    	}
	    	catch (Exception e) {
		    	String msg =  new StringBuffer()
					.append ("Failed to read data from socket from:")
					.append (uri.getProtocol())
					.append ("://")
					.append (uri.getHost())
					.append (":")
					.append (uri.getPort())
					.append (" - Error: ")
					.append (e.getMessage())
					.toString();

		     myLog.error (msg);
		     ret.setResponseStatus (OCSPValidationResponse.E_SOCKET_READ);	
		     return;
	    	}

          	// Only the HTTP body is kept; the status line and headers are not examined here.
          	respData = response.getBody();
	 	}

		StringBuffer responseLog = new StringBuffer();
		responseLog.append ("Received the following response:");
		responseLog.append (newLine);
		responseLog.append ("-----BEGIN OCSP RESPONSE -----");
		responseLog.append (newLine);
		responseLog.append (Base64.format (new String (Base64.encode(respData))));
		responseLog.append (newLine);
		responseLog.append ("-----END OCSP RESPONSE -----");
		responseLog.append (newLine);
		
		myAudit.info (responseLog.toString());

		OCSPResponse ocspResp = new OCSPResponse();

		try {
			// Every failure from here on is caught below and only logged, including the nonce
			// mismatch and unknown status exceptions thrown inside this block, so ret keeps
			// whatever status it already had.
			ASN1Object asn1 = DerCoder.decode (respData);
        	ocspResp.decode (asn1);
	
        	if (myLog.isDebugEnabled()) {
		    	myLog.debug (ocspResp.toString());
	        }

	
	    	// With nonce comparison enabled, a response whose nonce is absent or differs from the
	    	// request's nonce is rejected.
	    	if (rs.getCompareNonce() && (compareNonce (request, ocspResp) == false)) {
			  throw new OCSPValidationException ("OCSP Nonce mismatch");
	    	}	
    		
   			int status = ocspResp.getResponseStatus().intValue();
        
       		// Only a successful response is examined further; each error status from the responder
       		// maps to its own E_RESPONSE_ code.
       		switch (status) {
				case OCSPResponseStatus.theSuccessful:
					validateOcspResponse (rs,
										  ocspResp,
										  subjectCert,
										  issuerCert,
										  ret);
					break;
				case OCSPResponseStatus.theMalformedRequest:
					ret.setResponseStatus (OCSPValidationResponse.E_RESPONSE_MALFORMED_REQUEST);
					break;
				case OCSPResponseStatus.theInternalError:
					ret.setResponseStatus (OCSPValidationResponse.E_RESPONSE_INTERNAL_ERROR);
					break;
				case OCSPResponseStatus.theTryLater:
					ret.setResponseStatus (OCSPValidationResponse.E_RESPONSE_TRY_LATER);
					break;
				case OCSPResponseStatus.theNotUsed:
					ret.setResponseStatus (OCSPValidationResponse.E_RESPONSE_NOT_USED);
					break;
				case OCSPResponseStatus.theSigRequired:
					ret.setResponseStatus (OCSPValidationResponse.E_RESPONSE_SIG_REQUIRED);
					break;
				case OCSPResponseStatus.theUnauthorized:
					ret.setResponseStatus (OCSPValidationResponse.E_RESPONSE_UNAUTHORIZED);
					break;
				default:
					throw new OCSPValidationException ("Unknown response status");
			}
		}
		catch (Exception e) {
			myLog.error (e.getMessage());
       	}
	}
	catch (UnknownHostException e) {
		myLog.error (e.getMessage());
	}
	catch (IOException e) {
		myLog.error (e.getMessage());
	}
	catch (Exception e) {
		myLog.error(e.getMessage()); 
  	}
	finally {
	  	// Closes the socket on every path that opened one; close failures are ignored.
	  	try {
			
	  		if (socket != null) {
				socket.close();
			}
	  	}
	  	catch (IOException e) {
	  	}
  	}

  }

  
  protected X509Certificate getIAIKX509Certificate (Certificate cert) {

    // Returns the argument itself when it is already an IAIK X509Certificate and otherwise
    // re-parses its encoding; any failure, a null argument included, yields null.
    X509Certificate ret = null;

    if (cert instanceof X509Certificate) {
      ret = (X509Certificate) cert;
    }
    else {
      try {
		ret =
	  		new X509Certificate (cert.getEncoded());
      }
      catch (Exception e) {}
    }

    return ret;
  }


  
  protected Socket createSocket (UriParser uri, OCSPResponderSetting rs) 
    throws UnknownHostException, IOException, OCSPConfigException {
    
    SocketFactory sf = null;

    // TLS requires SSL key store settings, so without them the call fails before any connection
    // attempt.
    if (rs.useSSL()) {
      
      if (null == rs.getSSLKeyStoreSettings()) {
		throw new OCSPConfigException ("useSSL may not be set to true if not sslstoreId is specified");
      }
    
      sf = (setupSSLContext (rs)).getSocketFactory();
    }
    else {
      sf = SocketFactory.getDefault();
    } 

    // A proxy replaces only the connection target; the caller still holds the original URI, and
    // postHttpRequest uses it to write an absolute request target.
    if (null != rs.getProxy()) {
      		// Connect through the configured proxy.
      		uri = UriParser.parseUri (rs.getProxy());
    }
    
    return (sf.createSocket(uri.getHost(), uri.getPort()));
  }


    
  protected static SSLContext setupSSLContext (OCSPResponderSetting rs) 
    throws OCSPConfigException {

    try {
		// These results are discarded. The calls only serve to make a missing key store setting or
		// password throw here, where the catch turns it into OCSPConfigException.
		rs.getSSLKeyStoreSettings().getType();
		rs.getSSLKeyStoreSettings().getProvider();
		rs.getSSLKeyStoreSettings().getLocation();
		rs.getSSLKeyStoreSettings().getPassword().toCharArray();
		
		
		char[] pass = rs.getSSLKeyStoreSettings().getPassword().toCharArray();
		
		String certType = "DirectoryKeyStore";
		String certProvider = "Blueice";
			
		String randomGen = "SHA1PRNG";
		String randomProvider = "SUN";
		String sslProtocol = "TLS";
		
		SSLProviderIAIK sslProvider = new SSLProviderIAIK();
		String keyManagerAlg = "IAIKX509";
		String trustManagerAlg = "IAIKX509";
		
		// The providers are registered each time a context is built; Security.addProvider leaves
		// an already installed provider with the same name in place.
		Security.addProvider (new IAIK());
		
		Security.addProvider (new BlueiceProvider());
		Security.addProvider (sslProvider);
		
		KeyStore ks = rs.getSSLKeyStoreSettings().getKeyStore();
	  
		// Client key managers come from the responder's SSL key store, unlocked with its password.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance (keyManagerAlg, sslProvider);
		keyManagerFactory.init (ks, pass);

	
		// The trust store is a DirectoryKeyStore from the Blueice provider; it is loaded from a
		// stream holding the bytes of the trusted certificate store path, not a key store file,
		// and no password is given.
		KeyStore tks = KeyStore.getInstance (certType, certProvider);
		
		InputStream tin = new ByteArrayInputStream 
			(rs.getTrustedCertStorePath().getBytes());
	  
		tks.load (tin, null);
		tin.close();
		
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlg, sslProvider);
		trustManagerFactory.init (tks);
		
		// The context gets its own SUN SHA1PRNG instance, separate from myRandom.
		SecureRandom sraRandom = SecureRandom.getInstance (randomGen, randomProvider);
		
		SSLContext sslContext = SSLContext.getInstance (sslProtocol, sslProvider);
		sslContext.init (keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), sraRandom);

		return sslContext;
		
		} 
		catch (Exception e) {
			// Every failure here, unknown providers and algorithms included, is reported as a
			// configuration error.
			throw new OCSPConfigException (e.getMessage());
		}
  }
     

  /**
      Posts a request to a http server.
   */
  protected void postHttpRequest (OutputStream os, byte[] request, UriParser uri, OCSPResponderSetting rs) {
    // Headers go through a buffered PrintWriter, which has to be flushed before the raw DER bytes
    // are written straight to os; otherwise the body could reach the stream ahead of the headers.
    PrintWriter pw = new PrintWriter (new BufferedWriter (new OutputStreamWriter (os)));

    String page = uri.getPage();
    	
    // Through a proxy the request line carries the full URI, otherwise only the path part.
    if (rs.getProxy() != null) {
    	page = uri.getUri();
    }
	
	myLog.debug (new StringBuffer()
				 .append ("HTTP Request Line: POST ")
				 .append (page)
				 .append (" HTTP/1.0")
				 .toString());
    
	pw.println (new StringBuffer().append("POST ").append(page).append(" HTTP/1.0").toString());
    pw.println("Accept: application/ocsp-response");
    pw.println("User-Agent: eTrust-OCSPro/2.0");
    pw.println("Content-Type: application/ocsp-request");
    pw.println("Content-Encoding: binary");

    // Content-Length is the byte count of the DER request; for example, a 112-byte request gives
    // Content-Length: 112.
    pw.println (new StringBuffer()
				.append (CONTENT_LENGTH)
				.append (new Integer (request.length).toString())
				.toString());

    // The socket carries a single exchange, so the responder is asked to close the connection once
    // it has answered.
    pw.println("Connection: Close");
    pw.println();
    pw.flush();
    
    try {
      // A failure to write the body is swallowed, and no status is recorded for it here.
      os.write(request);
    }
    catch (IOException e) {
	
    }

    // PrintWriter hides its IOExceptions, so checkError is the only way a header write failure is
    // noticed, and such a failure is only logged.
    if (pw.checkError ()) {
      myLog.error ("java.io.PrintWriter error");
    } 
  } 


    /**
     * Assembles a request for one certificate: an optional requestor name, the CertID, an optional
     * service locator extension, a fresh nonce and, when rs asks for signing, the signature and
     * the signer certificate. Any exception raised on the way, including the OCSPConfigException
     * thrown inside the try for a missing certificate or key, leaves as OCSPValidationException.
     */
    OCSPRequest buildOcspRequest (OCSPResponderSetting rs, 
								  X509Certificate subjCert, 
								  X509Certificate issuerCert) 
		throws OCSPValidationException, OCSPConfigException {
      
      OCSPRequest ocspReq = new OCSPRequest();
      X509Certificate signCert = null;
      
      try {
		
			StringBuffer requestorName = new StringBuffer ();
		
			if (rs.signRequest()) {
			  // Identify the requesting party with the subject name of the signature certificate.
			  
			  signCert = rs.getSignatureCertificate();

			  // Signing needs the signer certificate twice: for the requestor name and as the
			  // certificate attached to the signed request.
			  if (signCert == null) {
				throw new OCSPConfigException ("Failed to find signature certificate");
			  }

			  ocspReq.getTbs().setRequestorName(new GeneralName(GeneralName.directoryName,
								(Name) signCert.getSubjectDN())); 
			}

			// Built with the same useAIAForCertID flag that isResponseMatchingRequest uses later,
			// so both sides compute the CertID the same way.
			CertID certID = new CertID (subjCert, 
										issuerCert, 
										rs.useAIAForCertID());

			// Note that we always pass null for updateAt.
			
			Request req = new Request (certID, null);
      	
			// The service locator carries the issuer DN and the subject's AIA extension; a failure
			// while adding it is logged and the request goes on without it.
			if (rs.signRequest()) {
				AuthorityInfoAccess aia; 
				
				try {
					aia =
						(AuthorityInfoAccess) subjCert.getExtension (AuthorityInfoAccess.oid);
			
					if (aia != null) {
			   			req.addExtension( new ServiceLocatorExtension ((Name) subjCert.getIssuerDN(), aia));
				   	}
				}
				catch (Exception e) {
					myLog.error (e.getMessage());
				}
			}

			ocspReq.getTbs().addRequest (req);
      	
			// Every request gets a new nonce, signed or not; compareNonce checks it when rs
			// enables nonce comparison.
			OCSPNonce nonce = makeNonce();
			ocspReq.getTbs().setNonce (nonce);
      	
			// Signing comes after all TBS content is set, since the signature covers that content;
			// the provider and the key come from the OCSP signature key store settings.
			if (rs.signRequest()) {
		  		ocspReq.setSignatureProvider (rs.getOCSPSignatureKeyStoreSettings().getSignatureProvider());
		  		PrivateKey key = rs.getOCSPSignatureKeyStoreSettings().getSignatureKey();
		  
		  		if (key == null) {
					throw new OCSPConfigException ("Failed to find signature key");
		  		}

		  		ocspReq.sign (key);
		  		ocspReq.addCert (signCert);
			}      	
      	
			if (myLog.isDebugEnabled()) {
		  		myLog.debug (ocspReq.toString());
			}

			return ocspReq;
	} 
	catch (Exception e) {
		myLog.error (e.getMessage());  
		throw new OCSPValidationException (e.getMessage());
	}
  }

    

  protected void validateOcspResponse (OCSPResponderSetting rs,
									   OCSPResponse response,
									   X509Certificate subject,
									   X509Certificate issuer,
									   OCSPValidationResponse ret) 
    throws OCSPValidationException {

    X509Certificate responderCert = null;
    // The response body is cast to BasicOCSPResponse, so a response of any other type fails here.
    BasicOCSPResponse basicResponse = (BasicOCSPResponse) response.getResponse();
    PublicKey pubKey = null;

    //---------------------------------------------------------------------
    // Get the certificate status, may be revoked, unknown or good.
    //---------------------------------------------------------------------
    int certStatus = getCertStatus (basicResponse);
    
    // Only a good status runs the checks below; revoked and unknown set responseGood to false and
    // store the matching status without further checks.
    switch (certStatus) {

		case CertStatus.theGood:

		    // Set before any check, so a good certificate status stays recorded even when a later
		    // check fails or throws.
		    ret.setResponseGood (true);

		    responderCert = basicResponse.getResponderCert();
		    
		    if (responderCert == null) {
				// Without a responder certificate neither the signature nor the signer can be
				// checked, so the status is set and validation ends with an exception.
				ret.setResponseStatus (OCSPValidationResponse.E_NO_RESPONDER_CERT);
				throw new OCSPValidationException ("No responder certificate found");
		    }
		  
			
		    //------------------------------------------------------------------------
		    // Identify the certificate to which this response pertains.
		    //------------------------------------------------------------------------
		    if (isResponseMatchingRequest (issuer, 
										   subject,
										   basicResponse, 
										   rs.useAIAForCertID()) == true) {
		      myLog.debug ("Certificate identified in the received response corresponds to that which was identified in the corresponding request.");  
		      // A flag set to true means that check passed; the scan at the end turns the first
		      // flag still false into the response status.
		      ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_CERT_MISSMATCH, true);
		    }
		  
		  
		    // Hashed value of the issuer’s public key in the responder’s certificate matches
			// the value of the issuer’s public key that the client finds on it’s own.
		    // NOT IMPLEMENTED

		    //----------------------------------------------------------------------------
		    // Verifying that the certificate was digitally signed by the private key
		    // corresponding to the public key in responder’s certificate.
		    //----------------------------------------------------------------------------
		    pubKey = responderCert.getPublicKey();
		    
		    try {
		      // Verification is forced through the IAIK provider. A false result leaves the flag
		      // unset, while a verification error aborts the whole validation.
		      basicResponse.setSignatureProvider ("IAIK");
		      
		      if (basicResponse.verify (pubKey)) {
				ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_INVALID_SIGNATURE, true);
		      }
		    }
		    catch (CodingException e) {
		      myLog.error (e.getMessage());
		      throw new OCSPValidationException (e.getMessage());
		    }
		    catch (NoSuchAlgorithmException e) {
		      myLog.error (e.getMessage());
		      throw new OCSPValidationException (e.getMessage());
		    }
		    catch (NoSuchProviderException e) {
		      myLog.error (e.getMessage());
		      throw new OCSPValidationException (e.getMessage());
		    }
		    catch (InvalidKeyException e) {
		      myLog.error (e.getMessage());
		      throw new OCSPValidationException (e.getMessage());
		    }
		    catch (SignatureException e) {
		      myLog.error (e.getMessage());
		      throw new OCSPValidationException (e.getMessage());
		    }
		    
		    
		    // Verifying that the leaf certificate was signed by CA that issued the
		    // certificate in question. I.e the Responder Certificate chain.
		    // NOT IMPLEMENTED
		    


		    //---------------------------------------------------------------------------------
		    // Verifying that the identity of the signer matches that of the intended recipient
		    // of the request.
		    //---------------------------------------------------------------------------------
		    ResponderId ri = 
		      basicResponse.getTbsResponseData().getResponderId();

		    // A key hash identifier is compared with the SHA-1 of the responder certificate's
		    // public key, as computed by getCertHash; otherwise the responder name string must
		    // equal the certificate's subject DN string. If neither matches, the flag stays false.
		    if (ri.getKeyHash() != null) {
		     
		      if (CryptoUtils.equalsBlock (ri.getKeyHash(), getCertHash (responderCert))) {
		      	myLog.debug ("The identity of the signer matches the intended recipient of the request.");
				ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_SIGNER_MISSMATCH, true);
		      }
		    }
		    else if ((ri.getName() != null) &&
					 (ri.getName().getName().equals (responderCert.getSubjectDN().getName())) ) {
				ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_SIGNER_MISSMATCH, true);
		    }

		    //---------------------------------------------------------------------------------
		    // Either a trusted responder with a public key corresponding to the signature or
		    // have issued a certificate indicating that s/he is authorized to provide a response.
		    //---------------------------------------------------------------------------------
		    if (isOcspSignerTrusted (rs, responderCert) == true) {
				myLog.debug ("The responder certificate is in trusted certificate store");
				ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_SIGNER_NOT_AUTHORIZED, true);
		    }
		    else {
		      if ((issuer != null) &&
				   CryptoUtils.equalsBlock (responderCert.getFingerprint(), issuer.getFingerprint())) {
				myLog.debug ("The responder certificate equals the issuer certiifcate");
				ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_SIGNER_NOT_AUTHORIZED, true);
		      }
		      else {
			// Id-ad-ocspSigning extension.
				if (hasOcspExtendedKeyUsage (responderCert) == true &&
				    isCertificateIssuedByIssuer (responderCert, issuer) == true) {
				    myLog.debug ("The responder cert includes the value of id-ad-ocspSigning extension and is issued by the CA that issued the certificate in question.");
				    ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_SIGNER_NOT_AUTHORIZED, true);
				}
		      }
		    }
		    
		    //---------------------
		    // this update within 
		    //---------------------
		    if (isThisUpdateOk (basicResponse, rs.getMaxThisUpdateLaterThanSystemTime()) == true) {
		      ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_THIS_UPDATE, true);
		    } 

		    //---------------------
		    // next update within
		    //---------------------
		    if (isNextUpdateOk (basicResponse, rs.getMaxNextUpdateLaterThanSystemTime()) == true) {
		      ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_NEXT_UPDATE, true);
		    }
		    
		    //---------------------------------
		    // Critical extensions not allowed
		    //---------------------------------
		    if (true == basicResponse.getTbsResponseData().hasCriticalExtension()  
				&& false == rs.getAllowCriticalExtensions()) {
		      ret.setResponseStatus (OCSPValidationResponse.E_CONTAINS_CRITIAL_EXTENSION);
		      return;
		    }

		  //---------------------
		  // Signer not trusted
		  //---------------------
		  if (ret.getRFC2460_3_2_Status(OCSPValidationResponse.E_RFC2460_3_2_SIGNER_NOT_AUTHORIZED) == false) {
	      	  
	      // Validate the responder certificate itself against OCSP.
	      		myLog.debug ("The responder certificate is not an authorized responder, thus a certificate request will be sent with this certificate.");
	      
	      // When no authorization rule matched, the responder certificate is itself validated
	      // through validate, with no issuer and under the configured order. An end-user ok result
	      // marks the signer as authorized; otherwise the certificate is logged in Base64 and the
	      // flag stays false.
	      try {
	      		OCSPValidationResponse helpRet = (OCSPValidationResponse) validate 
				(responderCert, 
				 null);
		
				if (helpRet.isEndUserOk ()) {
					ret.setRFC2460_3_2_Status (OCSPValidationResponse.E_RFC2460_3_2_SIGNER_NOT_AUTHORIZED, true);
				}
				else {
		  			StringBuffer respCertLog = new StringBuffer();
		  			respCertLog.append ("The ocsp signer certificate is not trusted:");
		  			respCertLog.append ("\n1) Failed to find issuer of responder cert in trusted store");
		  			respCertLog.append ("\n2) Failed to verify the responder certificate against the OCSP responder");
		  			respCertLog.append ("\n-----BEGIN CERTIFICATE-----");
		  			respCertLog.append ("\n");
			
					try {
						respCertLog.append (Base64.format (new String (Base64.encode (responderCert.getEncoded()))));
					}
					catch(Exception e1) {
						myLog.error ("Failed to decode certificate");
					}
			
					respCertLog.append ("\n");
					respCertLog.append ("-----END CERTIFICATE-----");
					respCertLog.append ("\n");
					myLog.error (respCertLog.toString());
				}
			}
			catch (Exception e) {
		  		// An exception from that nested validation counts as a failed one: the certificate
		  		// is logged and the flag stays false.
		  		StringBuffer respCertLog = new StringBuffer();
				respCertLog.append ("The ocsp signer certificate is not trusted:");
				respCertLog.append ("\n1) Failed to find issuer of responder cert in trusted store");
				respCertLog.append ("\n2) Failed to verify the responder certificate against the OCSP responder");
				respCertLog.append ("\n-----BEGIN CERTIFICATE-----");
				respCertLog.append ("\n");
					
				try {
					respCertLog.append (Base64.format (new String (Base64.encode(responderCert.getEncoded()))));
				}
				catch(Exception e1) {
					myLog.error ("Failed to decode certificate");
				}
					
				respCertLog.append ("\n");
				respCertLog.append ("-----END CERTIFICATE-----");
				respCertLog.append ("\n");

				myLog.error (respCertLog.toString()); 
			}	
		}
		
		//----------------------------------------------------------------------------------------
		// Any of the tests failed. Set response status to the first test that failed and return.
		//----------------------------------------------------------------------------------------
		for (int i = 0; i < ret.rfc2460_3_2_status.length; i++) {
		  
		  // Flag indices double as status codes, so the lowest-numbered failed check decides the
		  // status. For example, if the first false flag is the one at E_RFC2460_3_2_THIS_UPDATE,
		  // that becomes the status and later failures are not reported.
		  if (ret.getRFC2460_3_2_Status (i) == false) {
		    ret.setResponseStatus (i);
		    return;
		  }
		}
		    
		// Everything ok let the client side apps decide...
		ret.setResponseStatus (OCSPValidationResponse.E_OK);
		break;
		
      case CertStatus.theRevoked:
		ret.setResponseGood (false);
		ret.setResponseStatus (OCSPValidationResponse.E_CERTSTATUS_REVOKED);
		break;
      case CertStatus.theUnknown:
		ret.setResponseGood (false);
		ret.setResponseStatus (OCSPValidationResponse.E_CERTSTATUS_UNKNOWN);
		break;

     }
    
  }
  
  /**
      SHA-1 of the certificate's public key (the BIT STRING's value), as a responder names itself by key.
   */
  protected byte[] getCertHash (X509Certificate cert) {
    try {
      // Component 1 of the decoded SubjectPublicKeyInfo is the key BIT STRING, and any decoding or
      // digest failure returns null instead of throwing.
      return MessageDigest.getInstance ("SHA-1").digest ((byte[]) DerCoder.decode (cert.getPublicKey().getEncoded()).getComponentAt (1).getValue());
    }
    catch (Exception e) {
      return null;
    }
  }
  
  protected void logRevokedInfo (CertStatus status) {
    // Audits the revocation time and reason, writing none when no reason is given; nothing is
    // written when the status has no revoked info.
    RevokedInfo revokedInfo = status.getRevokedInfo();

    if (null != revokedInfo) {
           GeneralizedTime time = revokedInfo.getRevocationTime ();
           String reason = revokedInfo.getRevokationReason ();
        
           if (null == reason) {
                reason = "none";
           }
        
           myAudit.info ("Certificate revoked at: " + time.getValue() + " reason: " + reason);
        }
  }

  /**
      Returns GOOD, REVOKED, or UNKNOWN 0,1,2
   */
  protected int getCertStatus (BasicOCSPResponse response)
    throws OCSPValidationException {
    // The first single response that is not good decides the result, and a revoked one is audited
    // before returning; good is returned only when all responses are good. An empty or missing
    // list throws, so callers never receive the initial unknown value. For statuses good, revoked,
    // good the result is revoked.
    int status = CertStatus.theUnknown;

    SingleResponse[] responses = response.getTbsResponseData().getResponses();
    
    if (responses == null || responses.length == 0) {
		String msg = "No response data given";
		
		myLog.error (msg);
		
		throw new OCSPValidationException (msg);
    }


    for (int i = 0; i < responses.length; i++) {
		CertStatus cStatus = responses[i].getCertStatus();

		int s = cStatus.getStatus();

		if (s != CertStatus.theGood) {
		    if (s == CertStatus.theRevoked) {
				logRevokedInfo (cStatus);
		    }
		    return s;
		}

		status = CertStatus.theGood;
    }

    return status;
  }

  
  boolean hasOcspExtendedKeyUsage (X509Certificate cert) {
    ExtendedKeyUsage eku = null;
    
    // Looks for the OCSP signing purpose among the extended key usage purposes; a certificate
    // without the extension, or whose extension cannot be parsed, gives false.
    try {
      eku = (ExtendedKeyUsage) cert.getExtension (ExtendedKeyUsage.oid);    
    }
    catch (X509ExtensionInitException e) {
      return false;
    }
    
    if (eku != null) {
      ObjectID[] purposes = eku.getKeyPurposeIDs ();
      
      for (int i = 0; i < purposes.length; i++) {
	
		if (purposes[i].equals (new ObjectID ("1.3.6.1.5.5.7.3.9"))) {
	    	myLog.debug ("Certificate has ocsp extended key usage");
	    	return true;
		} 
      }
    }
    
    myLog.debug ("Certificate has no ocsp extended key usage");
    
    return false;
  }
  
public boolean hasNoCheckFlag (X509Certificate cert) {
	ExtendedKeyUsage eku = null;
	// Searches the extended key usage purposes, not a separate extension, for the no-check
	// identifier; a missing or unparsable extension gives false.
	try {
	eku = (ExtendedKeyUsage) cert.getExtension (ExtendedKeyUsage.oid); 
	} catch (X509ExtensionInitException e) {
	    return false;
	}
	if (eku != null) {
	    ObjectID[] purposes = eku.getKeyPurposeIDs ();
	    for (int i = 0; i < purposes.length; i++) {
		if (purposes[i].equals (new ObjectID ("1.3.6.1.5.5.7.48.1.5"))) {
	    	myLog.debug ("Certificate has ocsp hasNoCheck flag: true");
	    	return true;
		} 
      }
    }
    myLog.debug ("Certificate has ocsp hasNoCheck flag: false");
    return false;
  }

  boolean isCertificateIssuedByIssuer (X509Certificate cert, X509Certificate issuer) {

    // The issuer name string of the certificate must equal the issuer's subject name string before
    // the signature of a freshly parsed copy is verified with the issuer's public key; any
    // verification error gives false.
    String certIssuerName = cert.getIssuerDN().getName();
    String issuerSubjectName = issuer.getSubjectDN().getName();
    
    if (certIssuerName.equals (issuerSubjectName)) {
      X509Certificate xcert;
	  
      try {
	xcert = new X509Certificate (cert.getEncoded());
	xcert.verify (issuer.getPublicKey());
	return true;
      }
      catch (Exception e) {
	myLog.debug ("The issuer of the requested certificate cannot verify the subject certificate being verified");
	return false;
      }
    }
    else {
      myLog.debug(new StringBuffer().append ("The issuer of the requested certifice (")
						 .append (certIssuerName)
						 .append (") ")
						 .append ("does not match the specified issuer subject name (")
						 .append (issuerSubjectName)
						 .append(")").toString());
      return false;
    } 
  }

    boolean isOcspSignerTrusted (OCSPResponderSetting rs, X509Certificate ocspSCert) {
	 
        // The signer counts as trusted when the setting's trusted store can find an issuer for it;
        // any store error counts as not trusted.
        try {
    	   if (rs.getTrustedCertsStore().findIssuer(ocspSCert, true) != null) {
    	           return true;
    	   }
    	}
        catch (Exception e) {}
        
        return false;
   }


  protected boolean isResponseMatchingRequest (X509Certificate issuerCert, 
											   X509Certificate subjectCert, 
											   BasicOCSPResponse bResponse, 
											   boolean useAIA) {
    // Rebuilds the CertID the way buildOcspRequest did and requires every single response to carry
    // an equal CertID. One mismatch gives false, and an empty response list gives true.
    boolean result = true;

    SingleResponse[] sResponses = 
      bResponse.getTbsResponseData().getResponses();

    //-----------------------------------------------------------------------------------
    // A certID from the request without any updateAt time, then uses the AuthorityInfoAccess 
    // extension in the requested certificate if present. I.e as a req is sent with no updateAt field.
    //-----------------------------------------------------------------------------------
    long updateAt = 0;
    CertID certID = null;

    try {
      certID = new CertID(subjectCert, issuerCert, useAIA);
    }
    catch (Exception e) {
      myLog.error (e.getMessage());
    }

    for (int i = 0; i < sResponses.length; i++) {

      CertID cid = sResponses[i].getCertID();

      if (!cid.equals(certID)) {
		myLog.debug (new StringBuffer()
					 .append ("Response doesn't match request: ")
					 .append (sResponses[i].getCertID().toString())
					 .append (certID.toString())
					 .toString());
		result = false;
		break;
      }
    }

    return result;
  }

  /**
      Returns true if this update is okay, i.e - this update is not later than system
      time by more than X seconds.
   */
  protected boolean isThisUpdateOk (BasicOCSPResponse bResponse, long secondsToAcceptOlderThenSystemTime) {

    // A negative limit turns the check off. Only a thisUpdate ahead of the clock by more than the
    // limit fails: with a 60 second limit, a thisUpdate 90 seconds in the future gives diff 90000,
    // which exceeds 60000, so the result is false. Any past thisUpdate passes, and an unparsable
    // time fails.
    if (secondsToAcceptOlderThenSystemTime < 0) {
      return true;
    }

    SingleResponse[] sResponses = bResponse.getTbsResponseData().getResponses();
    long diff = 0;

    for (int i = 0; i < sResponses.length; i++) { 
      GeneralizedTime thisUpdate = sResponses[i].getThisUpdate();

      if (thisUpdate != null) {
		String thisUpdateString = (String)thisUpdate.getValue();

		try {
	    	long t1 = generalizedTimeToUTCMillisecs (thisUpdateString);
	    	diff = t1 - System.currentTimeMillis();
		}
		catch (Exception e) {
	    	return false;
		}

		if (diff > 0 && Math.abs (diff) > (secondsToAcceptOlderThenSystemTime * 1000)) {

	  		myLog.debug(new StringBuffer().append ("This update, time difference: ")
									  .append (millisecondsToString(Math.abs(diff)))
									  .append (" seconds exceeded maximum time difference (")
									  .append (secondsToAcceptOlderThenSystemTime)
									  .append (" seconds)").toString());
	  		return false;
		}
     }
    }
    // The passing log reports the difference for the last response that had a thisUpdate, or zero
    // if none had one.
    myLog.debug(new StringBuffer().append ("This update, time difference: ")
								  .append (millisecondsToString (Math.abs(diff)))
								  .append(" seconds is within the allowed time difference (")
								  .append (secondsToAcceptOlderThenSystemTime)
								  .append (" seconds)").toString());
   return  true;
 }


  /**
   *		Returns true if next update is okay, i.e - if next update is not older than system
   *		time by more than X seconds.
   */
  protected boolean isNextUpdateOk (BasicOCSPResponse bResponse, long secondsToAcceptOlderThenSystemTime) {
	  // Mirrors isThisUpdateOk: only a nextUpdate that is already past by more than the limit
	  // fails. With a 300 second limit, a nextUpdate 600 seconds ago gives diff -600000, whose
	  // magnitude exceeds 300000, so the result is false. A future or absent nextUpdate passes.
	  if (secondsToAcceptOlderThenSystemTime < 0) {
		  return true;
	  }
    
      SingleResponse[] sResponses = bResponse.getTbsResponseData().getResponses();
      long diff = 0;
    
      for (int i = 0; i < sResponses.length; i++) {
		GeneralizedTime nextUpdate = sResponses[i].getNextUpdate();

		if (nextUpdate != null) {
    		String nextUpdateString = (String) nextUpdate.getValue();

	    	try {
	    		long t1 = generalizedTimeToUTCMillisecs(nextUpdateString);
	    		diff = t1 - System.currentTimeMillis();
	    	}
	    	catch (Exception e) {
	    		return false;
	    	}

    		if (diff < 0 && Math.abs(diff) > (secondsToAcceptOlderThenSystemTime*1000)) {
				myLog.debug (new StringBuffer().append ("Next update, time difference: ")
									   .append(millisecondsToString(Math.abs(diff)))
									   .append(" seconds exceeded maximum time difference (")
									   .append(secondsToAcceptOlderThenSystemTime)
									   .append(" seconds)").toString());
				return false;
			 }
		}
      }
      
      myLog.debug(new StringBuffer().append("Next update, time difference: ")
									.append (millisecondsToString (Math.abs(diff)))
									.append(" seconds is within the maximum time difference (")
									.append(secondsToAcceptOlderThenSystemTime)
									.append(" seconds)").toString());
      
      return true;
    }

  /**
      Converts a generalized time (yyyyMMddHHmmss'Z', GMT)
      to millisecons since 1970.
   */
  protected long generalizedTimeToUTCMillisecs (String generalizedTime) 
    throws ParseException {
    String pattern = "yyyyMMddHHmmss'Z'";
    SimpleDateFormat sdf = new SimpleDateFormat (pattern);
    
    // The value is read as GMT; a ParseException from here makes both callers fail their check.
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    return sdf.parse(generalizedTime).getTime();
  }

  
  public String millisecondsToString (long milliseconds) {

    String ret = null;

    long oneSecond = 1000;
    long oneMinute = 1000 * 60;
    long oneHour = oneMinute * 60;
    long oneDay = oneHour * 24;
    long oneYear = oneDay * 365;

    long ms = milliseconds;
    long years = 0;
    long days = 0;
    long hours = 0;
    long minuttes = 0;
    long seconds = 0;

    // Splits the magnitude into whole 365-day years, days, hours, minutes and seconds and drops
    // leftover milliseconds; each remainder is recomputed from the original value. For 90061000 ms
    // the result is 0 year, 1 days, 1 hours, 1 minutes, 1 seconds.
    years = ms / oneYear;
    ms = milliseconds - (years * oneYear);
    days = ms / oneDay;
    ms = milliseconds - (years * oneYear) - (days * oneDay);
    hours = ms / oneHour;
    ms = milliseconds - (years * oneYear) - (days * oneDay) - (hours * oneHour);
    minuttes = ms / oneMinute;
    ms = milliseconds - (years * oneYear) - (days * oneDay) - (hours * oneHour) - (minuttes * oneMinute);
    seconds = ms / oneSecond;

    ret = new String (new StringBuffer()
								.append (years)
								.append (" year, ")
								.append (days)
								.append (" days, ")
								.append(hours)
								.append (" hours, ")
								.append (minuttes)
								.append(" minutes, ")
								.append (seconds)
								.append(" seconds")
								.toString());
    return ret;
  }


  protected boolean checkRfc2460_4_2_2_2 (X509Certificate responderCert,
										  X509Certificate signatureCert) {
    // NOT IMPLEMENTED
    return false;
  }


  protected String getDnKeyAliasEntry (X509Certificate cert) {
	  
	// The key is the string form of the issuer DN, so the configured dn must match that text
	// exactly; no match returns null and the default signing key stays in use.
	Object item = myKeyStoreIdAliasMap.get (cert.getIssuerDN().toString());
	
	if (item != null) {
	  myLog.debug ("Found keystore alias");
	  return (String) item;
	}
	
	myLog.debug (new StringBuffer()
			 .append ("Failed to find key store alias:")
			 .append (cert.getIssuerDN().toString())
			 .toString());
	
	return null;
  }

  protected String getResponderIdAlias (X509Certificate cert) {
	// The same exact-text issuer DN lookup as getDnKeyAliasEntry, made against the responder id
	// map; null sends the list path through every responder.
	Object item = myResponderIdAliasMap.get (cert.getIssuerDN().toString());
    
	if (item != null) {
	  myLog.debug ("Found responder alias");
	  return (String) item;
	}
    
	myLog.debug (new StringBuffer()
			 .append ("Failed to find responder alias:")
			 .append (cert.getIssuerDN().toString())
			 .toString());
    
	return null;    
  }


  protected OCSPNonce makeNonce () {
   
	OCSPNonce n = new OCSPNonce ();
	
	// The nonce has sixteen bytes: the low four bytes of the current time in milliseconds, least
	// significant first, then twelve bytes from myRandom. For a time whose low 32 bits are
	// 0x0A0B0C0D, the first four bytes are 0D, 0C, 0B, 0A.
	byte[] nonce = new byte [16];
	long time = System.currentTimeMillis();
	
	nonce[0] = (byte) (time & 0x00FF);
	nonce[1] = (byte) ((0xFF00 & time) >> 8); 
	nonce[2] = (byte) ((0xFF0000 & time) >> 16);
	nonce[3] = (byte) ((0xFF000000 & time) >> 24);
	
	byte[] rand = new byte [12];
	myRandom.nextBytes (rand);

    System.arraycopy (rand, 0, nonce, 4, rand.length);
    
	try {
		// The bytes are wrapped in an OCTET_STRING; if init fails, the exception is ignored and n
		// is returned as it is.
		n.init (new OCTET_STRING (nonce));
	}
	catch (Exception e) {
      //Should never happen . . .
    }
	
    return n;
  }

  protected boolean compareNonce (OCSPRequest request, OCSPResponse response) {

	try {
	  // Debug logging only: prints every response extension and has no effect on the result.
	  if (myLog.isDebugEnabled()) {
	    BasicOCSPResponse res = (BasicOCSPResponse) response.getResponse();
	    Enumeration exts = res.getTbsResponseData().getExtensions();

	    while (exts.hasMoreElements()) {
			V3Extension ext  = (V3Extension) exts.nextElement();
			myLog.debug (new StringBuffer()
						 .append ("OCSP Response Extension: ")
						 .append (ext.getName())
						 .toString());
				 
			ASN1Object eAsn1 = ext.toASN1Object();
			myLog.debug (ASN1.print (eAsn1));
       	}
	  }

	  // Both nonces are DER-encoded and compared byte for byte; any exception while extracting or
	  // encoding either nonce makes the method return false.
	  ASN1Object reqAsn1 = request.getTbs().getNonce().toASN1Object();
	  byte[] reqCode = DerCoder.encode (reqAsn1);

	  ASN1Object resAsn1 = ((BasicOCSPResponse) response.getResponse()).getTbsResponseData().getNonce().toASN1Object();
	  byte[] resCode = DerCoder.encode (resAsn1);

	  if (null == resCode) {
			return false;
	  }

	  return CryptoUtils.equalsBlock (reqCode, resCode);
	}
	catch (Exception e) {
	  myLog.error (new StringBuffer()
				   .append ("Can't get nonce from request/response data: ")
				   .append (e.getMessage())
				   .toString());
	  
      return false;
    }
  }

}
