/*
 * Tests certificate registration from end to end, with the test acting as the user's client. The
 * suite setup builds a test PKI, launches a separate CMS process that signs with the test CA key,
 * and starts the server with two services: "demo" points at that CMS, and "nocms" points at a port
 * where nothing listens. Each registration test starts a registration to get the single key
 * policy, answers with a PKCS#10 request built by answer, and checks the reply's class, result and
 * certificates. The static fields are filled once in setUp and shared by all tests until tearDown.
 * testCmsPost checks the CMS client's form encoding, response parsing and socket handling
 * directly, without the server.
 */
package se.jalrelin.nbs.server.registration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Properties;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509Certificate;
import se.jalrelin.cms.CmsException;
import se.jalrelin.cms.CmsProvider;
import se.jalrelin.cms.CmsRequest;
import se.jalrelin.cms.CmsUserInfo;
import se.jalrelin.http.HttpRequest;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.KeyInfo;
import se.jalrelin.nbs.asn1.KeyPolicy;
import se.jalrelin.nbs.asn1.RegistrationFinishRequest;
import se.jalrelin.nbs.asn1.RegistrationFinishResponse;
import se.jalrelin.nbs.asn1.RegistrationStartRequest;
import se.jalrelin.nbs.asn1.RegistrationStartResponse;
import se.jalrelin.nbs.asn1.UserAndSecretInfo;
import se.jalrelin.nbs.asn1.UserAndSecretMethod;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.net.http.HttpResponseParser;
import se.jalrelin.test.TestPki;
import se.jalrelin.test.TestServer;

/**
 * Registration through the real server (shipped service configuration) and the CMS stand-in
 * (se.jalrelin.cmsstub.CmsServer, issuing with a test CA for user "alice", secret "s3cret"). The
 * test plays the user's client. A second service, "nocms", points at a port where no CMS listens.
 */
public class RegistrationTest extends TestCase {
	private static TestPki ourPki;
	private static Process ourCms;
	private static TestServer ourServer;
	private static KeyPair ourKeys;

	public static Test suite() {
		return new TestSetup(new TestSuite(RegistrationTest.class)) {
			protected void setUp() throws Exception {
				File dir = Files.createTempDirectory("nbsreg").toFile();
				ourPki = new TestPki(new File(dir, "pki"));
				// The CA key is written to a PEM file because the CMS runs in another JVM and
				// reads the key from a path argument.
				File caKey = new File(ourPki.myDir, "ca.key");
				TestPki.writePem(caKey, ourPki.myCaKeys.getPrivate());
				int cmsPort = TestPki.freePort();
				ourCms = TestServer.java("se.jalrelin.cmsstub.CmsServer", new String[] {"" + cmsPort,
						new File(ourPki.myDir, "ca.crt").getPath(), caKey.getPath(), "alice", "s3cret"}, new File(dir, "cms.out"));
				Properties p = new Properties();
				p.setProperty("cms.enrollmentinterface", "http://127.0.0.1:" + cmsPort + "/enroll");
				ourServer = new TestServer(new File(dir, "server"), p);
				p.setProperty("receipt.usePKCS12File", "");
				// A second free port where nothing is started, so the nocms service's posts find
				// no listener; testRefusals expects result 204 from this.
				p.setProperty("cms.enrollmentinterface", "http://127.0.0.1:" + TestPki.freePort() + "/enroll");
				ourServer.addService("nocms", p);
				// Waits up to 30000 ms for the CMS process to accept connections before the server
				// starts and the tests post to it.
				TestPki.waitForPort(cmsPort, 30000);
				ourServer.start();
				ourKeys = TestPki.newKeys();
			}

			protected void tearDown() throws Exception {
				ourServer.stop();
				// Without destroy, the child CMS process would keep running after the suite ends.
				ourCms.destroy();
			}
		};
	}

	/** The client's answer to the start request: a PKCS#10 request for the key, asking for the policy's key usage. */
	private static RegistrationStartResponse answer(KeyPolicy policy, KeyPair keys, String secret) throws Exception {
		Extension usage = new Extension(Extension.keyUsage, true, DerCoder.encode(policy.getKeyUsage().toASN1Object()));
		JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(
				new X500Name("CN=Alice Registration" + TestPki.DN_BASE), keys.getPublic());
		b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(usage));
		// The CSR is signed with SHA256withRSA, so the key pair must be RSA, matching the policy
		// asserted in testRegistration.
		byte[] csr = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		return new RegistrationStartResponse(new CertificateRequest[] {new CertificateRequest(csr)},
				new UserAndSecretInfo("alice", secret));
	}

	private static KeyPolicy startRegistration(String service) throws Exception {
		// Type 1 with no body or parameters starts registration; the cast throws
		// ClassCastException if the server answers with another body.
		RegistrationStartRequest start = (RegistrationStartRequest) TestServer.body(ourServer.send(service, 1, null, null));
		assertTrue(start.getIdentMethod() instanceof UserAndSecretMethod);
		// Exactly one policy is required, so index 0 is the whole policy list.
		assertEquals(1, start.getKeyPolicies().length);
		return start.getKeyPolicies()[0];
	}

	public void testRegistration() throws Exception {
		// The shipped key policy: one RSA 2048 key for digitalSignature and nonRepudiation.
		KeyPolicy policy = startRegistration("demo");
		KeyInfo info = policy.getKeyInfos()[0];
		assertEquals(AlgorithmID.rsa, info.getAlgId());
		assertEquals(2048, info.getKeyLength().intValue());

		// Type 0 carries the client's answer; on success the body is a RegistrationFinishRequest
		// holding the issued certificates.
		RegistrationFinishRequest finish = (RegistrationFinishRequest) TestServer.body(ourServer.send("demo", 0, answer(policy, ourKeys, "s3cret"), null));
		X509Certificate cert = finish.getCertificates()[0];
		assertEquals(ourKeys.getPublic(), cert.getPublicKey());
		// verify throws unless the certificate was signed by the test CA's key.
		cert.verify(ourPki.myCaCert.getPublicKey());
		assertEquals(ourPki.myCaCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		// In X.509 KeyUsage bit order, index 0 is digitalSignature and index 1 is nonRepudiation.
		assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[1]);

		// The client confirms: result 0 of type 6.
		ServerMessage done = ourServer.send("demo", 0, new RegistrationFinishResponse(), null);
		assertEquals(4, done.getClazz());
		assertEquals(0, done.getResult());
		assertEquals(6, done.getType());

		// Type 11 sends certificates the caller holds (parameter 5) to the client.
		finish = (RegistrationFinishRequest) TestServer.body(ourServer.send("demo", 11, null, new ServerMessageParam[] {new ServerMessageParam(5, cert.getEncoded())}));
		// Compares DER encodings byte by byte, so any re-encoding by the server would fail the
		// test.
		assertTrue(Arrays.equals(cert.getEncoded(), finish.getCertificates()[0].getEncoded()));
	}

	public void testRefusals() throws Exception {
		// The CMS refuses a wrong secret: not issued, 203.
		KeyPolicy policy = startRegistration("demo");
		ServerMessage refused = ourServer.send("demo", 0, answer(policy, ourKeys, "guess"), null);
		assertEquals(4, refused.getClazz());
		assertEquals(203, refused.getResult());
		// indexOf > 0 requires the phrase to appear after the start of parameter 13's text, not at
		// position 0.
		assertTrue(refused.getParam(13).getStringValue().indexOf("wrong user name or secret") > 0);

		// No CMS listens: 204.
		refused = ourServer.send("nocms", 0, answer(policy, ourKeys, "s3cret"), null);
		assertEquals(204, refused.getResult());

		// A CMS without key policies is a configuration error (201) that stops the service's start.
		CanonicProperties props = new CanonicProperties();
		FileInputStream in = new FileInputStream(ourServer.getServiceFile());
		props.load(in);
		in.close();
		// Dropping the key length and key usage of policy 1 leaves no usable key policy, so init
		// must throw; reaching fail() means the check passed.
		props.remove("keypolicies.1.keypolicy.keyinfos.1.keyinfo.keylength");
		props.remove("keypolicies.1.keypolicy.keyusage");
		try {
			new RegistrationHandler().init(props);
			fail();
		} catch (NBSConfigException e) {
			assertEquals(201, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().indexOf("No key policies") >= 0);
		}
	}

	/** The pieces of the post to the CMS: the form body, a status line without reason phrase, a dropped connection. */
	public void testCmsPost() throws Exception {
		HttpRequest form = new HttpRequest();
		// An empty value still yields "a=", and pairs are joined with & in the order added.
		form.addNameValuePair("a", "");
		form.addNameValuePair("b", "c");
		assertEquals("a=&b=c", form.getRequestData());

		HttpResponseParser parser = new HttpResponseParser();
		// A status line with no reason phrase must parse to an empty reason; Content-Length 2
		// limits the body to "ok".
		parser.parseResponse(new ByteArrayInputStream("HTTP/1.1 200\r\nContent-Length: 2\r\n\r\nok".getBytes()));
		assertEquals(200, parser.getStatusCode());
		assertEquals("", parser.getReasonPhrase());
		assertEquals("ok", new String(parser.getBody()));

		// A CMS that closes without answering: the post fails and closes its socket.
		final ServerSocket cms = new ServerSocket(0);
		// A one-element array lets the anonymous thread set a flag that the test reads after join.
		final boolean[] closed = {false};
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = cms.accept();
					// Closing only the output sends end of stream without any response. The read
					// loop then waits until the client closes its side; if it does not within 5000
					// ms, the timeout exception leaves closed false.
					s.shutdownOutput();
					s.setSoTimeout(5000);
					while (s.getInputStream().read() >= 0) {
					}
					closed[0] = true;
				} catch (Exception e) {
				}
			}
		};
		t.start();
		CanonicProperties props = new CanonicProperties();
		props.setProperty("cms.enrollmentinterface", "http://127.0.0.1:" + cms.getLocalPort() + "/enroll");
		CmsProvider provider = new CmsProvider();
		provider.init(props);
		try {
			// An empty user and zero requests are enough, because the failure must come from the
			// connection and produce COMM_FAILURE.
			provider.requestCertificates(new CmsRequest(new CmsUserInfo(), new se.jalrelin.pki.CertificateRequest[0]));
			fail();
		} catch (CmsException e) {
			assertEquals(CmsException.COMM_FAILURE, e.getCode());
		}
		// join makes the thread's write to closed visible here, and ensures the server socket is
		// closed only after accept has finished.
		t.join();
		cms.close();
		assertTrue(closed[0]);
	}
}
