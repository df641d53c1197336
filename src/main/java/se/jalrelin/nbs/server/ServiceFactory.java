/*
 * Static application-id lookup that returns null for every id.
 */
package se.jalrelin.nbs.server;

public abstract class ServiceFactory
{
   public static AppLogicModuleIfc getInstance( String appId )
   {
      return null;
   }
}
