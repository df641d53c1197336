package se.jalrelin.nbs.browserhandler;

import java.util.Properties;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.sdk.HttpMessage;
import se.jalrelin.nbs.server.MpsLogCategory;

/**
 * Sends the message in pieces of at most myPartSize characters. Each piece is wrapped in myPrefix
 * and mySuffix and inserted where the message tag stands in the template.
 */
class BrowserhandlerPIE extends BrowserhandlerTemplate implements
		BrowserhandlerProviderIfc {
	protected static final String PART_SIZE = "partsize";
	protected static final String PREFIX = "prefix";
	protected static final String SUFFIX = "suffix";

	protected String myPrefix = "\\\"\\<PARAM NAME=\\\"ISRMsgPart\\\" VALUE=\\\"";
	protected String mySuffix = "\\\"\\>\\\"";

	protected int myPartSize = 2048;

	protected Logger myLog = null;

	protected BrowserhandlerPIE() {
		super();
		myLog = MpsLogCategory.getLogger(BrowserhandlerPIE.class.getName());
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

		super.init(name, config);

		try {
			// If partsize is missing or not a number, the parse exception is swallowed and the
			// default of 2048 is kept.
			myPartSize = Integer.parseInt(myConfig.getProperty("param." + name
					+ "." + PART_SIZE));
		} catch (Exception e) {
		}

		// Prefix and suffix are replaced only when configured; otherwise the defaults above stay.
		if (myConfig != null
				&& myConfig.getProperty("param." + name + "." + PREFIX) != null) {
			myPrefix = myConfig.getProperty("param." + name + "." + PREFIX);
		}

		if (myConfig != null
				&& myConfig.getProperty("param." + name + "." + SUFFIX) != null) {
			mySuffix = myConfig.getProperty("param." + name + "." + SUFFIX);
		}

	}

	public HttpMessage writeMessage(String output, String url,
			String notInstalledUrl) throws BrowserhandlerException {

		StringBuffer newTemplate = new StringBuffer(myTemplate);
		// The template must contain the message tag, since inserting at index -1 throws.
		int index = myTemplate.indexOf(BISR_MESSAGE_TAG);
		int outlen = output.length();

		// iterate through partsize pieces of the message
		for (int i = 0; i < outlen; i += myPartSize) {

			// get size of actual part size (before last it will be partsize)
			int mysize = outlen - i;
			// Example: 5000 characters with part size 2048 give pieces of 2048, 2048 and 904.
			int partLength = Math.min(mysize, myPartSize);

			// wrap the part in prefix and suffix
			StringBuffer msgPartElement = new StringBuffer();
			msgPartElement.append(myPrefix).append(
					output.substring(i, i + partLength)).append(mySuffix);

			// insert, by each one and keep tracking the last insertion index
			newTemplate.insert(index, msgPartElement.toString());
			// Moving past the inserted text keeps the pieces in order and leaves index on the
			// message tag.
			index += msgPartElement.length();
		}

		// make sure to insert an empty value after last part
		StringBuffer currBuffer = new StringBuffer();
		// For empty output this empty element is the only one written.
		currBuffer.append(myPrefix).append(mySuffix);
		newTemplate.insert(index, currBuffer.toString());
		index += currBuffer.length();

		// remove the message tag
		newTemplate.delete(index, index + BISR_MESSAGE_TAG.length());

		String msg = newTemplate.toString();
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

}
