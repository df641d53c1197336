package se.jalrelin.nbs.serverclient;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * This is the basic load balanclass for this implementation. It can be
 * substituted with any class that implements
 * LoadBalancerIfc.
 * <br>
 * This is the basic load balancer for this implementation. It has the
 * following characteristics:
 * <br>
 * - It balances requests to different servers with a simple round robin
 * algoritm <br>
 * - If one of the servers does not respond on a half asked request it tries to
 * ask the rest of the servers in the list if one of the rest can
 * answer the request.
 * <br>
 * - When a server has failed it can be asked again after the number of seconds
 * that is configured in the setting file. (Settings.getTryAgainInterval)
 */
class LoadBalancer implements LoadBalancerIfc
{
	/**
	 * Converts the try-again interval from seconds to milliseconds, e.g. 30 gives 30000.
	 */
	final static int INTERVAL_FACTOR = 1000;
	CircularIterator myIterator;
	Settings mySettings;

	public LoadBalancer()
	{
		myIterator = null;
	}

	/**
	 * Hostnames and ports are paired by index, so ports must have at least as many entries as
	 * hostnames.
	 */
	public void init(Settings aSettings)
	{
		mySettings = aSettings;
		LinkedList list = new LinkedList();
		String[] servers = mySettings.getHostnames();
		int[] ports = mySettings.getHostports();

		// Create the server info container objects
		for (int i = 0; i < servers.length; i++)
		{
			list.add(new ServerInfo(servers[i], ports[i]));
		}
		// Create the circular list iterator
		myIterator = new CircularIterator(list);
	}

	public int size()
	{
		return myIterator.size();
	}

	/**
	 * Round robin. Each server is tried at most once per call. If none is available, the last one
	 * tried is returned anyway, so a non-empty list always yields a server.
	 */
	public synchronized ServerInfo nextServer()
	{
		ServerInfo entry = null;
		int nbrTried = 0;
		int lengthOfList = myIterator.size();

		do // is this entry ok?
		{
			entry = (ServerInfo) myIterator.next();
			nbrTried++;
		}
		while (!available(entry) && nbrTried < lengthOfList);

		return entry;
	}

	public Iterator allServers()
	{
		return myIterator.iterator();
	}

	// Is the entry ok or not
	boolean available(ServerInfo someInfo)
	{
		long last;
		long interv = INTERVAL_FACTOR * mySettings.getTryAgainInterval();

		if (someInfo.getConnSuccessful())
		{ // we have connected one time, everything seems to be ok
			return true;
		}

		// A negative interval means a failed server is never retried.
		if (interv < 0)
		{ // We should never allow one more call
			return false;
		}

		// If it has been a while since we tried, we try again
		last = someInfo.getConnection();
		// With an interval of 30 s, a server that failed at time T becomes available again only
		// after T + 30000 ms.
		return (System.currentTimeMillis() - last) > interv;
	}

	// Test method
	static void main(String[] args) throws Exception
	{
		// Some properties
		FileInputStream pis = new FileInputStream("c:\\Home\\dev\\blueisr\\server\\test\\mptestapp\\WEB-INF\\nbs_sdk.properties");
		Properties sysprops = new Properties();
		sysprops.load(pis);
		Settings aSettings = new Settings();
		aSettings.load(sysprops);

		// This class
		LoadBalancer loadb = new LoadBalancer();
		loadb.init(aSettings);

		while (true)
		{
			ServerInfo entry = loadb.nextServer();
			System.out.println("Got server: " + entry.getHostname());
			if (entry.getHostname().equals("www.balancer-test.example"))
			{
				entry.setConnection();
				entry.setConnSuccessful(false);
			}
			else
			{
				entry.setConnection();
				entry.setConnSuccessful(true);
			}
			Thread.sleep(1000);
		}
	}
}
