package se.jalrelin.nbs.browserhandler;

import se.jalrelin.nbs.sdk.HttpMessage;

/**
 * A browserhandler for EPOC devices.
 * 
 */

public class  BrowserhandlerEPOC
    extends BrowserhandlerTemplate
{
    /**
     * The message comes either whole in ISRMsg or split across ISRMsg0, ISRMsg1, and so on. Parts
     * are joined in order up to the first missing or empty one. Example: ISRMsg0=ab and ISRMsg1=cd
     * give "abcd".
     */
    public String readMessage(HttpMessage m) {
        byte[] body = m.getBody();
        myLog.debug("Input HTTP body: " + new String (body));
        FormParser parser = new FormParser(body);
        String message = parser.getParameter("ISRMsg");
        if (empty(message)) {
            // The message may be split into numbered parameters
            String buffer = parser.getParameter(getParamName(0));
            message = buffer;
            for (int i = 1; !empty(message) && !empty(buffer=parser.getParameter(getParamName(i))); i++)
                message = message + buffer;
        }
        return message;
    }


    public HttpMessage writeMessage(String challenge, String action, String notInstalledUrl)
        throws BrowserhandlerException
    {
        String result = "";
        String temp = replaceString(myTemplate, "<BLUEISR_MESSAGE>", challenge);
        temp = replaceString(temp, "<BLUEISR_ACTION_URL>", action == null ? "" : action);
        if (notInstalledUrl == null) notInstalledUrl = myNotInstalledUrl;
        result = replaceString(temp, "<MULTIPASS_NOT_INSTALLED_URL>", notInstalledUrl);//Add not installed page

        myLog.debug("Output HTTP body: " +result);
        HttpMessage reply = new HttpMessage();
        reply.setHeader ("Content-Type",  "application/x-blueice-blueisr");
        myLog.debug("Adding content-type");
        reply.setHeader("Connection","Keep-Alive, close");
        myLog.debug("Adding Connection keep alive header");
        reply.setHeader("Transfer-Encoding","chunked");
        reply.setHeader("Pragma","no-cache");
        reply.setHeader("Cache-Control","no-cache");
        // The body is framed by hand as one chunk: its length in bytes in hex, CRLF, data, CRLF, then
        // the last chunk "0" CRLF CRLF. Example: "abc" becomes "3\r\nabc\r\n0\r\n\r\n".
        int length = result.getBytes().length;
        String bodyString = Integer.toHexString(length) + "\r\n" + result + "\r\n" + "0\r\n\r\n";
        reply.setBody(bodyString.getBytes());
        return reply;
    }
    /**
     * True for null and for a zero-length string.
     */
    protected boolean empty(String s) {
        return (s==null)||(s!=null)&&(s.length()==0);
    }
    /**
     * Example: 2 gives "ISRMsg2".
     */
    protected String getParamName(int no)  {
        return "ISRMsg"+String.valueOf(no);
    }
}
