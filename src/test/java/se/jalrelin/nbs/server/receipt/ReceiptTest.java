/*
 * Starts one shared server with the shipped demo service plus a service named plain whose
 * receipt.usePKCS12File is empty, and a TestClient that holds a user key certified by a temporary
 * PKI. The server answers a store request with a StoreReceiptRequest body carrying the receipt it
 * signed. The test keeps that receipt, wraps it in a GetReceiptResponse, sends it back and reads
 * the verdict from numbered params of the result. The last test builds its own server with PKCS#12
 * files made here, to check which certificates a receipt carries and which certificate identifies
 * the signer.
 */
package se.jalrelin.nbs.server.receipt;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;
import java.util.Properties;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;

import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs7.ContentInfo;
import se.jalrelin.nbs.asn1.CmsReceipt;
import se.jalrelin.nbs.asn1.CmsReceiptContents;
import se.jalrelin.nbs.asn1.GetReceiptRequest;
import se.jalrelin.nbs.asn1.GetReceiptResponse;
import se.jalrelin.nbs.asn1.Receipt;
import se.jalrelin.nbs.asn1.StoreReceiptRequest;
import se.jalrelin.nbs.asn1.StoreReceiptResponse;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.test.TestClient;
import se.jalrelin.test.TestPki;
import se.jalrelin.test.TestServer;

/**
 * Receipts through the real server (shipped service configuration): the server signs a receipt,
 * the test keeps it as the user's client would and hands it back to be verified. A second
 * service, "plain", has no receipt keys.
 */
public class ReceiptTest extends TestCase {
	private static TestServer ourServer;
	private static TestClient ourUser;

	/**
	 * TestSetup runs setUp and tearDown once around all tests, so both tests share the server and
	 * the user. Each test stores its own receipt first, so neither depends on the other's order.
	 */
	public static Test suite() {
		return new TestSetup(new TestSuite(ReceiptTest.class)) {
			protected void setUp() throws Exception {
				File dir = Files.createTempDirectory("nbsreceipt").toFile();
				TestPki pki = new TestPki(new File(dir, "pki"));
				KeyPair keys = TestPki.newKeys();
				ourUser = new TestClient(keys.getPrivate(), new X509Certificate[] {pki.issueUser("Alice Receipt", keys, false)});
				ourServer = new TestServer(new File(dir, "server"), null);
				Properties p = new Properties();
				// testErrors expects this service to answer a store request with 200.
				p.setProperty("receipt.usePKCS12File", "");
				ourServer.addService("plain", p);
				ourServer.start();
			}

			protected void tearDown() throws Exception {
				ourServer.stop();
			}
		};
	}

	/** Class 1 type 4: the receipt the server signs for the text and the user's signature of it (param 11). */
	private static ServerMessage storeRequest(String service, String text, byte[] userSignature) throws Exception {
		// Params 9 and 10 carry the text and the label "purchase"; these come back later as params
		// 14 and 15 of the verification result.
		return ourServer.send(service, 4, null, new ServerMessageParam[] {new ServerMessageParam(9, text),
				new ServerMessageParam(10, "purchase"), new ServerMessageParam(11, userSignature)});
	}

	/** Class 2 with a GetReceiptResponse holding the receipt: the server's result. */
	private static ServerMessage handBack(Receipt receipt) throws Exception {
		// Always sent to the demo service with type 0 and no params; the response body is the
		// whole payload.
		return ourServer.send("demo", 0, new GetReceiptResponse(new Receipt[] {receipt}), null);
	}

	public void testStoreAndGetReceipt() throws Exception {
		// The user's CMS signature over the text's UTF-8 bytes, as DER. It is sent as param 11 and
		// must come back byte for byte as param 18.
		byte[] userSignature = ourUser.sign("Buy 10 shares".getBytes("UTF-8")).toByteArray();
		// The server's reply to the store request is a StoreReceiptRequest meant for the client,
		// holding the receipt the server signed.
		Receipt receipt = ((StoreReceiptRequest) TestServer.body(storeRequest("demo", "Buy 10 shares", userSignature))).getReceipt();

		// The client's acceptance; the server reports the choice back as the string TRUE or FALSE
		// in param 21, and testErrors sends false.
		ServerMessage stored = ourServer.send("demo", 0, new StoreReceiptResponse(true), null);
		assertEquals(4, stored.getClazz());
		assertEquals(9, stored.getType());
		assertEquals(0, stored.getResult());
		assertEquals("TRUE", stored.getParam(21).getStringValue());

		// The server asks for the receipts of its receipt signer, the shipped demo certificate.
		X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new FileInputStream(new File(ourServer.getServiceFile().getParentFile(), "trusted/receipt.crt")));
		// Type 5 with no params makes the server build a GetReceiptRequest. Its first hint must be
		// the DER of the receipt signer's subject name.
		GetReceiptRequest get = (GetReceiptRequest) TestServer.body(ourServer.send("demo", 5, null, null));
		assertTrue(Arrays.equals(signer.getSubjectX500Principal().getEncoded(),
				DerCoder.encode(get.getReceiptHints().getHints()[0].toASN1Object())));

		// The receipt kept from the store step is handed back unchanged. Param 17 holds the
		// verdict, params 14 to 16 the text, label and service, param 18 the user's signature and
		// param 20 the signer certificate.
		ServerMessage result = handBack(receipt);
		assertEquals(4, result.getClazz());
		assertEquals(10, result.getType());
		assertEquals(0, result.getResult());
		assertEquals(se.jalrelin.pki.Receipt.RES_OK, result.getParam(17).getIntValue());
		assertEquals("Buy 10 shares", result.getParam(14).getStringValue());
		assertEquals("purchase", result.getParam(15).getStringValue());
		assertEquals("demo", result.getParam(16).getStringValue());
		assertTrue(Arrays.equals(userSignature, result.getParam(18).getBytesValue()));
		assertTrue(Arrays.equals(signer.getEncoded(), result.getParam(20).getBytesValue()));

		// A receipt whose contents embed that receipt, signed with the demo key: the embedded one
		// comes back as param 19.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(new File(ourServer.getServiceFile().getParentFile(), "receipt.p12"));
		// The same password opens the file and, below, the key. The first alias is taken as the
		// demo receipt key.
		ks.load(in, "receipt".toCharArray());
		in.close();
		String alias = (String) ks.aliases().nextElement();
		TestClient demo = new TestClient((PrivateKey) ks.getKey(alias, "receipt".toCharArray()), new X509Certificate[] {signer});
		// Outer contents that embed the earlier receipt, signed with the key and certificate the
		// server signs its receipts with.
		CmsReceiptContents outer = new CmsReceiptContents("Outer", "demo", "purchase", null, (CmsReceipt) receipt);
		// Version 0 wraps the signed outer contents. The text reported is the outer one, "Outer",
		// not the embedded receipt's text.
		result = handBack(new CmsReceipt(0, demo.sign(DerCoder.encode(outer.toASN1Object()))));
		assertEquals("Outer", result.getParam(14).getStringValue());
		assertTrue(Arrays.equals(DerCoder.encode(receipt.toASN1Object()), result.getParam(19).getBytesValue()));
	}

	public void testErrors() throws Exception {
		byte[] userSignature = ourUser.sign("Sell".getBytes("UTF-8")).toByteArray();
		CmsReceipt receipt = (CmsReceipt) ((StoreReceiptRequest) TestServer.body(storeRequest("demo", "Sell", userSignature))).getReceipt();

		// A receipt whose signature was altered comes back as RES_SIG_INVALID, without a signer.
		byte[] der = receipt.getSignedReceiptContents().toByteArray();
		byte[] sig = ((SignerInformation) new CMSSignedData(der).getSignerInfos().getSigners().iterator().next()).getSignature();
		for (int i = 0; i + sig.length <= der.length; i++) {
			if (Arrays.equals(sig, Arrays.copyOfRange(der, i, i + sig.length))) {
				der[i + 10] ^= 1;
			}
		}
		ServerMessage result = handBack(new CmsReceipt(0, new ContentInfo(DerCoder.decode(der))));
		assertEquals(10, result.getType());
		assertEquals(se.jalrelin.pki.Receipt.RES_SIG_INVALID, result.getParam(17).getIntValue());
		assertEquals("Sell", result.getParam(14).getStringValue());
		assertNull(result.getParam(20));

		// The user denies storing the receipt.
		ServerMessage stored = ourServer.send("demo", 0, new StoreReceiptResponse(false), null);
		assertEquals(9, stored.getType());
		assertEquals("FALSE", stored.getParam(21).getStringValue());

		// A service without receipt keys refuses receipts with 200.
		result = storeRequest("plain", "Sell", userSignature);
		assertEquals(4, result.getClazz());
		assertEquals(200, result.getResult());
	}

	/** A PKCS#12 file of the key and these certificate bags, in this order. */
	private static String p12(File file, PrivateKey key, X509Certificate[] certs) throws Exception {
		// One certificate bag for each certificate, in array order, all encrypted together. The
		// key bag is added after them, encrypted with the same PBE encryptor.
		PKCS12SafeBag[] bags = new PKCS12SafeBag[certs.length];
		for (int i = 0; i < certs.length; i++) {
			bags[i] = new JcaPKCS12SafeBagBuilder(certs[i]).build();
		}
		char[] pw = "secret".toCharArray();
		// Password-based triple-DES CBC encryption keyed by pw; the same password also protects
		// the MAC over the whole file.
		OutputEncryptor enc = new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
				new CBCBlockCipher(new DESedeEngine())).build(pw);
		PKCS12PfxPduBuilder b = new PKCS12PfxPduBuilder();
		b.addEncryptedData(enc, bags);
		b.addData(new JcaPKCS12SafeBagBuilder(key, enc).build());
		// Writes the DER and returns the path, ready to be used as a receipt.keyStore.fileName
		// value.
		Files.write(file.toPath(), b.build(new BcPKCS12MacCalculatorBuilder(), pw).getEncoded());
		return file.getPath();
	}

	/**
	 * receipt.certChain=intermediate with a bag of one certificate, or without the signer's issuer,
	 * sends the signer alone; a DSA key signs as the certificate of its own key, not as the first
	 * one with the same domain parameters.
	 */
	public void testSignerAndChainFromPkcs12() throws Exception {
		File dir = Files.createTempDirectory("nbsreceiptp12").toFile();
		TestPki pki = new TestPki(new File(dir, "pki"));
		KeyPair keys = TestPki.newKeys();
		X509Certificate user = pki.issueUser("Receipt Signer", keys, false);
		// Two further certificates that fill the nochain bag after the signer. The expected count
		// of one shows that neither is sent with the signer.
		X509Certificate[] others = {pki.issue("CN=Other 1" + TestPki.DN_BASE, TestPki.newKeys(), null, null, false, false, false),
				pki.issue("CN=Other 2" + TestPki.DN_BASE, TestPki.newKeys(), null, null, false, false, false)};
		KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
		gen.initialize(1024);
		KeyPair dsa1 = gen.generateKeyPair();
		DSAParams params = ((DSAPublicKey) dsa1.getPublic()).getParams();
		// dsa2 is generated with dsa1's p, q and g, so both DSA certificates share domain
		// parameters and differ only in their public values.
		gen.initialize(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
		KeyPair dsa2 = gen.generateKeyPair();
		// The bag for the dsa service lists dsaOther before dsaOwn, so choosing the first
		// certificate whose parameters match would pick the wrong one.
		X509Certificate dsaOther = pki.issue("CN=DSA 1" + TestPki.DN_BASE, dsa1, pki.myCaKeys, pki.myCaCert, false, false, false);
		X509Certificate dsaOwn = pki.issue("CN=DSA 2" + TestPki.DN_BASE, dsa2, pki.myCaKeys, pki.myCaCert, false, false, false);

		TestServer server = new TestServer(new File(dir, "server"), null);
		Properties p = new Properties();
		// One Properties object grows across the addService calls. single gets only certChain,
		// nochain adds the keystore password and file, and dsa changes certChain and the file name
		// while keeping the password.
		p.setProperty("receipt.certChain", "intermediate");
		server.addService("single", p);
		p.setProperty("receipt.keyStore.password", "secret");
		p.setProperty("receipt.keyStore.fileName", p12(new File(dir, "nochain.p12"), keys.getPrivate(),
				new X509Certificate[] {user, others[0], others[1]}));
		server.addService("nochain", p);
		p.setProperty("receipt.certChain", "all");
		p.setProperty("receipt.keyStore.fileName", p12(new File(dir, "dsa.p12"), dsa2.getPrivate(), new X509Certificate[] {dsaOther, dsaOwn}));
		server.addService("dsa", p);
		try {
			server.start();
			String[] services = {"single", "nochain", "dsa"};
			for (int i = 0; i < services.length; i++) {
				// The store request has no param 11, so each receipt is made without a user
				// signature.
				Receipt receipt = ((StoreReceiptRequest) TestServer.body(server.send(services[i], 4, null,
						new ServerMessageParam[] {new ServerMessageParam(9, "Text"), new ServerMessageParam(10, "purchase")}))).getReceipt();
				CMSSignedData cms = new CMSSignedData(((CmsReceipt) receipt).getSignedReceiptContents().toByteArray());
				SignerInformation si = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
				// The first two services must put exactly one certificate in the CMS, since
				// getMatches(null) returns all of them. For dsa, the signer identifier's serial
				// number must be dsaOwn's.
				if (i < 2) {
					assertEquals(services[i], 1, cms.getCertificates().getMatches(null).size());
				} else {
					assertEquals(dsaOwn.getSerialNumber(), si.getSID().getSerialNumber());
				}
			}
		} finally {
			server.stop();
		}
	}
}
