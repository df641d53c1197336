/*
 * Singleton TaggedChoice that maps tag 0 to ServerFields and tag 1 to ClientFields, both carried
 * as SEQUENCE.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;

public class HeaderFieldsChoice
  extends TaggedChoice
{
  protected static HeaderFieldsChoice ourInstance = null;

  private HeaderFieldsChoice() throws CodingException
  {
    super();
    registerType(HeaderFields.TYPE_SERVER_FIELDS, ASN.SEQUENCE,
                 ServerFields.class);
    registerType(HeaderFields.TYPE_CLIENT_FIELDS, ASN.SEQUENCE,
                 ClientFields.class);
  }

  public static HeaderFieldsChoice getInstance()
    throws CodingException
  {
    // The instance is created lazily on the first call. If the constructor throws, ourInstance
    // stays null and the next call tries again.
    if (ourInstance == null)
      ourInstance = new HeaderFieldsChoice();
    return ourInstance;
  }
}
