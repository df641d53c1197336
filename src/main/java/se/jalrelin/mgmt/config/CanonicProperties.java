/*
 * A Properties table whose keys are trimmed and lower-cased on every get, put, remove, getProperty
 * and setProperty, so lookups ignore case and surrounding spaces. Null or empty string values are
 * dropped rather than stored. getProperty expands two leading placeholders into directory values
 * held in the same table.
 */
package se.jalrelin.mgmt.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

public class CanonicProperties extends Properties {

    public CanonicProperties() {
    }

    /**
     * For example, "  Pool.Dir " becomes "pool.dir"; a null key throws NullPointerException from
     * toString.
     */
    protected static String canonicalize( Object key ) {
        return key.toString().toLowerCase().trim();
    }

    /*  Make a key-lookup in lowercase.
    
      Purpose: 
        Avoid heartaching bugs when changing the properties file or get 
        the property in code!
        But slower on operations when handling CanonicProperties 
        versus Properties
    
    @see java.util.Hashtable#get(Object)
    */
    public synchronized Object get( Object key ) {
        return super.get( canonicalize( key ) );
    }

    public synchronized Object put( Object key, Object value ) {
        // Returns null without touching an existing entry, so putting "" cannot clear a key; only
        // remove does. setProperty follows the same rule.
        if ( value == null || ( value instanceof String && ( (String) value ).length() == 0 ) ) {
            return null;
        }
        return super.put( canonicalize( key ), value );
    }

    public synchronized Object remove( Object key ) {
        return super.remove( canonicalize( key ) );
    }

    public synchronized String getProperty( String key ) {
        String ret = super.getProperty( canonicalize( key ) );
        if ( ret != null ) {
            // The prefix match ignores case, and 13 is the length of "${ServiceDir}". With
            // ServiceBaseDir set to "/opt/svc", "${ServiceDir}/../PoolGroups" becomes
            // "/opt/svc/../PoolGroups". The base value is looked up through getProperty, so it is
            // itself expanded if it starts with a placeholder.
            if ( ret.regionMatches( true, 0, "${ServiceDir}", 0, 13 ) ) {
                // Example:  ${ServiceDir}/../PoolGroups
                ret = ret.substring( 13, ret.length() );
                String baseDir = getProperty( "ServiceBaseDir" );
                ret = baseDir + ret;
            }
            else if ( ret.regionMatches( true, 0, "${ConfigurationDir}", 0, 19 ) ) {
                // 19 is the length of "${ConfigurationDir}"; what follows it is appended to the
                // ConfigDir value.
                ret = ret.substring( 19, ret.length() );
                String configDir = getProperty( "ConfigDir" );
                ret = configDir + ret;
            }
        }
        return ret;
    }

    public synchronized String getProperty( String key, String defaultValue ) {
        String value = getProperty( key );
        if ( null == value )
            value = defaultValue;
        return value;
    }

    public synchronized Object setProperty( String name, String value ) {
        if ( value == null || value instanceof String && value.length() == 0 ) {
            return null;
        }
        return super.setProperty( canonicalize( name ), value );
    }
    
    public static void main(String[] args) 
    {
        try {
	        if( args.length != 1 )
	            throw new Exception( "Error in parameters to main()" );
	        String fileName = args[0];
	        File f = new File(fileName);
	        FileInputStream fi = new FileInputStream(f);
	        CanonicProperties p = new CanonicProperties();
	        p.load( fi );
	
			Enumeration e = p.keys();
			int i = 0;
			while( e.hasMoreElements() ) {   
				String key = (String) e.nextElement();
				System.out.println( "Key #"+i+" is: " + key );
				i++;
			}
        } catch (Exception ex) {
            System.out.println("Error: "+ex.getMessage());
        }
    }
}
