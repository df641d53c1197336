/*
 * Runs as a pool worker that repeatedly takes the oldest RequestData from a Vector it shares with
 * the pool manager and the other workers, waiting on that Vector while it is empty. It hands the
 * socket's streams and params to the ApplicationManager, passes any failure to its handle, then
 * closes the socket.
 */
package se.jalrelin.net.server;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <PRE>
 * Worker thread for thread pooling server implementations.
 * </PRE>
 */
public class TcpThread extends Thread
{
	protected Logger myLog = Logger.getLogger(TcpThread.class.getName());
	protected ApplicationManager myApplicationManager;
	protected boolean myIsRunning = true;
	protected Vector myRequests;

	public TcpThread(ThreadGroup theThreadGroup, String theName, ApplicationManager theApplicationManager, Vector theRequests)
	{
		super(theThreadGroup, theName);

		myApplicationManager = theApplicationManager;
		myRequests = theRequests;
	}

	public void exit()
	{
		myIsRunning = false;

		myLog.debug("Exit " + toString() + " called");
	}

	@Override
	public void run()
	{
		Socket socket;
		while (myIsRunning)
		{
			RequestData r = null;
			try
			{
				synchronized (myRequests)
				{
					if (myRequests.size() == 0)
					{
						// The wait gives up the lock, so after waking another worker may already
						// have taken the request; the size check with continue also covers a
						// wakeup without new work.
						myRequests.wait();
						if (myRequests.size() == 0)
							continue;
					}

					r = (RequestData) myRequests.firstElement();
					myRequests.removeElementAt(0);
				}
			}
			catch (InterruptedException e)
			{
				// we should have forced a shutdown...
				myLog.debug("Thread " + toString() + " interrupted (exit)");
				myIsRunning = false;
			}

			// After an interrupt r is still null, so this return keeps the code below from using
			// it.
			if (!myIsRunning) return;

			socket = r.getSocket();

			try
			{
				myApplicationManager.request(socket.getInputStream(), socket.getOutputStream(), r.getParams());
			}
			catch (Exception e)
			{
				myApplicationManager.handle(e);
			}

			try
			{
				socket.close();
			} catch (IOException e) { }
		}
	}
}
