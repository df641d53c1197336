package se.jalrelin.nbs.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;

import se.jalrelin.test.TestUtil;

/**
 * Class that scans the services directory below the config directory and
 * remembers the service properties found in each of its sub directories.
 * An exception (ServerPropertyException) is thrown if the files cant be read.
 *
 * Sub directory structure is:
 * myConfigDir\services\[123-ABC]serviceDir
 * 	- service.properties			Properties pointing to data and config files
 */
public class ServerProperties
    {
    /** hash map of service properties objects */
    protected HashMap		myServices;

    /** The base directory of the server */
    protected String		myBaseDir;
    
    /** The directory where all server-global config files reside */
    protected String		myConfigDir;
    
    /** The directory where its cutomary to keep logs, .i.e. *.srvX\logs*/
    protected String		myLogDir;
    
    /**
     * Initializes the object and scans myConfigDir/services/* for service.properties files
     * @param baseDir the base directory of the server
     * @param configDir The directory where all server configuration files reside
     * @param logDir The directory where the log files for this server should be kept
     */
    public ServerProperties(String baseDir, String configDir, String logDir) throws ServerPropertyException
        {
        // The scan runs in the constructor, so a service without an identifier makes construction
        // itself throw.
        myServices = new HashMap();
        myBaseDir = baseDir;
        myConfigDir = configDir;
        myLogDir = logDir;
        scanServices();		// will add services to myServices
        }
    
    /**
     * @return An iterator to a (service) identification number collection asscociated with the known services. The numbers will be in order.
     */
    public Iterator serviceIdentifiers() throws ServerPropertyException
        {
        return serviceIdentifiers(false);
        }
    
    /**
     * @return An iterator to a (service) identification number collection asscociated with the known services. The numbers will be in order.
     * @param rescan If true, will rescan the service dir to get a fresh mapping. False signals a old/cached list.
     */
    public Iterator serviceIdentifiers(boolean rescan) throws ServerPropertyException
        {
        // A rescan first clears the map. If the rescan throws, only the services read before the
        // failure remain.
        if (rescan) scanServices();
        // Identifiers come in String order, which is case sensitive and lexicographic, not
        // numeric.
        return CanonicPropertiesUtil.sortedHashMapKeyIterator(myServices);
        }
    
    /**
     * @return The servicePropertu object associated with the service of identifier
     * @param id the service identifier as given in the service's property file
     */
    public ServiceProperties getServiceProperties(String id)
        {
        // Returns null for an unknown identifier.
        return (ServiceProperties)myServices.get(id);
        }
    
    /**
     * @return The base directory of the server
     */
    public String getBaseDirectory()
        {
        return myBaseDir;       
        }
    
    /**
     * Searches the services directory below the config directory for sub directories.
     * The service.properties file of each is loaded and stored under its service identifier.
     */
    private void scanServices() throws ServerPropertyException
        { 
        myServices.clear();
        
        String servDir = myConfigDir + File.separatorChar + "services";

        String[] fileNames = (new File(servDir)).list(new DirectoryFilter(servDir));
        
        // A missing or unreadable services directory makes File.list return null. The map is then
        // left empty, with no exception.
        if (fileNames == null)
			return;
		
        for (int i = 0; i < fileNames.length; i++)
            {
            String path = servDir + File.separator + fileNames[i] + File.separator +
                    "service.properties";
            
            ServiceProperties props = new ServiceProperties(path, myConfigDir,
							    servDir + File.separator + fileNames[i]);
            
            // Services are keyed by the identifier in their file, not by directory name. Of two
            // directories with the same identifier, only the one listed last stays, and File.list
            // order is unspecified.
            myServices.put(props.getServiceIdentifier(), props);
            }
            
        return;
        }
    
    private String getBaseDir()
        {
        return myBaseDir;
        }

    public static void main(String args[])
        {
        boolean TestOk = false;

        try
            {
            TestOk  = testTestCases(); 
            }
        catch (Exception e)
            {
            System.out.println("Test faileed with exception" + e.toString());
            return;
            }
            
        if (TestOk) System.out.println("Test succeeded"); else System.out.println("Test failed");
        }
    

    private static boolean testTestCases()
        {    
        boolean Ok = true;
        try
            {
            // & is used rather than && so that every test case runs even after an earlier one
            // failed.
            Ok = Ok & testRunTc("tc_0", 0, null);
            }
        catch (ServerPropertyException e)
            {
            Ok = false;
            }

        try
            {
            Ok = Ok & testRunTc("tc_1", 2, new String[]{"service_01", "service_02"} );
            }
        catch (ServerPropertyException e)
            {
            Ok = false;
            }

        try
            {
            Ok = Ok & testRunTc("tc_2", 0, null);
            // Reaching this line means tc_2 threw nothing, which counts as a failure.
            Ok = false;
            }
        catch (ServerPropertyException e)
            {
            // The message is compared by identity. This holds because ServiceProperties passes the
            // constant itself as the message.
            if (e.getMessage() != ServerPropertyException.NO_SERVICE_IDENTIFIER)
                {
                System.out.println("tc_2 failed - " + e.toString());
                Ok = false;
                }
            }
            
        return Ok;
        }
    
    
    protected static boolean testRunTc(String dirName, int count, String idents[]) throws ServerPropertyException
    {
        int foundCount = 0;
        
        ServerProperties props = new ServerProperties(TestUtil.getTestDir(ServerProperties.class.getName()) + dirName,
        		TestUtil.getTestDir(ServerProperties.class.getName()) + dirName + File.separator + "conf",
        		TestUtil.getTestDir(ServerProperties.class.getName()) + dirName);

        Iterator iter = props.serviceIdentifiers();
        for (; iter.hasNext(); )
        {
            foundCount++;

            String ident = (String)iter.next();
            ServiceProperties serviceProps = props.getServiceProperties(ident);
            if (serviceProps == null)
                return false;

            // idents must list the identifiers in the sorted order that serviceIdentifiers
            // returns.
            if (idents != null)
              if (idents[foundCount-1].compareTo(ident) != 0)
                {
                return false;
                }
            }

        if (count != foundCount)
            {
            return false;
            }

        return true;
        }    
    
    /**
     * Implements a filter accepting only directories, except CVS directories
     */
    private class DirectoryFilter implements FilenameFilter
        {
        /** base directory to be canonical.. i.e. state before scanning and all names as self explanatory and not relative */
        private String myBaseDir;

        /**
         * Constructor needing the name of the canonical directory
         */
        public DirectoryFilter(String canonicBaseDir)
            {
            myBaseDir = canonicBaseDir;
            }

        /**
         * For testing if a file should be added to the list or not
         *
         * @param directory directory reference to pozll
         * @param name file name toi test
         * @return true if ok, false otherwise
         */
        public boolean accept(File directory, String name)
            {
            boolean OK = false;

            try		// saftety of all sorts
                {        
                // The name is joined to the canonical path of the listed directory, so relative
                // config paths still resolve.
                OK = (new File(directory.getCanonicalPath() + File.separatorChar + name)).isDirectory();
                
                // A CVS directory is skipped whatever its case; any exception while checking also
                // excludes the entry.
                if (name.compareToIgnoreCase("CVS") == 0)	// try to ignore CVS dir too
                    OK = false;
                }
            
            catch (Exception e)	// never fail without failing all
                {
                OK = false;
                }
                
            return OK;		
            }
        }
    } // end ServerProperties
