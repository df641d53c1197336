/*
 * Runs request and reply exchanges with a remote server for authentication and signing. Public
 * entry points start from a fresh ServerMessage; setCreateParams or setHandleParams stamp its
 * class and service id, setSessionParams attaches the held challenge, text to be signed and
 * authentication certificate, sendServerMessage passes it to the Connector, and createResult turns
 * the reply into an NBSResult. Three fields hold session state between calls: doAuthenticate saves
 * the server's challenge, doSign stores the text, and handleMessage stores a completed
 * authentication certificate. Each exchange clears challenge and text unless its result is a
 * message result, so a follow-up handleMessage can carry them. init must run first to supply the
 * service id and connector.
 */
package se.jalrelin.nbs.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.serverclient.Connector;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.ServerMessageParams;
import se.jalrelin.nbs.serverclient.Settings;
import se.jalrelin.pki.PKCS7;
import se.jalrelin.pki.SignedData;
import se.jalrelin.util.Base64;

/**
 * Class used for communicating with the Nexus BankID Server.
 */
public class NBSServer implements Serializable {
    static {
        // One factory, shared by every instance, parses all certificate bytes returned by the
        // server; if it cannot be created the field stays null.
        try {
            myCertFactory = CertificateFactory.getInstance("X.509");
        } catch (Exception e) {
            myCertFactory = null;
        }
    }

    /**
     * Empty constructor.
     */
    protected NBSServer() {
    }

    /**
     * Authenticate.
     *
     * @return Authentication result.
     * @exception NBSException
     */
    public NBSResult doAuthenticate() throws NBSException {
        // The protected overload fills in this empty message before sending it.
        return doAuthenticate(ServerMessage.getInstance(null));
    }

    /**
     * Sign.
     *
     * @param tbs The text to be signed.
     * @return Signing result.
     * @exception NBSException
     */
    public NBSResult doSign(String tbs) throws NBSException {
        // The protected overload validates the text and fills in this empty message.
        return doSign(tbs, ServerMessage.getInstance(null));
    }

    /**
     * Handles a received message from the client.
     *
     * @param msg The message received from the client.
     * @return Result of the message handle.
     */
    public NBSResult handleMessage(NBSMessage msg)
        throws NBSException
    {
        ServerMessage clientMsg = null;

        // A fresh server message wraps the client's text so the protected overload can add class,
        // service id and session parameters; if none is created, or it has no string form, the
        // call fails with the client-internal code before anything is sent.
        if ((clientMsg = ServerMessage.getInstance(null)) == null ||
            clientMsg.toString() == null) {
            myLog.error("No message sent from client.");
            throw new NBSException(NBSException.ERROR_SRVCLNT_INTERNAL);
        } 
        // msg must be non-null; its toString form is the payload forwarded to the server.
        clientMsg.setMultipassMessage(msg.toString());

        return handleMessage(clientMsg);
    }


    /**
     * Creates an NBSMessage from the multipass message carried by a server message.
     *
     * @param serverMessage A ServerMessage returned from the server
     *
     * @return The message returned from the server.
     */
    protected NBSMessage createMessage(ServerMessage serverMessage)
        throws NBSException
    {
        // createResult calls this for message-class replies, wrapping their multipass text.
        return new NBSMessage(serverMessage.getMultipassMessage());
    }

    /**
     * Initialize variables.
     * @param aServiceId The service id sent with each request.
     */
    protected void init(String aServiceId, Settings someSettings,
        Connector aConnector)
    {
        // Must be called before any exchange: every request carries the service id and
        // sendServerMessage needs the connector.
        myServiceId = aServiceId;
        mySettings = someSettings;
        myConnector = aConnector;
        // Because the logger field is transient, a deserialized instance gets a working logger
        // back only through this call.
        myLog = MpsLogCategory.getLogger(getClass().getName());
    }

    protected NBSResult doAuthenticate(ServerMessage request)
        throws NBSException
    {
        ServerMessage response = null;
        NBSResult result = null;
        
        myLog.debug("Trying authentication");
        
        try {
            // Order matters: class, type and service id go on first, then setSessionParams appends
            // whatever challenge, text and certificate are currently held.
            setCreateParams(ServerMessageParams.TYPE_AUTH_REQ, request);
            setSessionParams(request);
            response = sendServerMessage(request);
            result = createResult(response);

            if (result == null) {
                // Code 100 is the internal SDK error in mpseCodeErrorString.
                int code = 100;
                throw new NBSException(code,mpseCodeErrorString(code));
            } else {
                // Save the server's challenge for the following requests.
                myChallenge = response.getParam(ServerMessageParams.PARAM_CHALLENGE).getBytesValue();
            }
        } catch (Exception e) {
            // handleException logs the failure and returns an NBSException, keeping the code of
            // one thrown inside the try and mapping any other failure to code 100, so callers only
            // see NBSException.
            throw handleException(e);
            
        } finally {
            // Keep the session parameters only for a result of type 1.
            if (result == null || result.getType() != NBSResult.TYPE_MESSAGE)
                resetSessionParams();
        }

        myLog.debug("Finished authentication");
        
        return result;
    }

    protected NBSResult doSign(String tbs, ServerMessage request)
        throws NBSException
    {
        ServerMessage response = null;
        NBSResult result = null;

        myLog.debug("Trying signing");

        if (myLog.isDebugEnabled())
            logSignParams(tbs);
        
        try {
            // A null or empty text fails with code 103, bad parameters; the exception passes
            // through handleException unchanged and the finally block still clears any challenge
            // and text held from an earlier exchange.
            if (tbs == null || tbs.length() == 0) {
                int code = 103;
                throw new NBSException(code, mpseCodeErrorString(code));
            }
            setCreateParams(ServerMessageParams.TYPE_SIGN_REQ, request);
            // Set after the create parameters so setSessionParams adds it as the text-to-be-signed
            // parameter; it survives only if the reply is a message result.
            myTbs = tbs;
            setSessionParams(request);
            response = sendServerMessage(request);
            result = createResult(response);

            if (result == null) {
                int code = 100;
                throw new NBSException(code,mpseCodeErrorString(code));
            }
        } catch (Exception e) {
            throw handleException(e);
            
        } finally {
            // Keep the session parameters only for a result of type 1.
            if (result == null || result.getType() != NBSResult.TYPE_MESSAGE)
                resetSessionParams();
        }

        myLog.debug("Finished signing");

        return result;
    }

    protected NBSResult handleMessage(ServerMessage message)
        throws NBSException
    {
        ServerMessage response = null;
        NBSResult result = null;

        myLog.debug("Handling message from client");
        
        try {
            // Unlike setCreateParams this sets no message type; the message keeps whatever type it
            // already has.
            setHandleParams(message);
            setSessionParams(message);
            response = sendServerMessage(message);
            result = createResult(response);
            if (result == null) {
                int code = 100;
                throw new NBSException(code,mpseCodeErrorString(code));
            } else if (result.getType() == NBSResult.TYPE_AUTH) {
                // The DER-encoded certificate of a finished authentication is kept;
                // resetSessionParams does not clear it, so each later exchange from this object
                // sends it.
                myAuthCert = ((NBSAuthResult)result).getCertificate().getEncoded();
            }
        } catch (Exception e) {
            throw handleException(e);
            
        } finally {
            // Keep the session parameters only for a result of type 1.
            if (result == null || result.getType() != NBSResult.TYPE_MESSAGE)
                resetSessionParams();
        }
        
        myLog.debug("Finished handling message from client");
        
        return result;
    }


    /**
     * Modifies the caller's message in place, marking it as a new request of the given type.
     */
    protected void setCreateParams(int requestType, ServerMessage params) {
        params.setClazz(ServerMessageParams.CLAZZ_CREATE);
        params.setType(requestType);
        // Parameter 8: service id
        params.addParam(new ServerMessageParam(ServerMessageParams.PARAM_SERVICE_ID,myServiceId));
    }

    /**
     * Used for follow-up messages from the client; only class and service id are set.
     */
    protected void setHandleParams(ServerMessage params) {
        params.setClazz(ServerMessageParams.CLAZZ_HANDLE);
        params.addParam(new ServerMessageParam(ServerMessageParams.PARAM_SERVICE_ID,myServiceId));
    }

    /**
     * Chooses the result by reply class: a message-class reply becomes an NBSMessageResult; a
     * result-class reply with code 0 becomes an authentication or sign result by its type; a
     * nonzero code becomes an exception through createException; any other class ends at the code
     * 100 check at the bottom.
     */
    protected NBSResult createResult(ServerMessage serverMessage)
        throws NBSException
    {
        NBSMessage nbsMessage = null;
        NBSResult result = null;
        
        try {
            int clazz = serverMessage.getClazz();
            if (clazz == ServerMessageParams.CLAZZ_MESSAGE) {

                nbsMessage = createMessage(serverMessage);
                result = new NBSMessageResult(nbsMessage);

                if (nbsMessage == null) {
                    throw new NBSException(NBSException.ERROR_SRVCLNT_INTERNAL,
                        "No Nexus BankID Server message in message body from server.");
                }
            } 
            
            // The null check skips this block once a message result was built above.
            if (result == null && clazz == ServerMessageParams.CLAZZ_RESULT) {
                
                int resultCode = serverMessage.getResult();
                myLog.debug("Result from server: " + resultCode);
                // With a nonzero code, an absent description leaves the empty string, which makes
                // createException fall back to the standard text for the translated code.
                if (resultCode != 0) {
                    String errorDesc = "";
                    // A failure while reading the description is ignored so the result code still
                    // reaches the caller.
                    try {
                        // Parameter 13: error description
                        errorDesc = serverMessage.getParam(ServerMessageParams.PARAM_ERROR_DESC).getStringValue();
                        myLog.debug("Error description from server: " + errorDesc);
                    } catch (Exception e) {
                    }
                    throw createException(resultCode, errorDesc);
                    
                } else {
                    byte[] certBytes;
                    ByteArrayInputStream bis;

                    // Type 7: authentication result, type 8: sign result.
                    // Parameter 5: certificate, parameter 6: signed data.
                    switch (serverMessage.getType()) {
                    case ServerMessageParams.TYPE_AUTH_RESULT:
                        certBytes = serverMessage.getParam(ServerMessageParams.PARAM_CERTIFICATE).getBytesValue();
                        if (certBytes == null) {
                            throw new NBSException(NBSException.ERROR_SRVCLNT_INTERNAL,
                                "No certificate in message from server.");
                        } else {
                            myLog.debug("Restult type: Authenticate");
                            bis = new ByteArrayInputStream(certBytes);
                            // A parse failure here becomes the CertificateException handled below.
                            X509Certificate cert = (X509Certificate)
                                myCertFactory.generateCertificate(bis);
                            // Encoding for the log is best effort; its failures are swallowed so
                            // they cannot fail the exchange.
                            if (myLog.isDebugEnabled()) {
                                try {
                                    String printCert = new String(Base64.encode(cert.getEncoded()));
                                    myLog.debug("Authentication certificate: " + printCert);
                                } catch (Exception e) {
                                }
                            }
                            result = new NBSAuthResult(cert);
                            setSubjectAttributes((NBSAuthResult)result, serverMessage);
                            setXmlAttributes((NBSAuthResult)result, serverMessage);
                        }
                        break;
                    case ServerMessageParams.TYPE_SIGN_RESULT:
                        certBytes = serverMessage.getParam(ServerMessageParams.PARAM_CERTIFICATE).getBytesValue();
                        byte[] signatureBytes = serverMessage.getParam(ServerMessageParams.PARAM_SIGNED_DATA).getBytesValue();
                        if (certBytes == null || signatureBytes == null) {
                            throw new NBSException(NBSException.ERROR_SRVCLNT_INTERNAL,
                                "No cert or signed data in message from server.");
                        } else {
                            myLog.debug("Restult type: Sign");
                        bis = new ByteArrayInputStream(certBytes);
                            X509Certificate cert = (X509Certificate)
                                myCertFactory.generateCertificate(bis);
                            // The signed-data bytes are parsed as PKCS#7 before the result is
                            // built.
                            SignedData data = new PKCS7(signatureBytes);
                            if (myLog.isDebugEnabled()) {
                                try {
                                    String printString = new String(Base64.encode(cert.getEncoded()));
                                    myLog.debug("Signing certificate: " + printString);
                                    printString = new String(Base64.encode(data.getEncoded()));
                                    myLog.debug("Signed data: " + printString);
                                } catch (Exception e) {
                                }
                            }
                            // The sign result gets the same subject and signature attributes as an
                            // authentication result.
                            result = new NBSSignResult(cert, data, false);
                            setSubjectAttributes((NBSAuthResult)result, serverMessage);
                            setXmlAttributes((NBSAuthResult)result, serverMessage);
                        }
                        break;
                    default:
                        throw new NBSException(NBSException.ERROR_SRVCLNT_INTERNAL,
                            "Unknown result returned from server.");
                    }
                }
            }
        } catch (NBSException e) {
            throw e; // If we don't have this, the next catch-clause catches 
                     // this exception
        } catch (CertificateException e) {
            // Certificate parse errors, NullPointerExceptions such as from an absent parameter,
            // and any other failure each become a client-internal NBSException with a fixed
            // message, dropping the original detail.
            throw new NBSException(NBSException.ERROR_SRVCLNT_INTERNAL,
                "Error parsing the certificate sent from the server.");
        } catch (NullPointerException e) {
            throw new NBSException(NBSException.ERROR_SRVCLNT_INTERNAL,
                "A parameter was missing in the result sent from the server.");
        } catch (Exception e) {
            throw new NBSException(NBSException.ERROR_SRVCLNT_INTERNAL,
                "Unidentified error when interpreting result.");
        }

        // Reached when the reply class is neither message nor result.
        if (result == null) {
            int code = 100;
            throw new NBSException(code, mpseCodeErrorString(code));
        }
        
        return result;
    }

    protected ServerMessage sendServerMessage(ServerMessage msg)
        throws NBSException, IOException
    {
        // A null reply is reported with the server-unavailable code; IOExceptions propagate to the
        // caller's handleException.
        ServerMessage response = myConnector.send(msg);
        if (response == null) {
            throw new NBSException(NBSException.ERROR_SRVCLNT_SERVER_UNAVAILABLE,
                "Unable to communicate to the server(s) configured");
        }
        return response;
    }

    protected NBSException handleException(Exception e) {
        NBSException result = null;
        int code = 100;
        
        try {
            // Rethrowing the argument lets the catch clauses choose a branch by the exception's
            // runtime type.
            throw e;
        } catch (IOException e1) {
            myLog.error("Error communicating with the server."
                + e1.getMessage());
            myLog.debug(MpsLogCategory.exceptionStackTrace(e1));
            // For network, null-pointer and unexpected errors the caller gets only the generic
            // code 100 text; the detail goes to the log.
            result = new NBSException(code, mpseCodeErrorString(code));
        } catch (NullPointerException e2) {
            myLog.error("Corrupt message returned from the server."
                + e2.getMessage());
            myLog.debug(MpsLogCategory.exceptionStackTrace(e2));
            result = new NBSException(code, mpseCodeErrorString(code));
        } catch (NBSException e3) {
            myLog.error(e3.getMessage());
            myLog.debug(MpsLogCategory.exceptionStackTrace(e3));
            // An NBSException is returned as it is, keeping its code and message.
            result = e3;
        } catch (Exception e4) {
            myLog.error("Unidentified error." + e4.getMessage());
            myLog.debug(MpsLogCategory.exceptionStackTrace(e4));
            result = new NBSException(code, mpseCodeErrorString(code));
        }
        
        return result;
    }

    protected void setSessionParams(ServerMessage messageToServer) {
        ServerMessageParam param = null;
        ServerMessageParam param2 = null;
        ServerMessageParam param3 = null;
        
        // An empty challenge array is treated like none and not sent.
        if (myChallenge != null && myChallenge.length > 0){
            if (myLog.isDebugEnabled()) {
                String printString = new String(Base64.encode(myChallenge));
                myLog.debug("Adding challenge: " + printString +
                    " to server request message");
            }
            // Parameter 3: challenge
            messageToServer.addParam(
                new ServerMessageParam(ServerMessageParams.PARAM_CHALLENGE, myChallenge));
        }
        if (myTbs != null) {
            myLog.debug("Adding TBS: " + myTbs + " to server request message");
            // Parameter 4: text to be signed
            messageToServer.addParam(
                new ServerMessageParam(ServerMessageParams.PARAM_TBS, myTbs));
        }
        // Added whenever set, whether it came from a finished authentication or was supplied to
        // NBSServerCrypt.verifySignature.
        if (myAuthCert != null) {
            myLog.debug("Adding authentication cert: " + myAuthCert +
                " to server request message");
            // Parameter 5: certificate
            messageToServer.addParam(
                new ServerMessageParam(ServerMessageParams.PARAM_CERTIFICATE, myAuthCert));
        }
    }

    /**
     * Clears only the per-exchange challenge and text; the authentication certificate survives
     * across exchanges.
     */
    protected void resetSessionParams() {
        myChallenge = null;
        myTbs = null;
    }

    /**
     * Each subject-attribute parameter holds name and value split at the first colon: "ou:a:b"
     * gives name "ou" and value "a:b". Entries with no colon or nothing after it, such as "ou:",
     * are skipped; an empty name as in ":x" is accepted.
     */
    void setSubjectAttributes(NBSAuthResult authResult, ServerMessage serverMessage) {
        // Parameter 27: subject attributes as "name:value"
        Enumeration params = serverMessage.getParams(ServerMessageParams.PARAM_CERT_SUBJECT_ATTRS);
        String s = null;

        while ( params.hasMoreElements() ) {
            s = ((ServerMessageParam)params.nextElement()).getStringValue();
            if ( s == null || s.indexOf( ':' ) == -1 ) continue;

            int i = s.indexOf( ':' );
            if ( i + 1 >= s.length() ) continue;
            authResult.setSubjectAttribute( s.substring( 0, i ),
                    s.substring( i + 1 ) );
        }
    }

    /**
     * Returns "no value" when the parameter is absent, otherwise its string value, which may
     * itself be null.
     */
    String getAttribute(int pt, ServerMessage serverMsg) {
      String s = "no value";

      ServerMessageParam p = serverMsg.getParam( pt );
      if (null != p)
        s = p.getStringValue();

      return s;
    }

    /**
     * All three signature attributes are set on every result, with "no value" where the reply
     * lacks them.
     */
    void setXmlAttributes(NBSAuthResult authResult, ServerMessage serverMessage){
        // Parameters 28, 29 and 30: signature nonce, IP and host
        authResult.setSignatureNonce(
                getAttribute( ServerMessageParams.PARAM_SIGNATURE_NONCE, serverMessage) );
        authResult.setSignatureIP(
                getAttribute( ServerMessageParams.PARAM_SIGNATURE_IP, serverMessage) );
        authResult.setSignatureHost(
                getAttribute( ServerMessageParams.PARAM_SIGNATURE_HOST, serverMessage) );
    }


    protected void logSignParams(String tbs) {
        myLog.debug("Input param tbs = " + tbs);
    }

    /**
     * Logs its two inputs at debug level, naming the second one title in the output.
     */
    protected void logIssueReceiptParams(String tbs, String clientSpecString) {
        myLog.debug("Input param tbs = " + tbs);
        myLog.debug("Input param title = " + clientSpecString);
    }

    protected void logHandleMessageParams(NBSMessage msg) {
        if (msg != null) {
            myLog.debug("Input param message = " + msg.toString());
        }
    }
        
    /**
     * Passing null makes the message the standard text for the translated code.
     */
    protected static NBSException createException(int code) {
        return createException(code, null);
    }

    /**
     * The code is translated first so the fallback text matches it: server code 7 becomes 2 and,
     * with no description, gets the client and server version text.
     */
    protected static NBSException createException(int code, String string) {
        code = smpCodeToMpseCode(code);
        if (string == null || string.length() < 1)
            string = mpseCodeErrorString(code);
        return new NBSException(code, string);
    }

    /**
     * Translates a server result code by range: 1 to 99 through the table below, with unlisted
     * codes becoming 0; other values below 150, including 0 and negatives, pass through; 150 to
     * 199 become 100; 200 to 249 pass through; 250 to 299 become 200; 300 and above give -1. For
     * example 10 gives 4, 160 gives 100, 260 gives 200.
     */
    protected static int smpCodeToMpseCode(int code) {
        int retCode = -1;

        if (0 < code && code < 100) {
            switch (code) {
            case 1:
                retCode = 6;
                break;
            case 2:
                retCode = 1;
                break;
            case 5:
                retCode = 3;
                break;
            case 7:
                retCode = 2;
                break;
            case 9:
                retCode = 7;
                break;
            case 10:
                retCode = 4;
                break;
            case 11:
                retCode = 5;
                break;
            default:
                retCode = 0;
                break;
            }
        } else if (code < 150) {
            retCode = code;
        } else if (code < 200) {
            retCode = 100;
        } else if (code < 250) {
            retCode = code;
        } else if (code < 300) {
            retCode = 200;
        }

        return retCode;
    }

    protected static String mpseCodeErrorString(int code) {
        // Codes without a case, such as -1 from smpCodeToMpseCode or 204, get this generic text.
        String errorString = "Unknown error. See logs for details.";

        switch (code) {
        case 0:
            errorString = "Internal client error. See logs for details.";
            break;
        case 1:
            errorString = "User cancelled.";
            break;
        case 2:
            errorString = "The version of the client and the server differs.";
            break;
        case 3:
            errorString = "The client has no key corresponding to the given issuer.";
            break;
        case 4:
            errorString = "The client has no receipt corresponding to the given issuer.";
            break;
        case 5:
            errorString = "Failed to create certificate chain.";
            break;
        case 6:
            errorString = "The client does not support the suggested algorithm(s).";
            break;
        case 7:
            errorString = "Unsupported receipt type or version.";
            break;
        case 100:
            errorString = "Internal SDK error. See logs for details.";
            break;
        case 101:
            errorString = "SDK configuration error. See logs for details.";
            break;
        case 102:
            errorString = "Unable to connect to any of the servers.";
            break;
        case 103:
            errorString =
                "Method was called with bad parameters. Usually null " +
                "strings or strings of zero length.";
            break;
        case 200:
            errorString = "Internal server error. See logs for details.";
            break;
        case 201:
            errorString = "Server configuration error. See logs for details.";
            break;
        case 202:
            errorString = "Wrong version of the client software.";
            break;
        case 203:
            errorString = "A certificate was not issued. Maybe wrong username or password was entered.";
            break;
        case 205:
            errorString = "The certificate is not yet valid.";
            break;
        case 206:
            errorString = "The certificate has expired.";
            break;
        case 207:
            errorString = "The certificate is revoked.";
            break;
        case 208:
            errorString = "The certificate signature is invalid.";
            break;
        case 209:
            errorString = "The issuer of the certificate is invalid.";
            break;
        case 210:
            errorString = "The signature is invalid.";
            break;
        case 211:
            errorString = "The text to be signed does not match the text held by the server.";
            break;
        case 212: 
            errorString = "The certificate does not match the policy on the server.";
            break;
        case 213:
            errorString = "The registration process should continue at a later stage.";
            break;
        }

        return errorString;
    }
    

    static final String CERT_TYPE = "X.509";
    /**
     * Set once in the static block and shared by all instances.
     */
    static CertificateFactory myCertFactory;

    /**
     * These four fields are transient, so a deserialized instance keeps only the session fields
     * below and needs init to restore service id, settings, connector and logger.
     */
    protected transient String myServiceId = null;
    protected transient Settings mySettings = null;
    protected transient Connector myConnector = null;
    protected transient Logger myLog = MpsLogCategory.getLogger(getClass().getName());

    /**
     * Read by setSessionParams on every exchange; challenge and text are cleared after each
     * exchange not ending in a message result, while the certificate is kept.
     */
    protected byte[] myChallenge = null;
    protected String myTbs = null;
    protected byte[] myAuthCert = null;
}
