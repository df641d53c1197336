/*
 * Keeps one SignatureHandler per service id in a static Hashtable, creating and storing it on
 * first request; later calls with the same id get that same instance, which still needs init
 * before use.
 */
package se.jalrelin.nbs.server.validation;

import java.util.Hashtable;

import se.jalrelin.nbs.server.AppLogicModuleIfc;
import se.jalrelin.nbs.server.ServiceFactory;

public class SignatureHandlerFactory extends ServiceFactory {

	protected static Hashtable myServiceInstances = new Hashtable ();
	
	public static AppLogicModuleIfc getInstance(String serviceId) {
		SignatureHandler instance = (SignatureHandler) myServiceInstances.get (serviceId);
		if (instance == null) {
			instance = new SignatureHandler ();
			myServiceInstances.put (serviceId, instance);
		}
		return instance;
	}
}
