/* Stand-in for the IAIK class iaik.utils.RFC2253NameParserException: thrown by RFC2253NameParser.parse. */
package iaik.utils;

public class RFC2253NameParserException extends Exception {
	public RFC2253NameParserException(String msg) {
		super(msg);
	}
}
