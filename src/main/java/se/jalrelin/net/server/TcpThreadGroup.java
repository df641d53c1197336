package se.jalrelin.net.server;

/**
 * Thread group for the thread pooling implementation.
 */
public class TcpThreadGroup extends ThreadGroup
{
    /**
     * @param s The ThreadGroup name.
     */
    public TcpThreadGroup(String s)
    {
        super(s);
    }

    public void terminate()
    {
        // Every thread in this group must be a TcpThread, or the cast below throws
        // ClassCastException.
        int maxThreads = this.activeCount();
        Thread[] threads = new Thread[maxThreads];

        this.enumerate(threads);

        for (int i = 0; i < maxThreads; i++)
        {
          ((TcpThread)threads[i]).exit();
          threads[i].interrupt();

          try
          {
        	  // Each thread gets up to 2 seconds, so the default pool of 10 can take about 20
        	  // seconds to terminate.
        	  threads[i].join( 2000 ); // Max await 2 seconds to exit!
          }
          catch (InterruptedException e)
          {
          }
        }
    }
}
