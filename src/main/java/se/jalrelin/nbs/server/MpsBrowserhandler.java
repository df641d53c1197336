package se.jalrelin.nbs.server;

import java.io.File;

import se.jalrelin.nbs.browserhandler.BrowserhandlerException;
import se.jalrelin.nbs.browserhandler.BrowserhandlerFactory;
import se.jalrelin.nbs.browserhandler.BrowserhandlerProviderIfc;
import se.jalrelin.nbs.sdk.HttpMessage;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageHTTP;
import se.jalrelin.nbs.serverclient.ServerMessageParam;

/**
 * Converts between server messages and protocol-specific browser messages; init must be called
 * before reading or writing.
 */
public class MpsBrowserhandler {
    protected BrowserhandlerFactory myFactory;

    public MpsBrowserhandler () {
    }

    public void init (File configfile) throws BrowserhandlerException {
        myFactory = new BrowserhandlerFactory ();
        myFactory.init (configfile);
    }

    /**
     * Answers whether the servermessage carries an inbound multipass message (parameter 24).
     * @param message The servermessage from the Merchant
     * @return true if the parameter is present
     */
    public boolean isRequested (ServerMessage message) {
        boolean is = false;

        ServerMessageParam msgParam = message.getParam (ServerMessage.PARAM_HTTP_HEADERS);
        if (msgParam != null) {
            is = true;
        }
        return is;
    }

    /**
     * Reads the servermessage, replacing the multipassmessage with a servermessage containing the same information as the multipassmessage.
     * @param message The servermessage from the Merchant
     * @return the provider specific to the protocol detected
     */
    public BrowserhandlerProviderIfc readMultipassMessage (ServerMessage message) throws BrowserhandlerException {
        try {
            HttpMessage request = new HttpMessage ();

            ServerMessageHTTP.serverMessageToHttpMessage (message, request);
            // The provider is chosen from the request itself, so a request selects the same
            // provider in both read and write.
            BrowserhandlerProviderIfc plugin = myFactory.getInstance (request);
            // Without a body the provider is still returned and the message's multipass content is
            // left unchanged.
            if (request.getBody () != null) {
                message.setMultipassMessage (plugin.readMessage (request));
            }
            return plugin;
        } catch (BrowserhandlerException e) {
            // Browserhandler errors keep their own codes; any other failure is wrapped as code 3.
            throw e;
        } catch (Exception e) {
            throw new BrowserhandlerException (BrowserhandlerException.ERROR_B_IO, "Error reading the inbound message " + e.getMessage ());
        }
    }

    /**
     * Writes the multipass message of <code>out</code> as a protocol specific message that is put back in <code>out</code>
     * @param in The servermessage from the Merchant
     * @param out The servermessage holding the multipass message to write
     */
    public void writeMultipassMessage (ServerMessage in, ServerMessage out) throws BrowserhandlerException {
        try {
            HttpMessage request = new HttpMessage ();

            ServerMessageHTTP.serverMessageToHttpMessage (in, request);
            BrowserhandlerProviderIfc plugin = myFactory.getInstance (request);
            // 26: action URL parameter
            String callbackUrl = in.getParam (ServerMessage.PARAM_HTTP_ACTION_URL).getStringValue ();
            ServerMessageHTTP.httpMessageToServerMessage (plugin.writeMessage (out.getMultipassMessage(), callbackUrl, null), out);
            // Cleared once converted, so out carries only the protocol-specific form.
            out.setMultipassMessage (null);
        } catch (BrowserhandlerException e) {
            throw e;
        } catch (Exception e) {
            throw new BrowserhandlerException (BrowserhandlerException.ERROR_B_IO, "Error writing the outbound message " + e.getMessage ());
        }
    }
}
