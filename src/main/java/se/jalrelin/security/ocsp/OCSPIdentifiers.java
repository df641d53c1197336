/*
 * Collects the OCSP object identifiers as shared constants, each pairing a dotted OID with its
 * name. theOcsp is the arc, and the other seven extend it with one final number, 1 through 7.
 * OCSPNonce, for example, reports theNonce as its extension identifier and registers itself under
 * it.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.ObjectID;

public class OCSPIdentifiers {

  public static final ObjectID theOcsp           = new ObjectID("1.3.6.1.5.5.7.48.1",   "id-pkix-ocsp");
  public static final ObjectID theBasic         = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");
  public static final ObjectID theNonce        = new ObjectID("1.3.6.1.5.5.7.48.1.2", "id-pkix-ocsp-nonce");
  public static final ObjectID theCrl            = new ObjectID("1.3.6.1.5.5.7.48.1.3", "id-pkix-ocsp-crl");
  public static final ObjectID theResponse     = new ObjectID("1.3.6.1.5.5.7.48.1.4", "id-pkix-ocsp-response");
  public static final ObjectID theNoCheck     = new ObjectID("1.3.6.1.5.5.7.48.1.5", "id-pkix-ocsp-nocheck");
  public static final ObjectID theArchiveCutoff = new ObjectID("1.3.6.1.5.5.7.48.1.6", "id-pkix-ocsp-archive-cutoff");
  public static final ObjectID theServiceLocator    = new ObjectID("1.3.6.1.5.5.7.48.1.7", "id-pkix-ocsp-service-locator");
}
