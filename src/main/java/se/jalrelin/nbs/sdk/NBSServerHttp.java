package se.jalrelin.nbs.sdk;

import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageHTTP;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.ServerMessageParams;

/**
* Wrapper for NBSServer that provides an utility class for HTTP-servers
* With this, You only need to forward HttpMessage to the NBSServerHttp and it handles the rest.
*/
public class NBSServerHttp extends NBSServer {

    /**
     * Null until setActionUrl is called; every operation below refuses to run while it is null.
     */
    protected String myActionUrl = null;

    /**
    * Set the Action URL.
    * @param actionurl Action URL for the call back to the merchant site from the client.
    */
    public void setActionUrl (String actionurl) {
        myActionUrl =  actionurl;
    }

    /**
    * Authenticate with Nexus BankID Server
    * @param msg The outgoing message
    * @return the result of the authentication
    * @exception NBSException if the Action URL is not set or the operation fails
    */
    public NBSResult doAuthenticate (HttpMessage msg) throws se.jalrelin.nbs.sdk.NBSException {
        // Checked before any message is built, so a missing Action URL fails with 103 and nothing
        // is sent.
        checkAttributes ();
        ServerMessage inMsg = ServerMessage.getInstance (null);
        ServerMessageHTTP.httpMessageToServerMessage (msg, inMsg);
        // The action URL is added after the HTTP content is copied in, so it is appended to
        // whatever parameters the request already carried.
        setParams (inMsg);

        return super.doAuthenticate (inMsg);
    }

    /**
    * Do sign operation
    * @param usermessage The data to be signed that the user sees.
    * @param msg The message that should be signed.
    * @return the result of the sign operation
    * @exception NBSException if the Action URL is not set or the operation fails
    */
    public NBSResult doSign (String usermessage, HttpMessage msg) throws se.jalrelin.nbs.sdk.NBSException {
        checkAttributes ();
        ServerMessage inMsg = ServerMessage.getInstance (null);
        ServerMessageHTTP.httpMessageToServerMessage (msg, inMsg);
        setParams (inMsg);

        return super.doSign (usermessage, inMsg);
    }

    /**
    * Handle a message. To be called after doAuthenticate/doSign.
    * @param msg The Multipass message
    * @return the result of handling the message
    * @exception NBSException if the Action URL is not set or the operation fails
    */
    public NBSResult handleMessage (HttpMessage msg) throws NBSException {
        checkAttributes ();
        ServerMessage inMsg = ServerMessage.getInstance (null);
        ServerMessageHTTP.httpMessageToServerMessage (msg, inMsg);
        setParams (inMsg);

        return super.handleMessage (inMsg);
    }

    /**
     * Converts the outgoing server message back into HTTP form for the caller to forward.
     */
    protected NBSMessage createMessage (ServerMessage serverMessage) throws NBSException {
        HttpMessage httpMessage = new HttpMessage ();

        ServerMessageHTTP.serverMessageToHttpMessage (serverMessage, httpMessage);

        return new NBSMessageHttp (httpMessage);
    }

    /**
     * Runs on every call, so a later setActionUrl takes effect on the next message.
     */
    protected void setParams (ServerMessage inMsg) {
        // 26: action URL parameter
        inMsg.addParam (new ServerMessageParam (ServerMessageParams.PARAM_HTTP_ACTION_URL, myActionUrl));
    }

    protected void checkAttributes () throws NBSException {
        if (myActionUrl == null) {
            throw new NBSException (NBSException.ERROR_SRVCLNT_BAD_PARAMETER, "The ActionUrl must be set before doing this operation");
        }
    }
}
