package se.jalrelin.nbs.server.validation;

/**
 *  This is a wrapper class for OCSP validation responses.
 */

public class OCSPValidationResponse extends ValidationResponse {
	
	/* General error codes */
	public static final int E_OK = -1;
	
	/* Error codes in the validation response*/

	public static final int E_RFC2460_3_2_CERT_MISSMATCH 
							= 0;					
	public static final int E_RFC2460_3_2_INVALID_SIGNATURE 
							= 1;	
	public static final int E_RFC2460_3_2_SIGNER_MISSMATCH 
							= 2;	
	public static final int E_RFC2460_3_2_SIGNER_NOT_AUTHORIZED 
							= 3;
	public static final int E_RFC2460_3_2_THIS_UPDATE 
							= 4;	
	public static final int E_RFC2460_3_2_NEXT_UPDATE	
							= 5;		
	public static final int E_CONTAINS_CRITIAL_EXTENSION	
							= 6;
	public static final int E_RESPONDER_CERT_NOT_TRUSTED	
							= 7;				
	public static final int E_NO_AIA_IN_CERT			
							= 8;	
	
	public static final int E_RESPONSE_MALFORMED_REQUEST 
							= 10;   	
	public static final int E_RESPONSE_INTERNAL_ERROR		
							= 11;   	
	public static final int E_RESPONSE_TRY_LATER	 		
							= 12; 	
	public static final int E_RESPONSE_NOT_USED			
							= 13; 	
	public static final int E_RESPONSE_SIG_REQUIRED		
							= 14; 	
	public static final int E_RESPONSE_UNAUTHORIZED 		
							= 15;	
	public static final int E_CERTSTATUS_REVOKED 			
							= 21;		
	public static final int E_CERTSTATUS_UNKNOWN			
							= 22;			
	public static final int E_NO_RESPONDER_CERT 			
							= 23;		
	public static final int E_SOCKET_OPEN 				
							= 30;	
	public static final int E_SOCKET_READ 				
							= 31;	
	
	/* Error codes for the response */
	public static final int E_OCSP_RESPONSE_VALIDATION	= 32;
	
	/**
	 * Used as the starting value of myResponseStatus, so an object that is never updated reports
	 * "General error".
	 */
	public static final int E_GENERAL_ERROR 				= 10000;					
	
	
	/*  Error strings */
	public static final String OK 				 	= "OK";
	
	public static final String RFC2460_3_2_CERT_MISSMATCH = 
	"The certificate identified in received response does not correspond to the ocsp response";	
	
	public static final String RFC2460_3_2_INVALID_SIGNATURE 
									= "The signature on the response is invalid";	
	public static final String RFC2460_3_2_SIGNER_MISSMATCH	
		= "The identity of the signer doesn't match the intended recipient of the request";	
	public static final String RFC2460_3_2_SIGNER_NOT_AUTHORIZED			
									= "The signer of the response is not an authorized signer";	
	
	public static final String RFC2460_3_2_THIS_UPDATE					
		= "The thisUpdate is not sufficiently recent";
	
	public static final String RFC2460_3_2_NEXT_UPDATE					
		= "The nextUpdate is not sufficiently recent";
	
	public static final String CONTAINS_CRITIAL_EXTENSION			
					= "The response contains critical extensions (not allowed)";
	
	public static final String RESPONDER_CERT_NOT_TRUSTED			
		= "The ocsp responder certificate was not found in trusted store"	;			
	public static final String NO_AIA_IN_CERT			
		= "The certificate doesn't contain any AIA";	
	public static final String RESPONSE_MALFORMED_REQUEST	
		= "Malformed request";   	
	public static final String RESPONSE_INTERNAL_ERROR		
		= "Internal error";   	
	public static final String RESPONSE_TRY_LATER		= "Try later";   	
	public static final String RESPONSE_NOT_USED			= "Not used"; 				
	public static final String RESPONSE_SIG_REQUIRED		= "Signature required";
	public static final String RESPONSE_UNAUTHORIZED		= "Unauthorized";   				
	public static final String CERTSTATUS_REVOKED 		= "Revoked"; 				
	public static final String CERTSTATUS_UNKNOWN		= "Unknown"; 
	public static final String NO_RESPONDER_CERT 		= "No responser certificate found in response";							
	public static final String SOCKET_OPEN 				= "Failed to open socket";	
	public static final String SOCKET_READ 				= "Timeout when reading from socket";	
	public static final String OCSP_RESPONSE_VALIDATION	= "OCSP response not valid";	
	public static final String GENERAL_ERROR 			= "General error";
				
	
	
	/**
	 * Message table; getStatusString does not read it and maps codes through its own switch
	 * instead.
	 */
	protected static String[] errors = {			
				OK,
				RFC2460_3_2_CERT_MISSMATCH,				
				RFC2460_3_2_INVALID_SIGNATURE,		
			    RFC2460_3_2_SIGNER_MISSMATCH,		
				RFC2460_3_2_SIGNER_NOT_AUTHORIZED,			
				RFC2460_3_2_THIS_UPDATE,					
				RFC2460_3_2_NEXT_UPDATE,					
				CONTAINS_CRITIAL_EXTENSION,			
				RESPONDER_CERT_NOT_TRUSTED,			
				NO_AIA_IN_CERT,			
				RESPONSE_MALFORMED_REQUEST,	
				RESPONSE_INTERNAL_ERROR,		
				RESPONSE_TRY_LATER,		
				RESPONSE_NOT_USED,			
				RESPONSE_SIG_REQUIRED,
				RESPONSE_UNAUTHORIZED,   				
				CERTSTATUS_REVOKED, 				
				CERTSTATUS_UNKNOWN 				
			};										
				
		/**
		 * One flag per check, indexed 0 to 5; these indexes match the values of
		 * E_RFC2460_3_2_CERT_MISSMATCH through E_RFC2460_3_2_NEXT_UPDATE. All start false, so
		 * isRFC2460_3_2_StatusOk fails until each flag is set true.
		 */
		boolean[] rfc2460_3_2_status = new boolean [6];
	
		/**
		 * Not read by isEndUserOk, so it has no effect on that verdict.
		 */
		boolean rfc2460_4_2_2_2_status = false;
		
		/**
		 * Independent of myResponseStatus; only setAllOk sets both at once.
		 */
		boolean myResponseGood = false;
	

	/**
	 * Starts as a failure code, so isResponseStatusOk returns false until E_OK is stored.
	 */
	protected int myResponseStatus = E_GENERAL_ERROR;	
	

	public OCSPValidationResponse(){
		super();		

	}


	/**
	 * Sets the status, the good flag and all six 3.2 flags in one call, but leaves
	 * rfc2460_4_2_2_2_status as it was.
	 */
	public void setAllOk(){
		this.myResponseStatus = E_OK;
		this.myResponseGood = true;		
		for (int i = 0; i < rfc2460_3_2_status.length; i++)
			rfc2460_3_2_status[i] = true;						
	}

	public void setResponseStatus(int responseStatus){
		this.myResponseStatus = responseStatus;
	}
	
	public int getResponseStatus(){	
		return this.myResponseStatus;
	}

	/**
	 * index must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public void setRFC2460_3_2_Status(int index, boolean status){								
		this.rfc2460_3_2_status[index] = status;
	}

	public boolean getRFC2460_3_2_Status(int index){								
		return this.rfc2460_3_2_status[index];
	}


	/**
	 * Stops at the first false flag. For example, if only index 4 (thisUpdate) is false, the loop
	 * returns false on its fifth step.
	 */
	public boolean isRFC2460_3_2_StatusOk(){
		for (int i = 0; i < rfc2460_3_2_status.length; i++){
			if (rfc2460_3_2_status[i] == false)
				return false;
		}
		return true;
	}


	public boolean getRFC2460_4_2_2_2_Status(){
		return rfc2460_4_2_2_2_status;
	}	

	public void setRFC2460_4_2_2_2_Status(boolean rfc2460_4_2_2_2_status){
		this.rfc2460_4_2_2_2_status = rfc2460_4_2_2_2_status;
	}
	

	/**
	 * Only E_OK (-1) counts as success; every other code, including a revoked or unknown
	 * certificate status, fails.
	 */
	public boolean isResponseStatusOk(){
		return myResponseStatus == E_OK;
	}	

	/**
	 * For example, status 22 gives "OCSPResponseStatus: Unknown", and an unlisted code such as 9
	 * gives "OCSPResponseStatus: Invalid status code".
	 */
	public String getString(){

		StringBuffer buffer = new StringBuffer();

		buffer.append("OCSPResponseStatus: ");
		buffer.append(getStatusString(myResponseStatus));							


		return buffer.toString();
	}
	
	public boolean isEndUserOk(){
	
		if (!isResponseStatusOk())
			return false;
		
		if (!isRFC2460_3_2_StatusOk())
			return false;
		
		return true;
	}


	public boolean isResponseGood() {
		return myResponseGood;
	}

	public void setResponseGood(boolean responseGood) {
		myResponseGood = responseGood;
	}

	
	/**
	 * Static, so callers can format any code without an instance. Codes with no case, such as 9,
	 * 16 to 20 or 24 to 29, fall through to the default message.
	 */
	public static String getStatusString(int status){
		
		switch(status){
				
				// E_OK is -1 so that it cannot clash with the check codes that start at 0.
				case E_OK:					return OK;
				case E_RFC2460_3_2_CERT_MISSMATCH:			return RFC2460_3_2_CERT_MISSMATCH;
				case E_RFC2460_3_2_INVALID_SIGNATURE:		
							return RFC2460_3_2_INVALID_SIGNATURE;
				case E_RFC2460_3_2_SIGNER_MISSMATCH:		
							return RFC2460_3_2_SIGNER_MISSMATCH;
				case E_RFC2460_3_2_SIGNER_NOT_AUTHORIZED:			
							return RFC2460_3_2_SIGNER_NOT_AUTHORIZED;
				case E_RFC2460_3_2_THIS_UPDATE:				
							return RFC2460_3_2_THIS_UPDATE;
				case E_RFC2460_3_2_NEXT_UPDATE:					
						return RFC2460_3_2_NEXT_UPDATE;
				case E_CONTAINS_CRITIAL_EXTENSION:	return CONTAINS_CRITIAL_EXTENSION;
				case E_RESPONDER_CERT_NOT_TRUSTED:	return RESPONDER_CERT_NOT_TRUSTED;
				case E_NO_AIA_IN_CERT:			return NO_AIA_IN_CERT;
				case E_RESPONSE_MALFORMED_REQUEST:	return RESPONSE_MALFORMED_REQUEST;
				case E_RESPONSE_INTERNAL_ERROR:		return RESPONSE_INTERNAL_ERROR;
				case E_RESPONSE_TRY_LATER:		return RESPONSE_TRY_LATER;
				case E_RESPONSE_NOT_USED:	return RESPONSE_NOT_USED;
				case E_RESPONSE_SIG_REQUIRED:				return RESPONSE_SIG_REQUIRED;
				case E_RESPONSE_UNAUTHORIZED:			return RESPONSE_UNAUTHORIZED;
				case E_CERTSTATUS_REVOKED: 		return CERTSTATUS_REVOKED;
				case E_CERTSTATUS_UNKNOWN:		return CERTSTATUS_UNKNOWN;
				case E_NO_RESPONDER_CERT:		return NO_RESPONDER_CERT;
				case E_SOCKET_OPEN:				return SOCKET_OPEN;
				case E_SOCKET_READ:				return SOCKET_READ;
				case E_OCSP_RESPONSE_VALIDATION:	return OCSP_RESPONSE_VALIDATION;
				case E_GENERAL_ERROR:						return GENERAL_ERROR;				
				
				default:	return "Invalid status code";
			}						
	}
}
