package se.jalrelin.net.server;

import java.util.Hashtable;

/**
 * <PRE>
 * TransactionParams is a simple wrapper of Hashtable. The ApplicationManager can interrogate the params for information about the current transaction.
 * </PRE>
 * @see ApplicationManager
 */
public class TransactionParams extends Hashtable
{
	 /**
	  * Key names only. TcpServer passes a new empty instance per connection, so these keys are
	  * absent unless set.
	  */
	 protected static final String theTransactionStartTime = "StartTime";
	 protected static final String theTransactionPeer = "Peer";
}
