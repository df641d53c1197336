package se.jalrelin.nbs.server;

import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.browserhandler.CBTMessage;
import se.jalrelin.nbs.server.validation.CertAttributeParser;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.validation.SignatureVerifier;

/**
 * Implements default handler for validation certificate
 */
public class CBTSignatureHandler implements AppLogicModuleIfc {
    public static final String OPER_AUTH = "authentication";
    public static final String OPER_SIGN = "signature";

    protected SignatureVerifier mySignatureVerifier = null;
    protected CanonicProperties myProperties = null;
    /**
     * Named after the runtime class, so subclasses log under their own name.
     */
    protected Logger myLog = Logger.getLogger (getClass ().getName ());
    protected CertAttributeParser myAuthCertParser = null;
    protected CertAttributeParser mySignCertParser = null;

    /**
     * Initialize.
     * @param props the properties from the config file
     */
    public void init (CanonicProperties props) throws NBSCoreServerException {
        myLog.info ("Initializing CBT Signature handler");
        mySignatureVerifier = new SignatureVerifier ();
        mySignatureVerifier.init (props, "cbt signature verification");
        myProperties = props;
        myAuthCertParser = new CertAttributeParser ();
        // Separate "authentication." and "signature." prefixes let the two operations extract
        // different certificate attributes.
        myAuthCertParser.init (myProperties, "authentication.");
        mySignCertParser = new CertAttributeParser ();
        mySignCertParser.init (myProperties, "signature.");
    }
    public void stop () {}

    /**
     * Handles the supplied CBT signature message.
     * @param cbtmessage the CBT message to process
     * @param clientmessage the message from the client
     * @param servermessage a ServerMessage that this method will fill with the verification result
     * @param operation the operation the status is from
     * @return the filled servermessage
     * @throws NBSCoreServerException if unable to handle the message
     */
    public ServerMessage handle(CBTMessage cbtmessage, ServerMessage clientmessage, ServerMessage servermessage, String operation) throws NBSCoreServerException {
        X509Certificate cert = null;
        CertAttributeParser parser = null;

        // Any operation other than OPER_AUTH, including null, uses the signature parser.
        parser = (OPER_AUTH.equals (operation) ? myAuthCertParser : mySignCertParser);

        // verify the signature
        String outputUserVisibleData = cbtmessage.getInput ();
        cert = mySignatureVerifier.verifySignature (outputUserVisibleData, clientmessage, servermessage, SignatureVerifier.CERT_VERIFICATION_CHAIN, operation);

        // A null certificate means the signature did not verify; that is reported as result 210,
        // not as an exception.
        if (cert != null) {
            try {
                // add the user certificate (5) and the signed data (6), then the certificate attributes
                servermessage.addParam (new ServerMessageParam (ServerMessage.PARAM_CERTIFICATE, cert.getEncoded ()));
                // getBytes uses the platform default charset.
                servermessage.addParam (new ServerMessageParam (ServerMessage.PARAM_SIGNED_DATA, outputUserVisibleData.getBytes ()));
                parser.addParamCertAttributes (servermessage, cert);
                // Result 0 is set only after all parameters are added; an encoding or parsing
                // failure becomes error 200 instead.
                servermessage.setResult(ServerMessage.RESULT_OK);
            } catch (Exception e) {
                myLog.error (e.getMessage ());
                throw new NBSCoreServerException (ServerMessage.RESULT_INTERNAL_ERROR, e.getMessage ());
            }
        } else {
            // invalid signature
            servermessage.setResult(ServerMessage.RESULT_SIG_INVALID);
        }
        return servermessage;
    }
}
