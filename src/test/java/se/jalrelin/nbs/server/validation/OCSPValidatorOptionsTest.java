package se.jalrelin.nbs.server.validation;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import junit.framework.TestCase;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSConfigException;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;
import se.jalrelin.security.BlueiceProvider;
import se.jalrelin.security.ocsp.BasicOCSPResponse;
import se.jalrelin.security.ocsp.CertID;
import se.jalrelin.security.ocsp.OCSPRequest;
import se.jalrelin.security.ocsp.OCSPResponse;
import se.jalrelin.test.TestPki;

/**
 * OCSPValidator's options beyond the plain AIA lookup, each set in a service's properties and checked by a
 * CertVerifier of them against `openssl ocsp`. TLS, proxy and the error paths put a loopback Relay in front.
 */
public class OCSPValidatorOptionsTest extends TestCase {
	private static final String OK_REVOKED = "ok|Validation result: OCSPResponseStatus: Revoked";
	/** Unsigned requests to the listed responders only. */
	private static final String LIST_ONLY = "ocsp.validationOrder=LIST_ONLY\nocsp.responder.default.signRequest=false\n";
	private static final char[] PW = "secret".toCharArray();
	private static TestPki myPki;
	private static X509Certificate[] myUsers;
	private static X509Certificate[] myGood;
	private static X509Certificate myClient;
	private static String myKeystore;
	private static String myCaDn;

	protected void setUp() throws Exception {
		if (myPki == null) {
			// The server registers both from nbs.properties (security.provider.N).
			IAIK.addAsProvider();
			Security.addProvider(new BlueiceProvider());
			myPki = new TestPki(Files.createTempDirectory("ocspopt").toFile());
			myUsers = new X509Certificate[] {myPki.issueUser("Good", TestPki.newKeys(), false),
					myPki.issueUser("Revoked", TestPki.newKeys(), true)};
			myGood = new X509Certificate[] {myUsers[0]};
			KeyPair keys = TestPki.newKeys();
			myClient = myPki.issue("CN=Requestor" + TestPki.DN_BASE, keys, myPki.myCaKeys, myPki.myCaCert, false, false, false);
			File p12 = TestPki.writeP12(new File(myPki.myDir, "client.p12"), "client", keys.getPrivate(),
					new Certificate[] {myClient, myPki.myCaCert}, "secret");
			myKeystore = "ocsp.keystores.1.id=client\nocsp.keystores.1.location=" + p12 + "\nocsp.keystores.1.password=secret\n";
			myCaDn = new iaik.x509.X509Certificate(myPki.myCaCert.getEncoded()).getSubjectDN().toString();
			myPki.startOcsp();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					myPki.stop();
				}
			});
		}
	}

	/** "ok" or the message of the refusal (code 207) for each certificate, joined by "|". */
	private static String check(X509Certificate[] certs, String props) throws Exception {
		CanonicProperties p = new CanonicProperties();
		p.load(new StringReader("service.identifier=opt\ntrusted.store=" + myPki.myDir + "/trusted\n" + props));
		CertVerifier v = new CertVerifier();
		v.init(p, "test");
		String result = "";
		for (int i = 0; i < certs.length; i++) {
			try {
				assertTrue(v.verifyCertChain(new iaik.x509.X509Certificate(certs[i].getEncoded()), null));
				result += "|ok";
			} catch (NBSCoreServerException e) {
				assertEquals(207, e.getCode());
				result += "|" + e.getMessage();
			}
		}
		return result.substring(1);
	}

	private static String list(int n, String id, String uri) {
		return "ocsp.responders." + n + ".responderId=" + id + "\nocsp.responders." + n + ".uri=" + uri + "\n";
	}

	public void testValidationOrder() throws Exception {
		String dead = list(1, "dead", "http://127.0.0.1:" + TestPki.freePort() + "/");
		String real = list(2, "real", myPki.getOcspUrl());
		// The list is asked in turn until a responder answers; the responderIdMap names the one to ask.
		assertEquals(OK_REVOKED, check(myUsers, LIST_ONLY + dead + real));
		assertEquals("Validation result: OCSPResponseStatus: Failed to open socket", check(myGood, LIST_ONLY + dead + real
				+ "ocsp.responderIdMap.1.dn=" + myCaDn + "\nocsp.responderIdMap.1.responderId=dead\n"));
		assertEquals(OK_REVOKED, check(myUsers, LIST_ONLY.replace("LIST_ONLY", "LIST_THEN_AIA") + dead));
		// The responder's own certificate has no AIA: only the list can answer for it.
		X509Certificate[] noAia = {myPki.myOcspCert};
		assertEquals("Validation result: OCSPResponseStatus: The certificate doesn't contain any AIA",
				check(noAia, LIST_ONLY.replace("LIST_ONLY", "AIA_ONLY") + real));
		assertEquals("ok", check(noAia, LIST_ONLY.replace("LIST_ONLY", "AIA_THEN_LIST") + real));
	}

	/** A key that only starts like a list or a prefix is not part of it; a list key without a sub key is a configuration error. */
	public void testListKeys() throws Exception {
		String real = list(1, "real", myPki.getOcspUrl());
		assertEquals(OK_REVOKED, check(myUsers, LIST_ONLY + real + "ocsp.respondersold.1.uri=http://127.0.0.1:" + TestPki.freePort() + "/\n"));
		try {
			check(myGood, LIST_ONLY + real + "ocsp.responders.2=real\n");
			fail();
		} catch (NBSConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("list corrupt") >= 0);
		}
		CanonicProperties p = new CanonicProperties();
		p.load(new StringReader("ocsp.responder.default.uri=a\nocsp.responder.defaults.uri=b\n"));
		assertEquals(1, CanonicPropertiesUtil.getSubProperties(p, "ocsp.responder.default").size());
	}

	public void testSignedRequest() throws Exception {
		// Through the AIA: the key is picked by the issuer's name (signRequest is on by default).
		assertEquals(OK_REVOKED, check(myUsers, myKeystore + "ocsp.validationOrder=AIA_ONLY\nocsp.keystoreIdMap.1.dn=" + myCaDn
				+ "\nocsp.keystoreIdMap.1.keystoreId=client\n"));
		// Through a listed responder with its keystoreId; the relay keeps the request.
		Relay r = new Relay(new ServerSocket(0), false);
		assertEquals("ok", check(myGood, myKeystore + LIST_ONLY + list(1, "relay", r.url())
				+ "ocsp.responders.1.signRequest=true\nocsp.responders.1.keystoreId=client\n"));
		OCSPReq req = new OCSPReq(r.myRequest);
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(myClient)));
		assertEquals(X500Name.getInstance(myClient.getSubjectX500Principal().getEncoded()), req.getRequestorName().getName());
		assertNotNull(req.getRequestList()[0].getSingleRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_service_locator));
		r.myServer.close();
	}

	public void testTls() throws Exception {
		// The relay asks for a client certificate of the test CA: the one of sslKeystoreId.
		KeyPair keys = TestPki.newKeys();
		Relay r = new Relay(tlsServer(keys, myPki.issue("CN=Relay" + TestPki.DN_BASE, keys, myPki.myCaKeys, myPki.myCaCert, false, false, false)), false);
		String ssl = myKeystore + LIST_ONLY + "ocsp.responders.1.useSSL=true\nocsp.responders.1.sslKeystoreId=client\n";
		assertEquals(OK_REVOKED, check(myUsers, ssl + list(1, "tls", r.url())));
		// The same key from the JDK's PKCS12 store, whose chains are plain Certificate arrays.
		assertEquals(OK_REVOKED, check(myUsers, ssl + "ocsp.keystores.1.provider=SUN\n" + list(1, "tls", r.url())));
		r.myServer.close();
		// A server certificate that is not from the trusted store gets no request.
		r = new Relay(tlsServer(keys, myPki.issue("CN=Untrusted relay" + TestPki.DN_BASE, keys, null, null, false, false, false)), false);
		assertEquals("Validation result: OCSPResponseStatus: Timeout when reading from socket", check(myGood,
				ssl + list(1, "tls", r.url())));
		assertNull(r.myRequest);
		r.myServer.close();
	}

	public void testProxy() throws Exception {
		// The proxy learns the responder from the request line only.
		Relay r = new Relay(new ServerSocket(0), true);
		assertEquals(OK_REVOKED, check(myUsers, "ocsp.validationOrder=AIA_ONLY\nocsp.responder.default.signRequest=false\n"
				+ "ocsp.responder.default.proxy=" + r.url() + "\n"));
		assertNotNull(r.myRequest);
		r.myServer.close();
	}

	public void testNonceMismatch() throws Exception {
		// An answer replayed with the nonce of an earlier request passes only without compareNonce.
		Relay r = new Relay(new ServerSocket(0), false);
		String props = LIST_ONLY + list(1, "relay", r.url());
		assertEquals("ok", check(myGood, props + "ocsp.responders.1.compareNonce=true\n"));
		r.myReplay = true;
		assertEquals("Validation result: OCSPResponseStatus: General error", check(myGood, props + "ocsp.responders.1.compareNonce=true\n"));
		assertEquals("ok", check(myGood, props));
		r.myServer.close();
	}

	public void testStaleUpdates() throws Exception {
		Relay r = new Relay(new ServerSocket(0), false);
		r.myReplay = true;
		String props = LIST_ONLY + list(1, "relay", r.url());
		long now = System.currentTimeMillis();
		// thisUpdate an hour ahead of this clock; then nextUpdate an hour past.
		r.myAnswer = answer(now + 3600000L, now + 7200000L);
		assertEquals("Validation result: OCSPResponseStatus: The thisUpdate is not sufficiently recent", check(myGood, props + "ocsp.responders.1.allowThisUpdateExpired=60\n"));
		assertEquals("ok", check(myGood, props + "ocsp.responders.1.allowThisUpdateExpired=7200\n"));
		r.myAnswer = answer(now - 7200000L, now - 3600000L);
		assertEquals("Validation result: OCSPResponseStatus: The nextUpdate is not sufficiently recent", check(myGood, props + "ocsp.responders.1.allowNextUpdateExpired=60\n"));
		assertEquals("ok", check(myGood, props + "ocsp.responders.1.allowNextUpdateExpired=7200\n"));
		r.myServer.close();
	}

	public void testUntrustedResponder() throws Exception {
		// A responder signing with a self-signed certificate is trusted only when that is in its trusted.store.
		KeyPair keys = TestPki.newKeys();
		X509Certificate rogue = myPki.issue("CN=Rogue OCSP" + TestPki.DN_BASE, keys, null, null, false, true, false);
		File store = new File(myPki.myDir, "rogue");
		store.mkdirs();
		TestPki.writePem(new File(store, "rogue.crt"), rogue);
		TestPki.writePem(new File(myPki.myDir, "rogue.crt"), rogue);
		TestPki.writePem(new File(myPki.myDir, "rogue.key"), keys.getPrivate());
		int port = TestPki.freePort();
		Process p = myPki.startOcsp(port, "rogue", new String[0]);
		try {
			String props = LIST_ONLY + list(1, "rogue", "http://127.0.0.1:" + port + "/");
			assertEquals("Validation result: OCSPResponseStatus: The signer of the response is not an authorized signer", check(myGood, props));
			assertEquals("ok", check(myGood, props + "ocsp.responders.1.trusted.store=" + store + "\n"));
		} finally {
			p.destroy();
		}
	}

	public void testCriticalExtensions() throws Exception {
		// An answer with a critical response extension passes only with allowCriticalExtensions.
		Relay r = new Relay(new ServerSocket(0), false);
		r.myReplay = true;
		long now = System.currentTimeMillis();
		r.myAnswer = answer(now, now + 3600000L, new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff, true,
				new DERGeneralizedTime(new Date(now)).getEncoded()));
		String props = LIST_ONLY + list(1, "relay", r.url());
		assertEquals("Validation result: OCSPResponseStatus: The response contains critical extensions (not allowed)", check(myGood, props));
		assertEquals("ok", check(myGood, props + "ocsp.responders.1.allowCriticalExtensions=true\n"));
		r.myServer.close();
	}

	public void testKeyPasswordDiffersFromStore() throws Exception {
		// A key store whose key has another password than the store fails at start.
		KeyPair keys = TestPki.newKeys();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("other", keys.getPrivate(), "other".toCharArray(), new Certificate[] {myPki.issue("CN=Other key"
				+ TestPki.DN_BASE, keys, myPki.myCaKeys, myPki.myCaCert, false, false, false), myPki.myCaCert});
		File p12 = new File(myPki.myDir, "otherkey.p12");
		OutputStream out = new FileOutputStream(p12);
		ks.store(out, PW);
		out.close();
		try {
			check(myGood, "ocsp.keystores.1.id=other\nocsp.keystores.1.location=" + p12 + "\nocsp.keystores.1.password=secret\n"
					+ "ocsp.validationOrder=AIA_ONLY\nocsp.responder.default.signRequest=false\n");
			fail();
		} catch (NBSCoreServerException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("is the key password the store password?") > 0);
		}
	}

	public void testAiaWithCaIssuers() throws Exception {
		// The AIA also names the CA's certificate (caIssuers, last): the request goes to its OCSP entry.
		KeyPair keys = TestPki.newKeys();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(myPki.myCaCert, myUsers[0].getSerialNumber(),
				new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 3600000L),
				new X500Principal("CN=Two AIA" + TestPki.DN_BASE), keys.getPublic());
		b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
				new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, myPki.getOcspUrl())),
				new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier,
						"http://127.0.0.1:" + TestPki.freePort() + "/ca.crt"))}));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build(myPki.myCaKeys.getPrivate())));
		assertEquals("ok", check(new X509Certificate[] {cert}, "ocsp.validationOrder=AIA_ONLY\nocsp.responder.default.signRequest=false\n"));
	}

	public void testResponderUnreachable() throws Exception {
		assertEquals("Validation result: OCSPResponseStatus: Failed to open socket", check(myGood,
				LIST_ONLY + list(1, "dead", "http://127.0.0.1:" + TestPki.freePort() + "/")));
	}

	/** The ocsp classes on the signed request and the answer that pass the relay, and on an answer without certificates. */
	public void testOcspMessages() throws Exception {
		Relay r = new Relay(new ServerSocket(0), false);
		assertEquals("ok", check(myGood, myKeystore + LIST_ONLY + list(1, "relay", r.url())
				+ "ocsp.responders.1.signRequest=true\nocsp.responders.1.keystoreId=client\n"));
		r.myServer.close();
		// openssl leaves out the default version, and its CertID is the one of the CA and the user.
		String http = new String(r.myAnswer, "ISO-8859-1");
		OCSPResponse response = new OCSPResponse();
		response.decode(DerCoder.decode(http.substring(http.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1")));
		BasicOCSPResponse basic = (BasicOCSPResponse) response.getResponse();
		assertEquals(0, basic.getTbsResponseData().getVersion());
		final iaik.x509.X509Certificate ca = new iaik.x509.X509Certificate(myPki.myCaCert.getEncoded());
		final iaik.x509.X509Certificate user = new iaik.x509.X509Certificate(myGood[0].getEncoded());
		CertID id = new CertID() {
			{
				setCertificate(ca, user);
				setIssuerKey(ca.getPublicKey());
			}
		};
		assertTrue(id.equals(basic.getTbsResponseData().getResponses()[0].getCertID()));
		// Request and answer verify; signed again after that, each verifies with the new key.
		OCSPRequest request = new OCSPRequest();
		request.decode(DerCoder.decode(r.myRequest));
		request.setSignatureProvider("IAIK");
		basic.setSignatureProvider("IAIK");
		assertTrue(request.verify(myClient.getPublicKey()) && basic.verify(myPki.myOcspCert.getPublicKey()));
		request.sign(myPki.myCaKeys.getPrivate());
		basic.sign(myPki.myCaKeys.getPrivate());
		assertTrue(request.verify(myPki.myCaKeys.getPublic()) && basic.verify(myPki.myCaKeys.getPublic()));
		// Without certificates the answer has no responder certificate; its SHA-256 CertIDs leave AlgorithmID.sha1 as it is.
		int port = TestPki.freePort();
		Process p = myPki.startOcsp(port, "ocsp", new String[] {"-resp_no_certs", "-rcid", "sha256"});
		try {
			assertEquals("Validation result: OCSPResponseStatus: No responser certificate found in response", check(myGood,
					LIST_ONLY + list(1, "nocerts", "http://127.0.0.1:" + port + "/")));
		} finally {
			p.destroy();
		}
		assertEquals("SHA1", AlgorithmID.sha1.toString());
	}

	/**
	 * An HTTP answer of the PKI's responder key saying the good user is good, with these update times (openssl ocsp
	 * gives thisUpdate now and nextUpdate at least a minute ahead).
	 */
	private static byte[] answer(long thisUpdate, long nextUpdate) throws Exception {
		return answer(thisUpdate, nextUpdate, null);
	}

	/** The same, with this response extension (if not null). */
	private static byte[] answer(long thisUpdate, long nextUpdate, Extension extension) throws Exception {
		CertificateID id = new JcaCertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				myPki.myCaCert, myUsers[0].getSerialNumber());
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(myPki.myOcspCert.getSubjectX500Principal().getEncoded())));
		b.addResponse(id, CertificateStatus.GOOD, new Date(thisUpdate), new Date(nextUpdate), null);
		if (extension != null) {
			b.setResponseExtensions(new Extensions(extension));
		}
		byte[] der = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build(myPki.myOcspKeys.getPrivate()), new X509CertificateHolder[] {new JcaX509CertificateHolder(myPki.myOcspCert)}, new Date())).getEncoded();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/ocsp-response\r\nContent-Length: " + der.length + "\r\n\r\n").getBytes());
		out.write(der);
		return out.toByteArray();
	}

	/** A JSSE server socket with the key and certificate that asks for a client certificate of the test CA. */
	private static ServerSocket tlsServer(KeyPair keys, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", keys.getPrivate(), PW, new Certificate[] {cert});
		ks.setCertificateEntry("ca", myPki.myCaCert);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(ks, PW);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket s = (SSLServerSocket) c.getServerSocketFactory().createServerSocket(0);
		s.setNeedClientAuth(true);
		return s;
	}

	/**
	 * A loopback relay in front of the responder: forwards each HTTP request (as a proxy: to the host of the
	 * request line's URL) and keeps the request body and the answer; with myReplay it answers with myAnswer.
	 */
	private static class Relay extends Thread {
		ServerSocket myServer;
		boolean myProxy;
		volatile boolean myReplay;
		volatile byte[] myRequest;
		volatile byte[] myAnswer;

		Relay(ServerSocket server, boolean proxy) {
			myServer = server;
			myProxy = proxy;
			setDaemon(true);
			start();
		}

		String url() {
			return "http://127.0.0.1:" + myServer.getLocalPort() + "/";
		}

		private static String readLine(InputStream in) throws Exception {
			StringBuffer b = new StringBuffer();
			for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
				if (c != '\r') {
					b.append((char) c);
				}
			}
			return b.toString();
		}

		public void run() {
			while (!myServer.isClosed()) {
				try (Socket s = myServer.accept()) {
					InputStream in = s.getInputStream();
					String first = readLine(in);
					String head = "";
					int length = 0;
					for (String l = readLine(in); l.length() > 0; l = readLine(in)) {
						head += l + "\r\n";
						if (l.toLowerCase().startsWith("content-length:")) {
							length = Integer.parseInt(l.substring(15).trim());
						}
					}
					myRequest = in.readNBytes(length);
					if (!myReplay) {
						URL to = new URL(myProxy ? first.split(" ")[1] : myPki.getOcspUrl());
						try (Socket up = new Socket(to.getHost(), to.getPort())) {
							OutputStream o = up.getOutputStream();
							o.write(("POST " + to.getPath() + " HTTP/1.0\r\n" + head + "\r\n").getBytes());
							o.write(myRequest);
							myAnswer = up.getInputStream().readAllBytes();
						}
					}
					s.getOutputStream().write(myAnswer);
				} catch (Exception e) {
					// the next connection
				}
			}
		}
	}
}
