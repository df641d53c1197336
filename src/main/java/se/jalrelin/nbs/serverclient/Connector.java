/*
 * Sends a ServerMessage to one of several servers picked by a pluggable load balancer, and tries
 * the next server when one fails. init must run first: it loads the balancer class named in the
 * settings by reflection and can probe every server at startup. send asks the balancer for a
 * server, opens a timed socket, writes the request and reads the reply. It then records the
 * attempt time and outcome on that ServerInfo, which the balancer reads when choosing later.
 */
package se.jalrelin.nbs.serverclient;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.net.TimedSocket;

public class Connector
{
	Logger myLog = MpsLogCategory.getLogger(Connector.class.getName());
	Settings mySettings;
	LoadBalancerIfc myServers;

	public void init(Settings aSettings) throws Exception
	{
		mySettings = aSettings;
		String classname = "Unspecified";
		try
		{
			classname = mySettings.getLoadbalanceClass();
			// The named class needs a public no-argument constructor. A failure in the balancer's
			// own init or in the startup probe lands in the last catch and is rethrown as a plain
			// Exception that carries only the class name.
			myServers = (LoadBalancerIfc) Class.forName(classname).newInstance();
			myServers.init(mySettings);
			if(mySettings.getConnectAtStartup())
			{
				connectServers();
			}
		}
		catch(ClassNotFoundException ex)
		{
			throw new Exception("Error loading load balancer class: " + classname);
		}
		catch (IllegalAccessException ex)
		{
			throw new Exception("Error loading load balancer class: " + classname);
		}
		catch (InstantiationException ex)
		{
			throw new Exception("Error loading load balancer class: " + classname);
		}
		catch (Exception ex)
		{
			throw new Exception("Error initializing the load balancer: " + classname);
		}
	}
	public ServerMessage send(ServerMessage aRequest)
	{
		ServerInfo triedServer = null;
		Socket socket = null;
		ServerMessage response = null;
		int nbrTries = 0;
		boolean responded = false;

		// At most one attempt per configured server. With zero servers the loop never runs and
		// null is returned.
		while (nbrTries < myServers.size() && responded == false)
		{
			try
			{
				triedServer = myServers.nextServer();

				if(triedServer != null)
				{
					String hostname = triedServer.getHostname();
					int port = triedServer.getHostport();
					myLog.debug("Connecting to server: " + hostname+":"+port);

					// Create and connect the socket
					socket = TimedSocket.getSocket(hostname, port, mySettings.getConnectTimeout());

					// Do the send/receive stuff in a separate method
					response = sendMessage(socket, aRequest);

					socket.close();
					// The timestamp and success flag are what LoadBalancer.available checks when
					// it later picks a server.
					triedServer.setConnection();
					triedServer.setConnSuccessful(true);
				}
				// Also reached when the balancer returns null, so the loop stops and the
				// still-null response is returned.
				responded = true;
			}
			catch (Exception ex)
			{
				// A socket that connected but failed in the exchange is released here.
				try
				{
					if (socket != null) socket.close();
				}
				catch (IOException closeEx)
				{
				}
				handleException(triedServer,ex);
				responded = false;
			}
			nbrTries++;
		}
		return response;
	}

	ServerMessage sendMessage(Socket aSocket, ServerMessage aRequest)
	throws IOException
	{
		// Any protocol argument gives the HTTP format, so the reply is parsed the same way the
		// request was written.
		ServerMessage response = ServerMessage.getInstance(null);

		// Handle socket timeout
		aSocket.setSoTimeout(mySettings.getTimeout());

		// Emit a network friendly format
		aRequest.writeRequest(aSocket.getOutputStream());

		// Read the response from the server
		response.readResponse(aSocket.getInputStream());

		// Return the response read from the server
		return response;
	}

	void handleException(ServerInfo aTriedServer, Exception anEx)
	{
		String hostname = null;

		if(aTriedServer != null)
		{
			// Recording the failure time starts the wait that must pass before the balancer offers
			// this server again.
			aTriedServer.setConnection();
			aTriedServer.setConnSuccessful(false);
			hostname = aTriedServer.getHostname();
		}
		if(hostname == null) { hostname = "unknown"; }

		myLog.info("Communication failed with server: " + hostname + ". Trying with another server.");
		myLog.debug(anEx.getMessage());
		myLog.debug(MpsLogCategory.exceptionStackTrace(anEx));
	}

	/**
	 * Probes each server by connecting and closing. Only failures change the success flag, so a
	 * server that answers keeps its previous flag.
	 */
	void connectServers()
	{
		Iterator serverit = myServers.allServers();
		while (serverit.hasNext())
		{
			ServerInfo srv = (ServerInfo)serverit.next();
			Socket socket = null;
			try
			{
				srv.setConnection();
				socket = TimedSocket.getSocket(srv.getHostname(), srv.getHostport(), mySettings.getConnectTimeout());
				socket.close();
			}
			catch (Exception ex)
			{
				srv.setConnSuccessful(false);
				myLog.info("Server " + srv.getHostname() + " not responding.");
			}
		}
	}
}
