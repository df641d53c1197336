/*
 * Holds per-server state that Connector and the load balancer share: the address, whether the last
 * attempt succeeded, and the time of the last attempt in milliseconds. A new entry starts as
 * successful with time zero, so it can be picked before any attempt is made. Connect time, round
 * trip and outstanding count are only stored and returned here.
 */
package se.jalrelin.nbs.serverclient;

class ServerInfo
{
	String myHost;
	int myPort;
	boolean myConnSucceeded;
	long myLastConn;
	long myConnectTime;
	long myRoundtripTime;
	int myOutstandingRequests;

	public ServerInfo(String aHost, int aPort)
	{
		myHost = aHost;
		myPort = aPort;
		myConnSucceeded = true;
		myLastConn = 0;
		myConnectTime = 0;
		myRoundtripTime = 0;
		myOutstandingRequests = 0;
	}

	public String getHostname()
	{
		return myHost;
	}

	public int getHostport()
	{
		return myPort;
	}

	public long getConnection()
	{
		return myLastConn;
	}

	public long getConnectTime()
	{
		return myConnectTime;
	}

	public long getRoundtripTime()
	{
		return myRoundtripTime;
	}

	public int getOutstandingRequests()
	{
		return myOutstandingRequests;
	}

	public boolean getConnSuccessful()
	{
		return myConnSucceeded;
	}

	public void setConnection()
	{
		myLastConn = System.currentTimeMillis();
	}

	public void setConnectTime(long aTime)
	{
		myConnectTime = aTime;
	}

	public void setRoundtripTime(long aTime)
	{
		myRoundtripTime = aTime;
	}

	public void increaseOutstandingRequests()
	{
		myOutstandingRequests++;
	}

	/**
	 * The count is clamped at zero, so a decrease with no matching increase leaves it at 0, not
	 * -1.
	 */
	public void decreaseOutstandingRequests()
	{
		myOutstandingRequests--;
		if (myOutstandingRequests < 0)
			myOutstandingRequests = 0;
	}

	public void setConnSuccessful(boolean aBool)
	{
		myConnSucceeded = aBool;
	}
}
