package se.jalrelin.cms;

/**
 * The built-in attribute numbers run from 1 to 7. CmsUserInfo accepts any int as a key.
 */
public interface CmsUserAttribute {
    /**
     * CN
     */
    int COMMON_NAME = 1;

    /**
     * Last Name
     */
    int SURNAME = 2;

    /**
     * First Name
     */
    int GIVEN_NAME = 3;

    /**
     * E-mail address
     */
    int EMAIL = 4;

    /**
     * Serial Number
     */
    int SERIAL_NUMBER = 5;

    /**
     * User Name
     */
    int USERNAME = 6;

    /**
     * Password
     */
    int PASSWORD = 7;

    int APP_OFFSET = 100;
}
