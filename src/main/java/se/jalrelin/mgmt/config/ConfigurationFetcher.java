/*
 * Holds configuration state in static fields shared by the whole process. init either loads the
 * main properties and reads the master host from their "config.master" key, or sets the host
 * directly. fetchConfig then reads more properties, from a file under the base directory when no
 * master host is set, or from the URL over HTTP otherwise, and returns null on any I/O failure.
 * setBaseDir must be called before the first getBaseDir, which builds and caches the directory
 * File.
 */
package se.jalrelin.mgmt.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.jalrelin.nbs.server.NBSCoreServerException;

/**
 * Loads configuration properties from files under the base directory or,
 * when a master host is set, over HTTP.
 */
public class ConfigurationFetcher {
    protected static File theBaseDirFile = null;    
    protected static CanonicProperties theProperties = new CanonicProperties();    
    protected static final String theMasterServer = "config.master";
    protected static String theMasterHost = null;
    protected static String theBaseDirStr = null;
    

    /**
     * Loads the main configuration file and reads the master server from it (if present).
     */
	public static void init( File config ) throws IOException {
        theProperties.load( new FileInputStream( config ) );
		// A missing key leaves the master host null, which keeps fetchConfig on the file-based
		// path.
		theMasterHost = (String)theProperties.get( theMasterServer );
	}
	
	public static void init( String host ) throws IOException {
        theMasterHost = host;
	}
	
	public static CanonicProperties fetchConfig( URL url ) throws IOException {
		
	    HttpURLConnection aucon = null;
	    CanonicProperties p = null;
        try {
            if(theMasterHost == null)
            {
                // Use default (file based) configuration
                File f = new File( getBaseDir(), url.getFile() );
                p = new CanonicProperties();
                p.load( new FileInputStream( f ) );
            }
            else
            {
	            aucon = (HttpURLConnection)url.openConnection();
	            aucon.connect();
	            p = getContent(aucon);
             }
        } catch (IOException ioex) {
            p = null;
        }
		return p;
	}

    
	/**
	 * @return	returns the current configuration being used
	 * @throws NBSCoreServerException
	 */
	public static CanonicProperties getCurrentConfig() throws NBSCoreServerException {
        if ( null == theProperties )
            throw new NBSCoreServerException("Configuration is incomplete");

		return theProperties;
	}

    public static File getBaseDir() {
    	if ( theBaseDirFile == null ) {
    		// new File(null) throws NullPointerException. Once built, the File is cached, so later
    		// setBaseDir calls do not change it.
    		theBaseDirFile = new File( theBaseDirStr );
    	}
		return theBaseDirFile;
	}
    

    public static void setBaseDir(String baseDir)
    {
    	theBaseDirStr=baseDir;
    }
    
	protected static CanonicProperties getContent( HttpURLConnection aucon ) throws IOException {
		CanonicProperties ret = null;
		Object o = aucon.getContent();
		// Any content other than a stream yields null.
		if (o instanceof java.io.InputStream) {
			InputStream is = (InputStream)o;
			ret = new CanonicProperties();
			ret.load(is);
		}
		return ret;
	}
	
	public static void main( String args[] ) {
		try
		{
			ConfigurationFetcher.init( "Localhost" );
			CanonicProperties p = ConfigurationFetcher.fetchConfig( new URL("http", "localhost", 8888, "main.properties") );
			System.out.println( p );
		}
		catch(Exception e)
		{
			System.err.println( "Error: " + e.getMessage() );
			e.printStackTrace();
		}
	}
	
}
