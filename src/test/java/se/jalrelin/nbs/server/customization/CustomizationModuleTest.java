/*
 * Exercises CustomizationModule by loading a per-service test configuration and running init. It
 * then either generates a cookie for every icon format, size and color combination and validates
 * the returned icon, or expects init to reject the configuration with a specific message. Each
 * test method creates a fresh module, so no module state carries between cases; only the static
 * logger is shared. Cases tc_0 to tc_06 must pass both steps, while tc_07 to tc_10 must fail init
 * with the short name, long name, URL and description messages respectively.
 */
package se.jalrelin.nbs.server.customization;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.Capabilities;
import se.jalrelin.nbs.asn1.IconSpec;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.ServerProperties;
import se.jalrelin.nbs.util.ServiceProperties;
import se.jalrelin.test.TestUtil;

/**
 * Phase test class to test CustomizationModule
 * 
 */
public class CustomizationModuleTest extends TestCase
{

    /**
     * Shared by every instance the suite creates; it stays null until the first setUp, so logging
     * is configured once per JVM rather than once per test.
     */
    protected static Logger myLog = null;
    
// ----------------------------------------------------------------------------
    /**
     * CustomizationModuleTest constructor.
     * @param name Name of the test case
     */
    public CustomizationModuleTest( String name )
    {
        super( name );
    }

// ----------------------------------------------------------------------------
    /**
     * Set up logging.
     */
    protected void setupLogging()
    {
        // BasicConfigurator.configure adds a console appender each time it runs, so guarding on
        // the static logger keeps repeated setUp calls from printing every log line several times.
        if (myLog == null)
        {
            myLog = Logger.getLogger( CustomizationModuleTest.class.getName() );
            BasicConfigurator.configure();
        }
    }
    
// ----------------------------------------------------------------------------
    /**
     * Set up test.
     */
    protected void setUp()
    {
        // JUnit runs setUp before each test method, which guarantees myLog is set before TC_07 to
        // TC_10 pass it to printTestHeader.
        setupLogging();
    }

    /**
     * Returns a test suite containing all test cases for this test class.
     * @return the test suite containing all test cases
     */
    public static Test suite() 
    {
        // Each entry is an anonymous subclass whose runTest calls its method directly, so the
        // constructor string only names the test in reports; a new test method is not run until a
        // matching line is added here, and cases run in the listed order.
        TestSuite suite = new TestSuite();

        suite.addTest( new CustomizationModuleTest("testCustomizationTC_00") { protected void runTest() { testCustomizationTC_00(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_01") { protected void runTest() { testCustomizationTC_01(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_02") { protected void runTest() { testCustomizationTC_02(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_03") { protected void runTest() { testCustomizationTC_03(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_04") { protected void runTest() { testCustomizationTC_04(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_05") { protected void runTest() { testCustomizationTC_05(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_06") { protected void runTest() { testCustomizationTC_06(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_07") { protected void runTest() { testCustomizationTC_07(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_08") { protected void runTest() { testCustomizationTC_08(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_09") { protected void runTest() { testCustomizationTC_09(); } } );
        suite.addTest( new CustomizationModuleTest("testCustomizationTC_10") { protected void runTest() { testCustomizationTC_10(); } } );
        
        return suite;
    }

    /**
     * @param args Command line arguments; an optional first argument
     *             "-DSRC_DIR=..." sets the SRC_DIR system property
     */
    public static void main(String[] args) 
    {
        // Only the first argument is inspected; for example "-DSRC_DIR=/work/src" sets SRC_DIR to
        // "/work/src" before the runner starts, and any other first argument is ignored.
        String SourceDirPrefix = "-DSRC_DIR=";
        if (args.length > 0)
        {
            if (args[0] != null && args[0].startsWith( SourceDirPrefix ))
            {
                System.setProperty( "SRC_DIR", args[0].substring( SourceDirPrefix.length() ) );
            }
        }
        // Launches the Swing JUnit runner, so running main opens a GUI rather than printing text
        // results.
        TestRunner.run( CustomizationModuleTest.class );
    }
    
// ----------------------------------------------------------------------------
    /**
     * @param serviceName Name of service to test
     * @return      A CanonicProperties object.
     * @throws NBSCoreServerException thrown if error occurs.
     */
    private static CanonicProperties loadTestCanonicProperties( 
                                                  String serviceName) 
        throws NBSCoreServerException
    {
        // Every case reads from the same test root, with conf and logs directories beneath it;
        // cases differ only in the service name looked up.
        String     testDirRoot      = TestUtil.getTestDir( CustomizationModuleTest.class.getName() );
        ServerProperties      serverProps = new ServerProperties( testDirRoot,
                                                              testDirRoot +"/conf", 
                                                              testDirRoot +"/logs" );
        
        // A null result is turned into an NBSCoreServerException, so the calling test reports a
        // failure instead of hitting a NullPointerException later.
        ServiceProperties serviceProps = serverProps.getServiceProperties( serviceName );
        if (serviceProps == null) {
            throw new NBSCoreServerException( "Failed to find service " + serviceName );
        }
        
        CanonicProperties  serviceConf = serviceProps.getCanonicProperties();
        // An empty service configuration is rejected the same way, so callers can rely on a
        // non-null CanonicProperties.
        if (serviceConf == null) {
            throw new NBSCoreServerException( "Service properties are empty for this service: " + serviceName );
        }
        
        return serviceConf;
    }

// ----------------------------------------------------------------------------
    /**
     * Initialize module phase.
     */
    private void testInitCustomization( CustomizationModule customizationModule, String serviceName) 
        throws NBSCoreServerException
    {
        // Read data for service from properties
        CanonicProperties serviceConf = loadTestCanonicProperties(serviceName);
         
        // Customize icon dir
        String testDirRoot      = TestUtil.getTestDir( CustomizationModuleTest.class.getName() );
        // The configured icon directory is joined to the test root by plain string concatenation,
        // so the value needs a leading separator; for example root "/t" and value "/icons" give
        // "/t/icons". The rewrite must precede init, since init receives this same object.
        serviceConf.setProperty( CustomizationPropertyConstants.PROP_CZ_ICONDIR, 
                                 testDirRoot + serviceConf.getProperty( CustomizationPropertyConstants.PROP_CZ_ICONDIR ));
        
        // Init module
        customizationModule.init(serviceConf);
    }

    /**
     * Test cookie generation.
     * @throws CustomizationPropertyException if cookie generation or icon validation fails
     */
    private void testHandleCustomizationCookies( CustomizationModule customizationModule, String serviceName) 
        throws CustomizationPropertyException
    {
        Capabilities capReq = null;
        byte[] icon = null;
  
        // Visits every combination of the module's format, size and color tables by index, so the
        // number of cookies is the product of the three lengths; for example 2 formats, 3 sizes
        // and 2 colors give 12.
        for (int f = 0; f < CustomizationModule.myIconFormats.length; f++)
        {
            for (int s = 0; s < CustomizationModule.myIconSizes.length; s++)
            {
                for (int c = 0; c < CustomizationModule.myIconColors.length; c++)
                {
                    // IconSpec takes the indices in size, color, format order, while validateIcon
                    // takes color, size, format; each call must keep its own order or the wrong
                    // combination is checked.
                    capReq = new Capabilities( new IconSpec(s,c,f), null );
                    
                    // The icon validated is the one the module put in the cookie for this spec. A
                    // CustomizationPropertyException from either call ends all three loops and
                    // reaches the caller's catch block.
                    icon = customizationModule.generateCustomizationCookie( capReq ).getIcon();
                    customizationModule.validateIcon(c,s,f, icon );
                }
            }
        }
    }
    
// ----------------------------------------------------------------------------
    /**
     * Customization test case 0.<br>
     * This tests customization module for 
     * Properties for service: "tc_0"<br>
     */
    public void testCustomizationTC_00()
    {
        // The service name must match the configuration entry exactly; this case uses "tc_0", not
        // "tc_00".
        String     testCaseName = "tc_0";
        boolean    success      = true;

        CustomizationModule customizationModule = new CustomizationModule();
        
        // Init and cookie generation share one try block, so a failure in init skips cookie
        // generation. The catch also covers the CustomizationPropertyException declared by the
        // cookie step, which therefore descends from NBSCoreServerException.
        try {
            testInitCustomization(customizationModule, testCaseName);
            testHandleCustomizationCookies(customizationModule, testCaseName);
            
        } catch (NBSCoreServerException e) {
            System.out.println(testCaseName + " failed with error : " + e.toString());
            // A checked failure is printed and turned into a failed assertion; unchecked
            // exceptions are not caught and surface as JUnit errors instead.
            success &= false;
        }

        Assert.assertTrue(success);
    }

   
// ----------------------------------------------------------------------------
    /**
     * Customization test case 1.<br>
     * This tests customization module for 
     * Properties for service: "tc_01"<br>
     */
    public void testCustomizationTC_01()
    {
        // Cases tc_01 to tc_06 repeat this flow and differ only in the configuration stored under
        // each service name.
        String     testCaseName = "tc_01";
        boolean    success      = true;

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule, testCaseName);
            testHandleCustomizationCookies(customizationModule, testCaseName);
            
        } catch (NBSCoreServerException e) {
            System.out.println(testCaseName + " failed with error : " + e.toString());
            success &= false;
        }

        Assert.assertTrue(success);
    }

// ----------------------------------------------------------------------------
    /**
     * Customization test case 2.<br>
     * This tests customization module for 
     * Properties for service: "tc_02"<br>
     */
    public void testCustomizationTC_02()
    {
        String     testCaseName = "tc_02";
        boolean    success      = true;

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule, testCaseName);
            testHandleCustomizationCookies(customizationModule, testCaseName);
            
        } catch (NBSCoreServerException e) {
            System.out.println(testCaseName + " failed with error : " + e.toString());
            success &= false;
        }

        Assert.assertTrue(success);
    }

// ----------------------------------------------------------------------------
    /**
     * Customization test case 3.<br>
     * This tests customization module for 
     * Properties for service: "tc_03"<br>
     */
    public void testCustomizationTC_03()
    {
        String     testCaseName = "tc_03";
        boolean    success      = true;

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule, testCaseName);
            testHandleCustomizationCookies(customizationModule, testCaseName);
            
        } catch (NBSCoreServerException e) {
            System.out.println(testCaseName + " failed with error : " + e.toString());
            success &= false;
        }

        Assert.assertTrue(success);
    }

// ----------------------------------------------------------------------------
    /**
     * Customization test case 4.<br>
     * This tests customization module for 
     * Properties for service: "tc_04"<br>
     */
    public void testCustomizationTC_04()
    {
        String     testCaseName = "tc_04";
        boolean    success      = true;

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule, testCaseName);
            testHandleCustomizationCookies(customizationModule, testCaseName);
            
        } catch (NBSCoreServerException e) {
            System.out.println(testCaseName + " failed with error : " + e.toString());
            success &= false;
        }

        Assert.assertTrue(success);
    }

// ----------------------------------------------------------------------------
    /**
     * Customization test case 5.<br>
     * This tests customization module for 
     * Properties for service: "tc_05"<br>
     */
    public void testCustomizationTC_05()
    {
        String     testCaseName = "tc_05";
        boolean    success      = true;

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule, testCaseName);
            testHandleCustomizationCookies(customizationModule, testCaseName);
            
        } catch (NBSCoreServerException e) {
            System.out.println(testCaseName + " failed with error : " + e.toString());
            success &= false;
        }

        Assert.assertTrue(success);
    }

// ----------------------------------------------------------------------------
    /**
     * Customization test case 6.<br>
     * This tests customization module for 
     * Properties for service: "tc_06"<br>
     */
    public void testCustomizationTC_06()
    {
        String     testCaseName = "tc_06";
        boolean    success      = true;

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule, testCaseName);
            testHandleCustomizationCookies(customizationModule, testCaseName);
            
        } catch (NBSCoreServerException e) {
            System.out.println(testCaseName + " failed with error : " + e.toString());
            success &= false;
        }

        Assert.assertTrue(success);
    }


// ----------------------------------------------------------------------------
    /**
     * Customization test case 7.<br>
     * This tests customization module for 
     * Properties for service: "tc_07"<br>
     */
    public void testCustomizationTC_07()
    {
        // In this negative case the tc_07 configuration must make init throw with the short name
        // missing message.
        String     testCaseName = "tc_07";
        boolean    success      = true;
        
        // Writes a header naming the case to the shared logger, which setUp has already created.
        TestUtil.printTestHeader(myLog,testCaseName);        

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule,testCaseName);

            // Reached only if init accepted the configuration, which counts as a failure here;
            // cookie generation is never attempted.
            success      &= false;
             
        } catch (NBSCoreServerException e) {
            // The message is compared with the constant ignoring case, so any other configuration
            // error, even a missing long name, is printed and still fails the test.
            if (!e.getMessage().equalsIgnoreCase(CustomizationPropertyException.SHORT_NAME_MISSING)) {
                System.out.println(testCaseName + " failed with error : " + e.toString());
                success &= false;
            }
        }

        Assert.assertTrue(success);
    }

// ----------------------------------------------------------------------------
    /**
     * Customization test case 8.<br>
     * This tests customization module for 
     * Properties for service: "tc_08"<br>
     */
    public void testCustomizationTC_08()
    {
        // Same pattern as tc_07, but init must report the long name as missing.
        String     testCaseName = "tc_08";
        boolean    success      = true;
        
        TestUtil.printTestHeader(myLog,testCaseName);        

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule,testCaseName);

            success      &= false;
             
        } catch (NBSCoreServerException e) {
            // Passing requires the exact long name message; an exception carrying the short name
            // message fails here.
            if (!e.getMessage().equalsIgnoreCase(CustomizationPropertyException.LONG_NAME_MISSING)) {
                System.out.println(testCaseName + " failed with error : " + e.toString());
                success &= false;
            }
        }

        Assert.assertTrue(success);
    }

// ----------------------------------------------------------------------------
    /**
     * Customization test case 9.<br>
     * This tests customization module for 
     * Properties for service: "tc_09"<br>
     */
    public void testCustomizationTC_09()
    {
        // For tc_09, init must stop on the URL check, so this configuration supplies both names.
        String     testCaseName = "tc_09";
        boolean    success      = true;
        
        TestUtil.printTestHeader(myLog,testCaseName);        

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule,testCaseName);

            success      &= false;
             
        } catch (NBSCoreServerException e) {
            // Only the URL missing text counts as the expected rejection.
            if (!e.getMessage().equalsIgnoreCase(CustomizationPropertyException.URL_MISSING)) {
                System.out.println(testCaseName + " failed with error : " + e.toString());
                success &= false;
            }
        }

        Assert.assertTrue(success);
    }

// ----------------------------------------------------------------------------
    /**
     * Customization test case 10.<br>
     * This tests customization module for 
     * Properties for service: "tc_10"<br>
     */
    public void testCustomizationTC_10()
    {
        // For tc_10, init must reject the configuration because the description is absent.
        String     testCaseName = "tc_10";
        boolean    success      = true;
        
        TestUtil.printTestHeader(myLog,testCaseName);        

        CustomizationModule customizationModule = new CustomizationModule();
        
        try {
            testInitCustomization(customizationModule,testCaseName);

            success      &= false;
             
        } catch (NBSCoreServerException e) {
            // Any message other than the description one, or init succeeding, leaves success false
            // and fails the assertion below.
            if (!e.getMessage().equalsIgnoreCase(CustomizationPropertyException.DESCRIPTION_MISSING)) {
                System.out.println(testCaseName + " failed with error : " + e.toString());
                success &= false;
            }
        }

        Assert.assertTrue(success);
    }
    
}
