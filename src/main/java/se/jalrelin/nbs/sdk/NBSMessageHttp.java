/*
 * Wraps an HttpMessage as an NBSMessage, so that its string form is the fully rendered HTTP
 * headers and body.
 */
package se.jalrelin.nbs.sdk;

public class NBSMessageHttp extends NBSMessage {
    protected NBSMessageHttp(HttpMessage msg) {
        myMsg = msg;
    }


    /**
     * Returns the HTTP message as a string.
     */
    public String toString() {
        return myMsg.toString();
    }


    public HttpMessage toHttpMessage() {
        return myMsg;
    }


    protected HttpMessage myMsg;
}
