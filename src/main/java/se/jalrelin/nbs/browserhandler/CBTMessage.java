package se.jalrelin.nbs.browserhandler;

import java.net.URLEncoder;

import se.jalrelin.util.Base64;

/*
 * The message used in communication between the CBTHandler and the CBTAppletIfc1.
 */
public class CBTMessage {

	protected String myMessage;
	protected String myInput;
	protected String myAction;
	protected String myChallenge;
	protected String myTbs;
	protected String myServiceId;

	/**
	 * -1 means no recognised action has been parsed yet.
	 */
	protected int myActionParam = -1;
	
	public static final int ACTION_AUTH = 1;
	public static final int ACTION_SIGN = 2;

	public static final String AUTH_STR = "Auth";
	public static final String SIGN_STR = "Sign";
	
	public static final String MPMSG_HTTP_INPUT_PARAM     = "cbtInput";
	public static final String MPMSG_HTTP_ACTION_PARAM    = "cbtAction";
	public static final String MPMSG_HTTP_TBS_PARAM       = "cbtTbs";
	public static final String MPMSG_HTTP_CHALLENGE_PARAM = "cbtChallenge";
	public static final String MPMSG_HTTP_SERVICEID_PARAM = "cbtServiceId";

	/**
	 * CBTMessage constructor.
	 */
	public CBTMessage(String message) {
		parse(message);
	}
	
	/**
	 * CBTMessage constructor.
	 */ 
	public CBTMessage() {
		myMessage = null;
	}
	
	/*
	 * Method will return one of ACTION_AUTH or ACTION_SIGN, depending on the action set for this message. 
	 */
	public int getActionParam() {
		// Only a parsed Auth or Sign sets this; setAction does not, so a later call re-parses
		// myMessage.
		if (myActionParam != -1) {
			return myActionParam;
		}
		parse(myMessage);
		return myActionParam;
	}
	
	/**
	 * Parse this CBTMessage from the string passed in.
	 * @param message	A message to be parsed.
	 */
	public void parse(String message) {

		myMessage = message;
		
		FormParser parser = new FormParser(myMessage);
		
		myAction = parser.getParameter(MPMSG_HTTP_ACTION_PARAM);
		if (null != myAction) {
			// The match is case-sensitive. Any other action leaves myActionParam at its previous
			// value.
			if (myAction.equals(AUTH_STR)) {
				myActionParam = ACTION_AUTH;
			}
			else if (myAction.equals(SIGN_STR)){
				myActionParam = ACTION_SIGN;
			}
		}
        // Parameters absent from the message become null, overwriting values set earlier.
        myInput      = parser.getParameter(MPMSG_HTTP_INPUT_PARAM);
		myChallenge  = parser.getParameter(MPMSG_HTTP_CHALLENGE_PARAM);
		myTbs        = parser.getParameter(MPMSG_HTTP_TBS_PARAM);
		myServiceId  = parser.getParameter(MPMSG_HTTP_SERVICEID_PARAM);
		
	}
	
	/**
	 * Get the value of the input param.
	 * @return value of the input param.
	 */
	public String getInput() {
		return myInput;
	}
	
	/**
	 * Get the value of the action param.
	 * @return value of the action param.
	 */
	public String getAction() {
		return myAction;
	}
	
	/**
	 * Get the value of the challenge param.
	 * @return value of the challenge param, base64-encoded.
	 */
	public String getChallenge() {
		return myChallenge;
	}
	
	/**
	 * Get the value of the TBS param.
	 * @return value of the TBS param.
	 */
	public String getTbs() {
		return myTbs;
	}
	
	/**
	 * Get the value of the TBS param, base64-encoded.
	 * @return value of the TBS param.
	 */
	public String getTbsBase64() {

		String base64 = null;
 
		try {
			// If myTbs is null the exception is swallowed and null is returned.
			base64 = new String (Base64.encode(myTbs.getBytes("UTF-8")));
        } catch (Exception e) {
        	// Ignore
        }	
			
		return base64;
	}
	
	/**
	 * Get the value of the ServiceId param.
	 * @return value of the ServiceId param.
	 */
	public String getServiceId() {
		return myServiceId;
	}
	
	/**
	 * Set the action param.
	 * @param action to set the param to.
	 */
	public void setAction(String action) {
		myAction = action;
	}
	
	/**
	 * Set the value of the input param.
	 * @param input value to set the param to.
	 */
	public void setInput(String input) {
		myInput = input;
	}
	
	/**
	 * Set the value of the challenge param (base64 encoded).
	 * @param challenge value to set the param to.
	 */
	public void setChallenge(byte[] challenge) {
		// The challenge is kept as base64 text, which is what getChallenge and buildMessage use.
		myChallenge = new String(Base64.encode(challenge));
	}
	
	/**
	 * Set the value of the TBS param.
	 * @param tbs value to set the param to.
	 */
	public void setTbs(String tbs) {
		myTbs = tbs;
	}

	/**
	 * Set the value of the ServiceId param.
	 * @param serviceId value to set the param to.
	 */
	public void setServiceId(String serviceId) {
		myServiceId = serviceId;
	}
	
	/**
	 * Build a name=value pair with the value URL-encoded.
	 * @param name Name of the parameter to be added.
	 * @param value Value of the parameter to be added.
	 * @return Returns the pair, or an empty string if the value is null.
	 */
	protected String addParam(String name, String value) {
		
		String tmp = "";
		
		if (null != value) {
			// Only the value is encoded, with the platform default charset; the name is written as
			// is.
			tmp = name + "=" + URLEncoder.encode(value);
		}
		return tmp;
	}

	
	/**
	 * Build a string containing the message for passing over the wire.
	 * The caller must have set the params via the set-methods prior to calling this method.
	 * @return Returns a string containing all params set for this object, separated by ampersands.
	 */
	public String buildMessage() {
		
		// Separators are always written, so unset parameters leave empty segments. For example,
		// only input "a" gives "cbtInput=a&&&&", which FormParser reads back because it skips
		// empty segments.
		String buf = "";
		
		// Start building the final buffer
		buf += addParam(MPMSG_HTTP_INPUT_PARAM, getInput());
				
		buf += "&";
		buf += addParam(MPMSG_HTTP_ACTION_PARAM, getAction());

		buf += "&";
		buf += addParam(MPMSG_HTTP_TBS_PARAM, getTbs());

		buf += "&";
		buf += addParam(MPMSG_HTTP_CHALLENGE_PARAM, getChallenge());

		buf += "&";
		buf += addParam(MPMSG_HTTP_SERVICEID_PARAM, getServiceId());

		// The built string is kept so that getActionParam can parse it later.
		myMessage = buf;
		return myMessage;
	}
	
	/**
	 * Checks if the given string is a CBT message.
	 * @param message message to be checked.
	 * @return true if the string contains a CBT message.
	 */
	public static boolean isCBT(String message) {
		
		CBTMessage tmpMessage = new CBTMessage(message);
		
		// A message counts as CBT only if cbtInput is present with a non-empty value.
		if (tmpMessage.getInput() != null) {
			return true;
		} else {
			return false;
		}
	}
}
