package se.jalrelin.nbs.browserhandler;

import java.util.Enumeration;
import java.util.Hashtable;

import se.jalrelin.nbs.util.CanonicPropertiesExt;
import se.jalrelin.nbs.util.CanonicProperty;

/**
 * Class that keeps track of which kind of headers/rules/browser handlers that
 * exist and how they are defined.
 */
class ClassHandler extends Hashtable {

	public ClassHandler() {
		super();
	}

	/**
	 * Registers every property whose last key part is "class", keyed by its full key. A later
	 * duplicate key replaces the earlier one. The first class that cannot be loaded aborts the
	 * loop, and entries added before it stay.
	 */
	public void init(CanonicPropertiesExt config) throws ClassNotFoundException {

		// sort out all 'class' entries and add them to the class handler
		Enumeration en = config.getProperties();
		while (en.hasMoreElements()) {
			CanonicProperty prop = (CanonicProperty) en.nextElement();
			if (prop != null && "class".equals(prop.getLastKeyPart())) {
				addClass(prop.getKey(), prop.getValue());
			}
		}
	}

	/**
	 * Add a new class definition to the handler. No checking of the validity of
	 * the key is done.
	 * 
	 * @param key
	 *            Key to identify the class with.
	 * @param className
	 *            The name of the class.
	 * @exception java.lang.ClassNotFoundException
	 *                The specified class can not be found.
	 */
	void addClass(String key, String className) throws ClassNotFoundException {
		// Loading happens here, so an unknown class name fails at init rather than at first use.
		put(key, Class.forName(className));
	}

	/**
	 * Retrieve the definition of a class.
	 * 
	 * @param key
	 *            Key to identify the class with.
	 * @return A <code>Class</code> object for the specified class or
	 *         <code>null</code> if no such class is defined.
	 */
	Class getClass(String key) {
		return (Class) get(key);
	}

	/**
	 * Create an instance of the header class that is specified by the
	 * supplied property.
	 * 
	 * @param p
	 *            The property that defines the header.
	 * @returns <code>HeaderIfc</code> object of correct type or
	 *          <code>null</code> if no header class could be found that
	 *          matches the supplied header.
	 * @exception InstantiationException
	 * 				Thrown if the specified object is an interface or an abstract class.
	 * @exception IllegalAccessException
	 * 				Thrown if the currently executing method does not have access to the definition.
	 */
	HeaderIfc getHeader(CanonicProperty p) throws InstantiationException,
			IllegalAccessException {
		HeaderIfc ret = null;
		if (p != null) {
			String key = p.getKey();
			// The lookup key is built from p's full key, for example "header.<key>.class".
			Class c = getClass("header." + key + ".class");
			if (c != null) {
				// newInstance needs an accessible no-argument constructor. A class not
				// implementing the interface fails with ClassCastException.
				ret = (HeaderIfc) c.newInstance();
			}
		}
		return ret;
	}

	/**
	 * Create an instance of the constraint class that is specified by the
	 * supplied property.
	 * 
	 * @param p
	 *            The property that defines the constraint.
	 * @returns <code>ConstraintIfc</code> object of correct type or
	 *          <code>null</code> if no constraint class could be found that
	 *          matches the supplied property.
	 * @exception InstantiationException
	 * 				Thrown if the specified object is an interface or an abstract class.
	 * @exception IllegalAccessException
	 * 				Thrown if the currently executing method does not have access to the definition.
	 */
	ConstraintIfc getConstraint(CanonicProperty p)
			throws InstantiationException, IllegalAccessException {
		ConstraintIfc ret = null;
		if (p != null) {
			// Unlike getHeader, only key part 1 of p is used, in "header.<part>.rule.class".
			String key = p.getKeyPart(1);
			Class c = getClass("header." + key + ".rule.class");
			if (c != null) {
				ret = (ConstraintIfc) c.newInstance();
			}
		}
		return ret;
	}

	/**
	 * Create an instance of the browser handler class that handles the
	 * browser/device specified by the supplied string.
	 * 
	 * @param browser
	 *            The name that identifies the browser/device.
	 * @returns <code>BrowserhandlerProviderIfc</code> object of correct
	 *          type or <code>null</code> if no browser handler class is
	 *          defined in the ClassHandler.
	 * @exception InstantiationException
	 * 				Thrown if the specified object is an interface or an abstract class.
	 * @exception IllegalAccessException
	 * 				Thrown if the currently executing method does not have access to the definition.
	 */
	BrowserhandlerProviderIfc getBrowserhandler(String browser)
			throws InstantiationException, IllegalAccessException {
		BrowserhandlerProviderIfc ret = null;
		if (browser != null) {
			// A null or unconfigured browser name yields null instead of an exception.
			Class c = getClass("browser." + browser + ".class");
			if (c != null) {
				ret = (BrowserhandlerProviderIfc) c.newInstance();
			}
		}
		return ret;
	}

}
