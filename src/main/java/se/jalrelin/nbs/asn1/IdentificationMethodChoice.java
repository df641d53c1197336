/*
 * Singleton TaggedChoice mapping tag 0 to UserAndSecretMethod, whose content is an ASN.1 NULL.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;

public class IdentificationMethodChoice
  extends TaggedChoice
{
  protected static IdentificationMethodChoice ourInstance = null;

  private IdentificationMethodChoice() throws CodingException
  {
    super();
    // Registered with NULL rather than SEQUENCE, so the tagged value has no content.
    registerType(IdentificationMethod.TYPE_USER_AND_SECRET_METHOD, ASN.NULL,
                 UserAndSecretMethod.class);
  }

  public static IdentificationMethodChoice getInstance()
    throws CodingException
  {
    if (ourInstance == null)
      ourInstance = new IdentificationMethodChoice();
    return ourInstance;
  }
}
