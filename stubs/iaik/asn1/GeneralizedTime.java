/* Stand-in for the IAIK class iaik.asn1.GeneralizedTime: getValue() is the time String exactly as given or
 * decoded (e.g. "20010821170000Z"), never normalised (BouncyCastle ASN1GeneralizedTime keeps its contents). */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1GeneralizedTime;

public class GeneralizedTime extends ASN1Object {
	GeneralizedTime() { }

	public GeneralizedTime(String time) { myPrim = new ASN1GeneralizedTime(time); }

	public ASN getAsnType() { return ASN.GeneralizedTime; }

	public Object getValue() { return ((ASN1GeneralizedTime) myPrim).getTimeString(); }
}
