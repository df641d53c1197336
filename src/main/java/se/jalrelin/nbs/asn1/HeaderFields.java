/*
 * Abstract base for header field types, giving the tag numbers that HeaderFieldsChoice registers.
 */
package se.jalrelin.nbs.asn1;

public abstract class HeaderFields
  extends MultipassTypedType
{
  public static final int TYPE_SERVER_FIELDS = 0;
  public static final int TYPE_CLIENT_FIELDS = 1;
}
