/* Stand-in for the IAIK class iaik.asn1.structures.AlgorithmID: AlgorithmIdentifier ::= SEQUENCE { algorithm
 * OBJECT IDENTIFIER, parameters ANY OPTIONAL }. Algorithm names come from BouncyCastle's DefaultAlgorithmNameFinder:
 * toString() (unless a name was given) and getImplementationName() (unless one was given) are JCA names, e.g.
 * "SHA1", "SHA256", "MD5" for digests, "SHA1WITHRSA", "SHA256WITHRSA", "SHA256WITHECDSA" for signatures, "RSA"
 * for rsaEncryption; unknown OIDs give their dotted string. equals() compares the OIDs only. The constants are
 * plain mutable instances (the project decodes into AlgorithmID.sha1 and sets parameters on AlgorithmID.dsa). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class AlgorithmID implements ASN1Type {
	public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", null);
	public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.5", null);
	public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", null);
	public static final AlgorithmID rsa = new AlgorithmID("1.2.840.113549.1.1.1", null);
	public static final AlgorithmID dsa = new AlgorithmID("1.2.840.10040.4.1", "DSA");

	private ObjectID myOid;
	/** null: parameters absent. */
	private ASN1Object myParameter;
	private String myName;
	private String myImplementationName;

	public AlgorithmID() { }

	public AlgorithmID(ASN1Object obj) throws CodingException { decode(obj); }

	/** oid may be null: it is then looked up from the name (a digest or signature name such as "SHA1"). The
	 * parameters are NULL, except for the DSA and ECDSA families, which have none. */
	public AlgorithmID(String oid, String name) {
		if (oid == null) {
			try {
				oid = new DefaultDigestAlgorithmIdentifierFinder().find(name).getAlgorithm().getId();
			} catch (RuntimeException e) {
				oid = new DefaultSignatureAlgorithmIdentifierFinder().find(name).getAlgorithm().getId();
			}
		}
		myOid = new ObjectID(oid);
		myName = name;
		if (!oid.startsWith("1.2.840.10040.") && !oid.startsWith("1.2.840.10045.") && !oid.startsWith("2.16.840.1.101.3.4.3."))
			myParameter = new NULL();
	}

	public AlgorithmID(String oid, String name, String implementationName) {
		this(oid, name);
		myImplementationName = implementationName;
	}

	/** parameter may be null (absent). */
	public AlgorithmID(ObjectID oid, ASN1Object parameter) {
		myOid = oid;
		myParameter = parameter;
	}

	public void decode(ASN1Object obj) throws CodingException {
		try {
			myOid = (ObjectID) ((SEQUENCE) obj).getComponentAt(0);
		} catch (ClassCastException e) {
			throw new CodingException("Invalid AlgorithmIdentifier: " + obj);
		}
		myParameter = obj.getComponentAt(1);
		myName = null;
		myImplementationName = null;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(myOid);
		if (myParameter != null)
			seq.addComponent(myParameter);
		return seq;
	}

	/** JCA name of the algorithm, for Signature/MessageDigest.getInstance. */
	public String getImplementationName() {
		return myImplementationName != null ? myImplementationName : jcaName();
	}

	public Signature getSignatureInstance() throws NoSuchAlgorithmException {
		return Signature.getInstance(getImplementationName());
	}

	public boolean equals(Object o) { return o instanceof AlgorithmID && myOid.equals(((AlgorithmID) o).myOid); }

	public int hashCode() { return myOid.hashCode(); }

	public String toString() { return myName != null ? myName : jcaName(); }

	private String jcaName() {
		return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(myOid.getID()));
	}
}
