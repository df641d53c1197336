/* Stand-in for the IAIK class iaik.pkcs.pkcs12.PKCS12: a PKCS#12 PFX read with BouncyCastle's
 * PKCS12PfxPdu (MAC check, PKCS12SafeBagFactory for plain and password-encrypted SafeContents,
 * legacy PKCS#12 PBE as well as the PBES2/AES form that OpenSSL 3 writes by default). */
package iaik.pkcs.pkcs12;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;

public class PKCS12 {
	private final PKCS12PfxPdu myPfx;
	private final ContentInfo[] myContents;
	/** Bags (KeyBag / CertificateBag) of each SafeContents; null while it is encrypted. */
	private final Object[][] myBags;

	public PKCS12(ASN1Object obj) throws PKCSParsingException {
		this(DerCoder.encode(obj));
	}

	public PKCS12(InputStream in) throws PKCSParsingException, IOException {
		this(new ASN1InputStream(in).readObject());
	}

	private PKCS12(Object pfx) throws PKCSParsingException {
		try {
			myPfx = new PKCS12PfxPdu(Pfx.getInstance(pfx));
			myContents = myPfx.getContentInfos();
			myBags = new Object[myContents.length][];
			for (int i = 0; i < myContents.length; i++) {
				if (!PKCSObjectIdentifiers.encryptedData.equals(myContents[i].getContentType()))
					myBags[i] = toBags(new PKCS12SafeBagFactory(myContents[i]).getSafeBags());
			}
		} catch (RuntimeException e) {
			throw new PKCSParsingException("Invalid PKCS#12 structure: " + e);
		}
	}

	/** MAC check with the password; false if there is no MAC. */
	public boolean verify(char[] password) throws PKCSException {
		try {
			return myPfx.hasMac()
				&& myPfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
		} catch (org.bouncycastle.pkcs.PKCSException e) {
			throw new PKCSException("MAC verification failed: " + e.getMessage());
		}
	}

	/** Decrypts the encrypted SafeContents, then tries the password on the shrouded key bags too
	 * (a bag whose key has another password stays encrypted, see PKCS8ShroudedKeyBag.decrypt). */
	public void decrypt(char[] password) throws PKCSException {
		for (int i = 0; i < myContents.length; i++) {
			if (myBags[i] == null) {
				try {
					myBags[i] = toBags(new PKCS12SafeBagFactory(myContents[i], PKCS8ShroudedKeyBag.decryptor(password)).getSafeBags());
				} catch (org.bouncycastle.pkcs.PKCSException | RuntimeException e) {
					throw new PKCSException("Cannot decrypt PKCS#12 contents: " + e.getMessage());
				}
			}
		}
		for (Object bag : allBags()) {
			if (bag instanceof PKCS8ShroudedKeyBag && ((KeyBag)bag).getPrivateKey() == null) {
				try {
					((PKCS8ShroudedKeyBag)bag).decrypt(password);
				} catch (GeneralSecurityException e) {
				}
			}
		}
	}

	/** The first key bag, or null. */
	public KeyBag getKeyBag() {
		for (Object bag : allBags()) {
			if (bag instanceof KeyBag)
				return (KeyBag)bag;
		}
		return null;
	}

	/** The certificate bags that are readable (not encrypted), in file order. */
	public CertificateBag[] getCertificateBags() {
		List<CertificateBag> certs = new ArrayList<CertificateBag>();
		for (Object bag : allBags()) {
			if (bag instanceof CertificateBag)
				certs.add((CertificateBag)bag);
		}
		return certs.toArray(new CertificateBag[certs.size()]);
	}

	private List<Object> allBags() {
		List<Object> all = new ArrayList<Object>();
		for (int i = 0; i < myBags.length; i++) {
			for (int k = 0; myBags[i] != null && k < myBags[i].length; k++)
				all.add(myBags[i][k]);
		}
		return all;
	}

	private static Object[] toBags(PKCS12SafeBag[] safeBags) throws PKCSParsingException {
		List<Object> bags = new ArrayList<Object>();
		try {
			for (int i = 0; i < safeBags.length; i++) {
				Object value = safeBags[i].getBagValue();
				if (value instanceof PKCS8EncryptedPrivateKeyInfo)
					bags.add(new PKCS8ShroudedKeyBag((PKCS8EncryptedPrivateKeyInfo)value));
				else if (value instanceof PrivateKeyInfo)
					bags.add(new KeyBag(PKCS8ShroudedKeyBag.toPrivateKey((PrivateKeyInfo)value)));
				else if (PKCSObjectIdentifiers.certBag.equals(safeBags[i].getType())) {
					CertBag cert = CertBag.getInstance(safeBags[i].toASN1Structure().getBagValue());
					if (PKCSObjectIdentifiers.x509Certificate.equals(cert.getCertId()))
						bags.add(new CertificateBag(new X509Certificate(ASN1OctetString.getInstance(cert.getCertValue()).getOctets())));
				}
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new PKCSParsingException("Invalid PKCS#12 bag: " + e.getMessage());
		}
		return bags.toArray();
	}
}
