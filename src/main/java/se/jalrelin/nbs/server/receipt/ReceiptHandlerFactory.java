package se.jalrelin.nbs.server.receipt;

import java.util.Hashtable;

import se.jalrelin.nbs.server.AppLogicModuleIfc;
import se.jalrelin.nbs.server.ServiceFactory;

/**
 * Keeps one receipt handler per service key in a static table for the life of the class.
 */
public class ReceiptHandlerFactory extends ServiceFactory
{
	protected static Hashtable myServiceInstances = new Hashtable();

	/**
	 * Returns the receipt handler for the given key, creating it if needed.
	 * @param aKey Name of the service instance
	 * @return The handler instance
	 */
	public static AppLogicModuleIfc getInstance(String aKey)
	{
		ReceiptHandler instance = (ReceiptHandler)myServiceInstances.get(aKey);

		if (instance == null)
		{
			// Stored as constructed. The caller must call init before use.
			instance = new ReceiptHandler();
			myServiceInstances.put(aKey, instance);
		}

		return instance;
	}
}
