package se.jalrelin.nbs.browserhandler;

import java.util.LinkedList;

/**
 * Class that contains a list of constraints that a list of headers can be
 * validated against.<br>
 * This class will not try to interpret the semantics of a constraint beyond a
 * compliance test. If validation should be done depending on some of a header's
 * semantics, (i.e. that the constraint is fulfilled when the header has number
 * of lines, than more X, X should be an Integer, not a String) this has to be
 * done through a subclassing of <code>Header</code>.
 */
class ConstraintMatcher {
	LinkedList myConstraints;

	/**
	 * Constructor.
	 * 
	 * @param constraints
	 *            The list of constraints the ConstraintMatcher should validate
	 *            against.
	 */
	public ConstraintMatcher(LinkedList constraints) {
		super();
		myConstraints = constraints;
	}

	/**
	 * Matches a list of headers against the constraints passed in during
	 * class instantiation. <code>false</code> will be returned if not all
	 * constraints were fulfilled.
	 * 
	 * @param h
	 *            A list of header objects.
	 * @return <code>true</code> if and only if every constraint in the
	 *         constraint list passed in during class instantiation is
	 *         fulfilled by at least one header with the same name.
	 */
	public boolean match(LinkedList h) {
		// An empty constraint list matches any header list.
		boolean retMatch = true;
		boolean headerMatch = true;
		HeaderIfc currHeader = null;
		String currName = null;

		// check that all rules are valid
		for (int i = 0; i < myConstraints.size() && retMatch; i++) {
			ConstraintIfc r = (ConstraintIfc) myConstraints.get(i);
			currName = r.getName();
			headerMatch = false;
			// check against browser headers
			for (int j = 0; j < h.size() && !headerMatch; j++) {
				currHeader = (HeaderIfc) h.get(j);
				// Header names are compared case-sensitively.
				if (currName.equals(currHeader.getName())) {
					// found in list, must validate
					headerMatch |= r.validate(currHeader);
				}
			}
			// check that each rule was verified
			retMatch &= headerMatch;
		}
		return retMatch;
	}

}
