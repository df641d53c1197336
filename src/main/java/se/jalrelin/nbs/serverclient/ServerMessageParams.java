package se.jalrelin.nbs.serverclient;

/**
 * Constants that represents the IDs of different parameters
 * in messages between server and client.
 */
public interface ServerMessageParams {
  // These constants represents different parameter Ids
  // in the ServerMessageParam
  public static final int PARAM_CLAZZ = 0;
  /**
   * Parameter ids. ServerMessageParam compares parameters by id alone, so two constants sharing a
   * number would count as the same parameter.
   */
  public static final int PARAM_TYPE = 1;
  public static final int PARAM_RESULT = 2;
  public static final int PARAM_CHALLENGE = 3;
  public static final int PARAM_TBS = 4;
  public static final int PARAM_CERTIFICATE = 5;
  public static final int PARAM_SIGNED_DATA = 6;
  public static final int PARAM_USER_ATTRIBUTE = 7;
  public static final int PARAM_SERVICE_ID = 8;
  public static final int PARAM_REC_TBS = 9;
  public static final int PARAM_REC_SERVICETYPE = 10;
  public static final int PARAM_REC_USER_SIGNATURE = 11;
  public static final int PARAM_REC_RECURSIVE_RECEIPT = 12;
  public static final int PARAM_ERROR_DESC = 13;          // supplementary information about errors
  public static final int PARAM_REC_RES_SIGNED_DATA = 14;
  public static final int PARAM_REC_RES_SERVICE_TYPE = 15;
  public static final int PARAM_REC_RES_SERVICE_ID = 16;
  public static final int PARAM_REC_RES_STATUS = 17;
  public static final int PARAM_REC_RES_USER_SIGNATURE = 18;
  public static final int PARAM_REC_RES_RECURSIVE_RECEIPT = 19;
  public static final int PARAM_REC_RES_SIGNER_CERT = 20;
  public static final int PARAM_REC_RES_STORED = 21;
  public static final int PARAM_REC_RES_RAW = 22;
  public static final int PARAM_USER_WANTS_RECEIPT = 23;
  public static final int PARAM_HTTP_HEADERS = 24;
  public static final int PARAM_HTTP_BODY = 25;
  public static final int PARAM_HTTP_ACTION_URL = 26;
  
  public static final int PARAM_CERT_SUBJECT_ATTRS = 27;

  public static final int PARAM_SIGNATURE_NONCE = 28;

  public static final int PARAM_SIGNATURE_IP = 29;
  
  public static final int PARAM_SIGNATURE_HOST = 30;

  //////////////////////////////////
  // Not-present
  public static final int INVALID = -1;

  // These constants represents the different message classes (i.e.,
  // the value of PARAM_CLAZZ)
  public static final int CLAZZ_CREATE = 1;
  /**
   * Message class values start at 1; no class here uses 0.
   */
  public static final int CLAZZ_HANDLE = 2;
  public static final int CLAZZ_MESSAGE = 3;
  public static final int CLAZZ_RESULT = 4;




  // These constants represents the different message types (i.e.,
  // the value of PARAM_TYPE)
  public static final int TYPE_REG_START_REQ = 1;
  /**
   * Requests and results share one numbering. TYPE_REG_FINISH_REQ takes 11, after the results, so
   * number order does not separate requests from results. ServerMessageParam also declares
   * TYPE_STRING to TYPE_TAGGED (0 to 3) with the same prefix. Those are value-encoding tags and
   * have nothing to do with these message types.
   */
  public static final int TYPE_AUTH_REQ = 2;
  public static final int TYPE_SIGN_REQ = 3;
  public static final int TYPE_STORE_REC_REQ = 4;
  public static final int TYPE_GET_REC_REQ = 5;
  public static final int TYPE_REG_RESULT = 6;
  public static final int TYPE_AUTH_RESULT = 7;
  public static final int TYPE_SIGN_RESULT = 8;
  public static final int TYPE_STORE_REC_RESULT = 9;
  public static final int TYPE_GET_REC_RESULT = 10;
  public static final int TYPE_REG_FINISH_REQ = 11;


  // These are result constants (i.e., the value of PARAM_RESULT)
  public static final int RESULT_OK = 0;
  /**
   * Codes 1 to 11 are the client-side results, all named RESULT_CLNT_. RESULT_CLNT_MSG_VERSION (7)
   * and RESULT_MSG_VERSION (202) report the same condition from different sides.
   */
  public static final int RESULT_CLNT_ALG_NOT_SUPP = 1;    // The client does not support the algorithm used
  public static final int RESULT_CLNT_CANCEL = 2;          // User requested cancel
  public static final int RESULT_CLNT_MSG_PARSE = 3;       // The client could not parse the incoming message
  public static final int RESULT_CLNT_MSG_TYPE = 4;        // The client has received a message of an unexpected type
  public static final int RESULT_CLNT_NO_KEY = 5;          // The client has no suitable key
  public static final int RESULT_CLNT_BAD_CHALLENGE = 6;   // The client could not handle the challenge
  public static final int RESULT_CLNT_MSG_VERSION = 7;     // Message version is not supported.
  public static final int RESULT_CLNT_UNSPEC = 8;          // Client-side problem, unspecified
  public static final int RESULT_CLNT_RECEIPT_NOT_SUPP = 9; // The client does not support receipts
  public static final int RESULT_CLNT_NO_RECEIPT = 10;       // The client could not find a receipt
  public static final int RESULT_CLNT_NO_CHAIN = 11;         // The client was unable to find the complete certificate chain

  /**
   * The other results start at 200, so 12 to 199 are unused here.
   */
  public static final int RESULT_INTERNAL_ERROR = 200;
  public static final int RESULT_CONFIG = 201;
  public static final int RESULT_MSG_VERSION = 202; // Message version is not supported.
  public static final int RESULT_CMS_ISSUE = 203;
  public static final int RESULT_CMS_COMM = 204;
  public static final int RESULT_CERT_NOT_YET_VALID = 205;
  public static final int RESULT_CERT_EXPIRED = 206;
  public static final int RESULT_CERT_REVOKED = 207;
  public static final int RESULT_CERT_SIG_INVALID = 208;
  public static final int RESULT_NO_CA = 209;
  public static final int RESULT_SIG_INVALID = 210;
  public static final int RESULT_BAD_TBS = 211;
  public static final int RESULT_CERT_POLICY = 212;
  public static final int RESULT_CMS_CONTINUE = 213;
  public static final int RESULT_BROWSER = 214;

  /**
   * These two parse-related codes sit apart from the 200 to 214 block, at 251 and 252.
   */
  public static final int RESULT_MSG_PARSE = 251;
  public static final int RESULT_CERT_ENCODING_INVALID = 252; // Failed to parse the certificate
}
