package se.jalrelin.net.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <PRE>
 * ThreadPoolManager is a thread pooling ChannelManager. The number of threads in the pool is by default set to 10. The size can be changed by setting the numberOfThreads property.
 * </PRE>
 */
public class ThreadPoolManager extends ChannelManager
{
	protected Logger myLog = Logger.getLogger(ThreadPoolManager.class.getName());

	protected int myNumberOfThreads = 10;
	protected TcpThreadGroup myThreads;
	protected String myName = "ThreadPoolManager";
	protected Vector myRequests;

	public int getNumberOfThreads()
	{
		return myNumberOfThreads;
	}

	public void handle(Exception e)
	{
		myLog.error(e.getMessage());

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		myLog.debug(sw.toString());
	}

	public void init()
	{
		int numThreads = getNumberOfThreads();
		Thread t;

		// Each init creates a new group and queue. Every worker shares this one queue.
		myThreads = new TcpThreadGroup(myName);
		myRequests = new Vector();

		myLog.debug("Initializing thread pool " + myName + " with " + numThreads + " threads.");

		try
		{
			// With zero or a negative count, no worker starts and queued requests are never
			// served.
			for (int i = 0; i < numThreads; ++i)
			{
				// Workers keep the application manager they get here, so it must be set before
				// init.
				t = new TcpThread(myThreads, myName + " Thread #" + i, getApplicationManager(), myRequests);
				myLog.debug("Starting thread #" + i + " " + t.toString());
				t.start();
			}
		}
		catch (Exception e)
		{
			handle(e);
		}
	}

	public void request(RequestData theRequestData) throws IOException
	{
		// init must run first, since the queue is created there.
		synchronized (myRequests)
		{
			myRequests.add(theRequestData);
			// One notify per request wakes one idle worker. If all workers are busy, the request
			// waits until a worker finishes and finds the queue non-empty.
			myRequests.notify();
		}
	}

	public void run() { }

	/**
	 * Set the number of threads in the pool. This parameter must be initiated before init is called.
	 * @param theNumberOfThreads The number of threads.
	 */
	public void setNumberOfThreads(int theNumberOfThreads)
	{
		myNumberOfThreads = theNumberOfThreads;
	}

	/**
	 * Stops the thread pool. Ensures that all threads are interrupted and closed down.
	 */
	public void stop()
	{
		// Requires init to have run. Requests still queued are not served.
		myThreads.terminate();
	}
}
