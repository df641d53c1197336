/*
 * Builds a small certificate authority in a directory and serves its revocation status through an
 * external `openssl ocsp` process. The constructor picks the responder port, makes a self-signed
 * CA and a CA-signed OCSP signer, and writes them as PEM files. Each call to issue signs a
 * certificate with the next serial number and adds its line to an in-memory openssl index.
 * startOcsp writes that index to index.txt before launching the responder, so certificates must be
 * issued first to be known to it. writeCrl and writeP12 produce CRL and PKCS#12 files from the
 * same keys.
 */
package se.jalrelin.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A test PKI made at run time in a directory: a CA, an OCSP signer and user certificates whose
 * AIA points at an `openssl ocsp` responder on a loopback port, with the openssl index file
 * that the responder reads.
 */
public class TestPki {
	public static final String DN_BASE = ",O=Test,C=SE";

	public File myDir;
	public int myOcspPort;
	public KeyPair myCaKeys;
	public X509Certificate myCaCert;
	public KeyPair myOcspKeys;
	public X509Certificate myOcspCert;
	/**
	 * Serial counter shared by all issued certificates: the CA takes 1, the OCSP signer 2, and
	 * user certificates follow from 3.
	 */
	private int mySerial = 1;
	/**
	 * openssl index text with one line per certificate issued so far, the CA and OCSP signer
	 * included.
	 */
	private StringBuffer myIndex = new StringBuffer();
	private Process myOcsp;

	public TestPki(File dir) throws Exception {
		myDir = dir;
		myDir.mkdirs();
		// The port is fixed before any certificate is issued because user certificates embed
		// getOcspUrl() in their AIA extension.
		myOcspPort = freePort();
		myCaKeys = newKeys();
		myCaCert = issue("CN=Test CA" + DN_BASE, myCaKeys, null, null, true, false, false);
		myOcspKeys = newKeys();
		myOcspCert = issue("CN=Test OCSP" + DN_BASE, myOcspKeys, myCaKeys, myCaCert, false, true, false);
		writePem(new File(myDir, "ca.crt"), myCaCert);
		writePem(new File(myDir, "ocsp.crt"), myOcspCert);
		writePem(new File(myDir, "ocsp.key"), myOcspKeys.getPrivate());
		new File(myDir, "trusted").mkdirs();
		writePem(new File(myDir, "trusted/ca.crt"), myCaCert);
	}

	public static KeyPair newKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	public static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port, which is read back and released for
		// the responder or server to bind later.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public String getOcspUrl() {
		return "http://127.0.0.1:" + myOcspPort + "/";
	}

	/** Issues a user certificate with an AIA to this PKI's responder, revoked or good in its index. */
	public X509Certificate issueUser(String cn, KeyPair keys, boolean revoked) throws Exception {
		// The serialNumber attribute uses the serial this call is about to take, so the first user
		// certificate (serial 3) gets serialNumber=190000000003.
		return issue("CN=" + cn + ",serialNumber=" + (190000000000L + mySerial) + DN_BASE, keys, myCaKeys, myCaCert,
				false, false, revoked);
	}

	/** Issues a certificate; with no issuer it is self-signed. */
	public X509Certificate issue(String dn, KeyPair keys, KeyPair issuerKeys, X509Certificate issuer, boolean ca,
			boolean ocspSigner, boolean revoked) throws Exception {
		BigInteger serial = BigInteger.valueOf(mySerial++);
		// Validity begins one hour before now and ends 365 days after now.
		Date from = new Date(System.currentTimeMillis() - 3600000L);
		Date to = new Date(System.currentTimeMillis() + 365L * 86400000L);
		X500Name subject = new X500Name(dn);
		// With no issuer certificate the issuer name is the subject, making the result
		// self-signed; otherwise the issuer's encoded subject is reused.
		X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, serial, from, to, subject, keys.getPublic());
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else if (ocspSigner) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
			b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
		} else {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, getOcspUrl()))));
		}
		// The certificate is signed with the issuer's private key, or with its own key when there
		// is no issuer.
		PrivateKey signer = (issuerKeys == null ? keys : issuerKeys).getPrivate();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
		// Two-digit-year UTC format ending in Z, the time form the openssl index uses.
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String hex = serial.toString(16).toUpperCase();
		// The hex serial is padded to an even number of digits, so serial 10 gives "0A" rather
		// than "A".
		if (hex.length() % 2 == 1) {
			hex = "0" + hex;
		}
		// Tab-separated fields: status R or V, expiry, revocation time (notBefore plus
		// ",keyCompromise", empty if valid), hex serial, "unknown", and the DN with commas turned
		// into slashes, such as /CN=Test CA/O=Test/C=SE.
		myIndex.append(revoked ? "R" : "V").append('\t').append(f.format(to)).append('\t')
				.append(revoked ? f.format(from) + ",keyCompromise" : "").append('\t').append(hex)
				.append("\tunknown\t/").append(dn.replace(',', '/')).append('\n');
		return cert;
	}

	/** Starts `openssl ocsp` on this PKI's port with the certificates issued so far. */
	public void startOcsp() throws Exception {
		myOcsp = startOcsp(myOcspPort, "ocsp", new String[0]);
	}

	/**
	 * Starts an `openssl ocsp` on the port for the certificates issued so far, signing with
	 * &lt;signer&gt;.crt and .key of this directory, with extra options (e.g. -resp_key_id). The caller
	 * destroys the process unless it is this PKI's own responder.
	 */
	public Process startOcsp(int port, String signer, String[] options) throws Exception {
		// The index is rewritten on each start, so a responder knows only certificates issued
		// before this call.
		FileWriter w = new FileWriter(new File(myDir, "index.txt"));
		w.write(myIndex.toString());
		w.close();
		// The relative file names resolve against myDir, set as the working directory below;
		// -ndays 1 gives responses a next update one day ahead.
		List cmd = new ArrayList(Arrays.asList(new String[] {"openssl", "ocsp", "-index", "index.txt", "-port", "" + port,
				"-rsigner", signer + ".crt", "-rkey", signer + ".key", "-CA", "ca.crt", "-ndays", "1", "-ignore_err"}));
		cmd.addAll(Arrays.asList(options));
		// This PKI's own responder logs to ocsp.log, and any other port gets ocsp-<port>.log.
		File log = new File(myDir, port == myOcspPort ? "ocsp.log" : "ocsp-" + port + ".log");
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(myDir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(log);
		Process p = pb.start();
		// Not waitForPort: openssl ocsp (3.0) hangs for good after a connection that sends nothing.
		for (long end = System.currentTimeMillis() + 10000; !log.exists()
				|| new String(java.nio.file.Files.readAllBytes(log.toPath())).indexOf("waiting for OCSP client") < 0;) {
			if (System.currentTimeMillis() > end) {
				throw new Exception("openssl ocsp did not start, see " + log);
			}
			Thread.sleep(50);
		}
		return p;
	}

	public void stop() {
		// Only the responder started by startOcsp() is stopped here; processes from the other
		// overload belong to their callers.
		if (myOcsp != null) {
			myOcsp.destroy();
		}
	}

	/** Writes a DER CRL of the CA, valid from thisUpdate for the given time, revoking the certificates. */
	public void writeCrl(File file, Date thisUpdate, long validMillis, X509Certificate[] revoked) throws Exception {
		// The CRL issuer name is taken from the CA certificate.
		X509v2CRLBuilder b = new JcaX509v2CRLBuilder(myCaCert, thisUpdate);
		b.setNextUpdate(new Date(thisUpdate.getTime() + validMillis));
		for (int i = 0; i < revoked.length; i++) {
			// Every listed certificate is revoked as of thisUpdate with reason keyCompromise.
			b.addCRLEntry(revoked[i].getSerialNumber(), thisUpdate, CRLReason.keyCompromise);
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(myCaKeys.getPrivate())).getEncoded());
		out.close();
	}

	public static void waitForPort(int port, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try {
				// A successful connection proves a listener, and the socket is closed at once;
				// failures retry every 100 ms until the deadline.
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw new Exception("Nothing listens on port " + port);
				}
				Thread.sleep(100);
			}
		}
	}

	public static void writePem(File file, Object o) throws Exception {
		JcaPEMWriter w = new JcaPEMWriter(new FileWriter(file));
		w.writeObject(o);
		w.close();
	}

	/** Writes a PKCS#12 file holding the key and its chain under the alias. */
	public static File writeP12(File file, String alias, PrivateKey key, Certificate[] chain, String password)
			throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null input creates an empty keystore, which must happen before an entry is
		// set.
		ks.load(null, null);
		// The same password protects both the key entry and the file.
		ks.setKeyEntry(alias, key, password.toCharArray(), chain);
		OutputStream out = new FileOutputStream(file);
		ks.store(out, password.toCharArray());
		out.close();
		return file;
	}
}
