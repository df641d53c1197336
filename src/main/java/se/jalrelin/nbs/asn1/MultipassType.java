package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

/**
 * Base of the Multipass ASN.1 structures: each one decodes itself from an ASN1Object and
 * encodes itself back with toASN1Object(). The throwCodingEx helpers report coding errors by
 * code: 0 order, 1 duplicate, 2 unexpected type, 3 unknown tag, 4 not registered, 5 not typed,
 * 6 instantiate, 7 PKCS.
 */
public abstract class MultipassType
	implements ASN1Type
{
	private static final String[] ourErrorTexts = {
		"Elements out of order",
		"Duplicate element",
		"Unexpected type",
		"Unknown tag",
		"Class not registered",
		"Class is not a MultipassTypedType",
		"Cannot instantiate class",
		"PKCS error"
	};

	/**
	 * Always throws.
	 */
	public static void throwCodingEx(int code)
		throws CodingException
	{
		throw new CodingException(errorText(code));
	}

	/**
	 * Always throws; detail names the element, type or class concerned.
	 */
	public static void throwCodingEx(int code, String detail)
		throws CodingException
	{
		throw new CodingException(errorText(code) + ": " + detail);
	}

	/**
	 * Always throws; detail is a tag number.
	 */
	public static void throwCodingEx(int code, int detail)
		throws CodingException
	{
		throwCodingEx(code, String.valueOf(detail));
	}

	private static String errorText(int code)
	{
		if (code >= 0 && code < ourErrorTexts.length)
			return ourErrorTexts[code];
		return "Coding error " + code;
	}
}
