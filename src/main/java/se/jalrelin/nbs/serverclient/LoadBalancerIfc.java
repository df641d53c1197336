package se.jalrelin.nbs.serverclient;

import java.util.Iterator;

/**
 * Contract for the class named by Settings.getLoadbalanceClass. Implementations need a public
 * no-argument constructor.
 */
public interface LoadBalancerIfc
{

	public void init(Settings aSettings);

	public int size();

	/**
	 * How-to-do: <br>
	 * - Get a list of server instances <br>
	 * - Implement an algorithm that determine which instance to use next time
	 */
	public ServerInfo nextServer();

	public Iterator allServers();
}
