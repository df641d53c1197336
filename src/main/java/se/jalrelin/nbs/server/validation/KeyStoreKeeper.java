/*
 * Loads every key store listed under ocsp.keystores into a map keyed by its id, and answers
 * lookups by id. The constructor does all the loading. It copies the parent's service.identifier
 * into each entry's properties, builds a KeyStoreSettings and loads its keys. A failure in any
 * entry aborts construction with an OCSPConfigException that carries only the message.
 */
package se.jalrelin.nbs.server.validation;

import java.util.HashMap;
import java.util.Iterator;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;

public class KeyStoreKeeper
{
    HashMap myHashMap = null;
    


    public KeyStoreKeeper( CanonicProperties config) throws OCSPConfigException
    {
        myHashMap = new HashMap();
        init( config);
    }
    
    protected void init( CanonicProperties config) throws OCSPConfigException
    {
        Iterator i = null;
        
        try
        {
            i = CanonicPropertiesUtil.getListItems( config, "ocsp.keystores", "ocsp.keystore.default");
        }
        catch ( NBSConfigException ce)
        {
            // A failure to read the list itself aborts before any entry is loaded.
            throw new OCSPPropertyException( "Failed to load key store list");
        }
        
        while ( i.hasNext())
        {
            try
            {
                CanonicProperties cp = (CanonicProperties) i.next();
                
                cp.setProperty( "service.identifier", config.getProperty( "service.identifier"));
                // An entry whose id repeats an earlier one replaces it in the map.
                KeyStoreSettings keySet = new KeyStoreSettings( cp, null);
                keySet.loadKeys(); 
                // add key information to the map of keys by id.
                if ( keySet.getId() != null)
                    myHashMap.put( keySet.getId(), keySet);
                else
                    throw new OCSPConfigException( "No key id specified");
            }
            catch (Exception e)
            {
                // This also catches the missing-id exception thrown just above, and rewraps it
                // with the same message.
                throw new OCSPConfigException( e.getMessage());
            }
        }
    }
    
    /**
     * Returns null for an id that was never loaded.
     */
    public KeyStoreSettings getKeyStoreSettings( String id)
    {
        return (KeyStoreSettings) myHashMap.get( id);
    }

}
