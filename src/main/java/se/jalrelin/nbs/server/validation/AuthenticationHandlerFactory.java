package se.jalrelin.nbs.server.validation;

import java.util.Hashtable;

import se.jalrelin.nbs.server.AppLogicModuleIfc;
import se.jalrelin.nbs.server.ServiceFactory;

/**
 * Keeps one handler per service key in a static table for the life of the class.
 */
public class AuthenticationHandlerFactory extends ServiceFactory
{
    protected static Hashtable myServiceInstances = new Hashtable();

    /**
     * Returns the authentication handler for the given key, creating it if needed.
     * @param aKey Name of the service instance
     * @return The handler instance
     */
    public static AppLogicModuleIfc getInstance(String aKey)
    {
        AuthenticationHandler instance = (AuthenticationHandler)myServiceInstances.get(aKey);

        if (instance == null)
        {
            // The handler is stored as constructed. init is not called here, so the caller must
            // initialize it before use.
            instance = new AuthenticationHandler();
            myServiceInstances.put(aKey, instance);
        }

        return instance;
    }
}
