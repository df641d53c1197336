package se.jalrelin.nbs.server.validation;

import iaik.security.provider.IAIK;
import iaik.x509.X509CRL;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import junit.framework.TestCase;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.sdk.NBSAuthResult;
import se.jalrelin.nbs.sdk.NBSException;
import se.jalrelin.nbs.sdk.NBSServer;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.test.TestClient;
import se.jalrelin.test.TestPki;
import se.jalrelin.test.TestServer;

/**
 * CRL validation as the configured validator (Validator.class=...CRLValidator): the CRLs of
 * crl.local.store, verified against the trusted store and refreshed by CRLFileFetcher.
 */
public class CRLValidatorTest extends TestCase {
	private static TestPki myPki;
	private static X509Certificate myUser;

	protected void setUp() throws Exception {
		if (myPki == null) {
			// The server registers it from nbs.properties (security.provider.0); crl.security.provider names it.
			IAIK.addAsProvider();
			myPki = new TestPki(Files.createTempDirectory("crl").toFile());
			myUser = myPki.issueUser("User", TestPki.newKeys(), false);
		}
	}

	/** A directory holding a CRL of the test CA, or none if thisUpdate is null. */
	private File crlDir(String name, Date thisUpdate, long validMillis) throws Exception {
		File dir = new File(myPki.myDir, name);
		dir.mkdirs();
		if (thisUpdate != null) {
			myPki.writeCrl(new File(dir, "ca.crl"), thisUpdate, validMillis, new X509Certificate[0]);
		}
		return dir;
	}

	/** A Validator as CertVerifier builds it from the properties of a service using CRLValidator. */
	private Validator validator(String id, File store, String[] keys) throws Exception {
		CanonicProperties p = new CanonicProperties();
		p.setProperty("service.identifier", id);
		p.setProperty("Validator.class", CRLValidator.class.getName());
		p.setProperty("trusted.store", myPki.myDir + "/trusted");
		p.setProperty("crl.local.store", store.getPath());
		for (int i = 0; i < keys.length; i += 2) {
			p.setProperty(keys[i], keys[i + 1]);
		}
		Validator v = new Validator();
		v.init(p);
		return v;
	}

	/** "ok", or the message of the refusal (always code 207). */
	private String check(Validator v) throws Exception {
		try {
			v.validate(myUser, myPki.myCaCert, "test");
			return "ok";
		} catch (NBSCoreServerException e) {
			assertEquals(207, e.getCode());
			return e.getMessage();
		}
	}

	/** Without an OCSP responder: the CRL in the service's crl.local.store refuses the revoked user. */
	public void testAuthenticationThroughServer() throws Exception {
		KeyPair keys = TestPki.newKeys();
		TestClient good = new TestClient(keys.getPrivate(), new X509Certificate[] {myPki.issueUser("Good", keys, false)});
		TestClient revoked = new TestClient(keys.getPrivate(), new X509Certificate[] {myPki.issueUser("Revoked", keys, false)});
		Properties p = new Properties();
		p.setProperty("trusted.store", myPki.myDir + "/trusted");
		p.setProperty("Validator.class", CRLValidator.class.getName());
		p.setProperty("crl.local.store", "${ServiceDir}/crls");
		TestServer server = new TestServer(new File(myPki.myDir, "server"), p);
		File crls = new File(server.getServiceFile().getParentFile(), "crls");
		crls.mkdirs();
		myPki.writeCrl(new File(crls, "ca.crl"), new Date(), 3600000L, new X509Certificate[] {revoked.getCertificate()});
		server.start();
		try {
			NBSServer sdk = server.sdk(null, null);
			NBSAuthResult result = (NBSAuthResult) sdk.handleMessage(good.authenticate(sdk.doAuthenticate()));
			assertEquals(good.getCertificate(), result.getCertificate());
			try {
				sdk.handleMessage(revoked.authenticate(sdk.doAuthenticate()));
				fail();
			} catch (NBSException e) {
				assertEquals(207, e.getCode());
			}
		} finally {
			server.stop();
		}
		assertTrue(server.getLog().indexOf("Certificate revoked.") > 0);
	}

	public void testMissingAndExpiredCrl() throws Exception {
		// No CRL for the issuer.
		assertEquals("Validation result: No CRL found for this certificate.", check(validator("none", crlDir("none", null, 0), new String[0])));
		// A CRL whose next update lies an hour back (beyond the 120 s skew) is too old, unless
		// crl.validation.okWhenInvalid approves it.
		File expired = crlDir("expired", new Date(System.currentTimeMillis() - 7200000L), 3600000L);
		assertEquals("Validation result: The CRL is too old.", check(validator("expired", expired, new String[0])));
		assertEquals("ok", check(validator("expiredOk", expired, new String[] {"crl.validation.okWhenInvalid", "true"})));
	}

	/** A CRL in the CA's name but signed by another key is refused and leaves the stored CRL in use. */
	public void testRefusedCrlKeepsStoredOne() throws Exception {
		Validator v = validator("refused", crlDir("refused", new Date(), 3600000L), new String[0]);
		File other = new File(myPki.myDir, "other");
		new TestPki(other).writeCrl(new File(other, "ca.crl"), new Date(), 3600000L, new X509Certificate[] {myUser});
		try {
			X509CRL crl = new X509CRL(Files.readAllBytes(new File(other, "ca.crl").toPath()));
			CRLValidationStore.getInstance("refused", null).addCRL(crl, null, null);
			fail();
		} catch (CRLException e) {
		}
		assertEquals("ok", check(v));
	}

	public void testFetcherPicksUpNewerCrl() throws Exception {
		// The stored CRL and the fetched file are due for update in a second.
		Date old = new Date(System.currentTimeMillis() - 10000L);
		File location = new File(crlDir("fetch", old, 11000L), "ca.crl");
		Validator v = validator("fetch", crlDir("fetchstore", old, 11000L), new String[] {"crls.1.fetch.class",
				CRLFileFetcher.class.getName(), "crls.1.fetch.location", location.getPath(), "crl.fetch.retryInterval", "1"});
		try {
			assertEquals("ok", check(v));
			myPki.writeCrl(location, new Date(), 3600000L, new X509Certificate[] {myUser});
			long end = System.currentTimeMillis() + 10000L;
			while (check(v).equals("ok") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals("Validation result: Certificate revoked.", check(v));
		} finally {
			v.stop();
		}
	}

	/** A fetched CRL that could not be written to the store is written when the fetcher tries again. */
	public void testFetcherRetriesFailedStore() throws Exception {
		Date old = new Date(System.currentTimeMillis() - 10000L);
		File location = new File(crlDir("retry", old, 11000L), "ca.crl");
		File stored = new File(crlDir("retrystore", old, 11000L), "ca.crl");
		Validator v = validator("retry", stored.getParentFile(), new String[] {"crls.1.fetch.class",
				CRLFileFetcher.class.getName(), "crls.1.fetch.location", location.getPath(), "crl.fetch.retryInterval", "1"});
		try {
			// The store's file can't be written while a directory takes its name.
			stored.delete();
			stored.mkdir();
			myPki.writeCrl(location, new Date(), 3600000L, new X509Certificate[] {myUser});
			long end = System.currentTimeMillis() + 10000L;
			while (check(v).equals("ok") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals("Validation result: Certificate revoked.", check(v));
			stored.delete();
			end = System.currentTimeMillis() + 10000L;
			while (!stored.isFile() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(stored.isFile());
			Thread.sleep(200);
			assertTrue(Arrays.equals(Files.readAllBytes(location.toPath()), Files.readAllBytes(stored.toPath())));
		} finally {
			v.stop();
		}
	}
}
