package se.jalrelin.nbs.browserhandler;

/**
 * Interface definition for objects that represent a constraint that should
 * match a header or part thereof.
 */
public interface ConstraintIfc {

	/**
	 * Parses a constraint from the supplied strings.
	 * 
	 * @param key
	 *            The 'key' from a property that defines a constraint.
	 * @param value
	 *            The value from a property that defines a constraint.
	 * @throws se.jalrelin.nbs.browserhandler.BrowserhandlerException
	 *             An error was detected when parsing the request string.
	 */
	public void parse(String key, String value) throws BrowserhandlerException;

	/**
	 * Returns the name of the header that this constraint is applied to.
	 * 
	 * @return A String object containing the name of the header that this
	 *         constraint is applied to.
	 */
	public String getName();

	/**
	 * Tests if the supplied header matches the constraint.
	 * 
	 * @param h
	 *            The header to match.
	 * @returns <code>true</code> if the supplied header matches the
	 *          constraint defined by this object, otherwise <code>false</code>.
	 *          Both key and value part of the header must match
	 */
	public boolean validate(HeaderIfc h);
}
