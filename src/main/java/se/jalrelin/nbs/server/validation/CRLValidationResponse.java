/*
 * Holds the result of one CRL check: a code from the constants below stored in the inherited
 * myCode, a status message that getString returns, and an end-user flag that stays false unless it
 * is set.
 */
package se.jalrelin.nbs.server.validation;

public class CRLValidationResponse extends ValidationResponse {
	public static final int OK              = 0;
	public static final int CERT_REVOKED    = 1;
	public static final int CRL_NOT_FOUND   = 2;
	public static final int CRL_TOO_OLD     = 3;

	protected boolean       myEndUserOk     = false;  // What to show to the end user.
	protected String        myStatus;
	
	public void setResponseCode(int code) {
		myCode = code;
	}
	
    public void setEndUserOk(boolean endUserOk) {
    	myEndUserOk = endUserOk;
    }

	public boolean isEndUserOk() {
		return myEndUserOk;
	}
	
	public void setStatus(String status) {
		myStatus = status;
	}
	
	public String getString() {
		return myStatus;
	}

}
