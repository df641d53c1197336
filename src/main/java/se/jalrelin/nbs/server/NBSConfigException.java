/*
 * Configuration failure carrying a text and the fixed code 201, plus three shared message texts
 * for callers.
 */
package se.jalrelin.nbs.server;

public class NBSConfigException extends NBSCoreServerException
{
  public final static String LIST_CORRUPT = "list corrupt";
  public final static String MAP_MISSING_VALUE = "missing entry in map";
  public final static String CONFIGURATION_ERROR = "Configuration error: ";

  public NBSConfigException(String text)
  {
    super(201, text);
  }

}
