/*
 * Stand-in for the IAIK class iaik.x509.X509Extensions: Extensions ::= SEQUENCE OF Extension, with a registry
 * OID -> V3Extension class. Parsing and encoding are handed to BouncyCastle; parsed extensions are re-encoded
 * from their original bytes, so decode -> encode reproduces the input.
 */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.Extension;

public class X509Extensions {
	private static final Map<String, Class> ourRegistry = new ConcurrentHashMap<>();

	static {
		// Only these six OIDs get a class in this stub, so create turns any other extension, such
		// as a subject alternative name, into the private UnknownExtension with its raw bytes,
		// whereas the IAIK library has its own classes for more of the standard extensions.
		register(KeyUsage.oid, KeyUsage.class);
		register(BasicConstraints.oid, BasicConstraints.class);
		register(AuthorityKeyIdentifier.oid, AuthorityKeyIdentifier.class);
		register(SubjectKeyIdentifier.oid, SubjectKeyIdentifier.class);
		register(AuthorityInfoAccess.oid, AuthorityInfoAccess.class);
		register(ExtendedKeyUsage.oid, ExtendedKeyUsage.class);
	}

	/** One extension: parsed (oid, critical, value, original Extension DER) or added (ext). */
	private static class Entry {
		String oid;
		boolean critical;
		byte[] value;
		byte[] der;
		V3Extension ext;
	}

	private final List<Entry> myEntries = new ArrayList<>();

	public X509Extensions() {
	}

	public X509Extensions(ASN1Object obj) throws X509ExtensionException {
		try {
			for (ASN1Encodable e : ASN1Sequence.getInstance(DerCoder.encode(obj))) {
				Extension x = Extension.getInstance(e);
				Entry entry = new Entry();
				entry.oid = x.getExtnId().getId();
				entry.critical = x.isCritical();
				entry.value = x.getExtnValue().getOctets();
				entry.der = e.toASN1Primitive().getEncoded(ASN1Encoding.DL);
				myEntries.add(entry);
			}
		} catch (IOException | RuntimeException e) {
			throw new X509ExtensionException("Bad extensions: " + e);
		}
	}

	/** Class (public no-arg constructor) to instantiate for extensions with this OID. */
	public static void register(ObjectID oid, Class implementation) {
		ourRegistry.put(oid.getID(), implementation);
	}

	/** Registered V3Extension subclass, or an UnknownExtension, built from the extnValue contents. */
	static V3Extension create(String oid, boolean critical, byte[] value) throws X509ExtensionInitException {
		Class c = ourRegistry.get(oid);
		V3Extension ext;
		try {
			if (c == null) {
				ext = new UnknownExtension(new ObjectID(oid), value);
			} else {
				ext = (V3Extension) c.getDeclaredConstructor().newInstance();
				ext.init(DerCoder.decode(value));
			}
		} catch (Exception e) {
			throw new X509ExtensionInitException("Cannot parse extension " + oid + ": " + e);
		}
		ext.critical = critical;
		return ext;
	}

	/** Replaces the extension with the same OID (keeping its place), else appends. */
	public void addExtension(V3Extension ext) throws X509ExtensionException {
		Entry entry = find(ext.getObjectID().getID());
		if (entry == null) {
			entry = new Entry();
			myEntries.add(entry);
		}
		entry.oid = ext.getObjectID().getID();
		entry.critical = ext.critical;
		entry.der = null;
		entry.ext = ext;
	}

	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		Entry entry = find(oid.getID());
		if (entry == null)
			return null;
		return entry.ext != null ? entry.ext : create(entry.oid, entry.critical, entry.value);
	}

	/** Enumeration of V3Extension; an extension that does not parse is listed as an unknown one. */
	public Enumeration listExtensions() {
		Vector<V3Extension> v = new Vector<>();
		for (Entry entry : myEntries) {
			try {
				v.add(entry.ext != null ? entry.ext : create(entry.oid, entry.critical, entry.value));
			} catch (X509ExtensionInitException e) {
				UnknownExtension u = new UnknownExtension(new ObjectID(entry.oid), entry.value);
				u.critical = entry.critical;
				v.add(u);
			}
		}
		return v.elements();
	}

	/** Set of the dotted OID strings of the critical extensions. */
	public Set getCriticalExtensionOIDs() {
		Set<String> set = new HashSet<>();
		for (Entry entry : myEntries) {
			if (entry.critical)
				set.add(entry.oid);
		}
		return set;
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (Entry entry : myEntries) {
				if (entry.der != null)
					v.add(ASN1Primitive.fromByteArray(entry.der));
				else
					v.add(new Extension(new ASN1ObjectIdentifier(entry.oid), entry.critical,
							DerCoder.encode(entry.ext.toASN1Object())));
			}
			return DerCoder.decode(new DLSequence(v).getEncoded(ASN1Encoding.DL));
		} catch (IOException | CodingException | RuntimeException e) {
			throw new X509ExtensionException("Cannot encode extensions: " + e);
		}
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		for (Entry entry : myEntries) {
			String name = entry.ext != null ? entry.ext.getName() : new ObjectID(entry.oid).getName();
			b.append(name).append(entry.critical ? " (critical)\n" : "\n");
		}
		return b.toString();
	}

	private Entry find(String oid) {
		for (Entry entry : myEntries) {
			if (entry.oid.equals(oid))
				return entry;
		}
		return null;
	}

	/** Extension of an unregistered OID: keeps the raw extnValue contents. */
	private static class UnknownExtension extends V3Extension {
		private final ObjectID myOid;
		private byte[] myValue;

		UnknownExtension(ObjectID oid, byte[] value) {
			myOid = oid;
			myValue = value;
		}

		public ObjectID getObjectID() {
			return myOid;
		}

		public void init(ASN1Object extnValue) {
			myValue = DerCoder.encode(extnValue);
		}

		public ASN1Object toASN1Object() throws X509ExtensionException {
			try {
				return DerCoder.decode(myValue);
			} catch (CodingException e) {
				throw new X509ExtensionException(e.getMessage());
			}
		}
	}
}
