/* Stand-in for the IAIK class iaik.asn1.UTF8String: getValue() is a java.lang.String (BouncyCastle DERUTF8String). */
package iaik.asn1;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERUTF8String;

public class UTF8String extends ASN1Object {
	UTF8String() { }

	public UTF8String(String value) { myPrim = new DERUTF8String(value); }

	public ASN getAsnType() { return ASN.UTF8String; }

	public Object getValue() { return ((ASN1UTF8String) myPrim).getString(); }

	public static byte[] getUTF8EncodingFromString(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
