package se.jalrelin.nbs.server.validation;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Properties;

import iaik.security.provider.IAIK;
import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.AuthenticationResponse;
import se.jalrelin.nbs.sdk.NBSAuthResult;
import se.jalrelin.nbs.sdk.NBSException;
import se.jalrelin.nbs.sdk.NBSMessage;
import se.jalrelin.nbs.sdk.NBSServer;
import se.jalrelin.nbs.sdk.NBSSignResult;
import se.jalrelin.test.TestClient;
import se.jalrelin.test.TestPki;
import se.jalrelin.test.TestServer;

/**
 * Authentication and signing through the SDK and the real server, with the chain checked against
 * trusted.store and the certificate checked by an `openssl ocsp` responder (the shipped service
 * configuration, with the test CA in its trusted store).
 */
public class AuthenticationSignatureTest extends TestCase {
	private static TestPki ourPki;
	private static TestServer ourServer;
	private static TestClient ourGood;
	private static TestClient ourRevoked;
	private static TestClient ourUntrusted;

	/** Starts the responder and the server once for all tests of the class. */
	public static Test suite() {
		return new TestSetup(new TestSuite(AuthenticationSignatureTest.class)) {
			protected void setUp() throws Exception {
				File dir = Files.createTempDirectory("nbsauth").toFile();
				ourPki = new TestPki(new File(dir, "pki"));
				KeyPair good = TestPki.newKeys(), revoked = TestPki.newKeys(), eve = TestPki.newKeys(), other = TestPki.newKeys();
				ourGood = client(good, ourPki.issueUser("Alice Good", good, false));
				ourRevoked = client(revoked, ourPki.issueUser("Bob Revoked", revoked, true));
				X509Certificate otherCa = ourPki.issue("CN=Other CA" + TestPki.DN_BASE, other, null, null, true, false, false);
				ourUntrusted = client(eve, ourPki.issue("CN=Eve Untrusted" + TestPki.DN_BASE, eve, other, otherCa, false, false, false));
				ourPki.startOcsp();
				// The shipped configuration, with the test CA put in its trusted store.
				ourServer = new TestServer(new File(dir, "server"), null);
				File trusted = new File(ourServer.getServiceFile().getParentFile(), "trusted");
				trusted.mkdirs();
				TestPki.writePem(new File(trusted, "testca.crt"), ourPki.myCaCert);
				try {
					ourServer.start();
				} catch (Exception e) {
					tearDown();
					throw e;
				}
			}

			protected void tearDown() throws Exception {
				ourPki.stop();
				ourServer.stop();
			}
		};
	}

	private static TestClient client(KeyPair keys, X509Certificate cert) {
		return new TestClient(keys.getPrivate(), new X509Certificate[] {cert});
	}

	private void assertRefused(int code, NBSServer sdk, NBSMessage answer) {
		try {
			sdk.handleMessage(answer);
			fail("accepted, expected " + code);
		} catch (NBSException e) {
			assertEquals(e.getMessage(), code, e.getCode());
		}
	}

	public void testAuthentication() throws Exception {
		NBSServer sdk = ourServer.sdk(null, null);
		NBSAuthResult result = (NBSAuthResult) sdk.handleMessage(ourGood.authenticate(sdk.doAuthenticate()));
		assertEquals("Alice Good", result.getSubjectAttributeValue("CN"));
		assertNotNull(result.getSubjectAttributeValue("serialNumber"));
		// Only the attributes of authentication.parsecert.subject are returned.
		assertNull(result.getSubjectAttributeValue("O"));
		assertEquals(ourGood.getCertificate(), result.getCertificate());
	}

	public void testSigning() throws Exception {
		NBSServer sdk = ourServer.sdk(null, null);
		String text = "I agree to pay 100 kr. Åäö.";
		NBSSignResult result = (NBSSignResult) sdk.handleMessage(ourGood.sign(sdk.doSign(text), null, false));
		assertEquals(ourGood.getCertificate(), result.getCertificate());
		org.bouncycastle.cms.CMSSignedData signed = new org.bouncycastle.cms.CMSSignedData(result.getSignedData().getEncoded());
		assertEquals(text, new String((byte[]) signed.getSignedContent().getContent(), "UTF-8"));
	}

	public void testRefusals() throws Exception {
		NBSServer sdk = ourServer.sdk(null, null);
		// A revoked certificate, by the OCSP responder.
		assertRefused(207, sdk, ourRevoked.authenticate(sdk.doAuthenticate()));
		assertRefused(207, sdk, ourRevoked.sign(sdk.doSign("text"), null, false));
		// A certificate whose issuer is not in trusted.store.
		assertRefused(209, sdk, ourUntrusted.authenticate(sdk.doAuthenticate()));
		// Another challenge or another text than the server sent.
		sdk.doAuthenticate();
		assertRefused(210, sdk, TestClient.message(new AuthenticationResponse(ourGood.sign(new byte[64]))));
		assertRefused(210, sdk, ourGood.sign(sdk.doSign("text"), "other text", false));
		// Nothing to sign.
		try {
			sdk.doSign("");
			fail();
		} catch (NBSException e) {
			assertEquals(103, e.getCode());
		}
	}

	/**
	 * A responder of ocsp.responders.N that signs with the CA's own key and names itself by key
	 * hash; the responder's store lacks the CA, so only being the issuer makes it trusted.
	 */
	public void testResponderIsTheCa() throws Exception {
		IAIK.addAsProvider();
		TestPki.writePem(new File(ourPki.myDir, "ca.key"), ourPki.myCaKeys.getPrivate());
		File empty = new File(ourPki.myDir, "empty");
		empty.mkdirs();
		int port = TestPki.freePort();
		Process ocsp = ourPki.startOcsp(port, "ca", new String[] {"-resp_key_id"});
		try {
			CanonicProperties p = new CanonicProperties();
			p.setProperty("trusted.store", empty.getPath());
			p.setProperty("ocsp.validationOrder", "LIST_ONLY");
			p.setProperty("ocsp.responders.1.uri", "http://127.0.0.1:" + port + "/");
			p.setProperty("ocsp.responders.1.signRequest", "false");
			OCSPValidator v = new OCSPValidator();
			v.init(p);
			assertTrue(v.validate(ourGood.getCertificate(), ourPki.myCaCert).isEndUserOk());
			assertFalse(v.validate(ourRevoked.getCertificate(), ourPki.myCaCert).isEndUserOk());
		} finally {
			ocsp.destroy();
		}
	}

	/** With the first of two configured servers down, every call goes through the second. */
	public void testFailover() throws Exception {
		String[] atStartup = {"true", "false"};
		for (int i = 0; i < atStartup.length; i++) {
			Properties p = new Properties();
			p.setProperty("server.host.1", "127.0.0.1");
			p.setProperty("server.port.1", "" + TestPki.freePort());
			p.setProperty("server.host.2", "127.0.0.1");
			p.setProperty("server.port.2", "" + ourServer.myPort);
			p.setProperty("server.connectatstartup", atStartup[i]);
			NBSServer sdk = ourServer.sdk(null, p);
			for (int j = 0; j < 3; j++) {
				NBSAuthResult result = (NBSAuthResult) sdk.handleMessage(ourGood.authenticate(sdk.doAuthenticate()));
				assertEquals("Alice Good", result.getSubjectAttributeValue("CN"));
			}
		}
	}
}
