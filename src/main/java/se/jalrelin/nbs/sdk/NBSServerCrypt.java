/*
 * Adds a flow in which client input travels as encoded strings. generateChallenge runs an
 * authentication and returns the server's challenge in Base64; encodeTbs Base64-encodes a text's
 * UTF-8 bytes. The two verify methods first restore session state (the challenge, or the text and
 * certificate), then wrap the client's encoded signature in a form body with cbtInput and
 * cbtAction, convert it to a ServerMessage and pass it to the inherited handleMessage, whose
 * setSessionParams sends that state along.
 */
package se.jalrelin.nbs.sdk;

import java.net.URLEncoder;
import java.security.cert.Certificate;

import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageHTTP;
import se.jalrelin.util.Base64;

/**
 * Communicates with the server using Base64 encoded challenges and
 * form encoded client input.
 */
public class NBSServerCrypt
    extends NBSServer
{

    /** Empty constructor. */
    public NBSServerCrypt() {
    }

    /**
     * Generates a new challenge. Starts an authentication at the
     * server and returns the challenge it created, Base64 encoded.
     *
     * @return The challenge that was generated.
     * @exception NBSException
     */
    public String generateChallenge() throws NBSException {
        NBSMessageResult result = null;
        char[] challengeEncoded = null;
        
        // The reply is cast to a message result; the challenge returned below is the one
        // doAuthenticate saved in myChallenge, which its finally block keeps only for a message
        // result.
        result = (NBSMessageResult)
            super.doAuthenticate(ServerMessage.getInstance(null));
        result.getMessage();

        challengeEncoded = new String(Base64.encode(myChallenge)).toCharArray();
        myLog.debug("Extracted challenge: " + new String(challengeEncoded));
        
        return new String(challengeEncoded);
    }
    
    public String encodeTbs( String tbs ) throws NBSException {
        char[] tbsEncoded = null;
        try {
          // Any failure, including a null text, becomes an internal server-side NBSException
          // carrying the cause's message; session state is not touched.
          tbsEncoded = new String(Base64.encode(tbs.getBytes("UTF-8"))).toCharArray();
        } catch ( Exception e ) {
            throw new NBSException(NBSException.ERROR_SRV_INTERNAL,e.getMessage());
        }
        myLog.debug("Extracted TBS: " + new String(tbsEncoded));
        return new String(tbsEncoded);
    }

    public NBSResult verifySignature(String tbs, String encodedSignature,
        Certificate authCert)
        throws NBSException
    {
        // Checked first, so an empty text fails with code 103 before any state changes.
        if (tbs == null || tbs.length() == 0) {
            int mpseCode = 103;
            String errorString = mpseCodeErrorString(mpseCode);
            throw new NBSException(mpseCode, errorString);
        }

        if (authCert != null) {
            try {
                // The supplied certificate becomes session state that handleMessage sends; with a
                // null argument any stored certificate is kept.
                myAuthCert = authCert.getEncoded();
            } catch (Exception e) {
                int mpseCode = 103;
                String errorString = mpseCodeErrorString(mpseCode);
                throw new NBSException(mpseCode, errorString);
            }
        }
        
        HttpMessage smHttp = new HttpMessage();
        smHttp.addHeader("User-Agent", "Mozilla/4.74 [en] (Windows NT 5.0; U)");

        myTbs = tbs;

        ServerMessage smMessage = ServerMessage.getInstance(null);
        // The one-argument URLEncoder.encode uses the platform default encoding, and getBytes uses
        // the default charset.
        smHttp.setBody( ("cbtInput="+URLEncoder.encode(encodedSignature)+"&cbtAction=Sign").getBytes() );
        ServerMessageHTTP.httpMessageToServerMessage(smHttp, smMessage);

        return super.handleMessage(smMessage);        
    }
    
    
    public NBSResult verifyAuthentication(String challengeEncoded,
        String encodedSignature)
        throws NBSException
    {
        HttpMessage smHttp = new HttpMessage();
        smHttp.addHeader("User-Agent", "Mozilla/4.74 [en] (Windows NT 5.0; U)");

        try {
            // The challenge must come back in the Base64 form generateChallenge returned; decoded,
            // it is restored into myChallenge so handleMessage sends it.
            myChallenge = Base64.decode(challengeEncoded.toCharArray());
        } catch (Exception e) {
            throw new NBSException(NBSException.ERROR_SRV_INTERNAL,
                                   "Challenge incorreclty formatted; should be base64 encoded: " + challengeEncoded);
        }
       
        ServerMessage smMessage = ServerMessage.getInstance(null);

        // Same form body as verifySignature, but with action Auth, and no text or certificate is
        // set here.
        smHttp.setBody( ("cbtInput="+URLEncoder.encode(encodedSignature)+"&cbtAction=Auth").getBytes() );
        ServerMessageHTTP.httpMessageToServerMessage(smHttp, smMessage);
        return super.handleMessage(smMessage);   
    }
}
