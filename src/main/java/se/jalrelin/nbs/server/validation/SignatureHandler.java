package se.jalrelin.nbs.server.validation;

import iaik.pkcs.pkcs7.ContentInfo;

import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.HasReceiptEnum;
import se.jalrelin.nbs.asn1.MessageBody;
import se.jalrelin.nbs.asn1.SignatureRequest;
import se.jalrelin.nbs.asn1.SignatureResponse;
import se.jalrelin.nbs.server.AppLogicModuleIfc;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.ServerMessageParams;

public class SignatureHandler implements AppLogicModuleIfc {

	/**
	 * The signature verifier
	 */
	protected SignatureVerifier mySignatureVerifier = null;

	/**
	 * The properties
	 */
	protected CanonicProperties myProperties = null;

	/**
	 * Logger for this class
	 */
	protected Logger myLog =
		Logger.getLogger(getClass().getName());

	/**
	 * How receipts are handled
	 */
	protected int myReceiptUsage = -1;

	/**
	 * How certificate chains are handled in the request
	 */
	protected int myChainUsage = -1;

    /**
     * The parser for parsing additional certificate attributes
     */
    protected CertAttributeParser  myCertParser = null;
	
	/**
	 * The properties prefix.
	 */
	public static final String SIGNATURE_PREFIX = "signature.";

    /**
     * The operation name used in auditing
     */
    public static final String OPER_SIGN = "signature verification";

    /** The usage of the certificare chain in the request */
	protected static final String SIGN_CHAIN_USAGE	= SIGNATURE_PREFIX + "requestchain";
	  /** The "all" checking */
	  protected static final String CHAIN_ALL_STRING		= "all";
	  /** The "intermediate" checking */
	  protected static final String CHAIN_INTERMEDIATE_STRING	= "intermediate";
	  /** The "no" checking */
	  protected static final String CHAIN_NO_STRING		= "no";
	
	/** The usage of a receipt in the signature */
	protected static final String RECEIPT_EXISTS = SIGNATURE_PREFIX + "hasReceipt";
	  /** Mandatory */
	  protected static final String RECEIPT_MANDATORY_STRING	= "mandatory";
	  /** Optional */  
	  protected static final String RECEIPT_OPTIONAL_STRING	= "optional";
	  /** Never */
	  protected static final String RECEIPT_NO_STRING = "no";

	/**
	 * Construct new object.
	 */
	public SignatureHandler() {
		myReceiptUsage = -1;
		myChainUsage = -1;
	}

	/**
	 * Initialize the handler.
	 * 
	 * @param p_Properties The properties to setup the handler with
	 * @exception NBSCoreServerException is thrown on initialization failure
	 *
	 * @see se.jalrelin.nbs.server.AppLogicModuleIfc#init(se.jalrelin.mgmt.config.CanonicProperties)
	 */
	public void init(CanonicProperties p_Properties)
		throws NBSCoreServerException {
		myLog.info("Initializing signature handler");
		mySignatureVerifier = new SignatureVerifier();
		mySignatureVerifier.init(p_Properties, OPER_SIGN);
		myProperties = p_Properties;
		
		SimplePolicyChecker pc = new SimplePolicyChecker();
		pc.init( p_Properties, SIGNATURE_PREFIX );
		mySignatureVerifier.setPolicyChecker( pc );

		myChainUsage = getChainUsage(SIGN_CHAIN_USAGE);
		myReceiptUsage = getReceiptUsage();
		
		// Initialize the CertAtribute parser
    	myCertParser = new CertAttributeParser();
    	myCertParser.init (myProperties,SIGNATURE_PREFIX);		
	}

	/**
	 * Stop this.
	 */
	public void stop() {
		mySignatureVerifier.stop();
	}

	/**
	 * Get the code for the chain usage
	 *
	 * @param p_PropName
	 * 				The name of the property
	 *
	 * @return Returns the code for chain usage
	 */
	protected int getChainUsage(String p_PropName) {
		// If myChainUsage is already set, return it
		if (myChainUsage != -1){
			return myChainUsage;
		}
		
		String s =
			myProperties.getProperty(
				p_PropName,
				CHAIN_NO_STRING);
		if (CHAIN_ALL_STRING.equalsIgnoreCase(s)) {
			return SignatureVerifier.CERT_VERIFICATION_CHAIN;
		}
		if (CHAIN_INTERMEDIATE_STRING.equalsIgnoreCase(s)) {
			return SignatureVerifier.CERT_VERIFICATION_SIGNER;
		}
		if (CHAIN_NO_STRING.equalsIgnoreCase(s)) {
			return SignatureVerifier.CERT_VERIFICATION_NONE;
		}
		myLog.info("Warning: " + p_PropName + " has invalid value " + s
				+ " reverting to default \"" + CHAIN_NO_STRING + "\"");
		return SignatureVerifier.CERT_VERIFICATION_NONE;
	}

	/**
	 * Check the usage of the receipt
	 *
	 * @return Returns a code to denote the usage
	 */
	protected int getReceiptUsage() {
		// If myReceiptUsage is already set, return it
		if (myReceiptUsage != -1){
			return myReceiptUsage;
		}
		String s =
			myProperties.getProperty(
					RECEIPT_EXISTS,
					RECEIPT_NO_STRING);
		if (RECEIPT_MANDATORY_STRING.equalsIgnoreCase(s)) {
			return HasReceiptEnum.HAS_RECEIPT_MANDATORY;
		}
		if (RECEIPT_OPTIONAL_STRING.equalsIgnoreCase(s)) {
			return HasReceiptEnum.HAS_RECEIPT_OPTIONAL;
		}
		if (RECEIPT_NO_STRING.equalsIgnoreCase(s)) {
			return HasReceiptEnum.HAS_RECEIPT_NO;
		}
		myLog.info(
			"Warning: "
				+ RECEIPT_EXISTS
				+ " has invalid value "
				+ s
				+ " reverting to default \""
				+ RECEIPT_NO_STRING
				+ "\"");
		return HasReceiptEnum.HAS_RECEIPT_NO;
	}

	/**
	 * Create a message body for queries to the N@S
	 * 
	 * @param p_Msg The message buffer to read from
	 * @return The message body
	 * @throws NBSCoreServerException is thrown on any error
	 * 
	 * @see se.jalrelin.nbs.server.AppLogicModuleIfc#create(se.jalrelin.nbs.serverclient.ServerMessage)
	 */
	public MessageBody create(ServerMessage p_Msg)
		throws NBSCoreServerException{

		ServerMessageParam signeddata = p_Msg.getParam(ServerMessageParams.PARAM_TBS);

		if( null == signeddata ){
			myLog.error("No tbs in the request.");
			throw new NBSCoreServerException( 
					ServerMessageParams.RESULT_BAD_TBS, "No tbs in the request." );										
		}
		
		String signedString = signeddata.getStringValue();

		if( null == signedString ){
			myLog.error("Empty tbs in the request.");
			throw new NBSCoreServerException( 
				ServerMessageParams.RESULT_BAD_TBS, "Empty tbs in the request." );										
		}			
		SignatureRequest req = new SignatureRequest (mySignatureVerifier.getCertVerifier().getCertHints(),signedString);
		req.setChainUsage (getChainUsage(SIGN_CHAIN_USAGE));
		req.setHasReceipt( getReceiptUsage() );
		return req;
	}
	
	/**
	 * Create a reply message from the signature response.
	 * 
	 * @param p_MsgIn
	 *            The SignatureResponse received from the NBS
	 * @param p_Orig
	 *            The Original Request Message
	 * @param p_Reply
	 *            The reply message
	 * @return Returns the reply message to the client
	 * @throws NBSCoreServerException is thrown on any error
	 */
	public ServerMessage handle(
		MessageBody p_MsgIn,
		ServerMessage p_Orig,
		ServerMessage p_Reply)
		throws NBSCoreServerException {

		p_Reply.setType(ServerMessageParams.TYPE_SIGN_RESULT);
		p_Reply.setClazz(ServerMessageParams.CLAZZ_RESULT);

		SignatureResponse signatureResponse = (SignatureResponse) p_MsgIn;
		ContentInfo signedData = signatureResponse.getResponse();

		ServerMessageParam messageParam = p_Orig.getParam(ServerMessageParams.PARAM_TBS);
		if (!mySignatureVerifier.compareSignedData(signedData, messageParam)){
			p_Reply.setResult( ServerMessageParams.RESULT_SIG_INVALID );
			return p_Reply;
		}
		X509Certificate cert = mySignatureVerifier.verifySignature(signedData,SignatureVerifier.CERT_VERIFICATION_CHAIN);
		if( null != cert ){
			try{
				signatureResponse.getResponse().toByteArray();
			    p_Reply.addParam(
			    new ServerMessageParam( ServerMessageParams.PARAM_CERTIFICATE, cert.getEncoded() ) );
			    p_Reply.addParam(
			    new ServerMessageParam( ServerMessageParams.PARAM_SIGNED_DATA, signedData.toByteArray() ) );
				String hasReceipt = "false";
				if( signatureResponse.getWantsReceipt() ){
					hasReceipt = "true";
				}
			    p_Reply.addParam(
			    new ServerMessageParam( ServerMessageParams.PARAM_USER_WANTS_RECEIPT, hasReceipt ) );
			    myCertParser.addParamCertAttributes (p_Reply,cert);
                p_Reply.setResult( ServerMessageParams.RESULT_OK );
			} catch (Exception e) {
					myLog.error(e.getMessage());
					throw new NBSCoreServerException( 
						ServerMessageParams.RESULT_INTERNAL_ERROR, 
						e.getMessage() );
				}
		}else{
			p_Reply.setResult( ServerMessageParams.RESULT_SIG_INVALID );
		}
		
		return p_Reply;
	}
}
