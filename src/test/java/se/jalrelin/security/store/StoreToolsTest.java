package se.jalrelin.security.store;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import junit.framework.TestCase;
import se.jalrelin.security.BlueiceProvider;
import se.jalrelin.test.TestPki;
import se.jalrelin.test.TestServer;

/**
 * The key store tools as the README runs them: PKCS12KeyStore on an openssl PKCS#12 file, the
 * X509CertificateStore store file, and BlueiceProvider's DirectoryKeyStore.
 */
public class StoreToolsTest extends TestCase {
	private static final String P12 = "se.jalrelin.security.store.PKCS12KeyStore";
	private static final String STORE = "se.jalrelin.security.store.X509CertificateStore";
	private static TestPki myPki;
	private static X509Certificate myUser;
	private static File myP12;

	/** One PKI for the class: a CA, a user certificate and an openssl PKCS#12 file of the user. */
	protected void setUp() throws Exception {
		if (myPki != null) {
			return;
		}
		myPki = new TestPki(Files.createTempDirectory("store").toFile());
		KeyPair keys = TestPki.newKeys();
		myUser = myPki.issueUser("alice", keys, false);
		TestPki.writePem(new File(myPki.myDir, "alice.crt"), myUser);
		TestPki.writePem(new File(myPki.myDir, "alice.key"), keys.getPrivate());
		myP12 = new File(myPki.myDir, "alice.p12");
		Process p = new ProcessBuilder("openssl", "pkcs12", "-export", "-in", "alice.crt", "-inkey", "alice.key", "-certfile",
				"ca.crt", "-out", myP12.getName(), "-passout", "pass:secret").directory(myPki.myDir).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	private String path(String name) {
		return new File(myPki.myDir, name).getPath();
	}

	public void testPkcs12KeyStoreListsKeyAndSortedChain() throws Exception {
		String out = TestServer.runMain(P12, new String[] {myP12.getPath(), "secret", "secret"});
		assertTrue(out, out.startsWith("KeyEntry \"alice\" {\n\tKey: sun.security.rsa.RSAPrivateCrtKey"));
		int user = out.indexOf("CN=alice\n");
		int second = out.indexOf("Cert #1: ");
		assertTrue(out, user > 0 && user < second && out.indexOf("Subject: C=SE, O=Test, CN=Test CA") > second);
	}

	public void testCertificateStoreAddAndVerify() throws Exception {
		String store = path("trusted.store");
		TestServer.runMain(STORE, new String[] {"add", store, path("ca.crt")});
		String out = TestServer.runMain(STORE, new String[] {"verify", store, path("alice.crt")});
		assertTrue(out, out.startsWith("Store verified: true\nIssuer is: "));
		assertTrue(out, out.indexOf("Subject: C=SE, O=Test, CN=Test CA") > 0);
		// TestPki's certificates are the JDK's, not IAIK ones: a store of them sorts, verifies and saves.
		X509Certificate[] sorted = X509CertificateStore.sortChain(new X509Certificate[] {myPki.myCaCert, myUser});
		assertEquals(myUser, sorted[0]);
		assertEquals(myPki.myCaCert, sorted[1]);
		X509CertificateStore jdk = new X509CertificateStore();
		jdk.add(myUser);
		jdk.add(myPki.myCaCert);
		assertTrue(jdk.verifyStore());
		jdk.saveToFile(new java.io.ByteArrayOutputStream());
	}

	public void testDirectoryKeyStoreBuildsChainsByIssuer() throws Exception {
		File dir = new File(myPki.myDir, "certs");
		dir.mkdir();
		Files.copy(new File(myPki.myDir, "ca.crt").toPath(), new File(dir, "ca.crt").toPath());
		FileOutputStream der = new FileOutputStream(new File(dir, "alice.cer"));
		der.write(myUser.getEncoded());
		der.close();
		KeyStore ks = KeyStore.getInstance("DirectoryKeyStore", new BlueiceProvider());
		ks.load(new java.io.ByteArrayInputStream(dir.getPath().getBytes("UTF8")), null);
		assertEquals(2, ks.size());
		assertTrue(ks.isCertificateEntry("alice"));
		Certificate[] chain = ks.getCertificateChain("alice");
		assertEquals(2, chain.length);
		assertEquals(myUser, chain[0]);
		assertEquals(myPki.myCaCert, chain[1]);
		assertNull(ks.getCertificate("bob"));
		assertNull(ks.getCertificateChain("bob"));
		assertNull(ks.getCreationDate("bob"));
	}

	public void testErrors() throws Exception {
		// A wrong store password fails the integrity check; a wrong key password fails on the key.
		try {
			TestServer.runMain(P12, new String[] {myP12.getPath(), "secret", "wrong"});
			fail();
		} catch (java.io.IOException e) {
			assertEquals("PKCS error: Integrity validation failed", e.getMessage());
		}
		try {
			TestServer.runMain(P12, new String[] {myP12.getPath(), "wrong", "secret"});
			fail();
		} catch (java.security.UnrecoverableKeyException e) {
		}
		// Once the key was recovered with its password, a wrong one still fails.
		KeyStore p12 = KeyStore.getInstance("PKCS12", new BlueiceProvider());
		p12.load(new java.io.FileInputStream(myP12), "secret".toCharArray());
		assertNotNull(p12.getKey("alice", "secret".toCharArray()));
		try {
			p12.getKey("alice", "wrong".toCharArray());
			fail();
		} catch (java.security.UnrecoverableKeyException e) {
		}
		// A store holding only the user certificate lacks its issuer: the store does not verify,
		// and verify finds no issuer.
		String store = path("user.store");
		TestServer.runMain(STORE, new String[] {"add", store, path("alice.crt")});
		String out = TestServer.runMain(STORE, new String[] {"verify", store, path("alice.crt")});
		assertTrue(out, out.startsWith("Store verified: false\n"));
		assertTrue(out, out.indexOf("Issuer is") < 0);
	}
}
