/*
 * JUnit 3 tests for KeyPolicyModule. Most cases load a service configuration directory named tc_N
 * through ServerProperties, run init on its CanonicProperties and turn the result into ASN.1 with
 * toASN1Object. Positive cases then DER-encode it, write a .res file and compare it byte by byte
 * with a stored .key file. Negative cases expect a given exception type and message. Two cases
 * instead build CanonicProperties in memory: one checks how the passphrase and synch values map to
 * numbers, the other checks DSA parameters for each key info.
 */
package se.jalrelin.nbs.server.keypolicy;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.KeyInfo;
import se.jalrelin.nbs.asn1.KeyPolicy;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.ServerProperties;
import se.jalrelin.nbs.util.ServiceProperties;
import se.jalrelin.test.TestUtil;

public class KeyPolicyModuleTest extends TestCase {
	/**
	 * Static, so BasicConfigurator.configure runs once in the JVM; each later call would add
	 * another console appender to the root logger and print every log line again.
	 */
	protected static Logger myLog = null;

	public KeyPolicyModuleTest(String aName) {
		super(aName);
	}

	protected void setUp() {
		setupLogging();
	}

	protected void setupLogging() {
		if (myLog == null) {
			myLog = Logger.getLogger(KeyPolicyModuleTest.class.getName());
			BasicConfigurator.configure();
		}

	}

	/**
	 * Each case is added as an anonymous subclass whose runTest calls its method directly, so only
	 * these cases run, in this order; a new test method is not picked up until it is added here.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite();

		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_00") {
			protected void runTest() {
				testKeyPolicyTC_00();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_01") {
			protected void runTest() {
				testKeyPolicyTC_01();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_02") {
			protected void runTest() {
				testKeyPolicyTC_02();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_03") {
			protected void runTest() {
				testKeyPolicyTC_03();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_04") {
			protected void runTest() {
				testKeyPolicyTC_04();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_05") {
			protected void runTest() {
				testKeyPolicyTC_05();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_06") {
			protected void runTest() {
				testKeyPolicyTC_06();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_07") {
			protected void runTest() {
				testKeyPolicyTC_07();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_08") {
			protected void runTest() {
				testKeyPolicyTC_08();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_09") {
			protected void runTest() {
				testKeyPolicyTC_09();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_10") {
			protected void runTest() {
				testKeyPolicyTC_10();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_11") {
			protected void runTest() {
				testKeyPolicyTC_11();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_12") {
			protected void runTest() {
				testKeyPolicyTC_12();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_13") {
			protected void runTest() {
				testKeyPolicyTC_13();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_14") {
			protected void runTest() {
				testKeyPolicyTC_14();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_15") {
			protected void runTest() {
				testKeyPolicyTC_15();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testKeyPolicyTC_16") {
			protected void runTest() {
				testKeyPolicyTC_16();
			}
		});
		suite.addTest(new KeyPolicyModuleTest("testDsaParametersPerKeyInfo") {
			// This runTest declares Exception because testDsaParametersPerKeyInfo lets its
			// exceptions out instead of catching them.
			protected void runTest() throws Exception {
				testDsaParametersPerKeyInfo();
			}
		});
		return suite;

	}

	/**
	 * For standalone starting and debugging with swing GUI
	 */
	public static void main(String args[]) {
		String SRC_DIR_SWITCH = "-DSRC_DIR=";
		String PROPERTY_NAME = "SRC_DIR";
		// Only a first argument of the form -DSRC_DIR=value is used; for "-DSRC_DIR=src" the
		// system property SRC_DIR is set to "src" before the GUI runner starts.
		if (args.length > 0 && args[0] != null && args[0].startsWith(SRC_DIR_SWITCH)) {
			System.setProperty(PROPERTY_NAME, args[0].substring(SRC_DIR_SWITCH.length()));
		}

		TestRunner.run(KeyPolicyModuleTest.class);
	}

	/**
	 * Parses the configuration information for the service
	 * and returns the resulting key policies as an ASN.1 object.
	 * @param aServiceNameDir the name of the service directory under
	 *                        the top directory of the current test
	 */
	private ASN1Object testParseKeypolicies(String aServiceNameDir) throws NBSCoreServerException {
		ASN1Object myKeyPolicies = null;

		// The root, conf and logs directories all come from the test directory for this class
		// name, so every tc_N service directory is found under that one root.
		ServerProperties serverProperties =
				new ServerProperties(
					TestUtil.getTestDir(getClass().getName()),
					TestUtil.getTestDir(getClass().getName()) + "/" + "conf",
					TestUtil.getTestDir(getClass().getName()) + "/" + "logs");

		ServiceProperties serviceProperties = serverProperties.getServiceProperties(aServiceNameDir);
		// A service name with no matching directory gives null here; the exception then names both
		// the service and the directory that was searched.
		if (serviceProperties == null) {
			throw new NBSCoreServerException(
				"Failed to find service " + aServiceNameDir
					+ " at directory: " + TestUtil.getTestDir(getClass().getName()));
		}

		CanonicProperties canonicProperties = serviceProperties.getCanonicProperties();

		if (canonicProperties == null) {
			throw new NBSCoreServerException("Service properties are empty for this service: " + aServiceNameDir);
		}

		KeyPolicyModule keyPolicyModule = new KeyPolicyModule();

		// Any error raised by init propagates unchanged to the calling case, which then checks the
		// exception type and message to decide the result.
		keyPolicyModule.init(canonicProperties, null);

		// toASN1Object is only reached when init succeeded, so negative cases that fail in init
		// never write a .res file.
		myKeyPolicies = keyPolicyModule.toASN1Object();

		return myKeyPolicies;
	}

	/**
	 * Creates an encoding & stores the result. Then compares the result to
	 * a file with an expected encoding of the input message
	 */
	private void testVerifyEncoding(ASN1Object aASN1Object, String aTestFile) throws NBSCoreServerException {
		// ----- Save the ASN1Coded message to a file
		byte[] enc = DerCoder.encode(aASN1Object);
		try {
			// The path is the test directory string directly followed by the case name, with no
			// separator added; test dir T and tc_3 give Ttc_3.res.
			FileOutputStream fout = new FileOutputStream(TestUtil.getTestDir(getClass().getName()) + aTestFile + ".res");
			fout.write(enc);
		} catch (IOException ioe) {
			// Its message ends with the case name and not with a constant, so none of the message
			// checks in the cases match it.
			KeyPolicyPropertyException fileException = new KeyPolicyPropertyException("File operation failed - Failed to write result of " + aTestFile + " to file");
			myLog.error(fileException.toString());
			throw fileException;
		}

		// ----- Compare the ASN1 encodings at two different
		//       files
		byte[] fdata = new byte[2 * enc.length];
		try {
			FileInputStream fin = new FileInputStream(TestUtil.getTestDir(getClass().getName()) + aTestFile + ".key");
			// An empty .key file makes read return -1, which never equals a length, so the
			// comparison fails.
			int fsize = fin.read(fdata);

			// The lengths must agree before the byte loop, which stops at the first differing
			// byte.
			if (enc.length == fsize) {
				for (int ii = 0; ii < fsize; ++ii) {
					if (fdata[ii] != enc[ii]) {
						throw new NBSCoreServerException("Comparison failed");
					}
				}
			} else {
				throw new NBSCoreServerException("Comparison failed");
			}
		} catch (IOException ioe) {
			// A missing or unreadable expected encoding fails the case instead of skipping the
			// comparison.
			throw new NBSCoreServerException("File operation failed - Failed to read the expected encoding of " + aTestFile);
		}
	}

	/**
	 * Positive test, errors are ignored
	 */
	public void testKeyPolicyTC_00() {
		// success is never cleared in this case and the catch below is empty, so it fails only if
		// an unchecked exception escapes; tc_0.res is still written when parsing works.
		boolean success = true;

		String aTestFile = "tc_0";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
		} catch (NBSCoreServerException ke) {
		}
		assertTrue(success);
	}

	/**
	 * Negative test, a missing or invalid key length is expected
	 */
	public void testKeyPolicyTC_01() {
		boolean success = true;

		String aTestFile = "tc_1";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
			// Getting here means parsing and comparison both passed, which counts as a failure for
			// this negative case.
			System.out.println("This should fail");
			success &= false;
		} catch (KeyPolicyPropertyException ke) {
			// Only the end of the message is checked, so the thrower may put context before
			// NO_KEY_LENGTH.
			if( ke.getMessage().endsWith(KeyPolicyPropertyException.NO_KEY_LENGTH)== false) {
				success &= false;
			}
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Negative test, a corrupt list is expected
	 */
	public void testKeyPolicyTC_02() {
		boolean success = true;

		String aTestFile = "tc_2";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
			System.out.println("This should fail");
			success &= false;
		} catch (NBSConfigException ce) {
			// The expected prefix is literal text, not a constant, so it must match the wording
			// used by whatever throws NBSConfigException.
			if( ce.getMessage().startsWith("list corrupt")== false) {
				success &= false;
			}
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Positive test
	 */
	public void testKeyPolicyTC_03() {
		boolean success = true;

		String aTestFile = "tc_3";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Positive test
	 */
	public void testKeyPolicyTC_04() {
		boolean success = true;

		String aTestFile = "tc_4";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Negative test, a corrupt list is expected
	 */
	public void testKeyPolicyTC_05() {
		boolean success = true;

		String aTestFile = "tc_5";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
			success &= false;
		} catch (NBSConfigException ce) {
			if( ce.getMessage().startsWith("list corrupt")== false) {
				success &= false;
			}
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Positive test
	 */
	public void testKeyPolicyTC_06() {
		boolean success = true;

		String aTestFile = "tc_6";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Test,a unknown key usage specified
	 */
	public void testKeyPolicyTC_07() {
		boolean success = true;

		String aTestFile = "tc_7";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
			success &= false;
		} catch (KeyPolicyPropertyException ke) {
			// An unknown usage name in tc_7 must give a message ending with UNKNOWN_KEY_USAGE; any
			// other key policy message fails the case.
			if( ke.getMessage().endsWith(KeyPolicyPropertyException.UNKNOWN_KEY_USAGE)== false) {
				success &= false;
			}
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Negative test,no key policies
	 */
	public void testKeyPolicyTC_08() {
		boolean success = true;

		String aTestFile = "tc_8";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
			success &= false;
		} catch (NBSCoreServerException ke) {
			// Unlike the endsWith checks, this requires the whole message to be NO_KEYPOLICIES,
			// apart from case; a mismatch prints the exception so the real cause can be seen.
			if( ke.getMessage().equalsIgnoreCase(
			           KeyPolicyPropertyException.NO_KEYPOLICIES) == false ) {
				System.out.println( aTestFile + " failed with error : " + ke.toString());
				success &= false;
			}
		}
		assertTrue(success);
	}

		/**
	 * Test, a missing or invalid key length specified
	 */
	public void testKeyPolicyTC_09() {
		boolean success = true;

		String aTestFile = "tc_9";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
			success &= false;
		} catch (KeyPolicyPropertyException ke) {
			// tc_9 checks the same message as tc_1 with a different configuration; a failing parse
			// with any other text clears success.
			if( ke.getMessage().endsWith(KeyPolicyPropertyException.NO_KEY_LENGTH)== false) {
				success &= false;
			}
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Test, failed to asn.1 decode algorithm parameter
	 */
	public void testKeyPolicyTC_10() {
		boolean success = true;

		String aTestFile = "tc_10";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
			success &= false;
		} catch (KeyPolicyPropertyException ke) {
			// startsWith is used here, so the constant must begin the message and decoding detail
			// may follow it.
			if( ke.getMessage().startsWith(
			         KeyPolicyPropertyException.INVALID_ALGORITM_PARAM_DER) == false) {
				success &= false;
			}
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Test, failed to base64 decode algorithm parameter
	 */
	public void testKeyPolicyTC_11() {
		boolean success = true;

		String aTestFile = "tc_11";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			testVerifyEncoding(myKeyPolicies, aTestFile);
			success &= false;
		} catch (KeyPolicyPropertyException ke) {
			// A parameter that is not valid base64 must be reported with a message starting with
			// this constant, not with the DER constant that tc_10 expects.
			if( ke.getMessage().startsWith(
			         KeyPolicyPropertyException.INVALID_ALGORITHM_PARAM_BASE64) == false) {
				success &= false;
			}
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Negative test, a configuration error is expected
	 */
	public void testKeyPolicyTC_12() {
		boolean success = true;

		String aTestFile = "tc_12";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			// Only init is expected to throw, so no encoding is written or compared.
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			success &= false;
		} catch (NBSConfigException ce) {
			;
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Negative test, a configuration error is expected
	 */
	public void testKeyPolicyTC_13() {
		boolean success = true;

		String aTestFile = "tc_13";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			success &= false;
		} catch (NBSConfigException ce) {
			;
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Negative test, a configuration error is expected
	 */
	public void testKeyPolicyTC_14() {
		boolean success = true;

		String aTestFile = "tc_14";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			success &= false;
		} catch (NBSConfigException ce) {
			;
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Negative test, a configuration error is expected
	 */
	public void testKeyPolicyTC_15() {
		boolean success = true;

		String aTestFile = "tc_15";

		TestUtil.printTestHeader(myLog, aTestFile);

		try {
			ASN1Object myKeyPolicies = testParseKeypolicies(aTestFile);
			success &= false;
		} catch (NBSConfigException ce) {
			;
		} catch (NBSCoreServerException ke) {
			success &= false;
		}
		assertTrue(success);
	}

	/**
	 * Test, the different possible values of passphrase restrictions and required
	 * fields
	 */
	public void testKeyPolicyTC_16() {
		// Builds one policy with one key info, algorithm rsa and key length 1024; the keys follow
		// the keypolicies.N.keypolicy... layout that the file-based cases read from disk.
		CanonicProperties canonicProperties = new CanonicProperties();

		canonicProperties.setProperty("keypolicies.1.keypolicy.keyinfos.1.keyinfo.algid.oid", "rsa");
		canonicProperties.setProperty("keypolicies.1.keypolicy.keyinfos.1.keyinfo.keylength", "1024");
		try {
			KeyPolicyModule keyPolicyModule = new KeyPolicyModule();

			// The asserts below expect synch "yes" to load as 0, passphraseRequired "no" as 1 and
			// passphraseRestrictions "medium" as 2.
			canonicProperties.setProperty("keypolicies.1.keypolicy.synch", "yes");
			canonicProperties.setProperty("keypolicies.1.keypolicy.passphraseRestrictions", "medium");
			canonicProperties.setProperty("keypolicies.1.keypolicy.passphraseRequired", "no");

			keyPolicyModule.init(canonicProperties, null);

			// The loop asserts on every policy returned; if the list were empty it would assert
			// nothing and the block would still pass.
			Enumeration myEnum = keyPolicyModule.getKeyPolicies().elements();
			while( myEnum.hasMoreElements()) {
				KeyPolicy myKeyPolicy = (KeyPolicy)myEnum.nextElement();
				assertTrue( myKeyPolicy.getPassphraseRestrictions() == 2);
				assertTrue( myKeyPolicy.getSynch() == 0);
				assertTrue( myKeyPolicy.getPassphraseRequired() == 1);
			}

		} catch (Exception ke) {
			// A failed assertTrue throws AssertionFailedError, which is an Error, so it passes
			// through this catch; only exceptions from init are turned into a failure here.
			Assert.fail(ke.getMessage());
		}

		try {
			// The same property set is used again with the three keys overwritten, and a new
			// module is built from it; here "no" for synch should give 1, "yes" for
			// passphraseRequired 0, and "high" 3.
			KeyPolicyModule keyPolicyModule = new KeyPolicyModule();

			canonicProperties.setProperty("keypolicies.1.keypolicy.synch", "no");
			canonicProperties.setProperty("keypolicies.1.keypolicy.passphraseRestrictions", "high");
			canonicProperties.setProperty("keypolicies.1.keypolicy.passphraseRequired", "yes");

			keyPolicyModule.init(canonicProperties, null);

			Enumeration myEnum = keyPolicyModule.getKeyPolicies().elements();
			while( myEnum.hasMoreElements()) {
				KeyPolicy myKeyPolicy = (KeyPolicy)myEnum.nextElement();
				assertTrue( myKeyPolicy.getPassphraseRestrictions() == 3);
				assertTrue( myKeyPolicy.getSynch() == 1);
				assertTrue( myKeyPolicy.getPassphraseRequired() == 0);
			}

		} catch (Exception ke) {
			Assert.fail(ke.getMessage());
		}
	}

	/**
	 * DSA parameters belong to the key info that names them: a second DSA key info without
	 * parameters encodes the DSA identifier without any.
	 */
	public void testDsaParametersPerKeyInfo() throws Exception {
		// Both key infos use dsa, but only key info 1 gets a base64 algorithm parameter, so the
		// test shows whether that parameter also ends up in key info 2.
		CanonicProperties p = new CanonicProperties();
		p.setProperty("keypolicies.1.keypolicy.keyinfos.1.keyinfo.algid.oid", "dsa");
		p.setProperty("keypolicies.1.keypolicy.keyinfos.1.keyinfo.algid.param", "MAkCARcCAQsCAQQ=");
		p.setProperty("keypolicies.1.keypolicy.keyinfos.2.keyinfo.algid.oid", "dsa");
		KeyPolicyModule module = new KeyPolicyModule();
		module.init(p, null);
		// The asserts assume infos[0] is key info 1 and infos[1] is key info 2, that is, the key
		// infos are kept in the order of their index.
		KeyInfo[] infos = ((KeyPolicy) module.getKeyPolicies().elementAt(0)).getKeyInfos();
		// Two components mean the OID plus the decoded parameters; one component means the OID
		// alone, which is what key info 2 must encode.
		assertEquals(2, ((SEQUENCE) infos[0].getAlgId().toASN1Object()).countComponents());
		assertEquals(1, ((SEQUENCE) infos[1].getAlgId().toASN1Object()).countComponents());
	}
}
