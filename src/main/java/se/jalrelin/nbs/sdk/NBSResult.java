package se.jalrelin.nbs.sdk;

/**
 * The base class for NBS client side API results.
 */
public abstract class NBSResult {
    /**
     * Package-private, so only classes in this package can create results. Each subclass passes
     * its own TYPE_ constant.
     */
    NBSResult(int type) {
        myType = type;
    }


    /** Message signature. */
    public static final int TYPE_MESSAGE = 1;

    /** Document authentication. */
    public static final int TYPE_AUTH = 3;

    /** Document signature. */
    public static final int TYPE_SIGN = 4;

    /**
     * Gets the result type.
     *
     * @return result type.
     */
    public int getType() {
        return myType;
    }


    int myType;
}
