/*
 * Parses URI strings with the URLParser base class after removing an optional
 * "uniformResourceIdentifier: " label, and exposes the path under the name page.
 */
package se.jalrelin.net;

import se.jalrelin.http.URLParser;

/**
 * URI parser.
 * Accepts URIs optionally prefixed with {@link #GN_URI}.
 */
public class UriParser extends URLParser {

    public static final String GN_URI = "uniformResourceIdentifier: ";


    public String getUri() {
        return toString();
    }

    public String getPage() {
        return getPath();
    }

    public void setPage(String aPage) {
        setPath(aPage);
    }



    public static UriParser parseUri(String aString) {
        UriParser uri = new UriParser();
        // Null or empty input returns null, so callers must check the result.
        if (null == aString || aString.length() == 0) {
            return null;
        }

        // Only an exact, case-sensitive match at the very start is removed; a label anywhere else
        // stays in the parsed text.
        if (aString.startsWith(GN_URI)) {
            aString = aString.substring(GN_URI.length());
        }

        uri.parse(aString);

        return uri;
    }


    public static void main(String[] args) throws Exception {
	    UriParser uri = UriParser.parseUri("http://ca.test.example:2080");
		System.out.println(uri.getUri());
    }


}
