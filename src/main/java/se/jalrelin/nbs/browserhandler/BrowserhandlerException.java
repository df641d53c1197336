/*
 * Checked exception that carries a numeric code along with its message. The constructors without a
 * code use ERROR_B_UNKNOWN, and those without a message use an empty one.
 */
package se.jalrelin.nbs.browserhandler;

public class BrowserhandlerException extends Exception {

    /**
     * BrowserhandlerFactory maps I/O failures to ERROR_B_IO, class loading and instantiation
     * failures to ERROR_B_CONFIG, and other failures to ERROR_B_INTERNAL.
     */
    public final static int ERROR_B_UNKNOWN  = -1;
    public final static int ERROR_B_INTERNAL =  1;
    public final static int ERROR_B_CONFIG   =  2;
    public final static int ERROR_B_IO       =  3;
    public final static int ERROR_B_PARSE    =  4;
    public final static int ERROR_B_MATCH    =  5;

    protected int myCode;
    public BrowserhandlerException() {
        super("");
        myCode = ERROR_B_UNKNOWN;
    }
    public BrowserhandlerException(int code) {
        super("");
        myCode = code;
    }
    public BrowserhandlerException(int code, String message) {
        super(message);
        myCode = code;
    }
    public int getCode() {
        return myCode;
    }
}
