package se.jalrelin.nbs.server.registration;

import java.util.Hashtable;

import se.jalrelin.nbs.server.AppLogicModuleIfc;
import se.jalrelin.nbs.server.ServiceFactory;

/**
 * Keeps one registration handler per service key in a static table for the life of the class.
 */
public class RegistrationHandlerFactory extends ServiceFactory
{
	protected static Hashtable myServiceInstances = new Hashtable();

	/**
	 * Returns the registration handler for the given key, creating it if needed.
	 * @param aKey Name of the service instance
	 * @return The handler instance
	 */
	public static AppLogicModuleIfc getInstance(String aKey)
	{
		RegistrationHandler instance = (RegistrationHandler)myServiceInstances.get(aKey);

		if (instance == null)
		{
			// Stored as constructed. The caller must call init before use.
			instance = new RegistrationHandler();
			myServiceInstances.put(aKey, instance);
		}

		return instance;
	}
}
