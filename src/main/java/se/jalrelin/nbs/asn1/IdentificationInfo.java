/*
 * Abstract base for identification info types, holding the tag that IdentificationInfoChoice
 * registers.
 */
package se.jalrelin.nbs.asn1;

public abstract class IdentificationInfo
  extends MultipassTypedType
{
  public static final int TYPE_USER_AND_SECRET_INFO = 0;
}
