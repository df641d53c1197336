package se.jalrelin.cms;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores values keyed by attribute number. Setting a number again replaces its earlier value.
 */
public class CmsUserInfo implements CmsUserAttribute {
    /**
     * Storage for the user information.
     */
    private Hashtable ua = new Hashtable();

    public CmsUserInfo() {
    }

    /**
     * For testing.
     *
     * @param argv
     *            Input arguments.
     */
    static public void main(String[] argv) {
        CmsUserInfo ui = new CmsUserInfo();
        ui.setAttribute(COMMON_NAME, "common-name");
        ui.setAttribute(COMMON_NAME, "common-name");
        ui.setAttribute(SURNAME, "surname");
        ui.setAttribute(GIVEN_NAME, "given-name");
        ui.setAttribute(EMAIL, "email");
        ui.setAttribute(SERIAL_NUMBER, "serial-number");
        ui.setAttribute(USERNAME, "username");
        ui.setAttribute(PASSWORD, "password");
        ui.setAttribute(99, "99");

        System.out.println(ui.getAttribute(COMMON_NAME));
        System.out.println(ui.getAttribute(SURNAME));
        System.out.println(ui.getAttribute(GIVEN_NAME));
        System.out.println(ui.getAttribute(EMAIL));
        System.out.println(ui.getAttribute(SERIAL_NUMBER));
        System.out.println(ui.getAttribute(USERNAME));
        System.out.println(ui.getAttribute(PASSWORD));
        System.out.println(ui.getAttribute(99));
        System.out.println();

        int[] an = ui.getAttributeNames();
        for (int i = 0; i < an.length; ++i) {
            System.out.println(an[i]);
        }
    }

    /**
     * Set the value for an attribute.
     *
     * @param name
     *            The attribute name.
     * @param value
     *            The attribute vlaue.
     */
    public void setAttribute(int name, String value) {
        // A null value is ignored. It neither stores anything nor removes a value already set.
        if (null != value) {
            ua.put(new Integer(name), value);
        }
    }

    /**
     * Get a attribute value.
     *
     * @param name
     *            The name of the attribute.
     * @return The attribute value.
     */
    public String getAttribute(int name) {
        // Returns null for an attribute that was never set.
        return (String) ua.get(new Integer(name));
    }

    /**
     * Get the attributes.
     *
     * @return The attribute names that have a value.
     */
    public int[] getAttributeNames() {
        // The order follows Hashtable enumeration. It is neither insertion order nor numeric
        // order.
        int[] a = new int[ua.size()];
        int i = 0;
        Integer key = null;
        Enumeration keys = ua.keys();
        while (keys.hasMoreElements()) {
            key = (Integer) keys.nextElement();
            a[i++] = key.intValue();
        }
        return a;
    }
}
