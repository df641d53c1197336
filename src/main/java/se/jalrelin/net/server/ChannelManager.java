package se.jalrelin.net.server;

import java.io.IOException;

/**
 * <PRE>
 * Abstract class definning the interface for NEXUS TCP Servers. TCP Server implementation is done by implementing this class. The design pattern used is mediator and the default mediator is the TCP Server main class.
 * The application data handling is done by implementing the ApplicationManager interface.
 * @see ApplicationManager
 * @see TcpServer
 * </PRE>
 */
public abstract class ChannelManager implements Runnable
{
	/**
	 * ThreadDispatchManager declares its own myApplicationManager, which hides this field.
	 * getApplicationManager and setApplicationManager always use this one.
	 */
	protected ApplicationManager myApplicationManager;

	public ApplicationManager getApplicationManager()
	{
		return myApplicationManager;
	}

	/**
	 * Used to call for a proper application dependent exception handling. Implementation classes should always override instead of using this one.
	 * @param e The occurred exception.
	 */
	public void	handle(Exception e)
	{
		// An application manager must be set before any error is reported here, since this call
		// goes straight to it.
		getApplicationManager().handle(e);
	}
		
	/**
	 * The channel manager should do all necessary preparations to be ready to receive requests.
	 */	
	public abstract void init();
	
	/**
	 * After a request has been received the channelmanager is responsible for creating the transaction params and pass them together with the socket streams to the ApplicationManager.
	 * @param requestData The data to handle a request for.
	 */
	public abstract void request(RequestData requestData) throws IOException;
	
	/**
	 * User to start up the TCP Server. This method may block or not.
	 */
	public abstract void run();

	/**
	 * Used to set up the ApplicationManager driving the server. This one must be set before calling init or start.
	 * @param applicationManager The ApplicationManager which will do the application dependent handling on all socket communication.
	 */
	public void setApplicationManager(ApplicationManager applicationManager)
	{
		// Set this before init. ThreadPoolManager.init hands the value to each worker at creation,
		// so a later change does not reach running workers.
		myApplicationManager = applicationManager;
	}
	
	/**
	 * Used to stop the server for receiving further requests. This method should usually be called after start has been called.
	 */
	public abstract void stop();	
}
