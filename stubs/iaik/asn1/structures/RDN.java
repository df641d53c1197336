/* Stand-in for the IAIK class iaik.asn1.structures.RDN: a relative distinguished name over BouncyCastle's RDN. */
package iaik.asn1.structures;

public class RDN {
	private final org.bouncycastle.asn1.x500.RDN myRdn;

	RDN(org.bouncycastle.asn1.x500.RDN rdn) { myRdn = rdn; }

	/** The (first) attribute-value assertion of this RDN. */
	public AVA getAVA() { return new AVA(myRdn.getFirst()); }
}
