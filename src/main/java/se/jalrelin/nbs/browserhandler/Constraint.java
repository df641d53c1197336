/*
 * Parses one header rule from a configuration property and tests a Header against it. parse must
 * run before validate, because validate reads the relation and value that parse stores; the name
 * is what ConstraintMatcher uses to pair the rule with headers.
 */
package se.jalrelin.nbs.browserhandler;

import se.jalrelin.nbs.util.CanonicProperty;

/**
 * Class that represents a basic constraint rule, such as 'X.name eq v'
 */
class Constraint implements ConstraintIfc {
	String myName;
	String myRelation;
	WildcardString myValue;

	/**
	 * Constructor.
	 */
	public Constraint() {
		super();
	}

	public String getName() {
		return myName;
	}

	public void parse(String key, String value) throws BrowserhandlerException {

		CanonicProperty prop = new CanonicProperty(key, value);
		myName = prop.getKeyPart(1);
		myRelation = prop.getKeyPart(2);
		myValue = new WildcardString(prop.getValue());

		if (null == myName || null == myRelation || null == myValue) {
			throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_PARSE,
					"Error parsing rule: " + key);
		}
	}

	public boolean validate(HeaderIfc h) {

		boolean valid = false;
		
		// eq and neq match through WildcardString, ignoring case. gte and lte compare the raw
		// strings lexicographically and case-sensitively, so "10" counts as less than "9". An
		// unknown relation leaves valid false.
		if (myRelation.equals("eq")) {
			valid = myValue.eqIgnoreCase(((Header) h).getValue());
		}
		else if (myRelation.equals("neq")) {
			valid = !myValue.eqIgnoreCase(((Header) h).getValue());
		}
		else if (myRelation.equals("gte")) {
			valid = ((Header) h).getValue().compareTo(myValue.toString()) >= 0;
		}
		else if (myRelation.equals("lte")) {
			valid = ((Header) h).getValue().compareTo(myValue.toString()) <= 0;
		}
		return valid;
	}

}
