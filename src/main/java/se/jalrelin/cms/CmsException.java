package se.jalrelin.cms;

import se.jalrelin.util.CodeException;

/**
 * Each int code is passed to CodeException with an optional reason. CmsCommunicator reports all
 * configuration and connection failures with CONFIG.
 */
public class CmsException extends CodeException {
    /** Unspecified error code. */
    public static final int UNSPECIFIED = 0;

    /** Communication failure with for instance the CMS. */
    public static final int COMM_FAILURE = 1;

    /** Request not issued. */
    public static final int NOT_ISSUED = 2;

    /** Config error. */
    public static final int CONFIG = 3;

    /** What is this error? */
    public static final int WHAT_IS_THIS = 4;

    /** Error that means "just ignore me". */
    public static final int CONTINUE = 5;

    public CmsException() {
        super();
    }

    public CmsException(int code) {
        super(code, null);
    }

    public CmsException(int code, String reason) {
        super(code, reason);
    }

}
