package se.jalrelin.nbs.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import se.jalrelin.mgmt.config.CanonicProperties;

/**
 * Holds the properties of one service, read from its service.properties file
 * and extended with the service base directory and the config directory.
 */
public class ServiceProperties
    {
    /** service id property tag: to the base directory that this service resides at */
    public final static String SERVICE_BASE_DIR = "ServiceBaseDir";
    /** service id property tag: to the directory that the configuration files of the server resides at */
    public final static String MULTIPASS_CONFIG_DIR = "ConfigDir";

    /** The pathfilename of the property file for this service, to grant which properties that should be loaded */
    protected String myPropertyFileLocation;
    
    /** The canonicalized properties */
    protected CanonicProperties myCanonicProperties;
    
    /** 
     * This class initializes with a (properties location) file name location.
     * The file is read immediately and the config and base directories are
     * added to the loaded properties.
     */
    public ServiceProperties(String serv_prop_file, String configDir, String baseDir) 
    									throws se.jalrelin.nbs.util.ServerPropertyException
        {
        myPropertyFileLocation = serv_prop_file;
        // myCanonicProperties is still null here, so this call reads the file. A missing file
        // throws ServerPropertyException with the path in its message.
        myCanonicProperties = getCanonicProperties();
        // Put after loading, so these two values replace any file entry stored under the identical
        // key.
        myCanonicProperties.put(SERVICE_BASE_DIR, baseDir);
        myCanonicProperties.put(MULTIPASS_CONFIG_DIR, configDir);
        }
    
    /**
     * @return properties
     */
    public Properties getProperties() throws se.jalrelin.nbs.util.ServerPropertyException		{ return getCanonicProperties(); }
    
    /**
     * Opens the serivce property file and reads it into a canonic properties object, unless
     * its already been read. Then the handle to that object will immediately be returned.
     * @return Full canonic properties for the service
     */
    public CanonicProperties getCanonicProperties() throws se.jalrelin.nbs.util.ServerPropertyException
        {
        // check if we already have stuff
        if (myCanonicProperties != null)
            return myCanonicProperties;
            
        // read to cp prop 
        try
        {
            // The result is cached, so the file is read at most once per instance and every caller
            // shares the same object.
            myCanonicProperties = new CanonicProperties();
            FileInputStream IS = new FileInputStream(myPropertyFileLocation);
            try
            {
                myCanonicProperties.load(IS);
            }
            finally
            {
                IS.close();
            }
        }
        catch (IOException e)
        {
            // Any IOException, whether from opening or from reading, is reported as
            // FAILED_TO_OPEN_FILE with the file path appended.
            throw new se.jalrelin.nbs.util.ServerPropertyException(se.jalrelin.nbs.util.ServerPropertyException.FAILED_TO_OPEN_FILE + " - " + myPropertyFileLocation);
        }

        return myCanonicProperties;
        }

    /**
     * Returns the identifier of the service as given by the "service.identifier"
     * entry of the property file.
     * @return identifier name
     * @exception se.jalrelin.nbs.util.ServerPropertyException will be thrown if
     *            identifier is not part of the property file
     */
    public String getServiceIdentifier() throws se.jalrelin.nbs.util.ServerPropertyException
        {
        // ServerProperties keys services by this value, so a file without service.identifier fails
        // the whole scan.
        String ident = myCanonicProperties.getProperty("service.identifier");
        if (ident == null)
            throw new se.jalrelin.nbs.util.ServerPropertyException(se.jalrelin.nbs.util.ServerPropertyException.NO_SERVICE_IDENTIFIER);
        return ident;
        }
    
    /**
     * @return The path and filename to the property file that belongs to the service properties class
     */
    public String getPropertyFileName() throws se.jalrelin.nbs.util.ServerPropertyException
        {
        return myPropertyFileLocation;
        }

    }
