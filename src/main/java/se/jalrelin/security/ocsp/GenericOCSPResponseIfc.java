/*
 * Marker type for OCSP response bodies, adding nothing to ASN1Type.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Type;

public interface GenericOCSPResponseIfc extends ASN1Type {
}
