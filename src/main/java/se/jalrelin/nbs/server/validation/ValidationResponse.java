/*
 * Base validator result: a numeric code, default 0, and by default an accepted end user.
 */
package se.jalrelin.nbs.server.validation;

public abstract class ValidationResponse
{
	protected int myCode = 0;


	public void setCode(int aCode)
	{
		myCode = aCode;
	}

	public int getResponseCode()
	{
		return myCode;
	}

	public boolean isEndUserOk()
	{
		return true;
	}

	public String getString()
	{
		return "No Status";
	}
}
