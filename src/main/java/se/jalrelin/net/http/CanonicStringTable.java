package se.jalrelin.net.http;

import java.util.Hashtable;

/**
 * A simple wrapper around an Hashtable that will canonicalize all
 * Strings first.
 * Written for the handling of HTTP Headers.
 */

public class CanonicStringTable extends Hashtable {

    public CanonicStringTable() {
	super();
    }

    public CanonicStringTable(int aNumber) {
	super(aNumber);
    }

    public CanonicStringTable(int aNumber, float aFloat) {
	super(aNumber, aFloat);
    }


    protected String canonicalize(Object aKey) {
	return aKey.toString().toLowerCase().trim();
    }

    public synchronized Object get(Object aKey) {
	return super.get(canonicalize(aKey));
    }

    public synchronized Object put(Object aKey, Object aValue) {
	if (null == aValue)
	    return null;

	if (aValue instanceof String && ((String)aValue).length() == 0) { // Ignore empty values
	    return null;
	}

	return super.put(canonicalize(aKey), aValue);
    }

    public synchronized Object remove(Object aKey) {
	return super.remove(canonicalize(aKey));
    }

}
