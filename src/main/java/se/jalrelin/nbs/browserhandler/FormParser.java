package se.jalrelin.nbs.browserhandler;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Abstraction for parsing the ISRMsg parameter and associated parameters into a
 * Hashtable.
 */
public class FormParser {

	Hashtable myParams = null;

	/**
	 * Constructs an FormParser object with the specified HTTP message body.
	 * 
	 * @param messageBody
	 *            The HTTP message body.
	 */
	public FormParser(String messageBody) {
		super();
		myParams = new Hashtable();
		parse(messageBody);
	}

	/**
	 * Constructs an FormParser object with the specified HTTP message body.
	 * 
	 * @param messageBody
	 *            The HTTP message body.
	 */
	public FormParser(byte[] messageBody) {
		super();
		myParams = new Hashtable();
		// The bytes are decoded with the platform default charset.
		parse(new String(messageBody));
	}

	/**
	 * Parse the message body into a Hashtable. Will be called from the
	 * constructor.
	 * 
	 * @param messageBody
	 *            The HTTP message body.
	 */
	void parse(String messageBody) {

		String key = null;
		String value = null;
		StringTokenizer paramStr = null;
		// Empty segments such as in "a=1&&b=2" are skipped.
		StringTokenizer paramVal = new StringTokenizer(messageBody, "&");

		while (paramVal.hasMoreTokens()) {
			key = null;
			value = null;
			// Empty pieces are skipped here too. "a=" has no value and is dropped, "a=b=c" keeps
			// only "b", and "=x" yields key "x" with no value.
			paramStr = new StringTokenizer(paramVal.nextToken(), "=");
			if (paramStr.hasMoreTokens()) {
				// Decoding turns '+' into a space and uses the platform default charset.
				key = URLDecoder.decode(paramStr.nextToken());
			}
			if (paramStr.hasMoreTokens()) {
				value = URLDecoder.decode(paramStr.nextToken());
			}
			if (key != null && value != null) {
				// Keys are lowercased and trimmed, while values are not. For a repeated key the
				// last value wins.
				myParams.put(key.toLowerCase().trim(), value);
			}
		}
	}

	/**
	 * Returns an enumeration of all the parameter names this request contains.
	 * 
	 * @return An enumeration of all the parameter names sent with this request.
	 */
	public Enumeration getParameterNames() {
		return myParams.keys();
	}

	/**
	 * Returns the value of a parameter as a String.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @return The value of the parameter or <code>null</code>.
	 */
	public String getParameter(String name) {
		// The name is normalised like the stored keys; it must not be null.
		return (String) myParams.get(name.toLowerCase().trim());
	}

}
