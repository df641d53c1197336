package se.jalrelin.nbs.browserhandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.sdk.HttpMessage;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.util.CanonicPropertiesExt;

/**
 * An implementation of a browser handler. This class is able to use the same
 * agent for handling several different types of browsers, each class
 * implementing a browser should only take care of the adaption needed for the
 * browser.<br>
 * 
 * The template is read and stored as chars.
 */

public class BrowserhandlerTemplate implements BrowserhandlerProviderIfc {

	protected static final String TEMPL_DIR = "param.browserhandlertemplate.dir";
	protected static final String NOT_INSTALLED_URL = "notinstalledurl";
	protected static final String BISR_MESSAGE_TAG = "<BLUEISR_MESSAGE>";
	protected static final String BISR_ACTION_URL_TAG = "<BLUEISR_ACTION_URL>";
	protected static final String BISR_NOT_INSTALLED_TAG = "<MULTIPASS_NOT_INSTALLED_URL>";

	protected static final int READ_BUFFER_SIZE = 100;

	protected static final String CONTENT_TYPE_HEADER = "Content-Type";
	protected static final String CONTENT_LENGTH_HEADER = "Content-Length";
	protected static final String CONTENT_TYPE = "text/html";
	protected static final String MPMSG_HTTP_INPUT_PARAM = "ISRMsg";
	protected static final String DEFAULT_NOT_INSTALLED_URL = "http://vendor.example/notinstalled.html";

	protected String myTemplate;
	protected String myName;
	protected String myNotInstalledUrl;
	protected CanonicPropertiesExt myConfig;

	protected Logger myLog = null;

	protected BrowserhandlerTemplate() {
		super();
		myLog = MpsLogCategory.getLogger(BrowserhandlerTemplate.class.getName());
		myTemplate = "";
	}

	/**
	 * Resets this browser handler using the supplied settings.
	 * 
	 * @param name
	 *            The name of this browser handler as it is defined in the
	 *            configuration.
	 * @param config
	 *            The properties object containing the configuration values.
	 * @exception se.jalrelin.nbs.browserhandler.BrowserhandlerException
	 *                An error occurred while resetting the handler.
	 */
	public void init(String name, Properties config)
			throws BrowserhandlerException {

		try {
			// A CanonicPropertiesExt is used as given; any other Properties is copied into a new
			// one.
			if (config instanceof CanonicPropertiesExt) {
				myConfig = (CanonicPropertiesExt) config;
			} else {
				myConfig = new CanonicPropertiesExt();
				myConfig.load(config);
			}
			// With no directory configured, the template file is resolved from the handler name
			// alone.
			String dir = myConfig.getProperty(TEMPL_DIR);
			myNotInstalledUrl = myConfig.getProperty("param." + name + "."
					+ NOT_INSTALLED_URL);
			// Falls back to the built-in page when no per-handler URL is configured.
			if (myNotInstalledUrl == null) {
				myNotInstalledUrl = DEFAULT_NOT_INSTALLED_URL;
			}

			myName = name;
			// The template file is named exactly like the handler.
			File templFile = new File(dir, myName);
			FileReader reader = new FileReader(templFile);
			char[] buf = new char[READ_BUFFER_SIZE];
			int count;
			try {
				// The file is read in chunks of READ_BUFFER_SIZE characters and appended to what
				// myTemplate already holds. The constructor sets that to empty.
				while ((count = reader.read(buf, 0, READ_BUFFER_SIZE)) != -1) {
					myTemplate = myTemplate + new String(buf, 0, count);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Every IOException, including a missing template file, becomes error code 3.
			throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_IO, e.getMessage());
		}

	}

	/**
	 * Retrieves the name of this browser handler.
	 * 
	 * @return The value of the property param.myName param for this handler.
	 */
	public String getName() {
		return myName;
	}

	/**
	 * Retrieves the contents of a read message.
	 * 
	 * @param message
	 *            The HttpMessage to read from.
	 * @return The contained request string from the client
	 */
	public String readMessage(HttpMessage message) {

		byte[] buff = message.getBody();
		// The body is decoded with the platform default charset only for this log line.
		myLog.debug("Input HTTP body: " + new String(buff));

		FormParser parser = new FormParser(buff);

		// Returns null when the ISRMsg parameter is absent or has no value. The name lookup
		// ignores case.
		return parser.getParameter(MPMSG_HTTP_INPUT_PARAM);
	}

	/**
	 * Constructs a response containing the data contained in the specified
	 * string and redirects the user to the specified address when receiving the
	 * response.
	 * 
	 * @param output
	 *            The contents of the response message.
	 * @param url
	 *            The URL for the client to go to when receiving the response.
	 *            <b>Note:</b> The URL might be <code>null</code>.
	 * @param notInstalledUrl
	 *            The URL for the client to go to when this response is received
	 *            and the Multipass/Appass client is not installed.
	 * @return The HTTP message containing the response.
	 * @exception se.jalrelin.nbs.browserhandler.BrowserhandlerException
	 *                An error occurred while writing the request.
	 */
	public HttpMessage writeMessage(String output, String url,
			String notInstalledUrl) throws BrowserhandlerException {

		// Unlike the chunking subclass, the whole output replaces every occurrence of the message
		// tag.
		String msg = replaceString(myTemplate, BISR_MESSAGE_TAG, output);
		msg = replaceString(msg, BISR_ACTION_URL_TAG, url == null ? "" : url);
		msg = replaceString(msg, BISR_NOT_INSTALLED_TAG,
			(notInstalledUrl == null ? myNotInstalledUrl : notInstalledUrl));

		myLog.debug("Output HTTP body: " + msg);

		HttpMessage httpMsg = new HttpMessage();
		httpMsg.setHeader(CONTENT_LENGTH_HEADER, Integer.toString(msg.getBytes().length));
		httpMsg.setHeader(CONTENT_TYPE_HEADER, CONTENT_TYPE);
		httpMsg.setBody(msg.getBytes());
		return httpMsg;

	}

	/**
	 * Replace all occurrences of one string with another in a specifed string.
	 * 
	 * @param str
	 *            The string to do replacements in.
	 * @param pattern
	 *            The string pattern to replace.
	 * @param replacement
	 *            The string to insert instead of the pattern.
	 * @return A copy of the specified string, containing the replacements and
	 *         <code>str</code> is unchanged.
	 */
	protected String replaceString(String str, String pattern,
			String replacement) {

		// Replaces every occurrence, for example ("a<T>b<T>", "<T>", "1") gives "a1b1". After each
		// replacement the search resumes one character past its start, in the updated string.
		int index = 0;
		String target = new String(str);
		StringBuffer tmpStr = new StringBuffer(target);

		while (index < target.length()
				&& (index = target.indexOf(pattern, index)) != -1) {
			tmpStr.replace(index, index + pattern.length(), replacement);
			index++;
			target = tmpStr.toString();
		}

		return tmpStr.toString();
	}

}
