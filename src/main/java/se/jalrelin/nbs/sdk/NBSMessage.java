package se.jalrelin.nbs.sdk;

/**
 * Represents a protocol message.
 *
 * Message bodies are strings with implementation specific content.
 */
public class NBSMessage {
    /**
     * Leaves myMessage null, so toString returns null unless a subclass overrides it.
     */
    protected NBSMessage() {
    }


    /**
     * Creates a message.
     *
     * @param msg message body.
     */
    public NBSMessage(String msg) {
        myMessage = msg;
    }


    /**
     * Converts the message to a string.
     *
     * @return message body.
     */
    public String toString() {
        return myMessage;
    }


    String myMessage = null;
}
