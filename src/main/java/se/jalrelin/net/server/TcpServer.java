package se.jalrelin.net.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

/**
 * <PRE>
 * The main thread for the server implementation.
 * </PRE>
 * @see ApplicationManager
 * @see ChannelManager
 */
public class TcpServer implements Runnable
{
	protected Logger myLog = Logger.getLogger(TcpServer.class.getName());

	protected ServerSocketFactory mySocketFactory = null;
	protected ServerSocket myServerSocket = null;
	protected int myTcpPort;
	protected InetAddress myInetAddress = null;
	protected boolean myServerRunning = false;
	protected ChannelManager myChannelManager;
	protected ThreadGroup myThreadGroup = null;

	/**
	 * Listen backlog passed to the ServerSocket. The three-argument constructor passes the same
	 * value.
	 */
	protected int myQueueSize = 195;
	protected String myName;
	protected boolean myIsInitialized = false;

	/**
	 * This constructor leaves the channel manager null. Call setChannelManager before init or run,
	 * since both call getChannelManager().init().
	 */
	public TcpServer(String theName, int thePort)
	{
		myTcpPort = thePort;
		myName = theName;
	}

	/**
	 * Constructor for the Mediator or the TCP Connector.
	 * @param theName
	 * This name is used a the mediator name and as the channelmanager name too.
	 * @param theChannelManager
	 * Bean implementing the communication strategy used <P>
	 * @param theTcpPort
	 * The TCP port to listen to.
	 */
	public TcpServer(String theName, ChannelManager theChannelManager, int theTcpPort)
	{
		this(theName, theChannelManager, theTcpPort, null, 195);
	}
	
	/**
	 *
	 * @param theName
	 * This name is used a the mediator name and as the channelmanager name too.
	 * @param theChannelManager
	 * Bean implementing the communication strategy used <P>
	 * @param theTcpPort
	 * The TCP port to listen to.
	 * @param theInetAddress
	 * The address to listen to.
	 * @param theQueueSize
	 * The listen queue size.
	 */
	public TcpServer(String theName, ChannelManager theChannelManager, int theTcpPort, InetAddress theInetAddress, int theQueueSize)
	{
		myTcpPort = theTcpPort;
		myInetAddress = theInetAddress;
		setChannelManager(theChannelManager);
		setName(theName);
		myQueueSize = theQueueSize;
	}

	/**
	 * Runs until stop clears the flag or the server socket is null. The 2000 ms timeout set in
	 * init makes accept throw SocketTimeoutException, an InterruptedIOException, so the flag is
	 * rechecked about every 2 seconds.
	 */
	public void accept()
	{
		Socket socket;
		while (myServerRunning && myServerSocket != null)
		{
			try
			{
				socket = myServerSocket.accept();

				myLog.debug("Accepted request: " + socket.toString());

				// Each connection gets fresh, empty params, and the channel manager takes over the
				// socket.
				getChannelManager().request(new RequestData(socket, new TransactionParams()));
			} catch (InterruptedIOException e)
			{
				// ignore and loop around
			} catch (IOException e)
			{
				// Other I/O errors are logged and listening goes on. After stop closes the socket,
				// accept fails here and the loop then exits on the cleared flag.
				handle(new Exception("I/O exception while listening to port. " + e.toString()));
			}
		}

		myLog.info("Nexus BankID Server exiting. (TCP Server exiting).");
		myLog.debug("Server socket=" + myServerSocket + " Run flag=" + myServerRunning);
	}

	public ChannelManager getChannelManager()
	{
		return myChannelManager;
	}

	public String getName()
	{
		return myName;
	}

	/**
	 * Used to call for a proper application dependent exception handling.
	 * @param e The occurred exception.
	 */
	public void handle(Exception e)
	{
		myLog.error(e.getMessage());

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		myLog.debug(sw.toString());
	}

	public void init() throws IOException
	{
		// A second call returns at once, so the channel manager is never initialized twice.
		if (myIsInitialized)
		{
			return;
		}

		// The channel manager is set up before binding, so pool workers exist before the first
		// connection.
		getChannelManager().init();

		// A socket supplied through setServerSocket is used as is, with no timeout set by this
		// code.
		if (myServerSocket == null)
		{
			myLog.debug("Starting TcpServer " + getName() + " on port " + myTcpPort + " binding to " + (myInetAddress == null ? "(any)" : myInetAddress.toString()));

			// A null address binds all local addresses.
			if (mySocketFactory == null)
				myServerSocket = new ServerSocket(myTcpPort, myQueueSize, myInetAddress);
			else
				myServerSocket = mySocketFactory.createServerSocket(myTcpPort, myQueueSize, myInetAddress);

			// Without the timeout, only closing the socket in stop wakes a blocked accept.
			try
			{
				// This timeout is how often we leave the listening method and check if we should shut down...
				myServerSocket.setSoTimeout(2000);
			} catch (SocketException e)
			{
				// ignore, we're running without a timeout...
			}
		}

		myLog.info(" Nexus BankID Server up and running. (" + this.toString() + " running.)");

		myIsInitialized = true;
	}

	public void run()
	{
		try
		{
			// If init fails, the error is only logged. With no server socket, accept returns at
			// once.
			init();
		} catch (IOException e)
		{
			handle(e);
		}

		accept();
	}

	public void setChannelManager(ChannelManager theChannelManager)
	{
		myChannelManager = theChannelManager;
	}

	public void setListenAddress(InetAddress theInetAddress)
	{
		myInetAddress = theInetAddress;
	}

	public void setName(String theName)
	{
		myName = theName;
	}

	public void setPort(int theTcpPort)
	{
		myTcpPort = theTcpPort;
	}

	public void setServerSocket(ServerSocket theServerSocket)
	{
		myServerSocket = theServerSocket;
	}

	public void setSocketFactory(ServerSocketFactory theSocketFactory)
	{
		mySocketFactory = theSocketFactory;
	}

	/**
	 * Starts the server. By calling this method a new thread is created and the ChannelManager is driving and implementing the communication strategy used.
	 */
	public synchronized void start()
	{
		// The flag is set before the thread starts so the accept loop sees it. If a socket was
		// already supplied, no thread is started and the caller must call run.
		myServerRunning = true;

		if (myServerSocket == null)
		{
			if (myThreadGroup == null)
			{
				myThreadGroup = new ThreadGroup("TCPServer - " + getName());
			}

			new Thread(myThreadGroup, this, "TcpServer on TCP port " + myTcpPort).start();
		}
	}

	/**
	 * The method used to stop all transactions. After a stop, no new request will be handled.
	 */
	public synchronized void stop()
	{
		// Clear the flag first so the accept loop exits once the closed socket makes accept fail.
		myServerRunning = false;

		try
		{
			myChannelManager.stop();
			// A socket supplied through setServerSocket starts no thread, so there is no group.
			if (myThreadGroup != null)
				myThreadGroup.interrupt();
			myServerSocket.close();
			myServerSocket = null;
		} catch (IOException e)
		{
			handle(new Exception("Problems closing down server. " + e.toString()));
		}
	}

	@Override
	public String toString()
	{
		return "TcpServer: " + getName() + " on Port: " + myTcpPort + " InetAddress: " + (myInetAddress == null ? "(any)" : myInetAddress.toString());
	}
}
