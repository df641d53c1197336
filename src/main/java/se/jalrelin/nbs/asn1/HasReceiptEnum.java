package se.jalrelin.nbs.asn1;

/**
 * Values run from no receipt (0) through optional (1) to mandatory (2).
 */
public interface HasReceiptEnum
  extends EnumConstants
{
  /** There will be no receipt. */
  public static final int HAS_RECEIPT_NO = 0;
  /** A receipt is optional. */
  public static final int HAS_RECEIPT_OPTIONAL = 1;
  /** A receipt is mandatory. */
  public static final int HAS_RECEIPT_MANDATORY = 2;
}
