package se.jalrelin.nbs.browserhandler;

import java.util.LinkedList;

import se.jalrelin.nbs.util.CanonicProperty;

/**
 * Class that represents the constraint on UserAgentHeaders, such as 'X.name eq v'
 */

class UserAgentConstraint implements ConstraintIfc {

	String myName;
	int myPart;
	String myRelation;
	int myTokenIndex;
	WildcardString myValue;
	
	static final int ALL_TOKENS = -1;
	
	static final int PART_INVALID  = 0;
	static final int PART_NAME     = 1;
	static final int PART_VERSION  = 2;
	static final int PART_LANGUAGE = 3;
	static final int PART_TOKEN    = 4;
	
	/**
	 * Constructor.
	 */
	public UserAgentConstraint() {
		super();
	}

	public String getName() {
		return myName;
	}

	/**
	 * Key part 1 is the header name, part 2 the User-Agent part and part 3 the relation. Part
	 * "token3" selects token 3, and a bare "token" selects all tokens.
	 */
	public void parse(String key, String value) throws BrowserhandlerException {

		CanonicProperty prop = new CanonicProperty(key, value);
		myName = prop.getKeyPart(1);
		
		myPart = parsePart(prop.getKeyPart(2));
		
		myRelation = prop.getKeyPart(3);
		
		if (myPart == PART_TOKEN) {
			try {
				// Any part starting with "token" gets here, so "tokens" fails as a number and
				// becomes error code 4.
				myTokenIndex = parseTokenIndex(prop.getKeyPart(2));
			} catch (NumberFormatException ex) {
				throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_PARSE,
						"Error parsing rule: " + key);
			}
		}
		
		myValue = new WildcardString(prop.getValue());

		if (null == myName || null == myRelation || null == myValue) {
			throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_PARSE,
					"Error parsing rule: " + key);
		}
		
		// This check comes after the null checks, so an unknown part name is reported last.
		if (myPart == PART_INVALID) {
			throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_PARSE,
			"Error parsing rule: " + key);
		}
	}

	public boolean validate(HeaderIfc h) {

		boolean valid = false;
		// a String for single parts, a LinkedList for all tokens
		Object uaValue = null;

		UserAgentHeader uaHeader = (UserAgentHeader) h;
		
		
		// After a successful parse myPart is never PART_INVALID, so the default branch leaves
		// uaValue null only for objects that were never parsed.
		switch (myPart) {
		
			case PART_NAME:
				uaValue = uaHeader.getUserAgentName();
			break;

			case PART_VERSION:
				uaValue = uaHeader.getVersion();
			break;
				
			case PART_LANGUAGE:
				uaValue = uaHeader.getLanguage();
			break;
				
			case PART_TOKEN:
				if (myTokenIndex == ALL_TOKENS) {
					uaValue = uaHeader.getTokens();
				} else {
					uaValue = uaHeader.getToken(myTokenIndex);
				}
			break;
				
			default:
			break;
		}
		
		// eq, neq, gte and lte need a String value, while exist and nexist need the token list
		// from a bare "token" part. A mismatch throws ClassCastException. A numbered token that
		// the header lacks is null: it equals nothing and is neither gte nor lte anything.
		if (myRelation.equals("eq")) {
			valid = myValue.eqIgnoreCase((String) uaValue);
		}
		else if (myRelation.equals("neq")) {
			valid = !myValue.eqIgnoreCase((String) uaValue);
		}
		else if (myRelation.equals("gte")) {
			// The comparison ignores case but is lexicographic, so "10" sorts before "9".
			valid = uaValue != null && ((String) uaValue).compareToIgnoreCase(myValue.toString()) >= 0;
		}
		else if (myRelation.equals("lte")) {
			valid = uaValue != null && ((String) uaValue).compareToIgnoreCase(myValue.toString()) <= 0;
		} else if (myRelation.equals("exist")) {
			valid = myValue.existIgnoreCase((LinkedList) uaValue);
		} else if (myRelation.equals("nexist")) {
			valid = !myValue.existIgnoreCase((LinkedList) uaValue);
		}
		
		return valid;
	}

	/**
	 * Interprets what part of the User-Agent-header this rule should be applied on.
	 * 0 means invalid
	 * 1 means Browser Name
	 * 2 browser version
	 * 3 client language
	 * 4 tokens
	 * @param s the part name from the rule key
	 * @return the part code
	 */
	int parsePart(String s) {
		int i = PART_INVALID;
		
		if (s.equals("name")) {
			i = PART_NAME;
		} else if (s.equals("version")) {
			i = PART_VERSION;
		} else if (s.equals("language")) {
			i = PART_LANGUAGE;
		} else if (s.startsWith("token")) {
			i = PART_TOKEN;
		}
		return i;
	}

	int parseTokenIndex(String s) {
		Integer i = new Integer(ALL_TOKENS);
		
		s = s.substring("token".length());
		if (s.length() > 0) {
			i = new Integer(s);
		} 
		return i;
	}

}
