/*
 * Singleton TaggedChoice mapping tag 0 to UserAndSecretInfo, carried as a SEQUENCE.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;

public class IdentificationInfoChoice
  extends TaggedChoice
{
  protected static IdentificationInfoChoice ourInstance = null;

  private IdentificationInfoChoice() throws CodingException
  {
    super();
    registerType(IdentificationInfo.TYPE_USER_AND_SECRET_INFO, ASN.SEQUENCE,
                 UserAndSecretInfo.class);
  }

  public static IdentificationInfoChoice getInstance()
    throws CodingException
  {
    // The instance is built on the first call. A failed construction leaves ourInstance null, so a
    // later call tries again.
    if (ourInstance == null)
      ourInstance = new IdentificationInfoChoice();
    return ourInstance;
  }
}
