/* Stand-in for the IAIK class iaik.asn1.structures.ChoiceOfTime: Time ::= CHOICE { UTCTime, GeneralizedTime }
 * for the current time (BouncyCastle's x509.Time: UTCTime for 1950-2049, else GeneralizedTime). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import java.util.Date;

import org.bouncycastle.asn1.x509.Time;

public class ChoiceOfTime {
	private final Date myDate = new Date();

	public ChoiceOfTime() { }

	public ASN1Object toASN1Object() { return Name.iaik(Name.bcEncode(new Time(myDate))); }
}
