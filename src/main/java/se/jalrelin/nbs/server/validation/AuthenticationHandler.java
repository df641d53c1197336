package se.jalrelin.nbs.server.validation;

import iaik.pkcs.pkcs7.ContentInfo;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.AuthenticationRequest;
import se.jalrelin.nbs.asn1.AuthenticationResponse;
import se.jalrelin.nbs.asn1.HasReceiptEnum;
import se.jalrelin.nbs.asn1.MessageBody;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.ServerMessageParams;
import se.jalrelin.util.Base64;

/**
 * Serves the authentication operation. create issues a signed-challenge request and stores the
 * challenge as message parameter 3. handle checks the signed reply against that stored challenge.
 */
public class AuthenticationHandler extends SignatureHandler
{
    // The config file prefix for settings in this class
    public static final String AUTH_PREFIX = "authentication.";

    // The operation name
    public static final String OPER_AUTH = "authentication";

    /////////////////
    // Config keys //
    // -----------

    // The usage for the CA chain returned in a request for authentication
    protected static final String AUTH_CHAIN_USAGE = AUTH_PREFIX + "requestchain";

    // The name of random algorithm and provider used when generating challenges for authentication
    protected static final String RANDOM_ALGORITHM = AUTH_PREFIX + "randomalgorithm";
    protected static final String RANDOM_PROVIDER  = AUTH_PREFIX + "randomprovider";

    //
    // Some values will be included when parsing the certificate
    protected static String PARSE_SUBJECT_OIDS     = AUTH_PREFIX + "parsecert.subject";

    // Logging
    protected Logger myLog   = Logger.getLogger(getClass().getName());
    protected Logger myAudit = Logger.getLogger("nbs.audit");

    // Random
    protected SecureRandom myRandom;

    // Certificate attribute parser
    protected CertAttributeParser myCertParser = null;

    // Service id
    protected String myServiceId;

    /**
     * Constructor
     */
    public AuthenticationHandler()
    {
        // No receipt usage until configured
        myReceiptUsage = HasReceiptEnum.HAS_RECEIPT_NO;
    }

    /**
     * Initializes the handler from the given properties.
     * @param aProps The properties
     * @exception NBSCoreServerException If the configuration is invalid
     */
    public void init(CanonicProperties aProps) throws NBSCoreServerException
    {
        myLog.info("Initializing authentication handler");

        // Initialize the signature verification process
        mySignatureVerifier = new SignatureVerifier();
        mySignatureVerifier.init(aProps, OPER_AUTH);

        // Save the properties
        myProperties = aProps;

        // Random
        try
        {
            // getAlgorithm and getProvider read myProperties, so this must come after myProperties
            // is assigned above. Without configuration the default is SHA1PRNG from the SUN
            // provider.
            myRandom = SecureRandom.getInstance(getAlgorithm(), getProvider());
        }
        catch (Exception ex)
        {
            // An unknown algorithm or provider surfaces only as a config error carrying the
            // original message.
            throw new NBSConfigException(ex.getMessage());
        }

        // Create and initialize a policy checker, configured within the scope "authentication."
        SimplePolicyChecker policyChecker = new SimplePolicyChecker();
        // The policy checker reads its settings under the "authentication." prefix. It is then
        // attached to the verifier, which was created and initialized above.
        policyChecker.init(aProps, AUTH_PREFIX);
        mySignatureVerifier.setPolicyChecker(policyChecker);

        // Get the chain usage for the returned trusted cert chain
        myChainUsage = getChainUsage(AUTH_CHAIN_USAGE);

        // Get the receipt usage
        myReceiptUsage = getReceiptUsage();

        // Create cert parser
        myCertParser = new CertAttributeParser();
        // The parser also reads its keys under "authentication.", for example
        // authentication.parsecert.subject.
        myCertParser.init(myProperties, AUTH_PREFIX);

        // Get service identifier
        myServiceId = myProperties.getProperty("service.identifier");

        // Seed
        myRandom.nextInt();
    }

    /**
     * Gets the Algorithm attribute of the AuthenticationHandler object
     * @return The Algorithm value
     */
    protected String getAlgorithm()
    {
        // Used only when authentication.randomalgorithm is absent.
        return myProperties.getProperty(RANDOM_ALGORITHM, "SHA1PRNG");
    }

    /**
     * Gets the Provider attribute of the AuthenticationHandler object
     * @return The Provider value
     */
    protected String getProvider()
    {
        return myProperties.getProperty(RANDOM_PROVIDER, "SUN");
    }

    /**
     * Inserts the lowest four bytes of the current time in milliseconds
     * into the array passed as parameter. Least significant byte first.
     * @param aBuffer Buffer to put bytes in, must be at least 4 long
     */
    protected void setChallengeTime(byte[] aBuffer)
    {
      long millisSinceEpoch = System.currentTimeMillis();

      // Only the low 32 bits are kept, least significant first. For 1000000000000 ms
      // (0xE8D4A51000) the buffer gets 0x00, 0x10, 0xA5, 0xD4, and 0xE8 is dropped.
      int lowestByte = (int)(millisSinceEpoch & 0x00FFL);
      int nextByte  = (int)((millisSinceEpoch & 0x00FF00) >> 8);
      int nextNextByte = (int)((millisSinceEpoch & 0x00FF0000) >> 16);
      // 0xFF000000 is a negative int literal, so it sign-extends and keeps the higher bits too.
      // The (byte) cast below still leaves only bits 24-31.
      int highestByte = (int)((millisSinceEpoch & 0xFF000000) >> 24);

      // A buffer shorter than 4 bytes throws ArrayIndexOutOfBoundsException.
      aBuffer[0] = (byte)lowestByte;
      aBuffer[1] = (byte)nextByte;
      aBuffer[2] = (byte)nextNextByte;
      aBuffer[3] = (byte)highestByte;

    }

    /**
     * Creates an authentication request with a new challenge.
     * @param aMessage The ServerMessage received
     * @param aResMessage The ServerMessage to send
     * @return The authentication request
     * @exception NBSCoreServerException If the request could not be created
     */
    public MessageBody create(ServerMessage aMessage, ServerMessage aResMessage)
        throws NBSCoreServerException
    {
        // Generate a challenge
        byte[] challenge = new byte[32];
        // The random fill must come first. The time then overwrites bytes 0-3, leaving 28 random
        // bytes after it. In the other order the time would be lost.
        myRandom.nextBytes(challenge);
        setChallengeTime(challenge);

        // The challenge is logged in Base64 before it is sent.
        auditChallenge(challenge);

        // Create the authentication request
        MessageBody authRequest =
                new AuthenticationRequest(mySignatureVerifier.getCertVerifier().getCertHints(),
                        challenge, getChainUsage(AUTH_CHAIN_USAGE));

        // Save the challenge in the response message, needed when processing the request
        aResMessage.addParam(new ServerMessageParam(ServerMessageParams.PARAM_CHALLENGE, challenge));

        return authRequest;
    }

    /**
     * Handles an authentication response.
     * @param aAppMessageBody The AppMessageBody received
     * @param aMessage The ServerMessage received
     * @param aResMessage The ServerMessage to send
     * @return The ServerMessage to send
     * @exception NBSCoreServerException If processing the response failed
     */
    public ServerMessage handle(MessageBody aAppMessageBody, ServerMessage aMessage,
                                ServerMessage aResMessage) throws NBSCoreServerException
    {
        // Type and class are set before any check, so failed results carry them too.
        aResMessage.setType(ServerMessageParams.TYPE_AUTH_RESULT);
        aResMessage.setClazz(ServerMessageParams.CLAZZ_RESULT);

        // A body that is not an AuthenticationResponse throws ClassCastException.
        AuthenticationResponse authResponse = (AuthenticationResponse)aAppMessageBody;

        // Get (signed data of the) challenge from response
        ContentInfo signedChallenge = authResponse.getResponse();

        // Get the challenge sent in the request
        ServerMessageParam requestChallengeParam = aMessage.getParam(ServerMessageParams.PARAM_CHALLENGE);

        // Verify that returned challenge matches sent challenge
        if (mySignatureVerifier.compareSignedData(signedChallenge, requestChallengeParam))
        {
            // Verify the signature and date through the SignatureVerifier
            X509Certificate signerCert =
                    mySignatureVerifier.verifySignature(signedChallenge, SignatureVerifier.CERT_VERIFICATION_CHAIN);

            // If signature and date verified
            //
            if (signerCert != null)
            {
                // Any failure while encoding or parsing the certificate becomes error 200, and no
                // result code is set.
                try
                {
                    // Encode the signed data
                    authResponse.getResponse().toByteArray();

                    // Sign certificate
                    aResMessage.addParam(new ServerMessageParam(ServerMessageParams.PARAM_CERTIFICATE,
                            signerCert.getEncoded()));
                    // Signed data
                    aResMessage.addParam(new ServerMessageParam(ServerMessageParams.PARAM_SIGNED_DATA,
                            signedChallenge.toByteArray()));

                    // Parse the certificate and add info to message parameters
                    myCertParser.addParamCertAttributes(aResMessage, signerCert);

                    // Success is set only after the certificate, the signed data and the parsed
                    // attributes have all been added.
                    aResMessage.setResult(ServerMessageParams.RESULT_OK);
                }
                catch (Exception ex)
                {
                    myLog.error(ex.getMessage());
                    throw new NBSCoreServerException(ServerMessageParams.RESULT_INTERNAL_ERROR,
                            ex.getMessage());
                }
            }
            // Verification or date check failed
            else
                aResMessage.setResult(ServerMessageParams.RESULT_SIG_INVALID);
        }
        // The received challenge did not match the sent challenge
        else
            aResMessage.setResult(ServerMessageParams.RESULT_SIG_INVALID);

        // A challenge mismatch and a failed signature or date check both end here with result 210.
        return aResMessage;
    }

    /**
     * Audits generated challenge
     * @param aChallenge The generated challenge
     */
    private void auditChallenge(byte[] aChallenge)
    {
        // Base64 keeps the binary challenge printable in the audit log.
        String challenge =  new String(Base64.encode(aChallenge));
        myAudit.info("Service: " + myServiceId +
            " Operation: " + OPER_AUTH +
                " generated challenge: " + challenge);
    }
}
