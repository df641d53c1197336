package se.jalrelin.nbs.browserhandler;

/**
 * This is the interface that has to be implemented in order to create a
 * browserhandler to the multipass server.
 * 
 */

public interface BrowserhandlerIfc
{

    /**
     * Sets the instance that provides the browser specific functions.
     *
     * @param provider handles the browser specific parts 
     */

    void setProvider( BrowserhandlerProviderIfc provider );
		      
    /**
     * Must return the name of the browserhandler, used to correlate
     * this browserhandler with the provider.
     *
     * @return The name of this browserhandler 
     */
    
    String getName();
    
		      
    /**
     * 
     * The challenge should be extracted from the provided message.
     * 
     * @param message The HTTP post message
     * @return The extracted message in the form of a charstring instead of an byte array
     * @exception BrowserhandlerException if an error occurs
     */

    String readMessage(Object message) 
	throws BrowserhandlerException ;


    /**
     * The message provided should be constructed to form a valid 
     * message that will be displayed correctly in the browser.
     * 
     * @param notInstalledUrl The url to redirect the user to if the browser plugin or technique failed
     * @exception BrowserhandlerException if an error occurs
     */
    void writeMessage(Object o, String params, String notInstalledUrl, String cookie) 
	throws BrowserhandlerException;

}
