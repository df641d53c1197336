/*
 * Runs one shared server and drives it through the SDK's http and crypt entries, with the test
 * acting as both the browser and the signing client; a temporary test PKI issues the user
 * certificate and runs OCSP. The HTTP tests request a page and pull the embedded message out with
 * regexes. They then either answer the message or check the page's layout and byte counts for each
 * user agent. The crypt tests build a signed XML message by hand, with a SHA-1 digest of the
 * object inside a signed SignedInfo, and expect either the user certificate or a refusal code.
 * Setup starts the PKI and its OCSP service before the server, and teardown stops them in the
 * reverse order.
 */
package se.jalrelin.nbs.sdk;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.bouncycastle.crypto.encodings.ISO9796d1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

import se.jalrelin.nbs.asn1.SignatureRequest;
import se.jalrelin.nbs.serverclient.Connector;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageHTTP;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.Settings;
import se.jalrelin.test.TestClient;
import se.jalrelin.test.TestPki;
import se.jalrelin.test.TestServer;

/**
 * The browser handler pages (NBSServerHttp with the shipped browserhandler.properties and
 * templates) and the CBT XML-signature path (NBSServerCrypt), through the real server with the
 * shipped configuration, trusted.store pointed at the test CA. The tests play the browser and the
 * CBT client.
 */
public class BrowserhandlerTest extends TestCase {
	private static final String ACTION = "http://merchant.example/back";
	private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64)";
	private static File ourDir;
	private static TestPki ourPki;
	private static TestServer ourServer;
	private static KeyPair ourKeys;
	private static X509Certificate ourCert;

	public static Test suite() {
		// TestSetup runs setUp and tearDown once for the whole suite, so every test shares the
		// static PKI, keys, certificate and server. A test that needs a different configuration
		// starts its own TestServer under ourDir.
		return new TestSetup(new TestSuite(BrowserhandlerTest.class)) {
			protected void setUp() throws Exception {
				ourDir = Files.createTempDirectory("nbsbrowser").toFile();
				ourPki = new TestPki(new File(ourDir, "pki"));
				ourKeys = TestPki.newKeys();
				ourCert = ourPki.issueUser("Alice", ourKeys, false);
				ourPki.startOcsp();
				Properties p = new Properties();
				// The one property this suite overrides, pointing the server at the test PKI's
				// trusted directory.
				p.setProperty("trusted.store", new File(ourPki.myDir, "trusted").getPath());
				ourServer = new TestServer(new File(ourDir, "server"), p);
				ourServer.start();
			}

			protected void tearDown() throws Exception {
				ourServer.stop();
				ourPki.stop();
			}
		};
	}

	/**
	 * Each call creates a new SDK object with the shared action URL. That is why testPageLengths
	 * can change the URL on its own instance without affecting other tests.
	 */
	private static NBSServerHttp http(TestServer server) throws Exception {
		NBSServerHttp sdk = (NBSServerHttp) server.sdk("http", null);
		sdk.setActionUrl(ACTION);
		return sdk;
	}

	/** A browser's request: its user agent and the form it posts (or none). */
	private static HttpMessage browser(String userAgent, String form) {
		HttpMessage m = new HttpMessage();
		m.addHeader("User-Agent", userAgent);
		if (form != null) {
			m.setBody(form.getBytes());
		}
		return m;
	}

	private static String page(NBSResult result) {
		// Unwraps result, then message, then HTTP message, and decodes the body with the platform
		// default charset. testPageLengths decodes with UTF-8 itself because its URL contains a
		// non-ASCII letter.
		return new String(((NBSMessageHttp) ((NBSMessageResult) result).getMessage()).toHttpMessage().getBody());
	}

	private static List values(String regex, String page) {
		List values = new ArrayList();
		// Collects capture group 1 of every match, in page order. When nothing matches the list is
		// empty, and a later get(0) on it throws instead of returning null.
		for (Matcher m = Pattern.compile(regex).matcher(page); m.find();) {
			values.add(m.group(1));
		}
		return values;
	}

	public void testPageAndPostedAnswer() throws Exception {
		NBSServerHttp sdk = http(ourServer);
		String page = page(sdk.doAuthenticate(browser(BROWSER, null)));
		assertTrue(page, page.indexOf("action=\"" + ACTION + "\"") > 0);
		// The first ISRMsg value on the page; the pattern only matches a non-empty value that
		// contains no quote.
		String message = (String) values("name=\"ISRMsg\" value=\"([^\"]+)\"", page).get(0);

		// The browser's client answers; the browser posts the answer back as the form.
		TestClient client = new TestClient(ourKeys.getPrivate(), new X509Certificate[] {ourCert});
		// The client's answer is turned into a string and URL-encoded, because it is posted back
		// as the value of the ISRMsg form field.
		String answer = client.authenticate(new NBSMessageResult(new NBSMessage(message))).toString();
		NBSAuthResult result = (NBSAuthResult) sdk.handleMessage(browser(BROWSER, "ISRMsg=" + URLEncoder.encode(answer, "UTF-8")));
		// The handler must resolve the posted answer to the very certificate the test CA issued in
		// setUp.
		assertEquals(ourCert, result.getCertificate());
	}

	/** PIE splits the message into ISRMsgPart params of at most 2048 characters; EPOC sends one HTTP chunk. */
	public void testSplitPages() throws Exception {
		// The encoded message is longer than this 2500-character text, so it fills a first part of
		// 2048 characters and spills into a second part. The test expects three params, with the
		// third present but empty.
		String text = "x".repeat(2500);
		List parts = values("<PARAM NAME=\"ISRMsgPart\" VALUE=\"([^\"]*)\">",
				page(http(ourServer).doSign(text, browser("Mozilla/4.0 (compatible; MSIE 4.01; Windows CE)", null))));
		assertEquals(3, parts.size());
		assertEquals(2048, ((String) parts.get(0)).length());
		assertEquals("", parts.get(2));
		// Only the first two parts are joined, since the third is empty. The rebuilt message must
		// decode back to the original text.
		NBSMessage whole = new NBSMessage((String) parts.get(0) + parts.get(1));
		assertEquals(text, ((SignatureRequest) TestClient.read(new NBSMessageResult(whole))).getToBeSigned());

		String body = page(http(ourServer).doAuthenticate(browser("EPOC32-WTL/2.2 (EPOC; Crystal/6.0)", null)));
		// The chunked page begins with the chunk size in hex, followed by CRLF; start is the index
		// just past that CRLF.
		int start = body.indexOf("\r\n") + 2;
		// The hex size must equal the length of everything after the size line except the closing
		// CRLF, the last chunk "0" and the final CRLF, which together are 7 characters. For
		// example, a size line of 1f4 requires 500 characters of data.
		assertEquals(Integer.parseInt(body.substring(0, start - 2), 16), body.length() - start - "\r\n0\r\n\r\n".length());
	}

	/** An action URL with non-ASCII letters: Content-Length, and EPOC's chunk size, count the page's bytes. */
	public void testPageLengths() throws Exception {
		NBSServerHttp sdk = http(ourServer);
		// The letter ö takes two bytes in UTF-8, so with this URL the page's byte count is one
		// more than its character count. The checks below can therefore tell a length counted in
		// bytes from one counted in characters.
		sdk.setActionUrl(ACTION + "/k\u00f6p");
		// Each of these three agents is expected to get a Content-Length header. The loop compares
		// that header with the body's length in bytes.
		String[] agents = {BROWSER, "Mozilla/4.0 (compatible; MSIE 4.01; Windows CE)", "Mozilla/4.74 [en] (Windows NT 5.0; U)"};
		for (int i = 0; i < agents.length; i++) {
			HttpMessage page = ((NBSMessageHttp) ((NBSMessageResult) sdk.doAuthenticate(browser(agents[i], null))).getMessage()).toHttpMessage();
			assertTrue(new String(page.getBody(), "UTF-8").indexOf(ACTION + "/k\u00f6p") > 0);
			// The agent string is used as the assertion message, so a failure names the agent. The
			// header value is trimmed before the comparison.
			assertEquals(agents[i], "" + page.getBody().length, page.getHeader("Content-Length").trim());
		}
		byte[] body = ((NBSMessageHttp) ((NBSMessageResult) sdk.doAuthenticate(browser("EPOC32-WTL/2.2 (EPOC; Crystal/6.0)", null)))
				.getMessage()).toHttpMessage().getBody();
		// Only the size line is decoded, to find where it ends. The data length is then counted on
		// the raw bytes, so the hex size must count ö as two bytes.
		int start = new String(body, "UTF-8").indexOf("\r\n") + 2;
		assertEquals(Integer.parseInt(new String(body, 0, start - 2), 16), body.length - start - "\r\n0\r\n\r\n".length());
	}

	/** A rule on a numbered token that the user agent lacks does not hold (pie, token2 of two). */
	public void testRuleOnMissingToken() throws Exception {
		// A separate server with its own home, so rewriting its browserhandler.properties leaves
		// the shared server untouched. It is started only after the properties file has been
		// written.
		TestServer server = new TestServer(new File(ourDir, "token"), null);
		Properties rule = new Properties();
		rule.setProperty("pie.User-Agent.token2.eq", "Windows CE");
		TestServer.setProperties(new File(server.myHome, "conf/browserhandler.properties"), rule);
		server.start();
		try {
			// The first agent does not contain the compared value, so it must get the page with a
			// single ISRMsg param. The second agent contains it and must get the split ISRMsgPart
			// page.
			String page = page(http(server).doAuthenticate(browser("Mozilla/4.0 (compatible; MSIE 6.0)", null)));
			assertTrue(page, page.indexOf("<param name=\"ISRMsg\"") > 0);
			page = page(http(server).doAuthenticate(browser("Mozilla/4.0 (compatible; MSIE 4.01; Windows CE)", null)));
			assertTrue(page, page.indexOf("ISRMsgPart") > 0);
		} finally {
			server.stop();
		}
	}

	private static String b64(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	/** The CBT client's Object: the challenge (AddData) or the text (SignText), a nonce and the code base. */
	private static String object(String id, String content, String ip) {
		// The nonce 4711 is fixed. testRefused changes it to 4712 after signing, which alters the
		// object without changing the signature.
		return "<Object Id=\"" + id + "\">" + content + "<Nonce Type=\"random\">4711</Nonce><CodeBase><IP>" + ip
				+ "</IP><Host>localhost</Host></CodeBase></Object>";
	}

	/** The CBT client's XML: the digest of the object, signed (RSA/SHA1 or ISO 9796-1) by Alice, with her chain. */
	private static String cbt(String object, boolean iso) throws Exception {
		return cbt(object, iso, "");
	}

	/** As cbt(object, iso), with these elements (Transforms) first in the Reference. */
	private static String cbt(String object, boolean iso, String transforms) throws Exception {
		// The DigestValue is the SHA-1 of the object's UTF-8 bytes, and the signature below covers
		// this SignedInfo text. Any change to either one after this point makes verification fail.
		String info = "<SignedInfo><SignatureMethod Algorithm=\"http://www.ibm.com/cbt/sig#rsa-" + (iso ? "iso9796" : "pkcs1")
				+ "-sha1\"></SignatureMethod><Reference>" + transforms + "<DigestMethod Algorithm=\"http://www.ibm.com/cbt/digest#sha1\"></DigestMethod>"
				+ "<DigestValue>" + b64(MessageDigest.getInstance("SHA1").digest(object.getBytes("UTF-8"))) + "</DigestValue></Reference></SignedInfo>";
		byte[] signature;
		// On the ISO 9796-1 path, the SignedInfo is hashed with SHA-1 here and the 20-byte hash is
		// encoded and RSA-processed as one block. On the other path, SHA1withRSA does the hashing
		// and the padding itself.
		if (iso) {
			ISO9796d1Encoding rsa = new ISO9796d1Encoding(new RSAEngine());
			// The JCA private key is converted through its encoded form into a lightweight-API
			// key, because the lightweight engine does not accept JCA keys.
			rsa.init(true, PrivateKeyFactory.createKey(ourKeys.getPrivate().getEncoded()));
			byte[] hash = MessageDigest.getInstance("SHA1").digest(info.getBytes("UTF-8"));
			signature = rsa.processBlock(hash, 0, hash.length);
		} else {
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(ourKeys.getPrivate());
			rsa.update(info.getBytes("UTF-8"));
			signature = rsa.sign();
		}
		// KeyInfo lists the CA certificate before the user's certificate. The object, whose bytes
		// the DigestValue covers, follows KeyInfo inside Signature.
		return "<Message><Signature>" + info + "<SignatureValue>" + b64(signature) + "</SignatureValue><KeyInfo><X509Data><X509Certificate>"
				+ b64(ourPki.myCaCert.getEncoded()) + "</X509Certificate><X509Certificate>" + b64(ourCert.getEncoded())
				+ "</X509Certificate></X509Data></KeyInfo>" + object + "</Signature></Message>";
	}

	public void testCBTAuthentication() throws Exception {
		NBSServerCrypt sdk = (NBSServerCrypt) ourServer.sdk("crypt", null);
		// The same challenge string is placed in AddData and also passed to verifyAuthentication
		// alongside the XML.
		String challenge = sdk.generateChallenge();
		NBSAuthResult result = (NBSAuthResult) sdk.verifyAuthentication(challenge,
				cbt(object("logon", "<AddData>" + challenge + "</AddData>", "127.0.0.1"), false));
		assertEquals(ourCert, result.getCertificate());
		// The reported IP is the one written into the CodeBase of the signed object.
		assertEquals("127.0.0.1", result.getSignatureIP());
	}

	/** An Object without an Id, and Transforms written indented, with a transform URI that has no fragment. */
	public void testCBTMessageForms() throws Exception {
		NBSServerCrypt sdk = (NBSServerCrypt) ourServer.sdk("crypt", null);
		String challenge = sdk.generateChallenge();
		// The Id is removed before cbt signs the object, so the digest covers the Id-less object
		// and the signature stays valid.
		String noId = object("logon", "<AddData>" + challenge + "</AddData>", "127.0.0.1").replace(" Id=\"logon\"", "");
		assertEquals(ourCert, ((NBSAuthResult) sdk.verifyAuthentication(challenge, cbt(noId, false))).getCertificate());

		challenge = sdk.generateChallenge();
		// The newline and indentation sit inside Reference, which is part of the signed
		// SignedInfo. The transform URI contains no '#'.
		String transforms = "<Transforms>\n  <Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"></Transform>\n</Transforms>";
		assertEquals(ourCert, ((NBSAuthResult) sdk.verifyAuthentication(challenge,
				cbt(object("logon", "<AddData>" + challenge + "</AddData>", "127.0.0.1"), false, transforms))).getCertificate());
	}

	/** Signed with ISO 9796-1; the SignatureVerifier tool verifies the same XML from a file. */
	public void testCBTSignature() throws Exception {
		String text = "Pay 100 kr to Bob \u00e5\u00e4\u00f6";
		// SignText holds the Base64 of the text's UTF-8 bytes. verifySignature receives the plain
		// text, so the letters å, ä and ö only match if both sides use UTF-8.
		String xml = cbt(object("signtext", "<SignText>" + b64(text.getBytes("UTF-8")) + "</SignText>", "127.0.0.1"), true);
		NBSSignResult result = (NBSSignResult) ((NBSServerCrypt) ourServer.sdk("crypt", null)).verifySignature(text, xml, null);
		assertEquals(ourCert, result.getCertificate());

		FileWriter w = new FileWriter(new File(ourDir, "signature.xml"));
		w.write(xml);
		w.close();
		w = new FileWriter(new File(ourDir, "verifier.properties"));
		w.write("trusted.host.1=127.0.0.1\n");
		w.close();
		File out = new File(ourDir, "verifier.out");
		// Runs the verifier in a separate JVM with the paths of the XML file and the properties
		// file, and waits for it to exit. Its console output is written to verifier.out.
		TestServer.java("se.jalrelin.nbs.validation.SignatureVerifier",
				new String[] {ourDir + "/signature.xml", ourDir + "/verifier.properties"}, out).waitFor();
		String printed = new String(Files.readAllBytes(out.toPath()));
		// Success is judged only from the printed text: the result line and the signer's CN.
		assertTrue(printed, printed.indexOf("Result of the verification is: ") > 0 && printed.indexOf("CN=Alice") > 0);
	}

	/** A CBT post without a body, and a CBT request of an unknown class, are answered with 200. */
	public void testCBTErrorReplies() throws Exception {
		String cbt = "Mozilla/4.74 [en] (Windows NT 5.0; U)";
		try {
			http(ourServer).handleMessage(browser(cbt, null));
			fail();
		} catch (NBSException e) {
			assertEquals(200, e.getCode());
		}
		// Builds a raw server message from the same request without a body, then sets class 5 and
		// adds param 8 with the test service. The reply is expected to carry 200.
		ServerMessage m = ServerMessage.getInstance(null);
		ServerMessageHTTP.httpMessageToServerMessage(browser(cbt, null), m);
		m.setClazz(5);
		m.addParam(new ServerMessageParam(8, TestServer.SERVICE));
		Properties p = new Properties();
		// The Connector is configured with the shared server alone, through the .1 host and port
		// keys.
		p.setProperty("server.host.1", "127.0.0.1");
		p.setProperty("server.port.1", "" + ourServer.myPort);
		Settings settings = new Settings();
		settings.load(p);
		Connector c = new Connector();
		c.init(settings);
		// The 200 comes back in the reply's result field, not as an exception.
		assertEquals(200, c.send(m).getResult());
	}

	/** A tampered object (digest), an untrusted code base, and, with no default browser, an unknown browser. */
	public void testRefused() throws Exception {
		NBSServerCrypt sdk = (NBSServerCrypt) ourServer.sdk("crypt", null);
		String challenge = sdk.generateChallenge();
		String good = object("logon", "<AddData>" + challenge + "</AddData>", "127.0.0.1");
		try {
			// Changing the nonce after signing alters the object, so its SHA-1 no longer matches
			// the signed DigestValue.
			sdk.verifyAuthentication(challenge, cbt(good, false).replace(">4711<", ">4712<"));
			fail();
		} catch (NBSException e) {
			assertEquals(210, e.getCode());
		}
		try {
			// Here the IP is changed before signing, so the digest and signature are both valid.
			// The refusal, again 210, comes from the code base host, as the message text shows.
			sdk.verifyAuthentication(challenge, cbt(good.replace("127.0.0.1", "10.1.2.3"), false));
			fail();
		} catch (NBSException e) {
			assertEquals(210, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().indexOf("trusted host") > 0);
		}

		TestServer server = new TestServer(new File(ourDir, "nodefault"), null);
		Properties noDefault = new Properties();
		// An empty browser.default.class is expected to leave the shared agent without a handler,
		// which is refused with 214.
		noDefault.setProperty("browser.default.class", "");
		TestServer.setProperties(new File(server.myHome, "conf/browserhandler.properties"), noDefault);
		server.start();
		try {
			http(server).doAuthenticate(browser(BROWSER, null));
			fail();
		} catch (NBSException e) {
			assertEquals(214, e.getCode());
		} finally {
			server.stop();
		}
	}
}
