/*
 * Base for messages exchanged with the server: a list of typed parameters keyed by a numeric id,
 * plus an optional text body called the multipass message. Subclasses supply the wire format
 * through the four read and write methods, and getInstance returns the HTTP one for any argument.
 * An id may repeat, so one id can carry several values; setters append rather than replace.
 */
package se.jalrelin.nbs.serverclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ServerMessage implements ServerMessageParams
{
	//
	// Abstract API
	//
	public abstract void readRequest(InputStream anIn) throws IOException;
	public abstract void readResponse(InputStream anIn) throws IOException;
	public abstract void writeRequest(OutputStream anOut) throws IOException;
	public abstract void writeResponse(OutputStream anOut) throws IOException;

	//
	// Instance handling
	//
	protected ServerMessage()
	{
	}

	public static ServerMessage getInstance(String aProtocol)
	{
		// HTTP protocol
		return new ServerMessageHTTP();
	}

	//
	// Normal implementation
	//
	String myMPMsg = null;
	java.util.Vector myParams = new Vector();

	public void setMultipassMessage(String aMPMsg)
	{
		myMPMsg = aMPMsg;
	}

	public String getMultipassMessage()
	{
		return myMPMsg;
	}

	/**
	 * Appends. If a clazz is already present, getClazz keeps returning the earlier one, because
	 * getParam finds the first match.
	 */
	public void setClazz(int clazz)
	{
		addParam(new ServerMessageParam(PARAM_CLAZZ, clazz));
	}

	/**
	 * Returns -1 when the parameter is absent, because getParam's null makes the call throw, or
	 * when its value can't be read as an int.
	 */
	public int getClazz()
	{
		int retval = -1;
		try
		{
			retval = getParam(PARAM_CLAZZ).getIntValue();
		}
		catch (Exception ex)
		{}
		return retval;
	}

	public void setType(int type)
	{
		addParam(new ServerMessageParam(PARAM_TYPE, type));
	}

	public int getType()
	{
		int retval = -1;
		try
		{
			retval = getParam(PARAM_TYPE).getIntValue();
		}
		catch (Exception ex)
		{}
		return retval;
	}

	public void setResult(int result)
	{
		addParam(new ServerMessageParam(PARAM_RESULT, result));
	}

	public int getResult()
	{
		int retval = -1;
		try
		{
			retval = getParam(PARAM_RESULT).getIntValue();
		}
		catch (Exception ex)
		{}
		return retval;
	}

	public void addParam(ServerMessageParam msgParam)
	{
		myParams.add(msgParam);
	}

	/**
	 * Collects distinct ids through a Hashtable, so ids 1, 1, 5 give two entries. Their order
	 * follows the table's key enumeration, not insertion order. Returns null, not an empty array,
	 * when there are no parameters.
	 */
	public int[] getParamIds()
	{
		int[] retval = null;
		Hashtable ht = new Hashtable();
		Integer dummy = new Integer(0);
		for (Enumeration paramit = myParams.elements(); paramit.hasMoreElements();)
		{
			ServerMessageParam p = (ServerMessageParam) paramit.nextElement();
			ht.put(new Integer(p.getId()), dummy);
		}
		if (ht.size() > 0)
		{
			int i = 0;
			retval = new int[ht.size()];
			for (Enumeration keyit = ht.keys(); keyit.hasMoreElements(); i++)
			{
				retval[i] = ((Integer) keyit.nextElement()).intValue();
			}
		}
		return retval;
	}

	/**
	 * Finds the first element equal to a probe with the same id and an empty string value, relying
	 * on ServerMessageParam.equals. Returns null if none matches.
	 */
	public ServerMessageParam getParam(int id)
	{
		ServerMessageParam p = null;
		ServerMessageParam dummy = new ServerMessageParam(id, "");
		int index = myParams.indexOf(dummy);
		if (index != -1)
		{
			p = (ServerMessageParam) myParams.get(index);
		}
		return p;
	}

	/**
	 * Collects, in insertion order, every parameter that equals a probe with this id, so repeated
	 * values of one id all come back.
	 */
	public Enumeration getParams(int id)
	{
		ServerMessageParam p = null;
		Vector retval = new Vector();
		for (Enumeration paramit = myParams.elements(); paramit.hasMoreElements();)
		{
			p = (ServerMessageParam) paramit.nextElement();
			ServerMessageParam dummy = new ServerMessageParam(id, "");
			if(p.equals(dummy))
			{
				retval.add(p);
			}
		}
		return retval.elements();
	}

	public Enumeration getParams()
	{
		return myParams.elements();
	}

	/**
	 * Connects to the URL's host and port, writes this message as a request and parses the reply
	 * into a new instance. aTimeout bounds each read, not the connect.
	 */
	public ServerMessage send(URL aUrl, int aTimeout) throws IOException
	{
		Socket socket = new Socket(aUrl.getHost(), aUrl.getPort());
		socket.setSoTimeout(aTimeout);

		// Emit a network friendly format
		writeRequest(socket.getOutputStream());

		// Read the response from the server
		ServerMessage response = ServerMessage.getInstance(null);
		response.readResponse(socket.getInputStream());
		socket.close();
		return response;
	}

	//
	// Test and dry hack
	//
	public static void main(String[] args) throws Exception
	{
		Socket socket = null;
		URL aUrl = new URL("http://192.168.123.42:8899");
		// Loops forever, opening and closing one connection per pass.
		while (true)
		{
			socket = new Socket(aUrl.getHost(), aUrl.getPort());

			System.out.println("Connected");
			socket.close();
		}

	}
}
