/*
 * Reads browserhandler.properties from a base directory and picks a provider for each request.
 * init loads the configuration, adds the template directory key and initialises ClassHandler. It
 * then builds constraint objects for each browser.name.* entry from the properties prefixed with
 * that browser's name, and collects the header.name.* values, requiring at least one browser and
 * one header. getInstance wraps those headers from the message, takes the first browser in list
 * order whose constraints match, and falls back to "default" only if browser.default.class is set.
 * It then gets the provider from ClassHandler and calls its init with the shared properties, and
 * all exceptions leave as BrowserhandlerException through handleException.
 */
package se.jalrelin.nbs.browserhandler;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import se.jalrelin.nbs.sdk.HttpMessage;
import se.jalrelin.nbs.server.MpsLogCategory;
import se.jalrelin.nbs.server.MpsLogCategoryFactory;
import se.jalrelin.nbs.util.CanonicPropertiesExt;
import se.jalrelin.nbs.util.CanonicProperty;

/**
 * A factory class for producing browserhandlers.
 */
public class BrowserhandlerFactory
{
    /**
     * These stay null until init runs, and getInstance refuses to work while any of them is null.
     */
    LinkedList myBrowsers;
    ClassHandler myClassHandler;
    Vector myHeaders;
    CanonicPropertiesExt myProps;
    Logger myLog;
    boolean myDefaultPresent = false;

    public BrowserhandlerFactory(){
	// Logger named after the runtime class, which initLog can replace.
	myLog = Logger.getLogger( getClass().getName() );
    }
    /**
     *  Initiates the browserhandler factory, reads properties
     */
    public void init(File bd) throws BrowserhandlerException
    {
	// Every call to init rebuilds all state, so browsers and headers from an earlier call are
	// discarded.
	myBrowsers = new LinkedList();
	myClassHandler = new ClassHandler();
	myHeaders = new Vector();
	myProps = new CanonicPropertiesExt();
	try{ 
	    myLog.info("Initializing the browserhandler");
	    File configFile = new File( bd, "browserhandler.properties");
	    File templateDir = new File( bd, "browsertemplates" );
	    myLog.info("Using configfile:" + configFile.getAbsolutePath() );
	    myProps.load( configFile );
	    
	    //adding template dir
	    myProps.setProperty("param.browserhandlertemplate.dir",templateDir.getAbsolutePath());
	    
	    myClassHandler.init( myProps );//get classes before we parse rules.
	    for (Enumeration e=myProps.getProperties("browser.name."); e.hasMoreElements(); ){

		CanonicProperty prop = ((CanonicProperty)e.nextElement());
		// The value is the browser name and also the prefix of its rules. For example,
		// browser.name.1=epoc makes every property starting with "epoc." a rule for epoc.
		String browsername = prop.getValue();//get browsername
	      
		myLog.info("Supporting browser: " + browsername );
		
		LinkedList rules = new LinkedList();
		//Construct a linkedList with rules for this browser
		for (Enumeration f=myProps.getProperties(browsername+"."); f.hasMoreElements(); ) {
		    
		    CanonicProperty ruleprop = (CanonicProperty)f.nextElement();
		    // ClassHandler picks the constraint class from the property, and a null result throws
		    // ERROR_B_CONFIG.
		    ConstraintIfc ci = myClassHandler.getConstraint( ruleprop );
		    if (ci==null)
			throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,"No class for rule: " + ruleprop.getKey());
		    ci.parse(ruleprop.getKey(),ruleprop.getValue());
		    rules.add(ci);
		}
		Browser browser = new Browser( browsername, rules );
		myBrowsers.add(browser);
	    }//get next browser
	    
	    //validate BrowserHandler.
	    //check browser
	    if (myBrowsers.size()<1) throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,"At least one browser must be defined");
	    //check header
	    for (Enumeration e=myProps.getProperties("header.name."); e.hasMoreElements(); ) {
		// Only the values are kept, because they are the header names read from each request.
		CanonicProperty hprop = (CanonicProperty)e.nextElement();
		myHeaders.add(hprop.getValue());
	    }
	    //check header count.
	    if (myHeaders.size()<1) throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,"At least one header must be defined");

	    // Only the presence of the key matters here, and getInstance uses it to decide whether
	    // "default" is allowed.
	    myDefaultPresent = (null!=myProps.getProperty("browser.default.class"));
	    myLog.info("Finished initializing the browserhandler."); 
	} catch (Exception e) { throw handleException(e); }
    }
    /**
     * Returns a browserhandler instance based on information
     * obtained from a message.
     */
    public BrowserhandlerProviderIfc getInstance(HttpMessage m) 
	throws BrowserhandlerException {
	
	BrowserhandlerProviderIfc retVal = null;
	
	// Both are rebuilt on each call, so nothing learned from one request carries over to the next.
	LinkedList headers = new LinkedList();
	String browser     = null;

	//get the class of browserhandlers from the classhandler.
	if ((null==myBrowsers)||(null==myHeaders)||(null==myClassHandler)||(null==myProps)) {
	    String err = "Trying to create instance of browserhandler without initializing.";
	    myLog.debug(err);
	    throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,err);
	}
	try {
	    //find all headers in the message.
	    for (int i=0;i<myHeaders.size();i++) {
		String hname = (String)myHeaders.get(i);
		// A header absent from the message is still wrapped, with a null value, so every browser's
		// constraints see each configured header name.
		String hval = m.getHeader(hname);
		CanonicProperty hprop = new CanonicProperty( hname, hval );
		HeaderIfc hnew = myClassHandler.getHeader( hprop );
		if (hnew==null) throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,"No class for header: "+hprop.getKey());
		hnew.parse(hprop.getKey(),hprop.getValue());
		headers.add(hnew);
		myLog.debug("Trying to match browser with header: "+hname+"="+hval);

	    }
	    
	    //We have the headers (as much as there where), lets try to match them with all rules.
	    for (int i=0;i<myBrowsers.size()&&(browser==null);i++) {
		// The loop condition stops at the first browser that matches.
		Browser current = (Browser)myBrowsers.get(i);
		if (current.match(headers))  {
		    browser = current.getName();
		    myLog.debug("Header(s) matched browser: "+browser);
		}
	    } 

	    // With no match and no browser.default.class, the request fails with ERROR_B_MATCH.
	    if ((browser==null)&&!myDefaultPresent)
		throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_MATCH, "No match for this browser");
	    if (browser==null) browser = "default";
	    
	    retVal = myClassHandler.getBrowserhandler( browser );
	    if (retVal==null) throw new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,"No class for: "+browser);
	    // The provider receives the factory's own properties object, which now includes the
	    // template directory key.
	    retVal.init( browser, myProps );
	    
	}catch (Exception e) {
	    // Exceptions thrown above, including BrowserhandlerException, pass through
	    // handleException, which logs them and rethrows BrowserhandlerException unchanged.
	    throw handleException(e);
	}
	return retVal;
    }

    /**
     * Init the class log
     */
    void initLog(File confDir)
    {
	// PropertyConfigurator treats the given path as a log4j properties file.
	PropertyConfigurator.configure(confDir.getAbsolutePath());  //The logging
	MpsLogCategory.setFactory(new MpsLogCategoryFactory("Nexus BankID Server",
							    "Server client",
							    "2.0"));

	// Replaces the logger set in the constructor.
	myLog = MpsLogCategory.getLogger(BrowserhandlerFactory.class.getName());//Loggning, instance name
    }
    /**
     * Rethrows e inside the try so the catch clauses can sort it by type, and returns a new
     * exception for the caller to throw. The I/O branch gives ERROR_B_IO, the class-loading
     * branches give ERROR_B_CONFIG, and any other Exception gives ERROR_B_INTERNAL. A
     * BrowserhandlerException is rethrown as it is, and every branch logs the message at error
     * level and the stack trace at debug level.
     */
    protected BrowserhandlerException handleException(Exception e)
	throws BrowserhandlerException
    {
	BrowserhandlerException retVal = null;
	try {
	    throw e;
	} catch (IOException ex) {//I/O problems
	    myLog.error(ex.getMessage());
	    myLog.debug(MpsLogCategory.exceptionStackTrace(ex));
	    retVal = new BrowserhandlerException(BrowserhandlerException.ERROR_B_IO,ex.getMessage());
	} catch (ClassNotFoundException cnfe) {//Configuration errors
	    myLog.error(cnfe.getMessage());
	    myLog.debug(MpsLogCategory.exceptionStackTrace(cnfe));
	    retVal = new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,cnfe.getMessage());
	} catch (InstantiationException ie) {//Configuration errors
	    myLog.error(ie.getMessage());
	    myLog.debug(MpsLogCategory.exceptionStackTrace(ie));
	    retVal = new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,ie.getMessage());
	} catch (IllegalAccessException iae) {//Configuration errors
	    myLog.error(iae.getMessage());
	    myLog.debug(MpsLogCategory.exceptionStackTrace(iae));
	    retVal = new BrowserhandlerException(BrowserhandlerException.ERROR_B_CONFIG,iae.getMessage());
	} catch (BrowserhandlerException be) {
	    myLog.error(be.getMessage());
	    myLog.debug(MpsLogCategory.exceptionStackTrace(be));
	    throw be;
	} 
	catch (Exception ex) {
	    myLog.error(ex.getMessage());
	    myLog.debug(MpsLogCategory.exceptionStackTrace(ex));
	    retVal = new BrowserhandlerException(BrowserhandlerException.ERROR_B_INTERNAL,ex.getMessage());
	}
	return retVal;
    }
}
