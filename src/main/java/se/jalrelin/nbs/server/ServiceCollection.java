/*
 * Groups the handlers of one named service. The constructor initializes the signature,
 * authentication, registration, customization and receipt handlers from one property set, and
 * stop() shuts down four of them. The signature, authentication, registration and receipt handlers
 * are not kept in fields: both the init methods and the getters look them up in their factories
 * under the service name, so that name is the shared key. The customization module is the only
 * handler created directly and held in a field.
 */
package se.jalrelin.nbs.server;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.customization.CustomizationModule;
import se.jalrelin.nbs.server.receipt.ReceiptHandler;
import se.jalrelin.nbs.server.receipt.ReceiptHandlerFactory;
import se.jalrelin.nbs.server.registration.RegistrationHandler;
import se.jalrelin.nbs.server.registration.RegistrationHandlerFactory;
import se.jalrelin.nbs.server.validation.AuthenticationHandler;
import se.jalrelin.nbs.server.validation.AuthenticationHandlerFactory;
import se.jalrelin.nbs.server.validation.SignatureHandler;
import se.jalrelin.nbs.server.validation.SignatureHandlerFactory;

public class ServiceCollection
{
   /**
    * Service name, used by every factory-backed getter as the lookup key through getId(); null
    * until the constructor assigns it.
    */
   protected String myName = null;
   protected String myCustomId = null;
   protected Logger myLog = Logger.getLogger( getClass().getName() );
   /**
    * One module per collection, made in initCustomizationHandler; null until that step runs.
    */
   protected CustomizationModule myCustomizationHandler;

   /**
    * Every handler of the service is initialized here, in this order. An NBSCoreServerException
    * from any init propagates and no instance is created.
    */
   public ServiceCollection( String name, CanonicProperties props )
      throws NBSCoreServerException
   {
      myLog.info( "Initializing service: " + name );

      // Assigned before any init call, so getId() already returns the name while the handlers
      // initialize.
      myName = name;
      
      initSignatureHandler( name, props );
      initAuthenticationHandler( name, props );
      initRegistrationHandler( name, props );
      initCustomizationHandler( name, props );
      initReceiptHandler( name, props );
    }
   
   /**
    * Stops registration, authentication, signature and receipt handlers in that order, each
    * fetched from its factory by getId(); the customization module gets no stop call here.
    */
   public void stop()
   {
      getRegistrationHandler().stop();
      getAuthenticationHandler().stop();
      getSignatureHandler().stop();
      getReceiptHandler().stop();
   }
   
	public String getId()
	{
		return myName;
	}

	public String getCustomId()
	{
		// Delegates to the customization module, so the value comes from the
		// customization.customizationId property, not from the myCustomId field.
		return myCustomizationHandler.getCustomizationId();
	}

	protected void initSignatureHandler( String name, CanonicProperties props )
		throws NBSCoreServerException
	{
		// Casts the factory result to the concrete handler type before init; a different type
		// registered under this name raises ClassCastException here.
		SignatureHandler handler = (SignatureHandler)SignatureHandlerFactory.getInstance( name );
		handler.init( props );
	}

	public AppLogicModuleIfc getSignatureHandler()
	{
		return SignatureHandlerFactory.getInstance( getId() );
	}
	
	protected void initRegistrationHandler( String name, CanonicProperties props )
		throws NBSCoreServerException
	{
		RegistrationHandler handler = (RegistrationHandler)RegistrationHandlerFactory.getInstance( name );
		handler.init( props );
	}

	public AppLogicModuleIfc getRegistrationHandler()
	{
		return RegistrationHandlerFactory.getInstance( getId() );
	}
	
	protected void initCustomizationHandler( String name, CanonicProperties props )
	throws NBSCoreServerException
	{
		// A fresh module on each call, so running this init again replaces the earlier module and
		// its loaded icons.
		myCustomizationHandler = new CustomizationModule();
		myCustomizationHandler.init( props );
	}

	public CustomizationModule getCustomizationHandler()
	{
		return myCustomizationHandler;
	}

	protected void initReceiptHandler( String name, CanonicProperties props )
		throws NBSCoreServerException
	{
		ReceiptHandler handler = (ReceiptHandler)ReceiptHandlerFactory.getInstance( name );
		handler.init( props );
	}

	public AppLogicModuleIfc getReceiptHandler()
	{
		return ReceiptHandlerFactory.getInstance( getId() );
	}

	protected void initAuthenticationHandler( String name, CanonicProperties props )
		throws NBSCoreServerException
	{
		AuthenticationHandler handler = (AuthenticationHandler)AuthenticationHandlerFactory.getInstance( name );
		handler.init( props );
	}

	public AppLogicModuleIfc getAuthenticationHandler()
	{
		return AuthenticationHandlerFactory.getInstance( getId() );
	}
}
