package se.jalrelin.nbs.sdk;

/**
 * The result from a message signing operation.
 */
public class NBSMessageResult extends NBSResult {
    /**
     * Always typed TYPE_MESSAGE. msg is stored as given and may be null.
     */
    NBSMessageResult(NBSMessage msg) {
        super(NBSResult.TYPE_MESSAGE);
        myMsg = msg;
    }


    /**
     * Gets message that is returned by the signature action.
     *
     * @return NBS signed message.
     */
    public NBSMessage getMessage() {
        return myMsg;
    }


    NBSMessage myMsg = null;

}
