package se.jalrelin.net.server;

import java.net.Socket;

/**
 * RequestData contains the socket and the associated TransactionParams for dispatching a request. It is usually used to pass to a TcpThread for dispatching.
 */
public class RequestData
{
	/**
	 * Whoever runs the request closes this socket after the application manager returns.
	 */
	protected Socket mySocket;
	protected TransactionParams myParams;

	public RequestData(Socket theSocket, TransactionParams theParams)
	{
		setSocket(theSocket);
		setParams(theParams);
	}

	public TransactionParams getParams()
	{
		return myParams;
	}

	public Socket getSocket()
	{
		return mySocket;
	}

	public void setParams(TransactionParams theParams)
	{
		myParams = theParams;
	}

	public void setSocket(Socket theSocket)
	{
		mySocket = theSocket;
	}

	@Override
	public String toString()
	{
		// The socket must be non-null here. Null params print as "null".
		return "RequestData(" + mySocket.toString() + ", " + myParams + ")";
	}
}
