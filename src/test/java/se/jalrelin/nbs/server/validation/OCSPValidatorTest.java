package se.jalrelin.nbs.server.validation;

import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.ServerProperties;
import se.jalrelin.nbs.util.ServiceProperties;
import se.jalrelin.security.BlueiceProvider;
import se.jalrelin.test.TestUtil;

/**
 * JUnit 3 tests for OCSPValidator. Each test builds a fresh validator from a named service
 * configuration under the test directory, then compares the response status of each validated
 * certificate with an expected code. A code of -1 must go with an end user that is ok, and every
 * other code with one that is not.
 */
public class OCSPValidatorTest extends TestCase {

	/**
	 * Shared by all test instances, so logging is configured only once per JVM.
	 */
	protected static Logger myLog = null;


	/////////////////////////////////////////////////////
	//
	//  begin constructor & setup
	//
	/////////////////////////////////////////////////////
	public OCSPValidatorTest(String arg) {
		// This is the name JUnit reports. The anonymous subclasses in suite() override runTest, so
		// the name is not used to look up the method by reflection.
		super(arg);
	}

	protected void setupLogging() {
		// BasicConfigurator.configure adds another console appender to the root logger on each
		// call. Without this guard, every log line would be printed once per test already run.
		if (myLog == null) {
			myLog = Logger.getLogger(OCSPValidatorTest.class.getName());
			// Test logging to System.out/err
			BasicConfigurator.configure();
		}
	}

	protected void setUp() {
		setupLogging();
		// We need BlueiceProvider for the KeyStore used in testcases for pkcs#12
		IAIK.addAsProvider();
		// validatePKCS12 asks for the KeyStore by the provider name "Blueice", which fails with
		// NoSuchProviderException unless this provider is registered first. Security.addProvider
		// does nothing when a provider of that name is already installed, so calling this before
		// every test does not stack copies.
		Security.addProvider(new BlueiceProvider());
	}
	/////////////////////////////////////////////////////
	//
	//  begin public test methods
	//
	/////////////////////////////////////////////////////

	public static Test suite() {
	   	 
		// Only the tests added here run when the class is run through suite(). Each one is an
		// anonymous subclass whose runTest calls the method directly, so renaming a method needs
		// the matching call here changed too. The string only labels the result.
		TestSuite suite = new TestSuite();
	    suite.addTest(new OCSPValidatorTest("testInit") {
		     protected void runTest() {
		             testInit();
		     		}
	    });
	    suite.addTest(new OCSPValidatorTest("testValidationKeon") {
		     protected void runTest() {
		    	 testValidationKeon();
		     		}
	    });	    
	    suite.addTest(new OCSPValidatorTest("testValidationSmarttrust") {
		     protected void runTest() {
		    	 testValidationSmarttrust();
		     		}
	    });	

		suite.addTest(new OCSPValidatorTest("testValidationValicert") {
		     protected void runTest() {
		    	 testValidationValicert();
		     		}
		});
		suite.addTest(new OCSPValidatorTest("testValidationAhltrust") {
		     protected void runTest() {
		    	 testValidationAhltrust();
		     		}
		});
		 
		// All tests of store - TESTPLAN chapter 1:
		suite.addTest(new OCSPValidatorTest("testValidationTC_04") {
		     protected void runTest() {
		    	 testValidationTC_04();
		     		}
		});	    
		suite.addTest(new OCSPValidatorTest("testValidationTC_05") {
		     protected void runTest() {
		    	 testValidationTC_05();
		     		}
		});	  
		suite.addTest(new OCSPValidatorTest("testValidationTC_06") {
		     protected void runTest() {
		    	 testValidationTC_06();
		     		}
		});	   
		suite.addTest(new OCSPValidatorTest("testValidationTC_07") {
		     protected void runTest() {
		    	 testValidationTC_07();
		     		}
	    });	
		suite.addTest(new OCSPValidatorTest("testValidationTC_08") {
		     protected void runTest() {
		    	 testValidationTC_08();
		     		}
	    });	
		suite.addTest(new OCSPValidatorTest("testValidationTC_09") {
		     protected void runTest() {
		    	 testValidationTC_09();
		     		}
	    });	

		suite.addTest(new OCSPValidatorTest("testValidationTC_11") {
		     protected void runTest() {
		    	 testValidationTC_11();
		     		}
	    });	
		suite.addTest(new OCSPValidatorTest("testValidationTC_12") {
		     protected void runTest() {
		    	 testValidationTC_12();
		     		}
	    });	
		suite.addTest(new OCSPValidatorTest("testValidationTC_14") {
		     protected void runTest() {
		    	 testValidationTC_14();
		     		}
	    });	
		suite.addTest(new OCSPValidatorTest("testValidationTC_15") {
		     protected void runTest() {
		    	 testValidationTC_15();
		     		}
	    });	
		suite.addTest(new OCSPValidatorTest("testValidationTC_16") {
		     protected void runTest() {
		    	 testValidationTC_16();
		     		}
	    });	
		// store tests done
		// the method testInit is performed first as it uses the same method as all the others.
		
		// Config tests chapter 2:
		
		suite.addTest(new OCSPValidatorTest("testValidationTC_C01") {
		     protected void runTest() {
		    	 testValidationTC_C01();
		     		}
		});	
		suite.addTest(new OCSPValidatorTest("testValidationTC_C02") {
		     protected void runTest() {
		    	 testValidationTC_C02();
		     		}
		});	
		suite.addTest(new OCSPValidatorTest("testValidationTC_C03") {
		     protected void runTest() {
		    	 testValidationTC_C03();
		     		}
		});
		suite.addTest(new OCSPValidatorTest("testValidationTC_C04") {
		     protected void runTest() {
		    	 testValidationTC_C04();
		     		}
		});
		suite.addTest(new OCSPValidatorTest("testValidationTC_C05") {
		     protected void runTest() {
		    	 testValidationTC_C05();
		     		}
		});
		suite.addTest(new OCSPValidatorTest("testValidationTC_C06") {
		     protected void runTest() {
		    	 testValidationTC_C06();
		     		}
		});
		suite.addTest(new OCSPValidatorTest("testValidationTC_C07") {
		     protected void runTest() {
		    	 testValidationTC_C07();
		     		}
		});
		suite.addTest(new OCSPValidatorTest("testValidationTC_C08") {
		     protected void runTest() {
		    	 testValidationTC_C08();
		     		}
		});
		// config tests done
	    return suite;
		}
	
	public static void main(String[] args) {
	    // The arguments go to TestUtil before the runner starts, because every test resolves its
	    // configuration and certificate files through TestUtil.getTestDir.
	    TestUtil.loadSrcDirFromArguments(args);
	    // The JUnit runner uses the static suite() method when the class has one, so this runs the
	    // registered list rather than every public test method.
	    TestRunner.run(OCSPValidatorTest.class);
	}
	/////////////////////////////////////////////////////
	//
	//  begin protected and private test methods
	//
	/////////////////////////////////////////////////////

	/**
	 * testcaseInit parses the serviceProperties and verify that
	 * ocsproperties exists and that can be initialized successfully
	 * 
	 * @param ocspValidator
	 * @param serviceName
	 * @return true if success
	 * @throws NBSCoreServerException
	 */
	private boolean testInitOCSP(OCSPValidator ocspValidator,String serviceName)throws NBSCoreServerException{
		// The server configuration is read from the test directory of this class, with its conf
		// and logs subdirectories below it.
		ServerProperties serverProperties=new ServerProperties(TestUtil.getTestDir(this.getClass().getName()),
												 			   new String(TestUtil.getTestDir(this.getClass().getName())+"/conf"),
												 			   new String(TestUtil.getTestDir(this.getClass().getName())+"/logs"));
		
		ServiceProperties serviceProperties=serverProperties.getServiceProperties(serviceName);
		// A missing service name surfaces as an exception here rather than as a null later in
		// init.
		if (serviceProperties==null){
			throw new OCSPPropertyException("Failed to find service "+serviceName+" at loaction "+ serverProperties.getBaseDirectory());
		}

		CanonicProperties ocspProperties=serviceProperties.getCanonicProperties();
		if (ocspProperties==null){
			throw new OCSPPropertyException("Service properties are empty for this service: "+serviceName);
		}
		
		ocspValidator.init(ocspProperties);
		
		// Returns true or throws. Callers rely on the exception, not the value, to detect failure.
		return true;
	}
	
	
	/**
	 * Tests Certificate validation from a X509Certificate file with the given validator.
	 * Add also an int to hold the Responsestatus which should occurr, the certificate
	 * and the ca-certificate should both be found in the same directory
	 * 
	 * @param ocspValidator the validator to use
	 * @param localDir directory of files
	 * @param certFileName name of the certificate file
	 * @param caCertFileName name of the ca file
	 * @param expectedStatus expected responsestatus value
	 * @return true if the responsestatus was as expected
	 * @throws NBSCoreServerException
	 */
	private boolean testValidateCertificate(OCSPValidator ocspValidator,
											String localDir,
											String certFileName,
											String caCertFileName,
											int expectedStatus)throws NBSCoreServerException{
		myLog.info("*** testValidate certificate: "+localDir+certFileName+" ***");
		Certificate cert=null,caCert=null;
		
		cert=loadCertificate(localDir,certFileName);
		// With no CA file name, the validator gets a null CA certificate and has to work without
		// one.
		if (caCertFileName!=null)
			caCert=loadCertificate(localDir, caCertFileName);
		// call validate and check result	
		OCSPValidationResponse validationStatus=(OCSPValidationResponse)ocspValidator.validate(cert,caCert);
		// Assert.fail throws, so a null response ends the test here and is never passed to
		// checkValidationAgainstKey.
		if (validationStatus==null){
			String errMsg="Response status null";
			myLog.error(errMsg);
			Assert.fail(errMsg);
		}
		// check validation result against expected status 
		if (!checkValidationAgainstKey(validationStatus,expectedStatus)){
			String errMsg="Certificate validation test failed\n"
							+"The certificates located at: \n"
							+"    "+localDir+File.separatorChar+caCertFileName+"\n"
							+"    "+localDir+File.separatorChar+certFileName+"\n";
			myLog.error(errMsg);
			Assert.fail(errMsg);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads a pkcs#12 file and validates all certs of it
	 * 
	 * @param ocspValidator the validator to use
	 * @param localDir directory of the pkcs#12 file
	 * @param p12FileName name of pkcs#12 file
	 * @param p12keyPassword password of the pkcs#12 file and its key
	 * @param expectedStatus expected responsestatus for each certificate of the chain
	 * @return true if the responsestatus was as expected
	 * @throws NBSCoreServerException
	 */
	private boolean validatePKCS12(OCSPValidator ocspValidator,
								   String localDir,
								   String p12FileName,
								   String p12keyPassword,
								   int[] expectedStatus)throws NBSCoreServerException{
	    myLog.info("*** testValidate PKCS12: "+localDir+p12FileName+" ***");
	    KeyStore ks = null;
	    Certificate[] certs=null;
	    ValidationResponse[] validationRes=null;
	    PrivateKey pKey = null;
		
		try {
			// The "Blueice" provider must be registered, which setUp does before every test.
			ks = KeyStore.getInstance("PKCS12", "Blueice");
			FileInputStream in = new FileInputStream(TestUtil.getTestDir(this.getClass().getName())+localDir+File.separator+p12FileName);
			try {
				ks.load(in, p12keyPassword.toCharArray());
			} finally {
				in.close();
			}
			
			// Search for the private key in the keystore
			for (Enumeration e = ks.aliases(); e.hasMoreElements();)
			{
			    String alias = (String)e.nextElement();
			    // Only the first key entry is used, and its certificate chain is what gets
			    // validated. The file must hold at least one key entry, or certs stays null.
			    if (ks.isKeyEntry(alias))
			    {
				    pKey = (PrivateKey)ks.getKey(alias, p12keyPassword.toCharArray());
			        certs = ks.getCertificateChain(alias);
			        break;
			    }
			}
		}
		catch (CertificateException e){
			// Every catch below ends in Assert.fail, which throws. So the code after the try never
			// runs with ks or certs left unset by an error.
			String errMsg=e.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
		}
		catch (FileNotFoundException e){
			String errMsg="The pkcs12 file could not be located";
			myLog.error(errMsg);
			Assert.fail(errMsg);
		}
		catch (IOException e){
			String errMsg=e.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
		}
		catch (KeyStoreException e){
			String errMsg=e.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
		}
		catch (NoSuchAlgorithmException e){
			String errMsg=e.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
		}
		catch (NoSuchProviderException e){
			String errMsg=e.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
		}
		catch (UnrecoverableKeyException e){
			String errMsg="The key cannot be recovered (password incorrect)";
			myLog.error(errMsg);
			Assert.fail(errMsg);
		}
		boolean retval=true;
		// A chain of any length other than one, including an empty one, goes through
		// validateChain. A single certificate is validated on its own.
		if (certs.length!=1){
			// Verify the chain of certificates
			validationRes=ocspValidator.validateChain(certs);
			// expectedStatus[i] is compared with validationRes[i], so the array must have at least
			// as many entries as the validator returns. Example: new int[]{-1,11,-1} checks three
			// responses, in that order.
			for (int i=0;i < validationRes.length;i++){
				// check result against expected status 
				if (!checkValidationAgainstKey((OCSPValidationResponse)validationRes[i],expectedStatus[i])){
					String errMsg="Certificate validation test failed\n"
									+"The pkcs#12 located at: \n"
									+"    "+localDir+File.separatorChar+p12FileName+"\n";
					myLog.error(errMsg);
					Assert.fail(errMsg);
					retval=false;
				}
			}
		}else{
			// here we have only one certificate to validate. we convert it
			// to a iaik X509Certificate to analyse its IssuerDN
			X509Certificate iaikCert=null;
			ValidationResponse validationResponse=null;
			try{
				// The certificate is re-encoded into the IAIK class only to read its subject and
				// issuer names. Assert.fail throws on failure, so iaikCert is never null below.
				iaikCert=new X509Certificate(certs[0].getEncoded());
			}catch (Exception e){
	    		Assert.fail("Failed to decode certificate");
			}
			// Equal subject and issuer names are taken as self-signed, and such a certificate is
			// passed as its own CA; otherwise no CA is given. Only expectedStatus[0] is used in
			// this branch.
			if (iaikCert.getSubjectDN().toString().equals(iaikCert.getIssuerDN().toString()))
				// cert is self signed, therefore we send it as ca-cert
				validationResponse=ocspValidator.validate(certs[0],certs[0]);
			else
				validationResponse=ocspValidator.validate(certs[0],null);
			// check result against expected status 
			if (!checkValidationAgainstKey((OCSPValidationResponse)validationResponse,expectedStatus[0])){
				String errMsg="Certificate validation test failed\n"
								+"The pkcs#12 located at: \n"
								+"    "+localDir+File.separatorChar+p12FileName+"\n";
				myLog.error(errMsg);
				Assert.fail(errMsg);
				retval=false;
			}
		}
		return retval;
	}	
	
	
	/**
	 * Tests whether a provided validation status equals its expected status
	 * given by the testcase parameters.
	 * 
	 * @param resp
	 * @param expectedStatus - verdict values
	 * @return boolean, true if verdict was same
	 */
	private boolean checkValidationAgainstKey(OCSPValidationResponse resp,int expectedStatus){
		// The status code is checked first. Assert.fail throws, so the false return is never
		// reached and a mismatch ends the test here.
		if (resp.getResponseStatus()!=expectedStatus){
			String errMsg="Expected response status: "+OCSPValidationResponse.getStatusString(expectedStatus)+
						  ", response info: "+resp.getString();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			return false;
		}
		// The two checks below tie the status code to the end-user flag. A code of -1 must come
		// with isEndUserOk() true, and any other code with it false. A response whose flag and
		// status disagree fails even when the status matches.
		if (!resp.isEndUserOk() && expectedStatus == -1){
			// a status of -1 must be matched with an OCSPValidationResponse
			// with state EndUserOk==true 
			Assert.fail("Invalid state of OCSPValidationResponse - End user is not ok but no error indicated in test");
		}
		if (resp.isEndUserOk() && expectedStatus != -1){
			// validation was successful but the test state was a errored response
			Assert.fail("Invalid state of OCSPValidationResponse - End user is ok but error was indicated in test");
		}
		
		myLog.debug("checkValidationAgainstKey succeeded:"+resp.getString());
		return true;
	}
	
	
	/**
	 * Reads a certificate and return it as an cert
	 * 
	 * @param localDir
	 * @param certfilename
	 * @return the X509Certificate as a java.security.cert.Certificate
	 */
	private Certificate loadCertificate(String localDir,String certfilename)throws NBSCoreServerException{
		FileInputStream is=null;
		byte[] encCert=null;

		try{
			is = new FileInputStream(TestUtil.getTestDir(this.getClass().getName())+localDir+File.separator+certfilename);
			// For a local file, available() gives the remaining length, so the whole encoded
			// certificate is read by one read call into a buffer of that size.
			encCert=new byte[is.available()];
			is.read(encCert);
		}catch (IOException ioe){
			throw new NBSCoreServerException(ioe.getMessage());
		}finally{
			// If the stream could not be opened, is is still null. The exception from close is
			// swallowed here, so the original IOException is the one thrown.
			try{is.close();
			}catch(Exception e){}
		}

		Certificate cert=null;
		try{  	
			// The IAIK certificate is returned through its java.security.cert.Certificate
			// supertype, which is what validate takes.
			cert=new X509Certificate(encCert);
		}catch (CertificateException e){
			throw new NBSCoreServerException(e.getMessage());
		}

		return cert;
	}
	
	/**
	 * Tests OCSPValidator initialisation, the initialisation is done from a service "tc_00"
	 */
	public void testInit(){
		// Passes as long as init completes without an NBSCoreServerException.
		boolean retVal=true;
		String serviceName="tc_00";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			// Every test builds its own validator, so no initialised state carries over from one
			// test to the next.
			OCSPValidator ocspValidator = new OCSPValidator();
			retVal &= testInitOCSP(ocspValidator,serviceName);
		}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.toString();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
		}
	}
	
	public void testValidationKeon(){
		boolean retVal=true;
		String serviceName="tc_00";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			retVal &= testInitOCSP(ocspValidator,serviceName);
	   	    // The three entries match the chain length the file is expected to hold. Each -1 means
	   	    // every certificate must come back with the end user ok.
	   	    retVal &= validatePKCS12(ocspValidator,"keys"+File.separator+"keyholder_a",
	   		    	   				 "ocsp.p12",
									 "1234",
									 new int[]{-1,-1,-1});
		}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
		}
	}
	
	/**
	 * Tests verification of good and revoked certificates against OCSP service from smarttrust configured in tc_01
	 */
	public void testValidationSmarttrust(){
		boolean retVal=true;
		String serviceName="tc_01";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_01
			retVal &= testInitOCSP(ocspValidator,serviceName);

	   	    retVal=retVal & testValidateCertificate(ocspValidator,
										   			  "testcerts"
										   			  +File.separator
										   			  +"smarttrust",
										   			  "0.crt",null,
										   			  -1);
	   	    
	   	    retVal=retVal & testValidateCertificate(ocspValidator,
	   	    										"testcerts"
	   	    										+File.separator
	   	    										+"smarttrust",
					   	   	 					"1.crt",null,
					   	   	 					-1);
	   	    
	   	    // The same validator instance is reused for all three certificates, so a service set
	   	    // up once must answer repeated requests.
	   	    retVal=retVal & testValidateCertificate(ocspValidator,
	   	    										"testcerts"
	   	    										+File.separator
	   	    										+"smarttrust",
					   	   	 					"2.crt",null,
					   	   	 					21);
		}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.toString();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
		}
		
			
	}
	
	/**
	 * Tests verification of a revoked, good and unknown certificate against OCSP service from valicert configured in tc_02
	 */
	public void testValidationValicert(){
		boolean retVal=true;
		String serviceName="tc_02";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_02
			retVal &= testInitOCSP(ocspValidator,serviceName);
		  
		    // Test the good certificate issued by the ok certificate authority
	   	    retVal=retVal & testValidateCertificate(ocspValidator,
										   			  "testcerts"
										   			  +File.separator
										   			  +"valicert"
										   			  +File.separator
												      +"pomgranite",
										   			  "good.cer","ca.cer",
										   			  -1);
	   	    
	   	    // Verify a revoked certificate
	   	    retVal=retVal & testValidateCertificate(ocspValidator,
	   	    										"testcerts"
	   	    										+File.separator
	   	    										+"valicert"
	   	    										+File.separator
					   	                            +"pomgranite",
					   	                            "revoked.cer","ca.cer",
					   	   	 					21);
	   	    
   	    
		    // Verify certificate issued by unknown certificate authority
	   	    retVal=retVal & testValidateCertificate(ocspValidator,
					   	 						"testcerts",
					   	 						"unknown.cer","unknown_ca.cer",
					   	 						22);
		}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.toString();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
		}
	}
	
	
	/** Tests verification of a revoked, good and unknown certificate against OCSP service from ahltrust configured in tc_03
	 *  revoked.cer is revoked
	 *  unknown.cer is resolved to unknown from ahl validator
	 *  good.cer is resolved to good from ahl validator
	 */
	public void testValidationAhltrust(){
		boolean retVal=true;
		String serviceName="tc_03";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_03
			retVal &= testInitOCSP(ocspValidator,serviceName);
		  
		    // Test the good certificate issued by the ok certificate authority
	   	    retVal=retVal & testValidateCertificate(ocspValidator,
										   			  "testcerts"
										   			  +File.separator
										   			  +"ahltrust",
										   			  "good.cer",null,
										   			  -1);
	   	    // Verify a revoked certificate
	   	    retVal=retVal & testValidateCertificate(ocspValidator,
	   	    										"testcerts"
	   	    										+File.separator
	   	    										+"ahltrust",
					   	                            "revoked.cer",null,
					   	 						  	21);
	   	    
		    // Verify certificate unknown to the responder
   	        retVal=retVal & testValidateCertificate(ocspValidator,
	   	    										"testcerts"
	   	    										+File.separator
	   	    										+"ahltrust",
				 						  "unknown.cer",null,
				 						  12);
		}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.toString();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
		}
	}
	    
    public void testValidationTC_04(){
    	boolean retVal=true;
    	String serviceName="tc_04";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try{
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_04
			retVal &= testInitOCSP(ocspValidator,serviceName);

   	 		retVal &= testValidateCertificate(ocspValidator,
					"testcerts"+File.separator+"valicert"+File.separator+"pomgranite",
					"good.cer","ca.cer",
					3);
   	 		
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
		}
    }

    public void testValidationTC_05(){
    	boolean retVal=true;
    	String serviceName="tc_05";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_05
			retVal &= testInitOCSP(ocspValidator,serviceName);

	   	 	// good.p12 is expected to hold a two-certificate chain, and both certificates must
	   	 	// report status 3.
	   	 	retVal &= validatePKCS12(ocspValidator,
	   	 							"keys"+File.separator+"valicert"+File.separator+"pomgranite",
	   	 							"good.p12",
	   	 							"Simple1!",
	   	 							new int[]{3,3});
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
    public void testValidationTC_06(){
    	boolean retVal=true;
    	String serviceName="tc_06";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_06
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"valicert"+File.separator+"pomgranite",
	    			"good.cer","ca.cer",
	    			8);
		}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
    public void testValidationTC_07(){
    	boolean retVal=true;
    	String serviceName="tc_07";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_07
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"
					+File.separator
					+"smarttrust",
	    			"0.crt",null,
	    			-1);
		}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
    public void testValidationTC_08(){
    	boolean retVal=true;
    	String serviceName="tc_08";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_08
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"valicert"+File.separator+"pomgranite",
	    			"good.cer","ca.cer",
	    			-1);
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
 
    public void testValidationTC_09(){
    	boolean retVal=true;
    	String serviceName="tc_09";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_09
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"valicert"+File.separator+"pomgranite",
	    			"good.cer","ca.cer",
	    			-1);
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
    public void testValidationTC_10(){
    	boolean retVal=true;
    	String serviceName="tc_10";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_10
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"valicert"+File.separator+"pomgranite",
	    			"good.cer","ca.cer",
	    			-1);
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }

    public void testValidationTC_11(){
    	boolean retVal=true;
    	String serviceName="tc_11";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_11
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"valicert"+File.separator+"pomgranite",
	    			"good.cer","ca.cer",
	    			-1);
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
    public void testValidationTC_12(){
    	boolean retVal=true;
    	String serviceName="tc_12";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_12
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"valicert"+File.separator+"pomgranite",
	    			"good.cer","ca.cer",
	    			10000);
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
    /**
     * This test utilises user certificates and pkcs#12 files
     */
    public void testValidationTC_13(){
    	boolean retVal=true;
    	String serviceName="tc_13";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_13
			retVal &= testInitOCSP(ocspValidator,serviceName);
	    	
	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"cai"+File.separator+"users",
	    			"unsigned_good_user_crt.der",
	    			"unsignedCAcrt.der",
	    			-1);
	    	
	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"cai"+File.separator+"users",
	    			"unsigned_revoked_user_crt.der",
	    			"unsignedCAcrt.der",
	    			21);
	    	
	    	retVal &= validatePKCS12(
	    			ocspValidator,
	    			"keys"+File.separator+"keyholder_b",
	    			"unsigned_good_user.p12",
	    			"secret1",
	    			new int[]{-1,
	    				      14,
	    				      14});
	    	
	    	retVal &= validatePKCS12(
	    			ocspValidator,
	    			"keys"+File.separator+"keyholder_b",
	    			"unsigned_good_revoked.p12",
	    			"secret1",
	    			new int[]{14,
	    				14,
	    				14});
	    	
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
    
    public void testValidationTC_14(){
    	boolean retVal=true;
    	String serviceName="tc_14";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_14
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal &= validatePKCS12(ocspValidator,
	    							 "keys"+File.separator+"keyholder_b",
	    							 "unsigned_good_user.p12",
	    							 "secret1",
	    							 new int[]{-1,
	    									   11,
	    									   -1});
	    	// Only the first position differs from the file above. Together the two calls show
	    	// that revoking the user certificate does not change the results for the rest of the
	    	// chain.
	    	retVal &= validatePKCS12(ocspValidator,
			 				 		 "keys"+File.separator+"keyholder_b",
			 				 		 "unsigned_revoked_user.p12",
			 				 		 "secret1",
			 				 		new int[]{21,
	    									  11,
	    				  					  -1});
			
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }	
	
    public void testValidationTC_15(){
    	boolean retVal=true;
    	String serviceName="tc_15";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_15
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal=retVal & testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"valicert"+File.separator+"pomgranite",
	    			"good.cer","ca.cer",
	    			-1);

	    	// One validator initialised from tc_15 has to answer for certificates from two
	    	// different issuers.
	    	retVal &= testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"ahltrust",
	    			"good.cer",null,
	    			-1);
	    	
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
    public void testValidationTC_16(){
    	boolean retVal=true;
    	String serviceName="tc_16";
    	
    	TestUtil.printTestHeader(myLog,serviceName);
    	try {
	    	OCSPValidator ocspValidator = new OCSPValidator();

		    // Log on to service tc_16
			retVal &= testInitOCSP(ocspValidator,serviceName);

	    	retVal=retVal & testValidateCertificate(
	    			ocspValidator,
	    			"testcerts"+File.separator+"ahltrust",
	    			"good.cer",null,
	    			-1);
	    	
    	}catch (NBSCoreServerException nbscse){
			String errMsg=serviceName+" failed with error : "+nbscse.getMessage();
			myLog.error(errMsg);
			Assert.fail(errMsg);
			retVal &= false;
    	}
    }
    
	/**
	 * The configuration tests pass in two cases. Either validation returns the expected status, or
	 * init or validation throws an OCSPConfigException whose message ends with the text given
	 * below. Any other NBSCoreServerException fails the test.
	 */
	public void testValidationTC_C01(){
		boolean retVal=true;
		String serviceName="tc_C01";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			// Log on to service tc_C01
			retVal=retVal & testInitOCSP(ocspValidator,serviceName);
	
			// if errored state is not found in validator result of following method
			// the test has failed. assert is called
			retVal=retVal & testValidateCertificate(
					ocspValidator,
					"testcerts"
					+File.separator
					+"valicert"
					+File.separator
					+"pomgranite",
					"good.cer","ca.cer",
					-1);
			
		}catch (OCSPConfigException ocpe){
			// This handler sits ahead of the general NBSCoreServerException one, so a
			// configuration error with the expected wording counts as a pass. Matching is on the
			// exact text at the end of the message, so changing the validator's error wording
			// breaks this test.
			if (!ocpe.getMessage().endsWith(", is the specified password correct?")){
				retVal &= false; // reset retVal state
			}
		}catch(NBSCoreServerException nbse){
			retVal &= false; // reset retVal state			
		}
		
		// An assertion failure inside testValidateCertificate is an Error, not an Exception, so
		// none of the handlers above catch it and it fails the test before this point. This check
		// only covers exceptions that were caught.
		if (!retVal){
			String errMsg=serviceName+" failed";
			myLog.error(errMsg);
			Assert.fail(errMsg);			
		}
	}
	
	public void testValidationTC_C02(){
		boolean retVal=true;
		String serviceName="tc_c02";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			// Log on to service tc_c02
			retVal=retVal & testInitOCSP(ocspValidator,serviceName);
	
			// if errored state is not found in validator result of following method
			// the test has failed. assert is called
			retVal=retVal & testValidateCertificate(
					ocspValidator,
					"testcerts"
					+File.separator
					+"valicert"
					+File.separator
					+"pomgranite",
					"good.cer","ca.cer",
					-1);

		}catch (OCSPConfigException ocpe){
			if (!ocpe.getMessage().endsWith(", is the specified password correct?")){
				retVal &= false; // reset retVal state
			}
		}catch(NBSCoreServerException nbse){
			retVal &= false; // reset retVal state			
		}
		
		if (!retVal){
			String errMsg=serviceName+" failed";
			myLog.error(errMsg);
			Assert.fail(errMsg);			
		}
	}
	
	public void testValidationTC_C03(){
		boolean retVal=true;
		String serviceName="tc_c03";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			// Log on to service tc_c03
			retVal=retVal & testInitOCSP(ocspValidator,serviceName);
	
			// if errored state is not found in validator result of following method
			// the test has failed. assert is called
			retVal=retVal & testValidateCertificate(
					ocspValidator,
					"testcerts"
					+File.separator
					+"valicert"
					+File.separator
					+"pomgranite",
					"good.cer","ca.cer",
					3);

		}catch (Exception e){
			// Every Exception is caught here, so any configuration error fails this test. Only a
			// response with status 3 lets it pass.
			retVal &= false; // reset retVal state
		}
		
		if (!retVal){
			String errMsg=serviceName+" failed";
			myLog.error(errMsg);
			Assert.fail(errMsg);			
		}
	}
	
	public void testValidationTC_C04(){
		boolean retVal=true;
		String serviceName="tc_c04";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			// Log on to service tc_c04
			retVal=retVal & testInitOCSP(ocspValidator,serviceName);
	
			// if errored state is not found in validator result of following method
			// the test has failed. assert is called
			retVal=retVal & testValidateCertificate(
					ocspValidator,
					"testcerts"
					+File.separator
					+"valicert"
					+File.separator
					+"pomgranite",
					"good.cer","ca.cer",
					-1);
			
		}catch (OCSPConfigException ocpe){
			// This is the wording a missing file produces on Windows. On other platforms the
			// message ends differently and the test fails there.
			if (!ocpe.getMessage().endsWith("(The system cannot find the file specified)")){
				retVal &= false; // reset retVal state
			}
		}catch(NBSCoreServerException nbse){
			retVal &= false; // reset retVal state			
		}
		
		if (!retVal){
			String errMsg=serviceName+" failed";
			myLog.error(errMsg);
			Assert.fail(errMsg);			
		}
	}
		
	public void testValidationTC_C05(){
		boolean retVal=true;
		String serviceName="tc_c05";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			// Log on to service tc_c05
			retVal=retVal & testInitOCSP(ocspValidator,serviceName);
	
			// if errored state is not found in validator result of following method
			// the test has failed. assert is called
			retVal=retVal & testValidateCertificate(
					ocspValidator,
					"testcerts"
					+File.separator
					+"valicert"
					+File.separator
					+"pomgranite",
					"good.cer","ca.cer",
					-1);
			
		}catch (OCSPConfigException ocpe){
			if (!ocpe.getMessage().endsWith("Invalid type not found")){
				retVal &= false; // reset retVal state
			}
		}catch(NBSCoreServerException nbse){
			retVal &= false; // reset retVal state			
		}
		
		if (!retVal){
			String errMsg=serviceName+" failed";
			myLog.error(errMsg);
			Assert.fail(errMsg);			
		}
	}
	
	public void testValidationTC_C06(){
		boolean retVal=true;
		String serviceName="tc_c06";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			// Log on to service tc_c06
			retVal=retVal & testInitOCSP(ocspValidator,serviceName);
	
			// if errored state is not found in validator result of following method
			// the test has failed. assert is called
			retVal=retVal & testValidateCertificate(
					ocspValidator,
					"testcerts"
					+File.separator
					+"valicert"
					+File.separator
					+"pomgranite",
					"good.cer","ca.cer",
					-1);
			
		}catch (OCSPConfigException ocpe){
			if (!ocpe.getMessage().endsWith("Invalid provider")){
				retVal &= false; // reset retVal state
			}
		}catch(NBSCoreServerException nbse){
			retVal &= false; // reset retVal state			
		}
		
		if (!retVal){
			String errMsg=serviceName+" failed";
			myLog.error(errMsg);
			Assert.fail(errMsg);			
		}
	}
	
	public void testValidationTC_C07(){
		boolean retVal=true;
		String serviceName="tc_c07";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			// Log on to service tc_c07
			retVal=retVal & testInitOCSP(ocspValidator,serviceName);
	
			// if errored state is not found in validator result of following method
			// the test has failed. assert is called
			retVal=retVal & testValidateCertificate(
					ocspValidator,
					"testcerts"
					+File.separator
					+"valicert"
					+File.separator
					+"pomgranite",
					"good.cer","ca.cer",
					-1);
			
		}catch (OCSPConfigException ocpe){
			if (!ocpe.getMessage().endsWith("key store must be specified when signing is enabled.")){
				retVal &= false; // reset retVal state
			}
		}catch(NBSCoreServerException nbse){
			retVal &= false; // reset retVal state			
		}
		
		if (!retVal){
			String errMsg=serviceName+" failed";
			myLog.error(errMsg);
			Assert.fail(errMsg);			
		}
	}
	
	public void testValidationTC_C08(){
		boolean retVal=true;
		String serviceName="tc_c08";
		
		TestUtil.printTestHeader(myLog,serviceName);
		try{
			OCSPValidator ocspValidator = new OCSPValidator();
			// Log on to service tc_c08
			retVal=retVal & testInitOCSP(ocspValidator,serviceName);
	
			// if errored state is not found in validator result of following method
			// the test has failed. assert is called
			retVal=retVal & testValidateCertificate(
					ocspValidator,
					"testcerts"
					+File.separator
					+"valicert"
					+File.separator
					+"pomgranite",
					"good.cer","ca.cer",
					22);
			
		}catch (OCSPConfigException ocpe){
			// The expected wording is the same as for tc_c07. This test also passes if init
			// succeeds and validation reports status 22.
			if (!ocpe.getMessage().endsWith("key store must be specified when signing is enabled.")){
				retVal &= false; // reset retVal state
			}
		}catch(NBSCoreServerException nbse){
			retVal &= false; // reset retVal state			
		}
		
		if (!retVal){
			String errMsg=serviceName+" failed";
			myLog.error(errMsg);
			Assert.fail(errMsg);			
		}
	}

}
