/* Stand-in for the certificate authority's enrollment interface (the CMS), an outside server that
 * se.jalrelin.cms.CmsProvider posts to (cms.enrollmentinterface). A small HTTP server on a loopback
 * port: it takes the form CmsProvider sends (pkcs10=<Base64 DER> fields, username, password),
 * checks the user name and secret it was started with, issues one certificate per PKCS#10 request
 * with the CA key (BouncyCastle), and answers with the certificates as PEM blocks, or with
 * "ERROR 2 <text>" (not issued) when the user name, secret or a request is wrong.
 * Start: java se.jalrelin.cmsstub.CmsServer <port> <CA certificate PEM> <CA key PEM> <user> <secret>
 */
package se.jalrelin.cmsstub;

import java.io.FileReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CmsServer {
	private X509CertificateHolder myCaCert;
	private PrivateKey myCaKey;
	private long mySerial = System.currentTimeMillis();
	private String myUser;
	private String mySecret;

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: CmsServer <port> <CA certificate PEM> <CA key PEM> <user> <secret>");
			System.exit(1);
		}
		CmsServer cms = new CmsServer();
		cms.myCaCert = (X509CertificateHolder) read(args[1]);
		Object key = read(args[2]);
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		cms.myCaKey = key instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) key).getPrivate()
				: converter.getPrivateKey((PrivateKeyInfo) key);
		cms.myUser = args[3];
		cms.mySecret = args[4];
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/", cms::serve);
		server.start();
		System.out.println("CMS stand-in listening on " + server.getAddress());
	}

	private static Object read(String file) throws Exception {
		PEMParser p = new PEMParser(new FileReader(file));
		Object o = p.readObject();
		p.close();
		return o;
	}

	private void serve(HttpExchange exchange) throws java.io.IOException {
		String reply;
		try {
			reply = enroll(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
		} catch (Exception e) {
			reply = "ERROR 2 " + e.getMessage();
		}
		System.out.println(reply.startsWith("ERROR") ? reply : "issued certificates");
		byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// Issues a certificate for each pkcs10 field of the form, or answers "ERROR 2 ...".
	private String enroll(String form) throws Exception {
		List<String> requests = new ArrayList<String>();
		String user = null;
		String secret = null;
		for (String field : form.split("&")) {
			int eq = field.indexOf('=');
			String name = URLDecoder.decode(field.substring(0, eq), "UTF-8");
			String value = URLDecoder.decode(field.substring(eq + 1), "UTF-8");
			if (name.equals("pkcs10")) {
				requests.add(value);
			} else if (name.equals("username")) {
				user = value;
			} else if (name.equals("password")) {
				secret = value;
			}
		}
		if (!myUser.equals(user) || !mySecret.equals(secret)) {
			return "ERROR 2 wrong user name or secret";
		}
		StringWriter pem = new StringWriter();
		JcaPEMWriter w = new JcaPEMWriter(pem);
		for (String request : requests) {
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(request));
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
				return "ERROR 2 bad signature on a certificate request";
			}
			long now = System.currentTimeMillis();
			X509v3CertificateBuilder b = new X509v3CertificateBuilder(myCaCert.getSubject(), BigInteger.valueOf(mySerial++),
					new Date(now - 60000L), new Date(now + 365L * 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo());
			// The extensions the request asks for (e.g. the key usage of the key policy) are copied.
			for (Attribute a : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
				Extensions exts = Extensions.getInstance(a.getAttrValues().getObjectAt(0));
				for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
					Extension ext = exts.getExtension(oid);
					b.addExtension(oid, ext.isCritical(), ext.getParsedValue());
				}
			}
			w.writeObject(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(myCaKey)));
		}
		w.close();
		return pem.toString();
	}
}
