/*
 * For each accepted socket, request builds a per-connection instance of this class from the
 * RequestData and runs it on a new thread. That instance's run passes the socket streams and
 * params to the ApplicationManager, logs any failure, then closes both streams and the socket. The
 * public no-argument instance only dispatches. Its init, start and stop do nothing.
 */
package se.jalrelin.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * <PRE>
 * ThreadDispatchManager is a thread dispatching ChannelManager. For each socket accepted the ThreadDispatchManager will spawn a new thread for performing the request. The ThreadDispatchManager will be the thread.
 * </PRE>
 */
public class ThreadDispatchManager extends ChannelManager implements Cloneable
{
	protected Logger myLog = Logger.getLogger(ThreadDispatchManager.class.getName());

	protected TransactionParams myTransactionParams;
	protected InputStream myInputStream;
	protected OutputStream myOutputStream;
	protected Socket mySocket;

	protected String myName = theName;
	/**
	 * This field hides the inherited one. Only the private constructor sets it, so the dispatching
	 * instance reaches its manager through getApplicationManager instead.
	 */
	protected ApplicationManager myApplicationManager;

	public static final String theName = "ThreadDispatchManager";

	public ThreadDispatchManager() {}

	/**
	 * The streams are fetched on the accepting thread. If that fails, request catches the
	 * exception and logs it, and no thread is started.
	 */
	private ThreadDispatchManager(RequestData theRequestData, ApplicationManager theApplicationManager) throws IOException
	{
		myTransactionParams = theRequestData.getParams();
		mySocket = theRequestData.getSocket();

		myInputStream = mySocket.getInputStream();
		myOutputStream = mySocket.getOutputStream();

		myApplicationManager = theApplicationManager;
	}

	public void handle(Exception e)
	{
		myLog.error(e.getMessage());

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		myLog.debug(sw.toString());
	}

	public void init() { }

	public void request(RequestData theRequestData) throws IOException
	{
		try
		{
			ThreadDispatchManager t = new ThreadDispatchManager(theRequestData, getApplicationManager());
			new Thread(t).start();
		}
		catch (Exception e)
		{
			handle(e);
		}
	}

	public void run()
	{
		try
		{
			myApplicationManager.request(myInputStream, myOutputStream, myTransactionParams);
		}
		catch (Exception e)
		{
			handle(e);
		}

		try
		{
			myInputStream.close();
			myOutputStream.close();
			mySocket.close();
		} catch (IOException e) { }
	}

	public void start() { }

	public void stop() { }
}
