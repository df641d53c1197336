/*
 * Reads the server-client settings from a Properties object through CanonicPropertiesExt. These
 * are a list of servers with matching ports, two timeouts, a retry interval, a connect-at-startup
 * flag and a load-balancer class name. load must run before the getters, which until then return
 * null, zero or false. Every setting except the hosts falls back to a logged default when it is
 * missing or unparsable, while having no host at all makes load throw.
 */
package se.jalrelin.nbs.serverclient;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.util.CanonicPropertiesExt;
import se.jalrelin.nbs.util.CanonicProperty;

/**
 * Class that loads and contains the settings to be used by the
 * ServerClient module.
 */
public class Settings {

  /**
   * The host and port keys are prefixes: the last key part of each host entry is appended to the
   * port prefix to find that host's port.
   */
  static final String PARAM_HOSTNAME = "server.host.";
  static final String PARAM_HOSTPORT = "server.port.";
  static final String PARAM_TIMEOUT = "server.timeout";
  static final String PARAM_CONNECT_TIMEOUT = "server.connecttimeout";
  static final String PARAM_TRY_AGAIN_INTERVAL = "server.unavailableinterval";
  static final String PARAM_CONNECT_AT_STARTUP = "server.connectatstartup";
  static final String PARAM_LOADBALANCE_CLASS = "server.loadbalance.class";
  
  static final int DEFAULT_HOSTPORT = 8899;
  static final int DEFAULT_TIMEOUT = 30000;
  static final int DEFAULT_CONNECT_TIMEOUT = 1000;
  static final int DEFAULT_TRY_AGAIN_INTERVAL = 300;
  static final String DEFAULT_LOADBALANCE_CLASS = "se.jalrelin.nbs.serverclient.LoadBalancer";
  public static final boolean DEFAULT_CONNECT_AT_STARTUP = true;
  
  Logger myLog = MpsLogCategory.getLogger(Settings.class.getName());
  
  String[] myHostnames;
  int[] myHostports;
  int myTimeout;
  int myConnectTimeout;
  int myTryAgainInterval;
  boolean myConnectAtStartup;
  String myLoadbalanceClass;
  
  public Settings() {}

  public void load(Properties props) throws Exception {
    CanonicPropertiesExt canonProps = new CanonicPropertiesExt();
    canonProps.load(props);

    Vector hostnames = new Vector();
    Vector hostports = new Vector();
    
    Enumeration hostProps = canonProps.getProperties(PARAM_HOSTNAME);
    while (hostProps.hasMoreElements()) {
      CanonicProperty cp = (CanonicProperty)hostProps.nextElement();
      String hostname = cp.getValue();
      String hnTag = cp.getLastKeyPart();
      int hostport = DEFAULT_HOSTPORT;
      try {
        // If the port value cannot be read or parsed, the assignment never happens and hostport
        // keeps DEFAULT_HOSTPORT, 8899.
        String hostportStr = canonProps.getProperty(PARAM_HOSTPORT + hnTag);
        hostport = Integer.parseInt(hostportStr);
      } catch (Exception e) {
        myLog.info("No port defined for server " + hostname + ". "
          + "Using default value: " + hostport);
      }
      
      // Both vectors grow together, so index i in myHostnames and myHostports always describes the
      // same server, in enumeration order.
      hostnames.add(hostname);
      hostports.add(new Integer(hostport));
    }
    // An empty host list is fatal, whereas every later setting only falls back to its default.
    if (hostnames.size() < 1) {
      throw new Exception ("Atleast one server must be defined");
    }
    myHostnames = (String[])hostnames.toArray(new String[0]);

    // Unboxes the Integer ports into a plain int array of the same length as myHostnames.
    myHostports = new int[hostports.size()];
    for (int i=0; i<myHostports.length; i++) {
      myHostports[i] = ((Integer)hostports.get(i)).intValue();
    }

    // load timeout
    try {
      // The broad catch covers both a missing property and a non-numeric value, and either case
      // gives DEFAULT_TIMEOUT.
      myTimeout = Integer.parseInt(canonProps.getProperty(PARAM_TIMEOUT));
    } catch (Exception e) {
      myTimeout = DEFAULT_TIMEOUT;
      myLog.info("No timeout defined. Using default value: " + myTimeout);
    }

    // load connectTimeout
    try {
      myConnectTimeout = Integer.parseInt(canonProps.getProperty(PARAM_CONNECT_TIMEOUT));
    } catch (Exception e) {
      myConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
      myLog.info("No connectTimeout defined. Using default value: " + myConnectTimeout);
    }

    // load tryAgainInterval
    try {
      myTryAgainInterval = Integer.parseInt(canonProps.getProperty(PARAM_TRY_AGAIN_INTERVAL));
    } catch (Exception e) {
      myTryAgainInterval = DEFAULT_TRY_AGAIN_INTERVAL;
      myLog.info("No unavailableInterval defined. Using default value: " + myTryAgainInterval);
    }

    // load connectAtStartup
    try {
      String connectAtStartup = canonProps.getProperty(PARAM_CONNECT_AT_STARTUP);
      // Any value other than true or false (case-insensitive) makes stringToBoolean throw, so for
      // example "yes" ends up as the default true.
      myConnectAtStartup = stringToBoolean(connectAtStartup);
    } catch (Exception e) {
      myConnectAtStartup = DEFAULT_CONNECT_AT_STARTUP;
      myLog.info("No connectAtStartup defined. Using default value: " + myConnectAtStartup);
    }

    // load loadbalanceClass
    myLoadbalanceClass = canonProps.getProperty(PARAM_LOADBALANCE_CLASS);
    // Unlike the numeric settings, this one needs no parsing, so a null or empty check replaces
    // the exception fallback.
    if (myLoadbalanceClass == null || myLoadbalanceClass.length() == 0) {
      myLoadbalanceClass = DEFAULT_LOADBALANCE_CLASS;
      myLog.info("No loadbalanceClass defined. Using default value: " + myLoadbalanceClass);
    }
  }
  
  public String[] getHostnames() {
    return myHostnames;
  }

  public int[] getHostports() {
    return myHostports;
  }
  
  public int getTimeout() {
    return myTimeout;
  }

  public int getConnectTimeout() {
    return myConnectTimeout;
  }

  public int getTryAgainInterval() {
    return myTryAgainInterval;
  }

  public boolean getConnectAtStartup() {
      return myConnectAtStartup;
  }

  public String getLoadbalanceClass() {
    return myLoadbalanceClass;
  }

  /**
   * Returns defaultValue whenever parsing fails; for example, "abc" with default 300 gives 300.
   */
  static int getIntProperty(CanonicPropertiesExt canonProps, String name,
                            int defaultValue) {
    String valueStr = canonProps.getProperty(name);
    int value = defaultValue;
    try {
      value = Integer.parseInt(valueStr);
    } catch (Exception e) {
      value = defaultValue;
    }
    
    return value;
  }

  /**
   * Compares the lower-cased text, so "TRUE" gives true; a null value fails inside toLowerCase and
   * the caller sees that as an exception too.
   */
  static boolean stringToBoolean(String value) throws Exception {
      boolean returnValue = true;

      if ("true".equals(value.toLowerCase()))
          returnValue = true;
      else if ("false".equals(value.toLowerCase()))
          returnValue = false;
      else
          throw new Exception("The string did not represent a boolean value");

      return returnValue;
  }
    
}
