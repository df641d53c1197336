/*
 * Header fields supplied by a server: a service ID string and an opaque customization ID byte
 * array, encoded as SEQUENCE { UTF8String, OCTET STRING }. Both components are required and are
 * read by position, so if either has another type the cast in decode throws ClassCastException.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

public class ServerFields extends HeaderFields {

    protected ServerFields() {
    }

    public ServerFields(String serviceID, byte[] customizationID) {
	setServiceID(serviceID);
	setCustomizationID(customizationID);
    }

    public String getServiceID() {
	return myServiceID;
    }

    public byte[] getCustomizationID() {
	return myCustomizationID;
    }

    public void setServiceID(String serviceID) {
	myServiceID = serviceID;
    }

    public void setCustomizationID(byte[] customizationID) {
	myCustomizationID = customizationID;
    }

    public int getType() {
	return TYPE_SERVER_FIELDS;
    }

    protected String myServiceID;

    protected byte[] myCustomizationID;

    public void decode(ASN1Object in)
      throws CodingException {
	ConstructedType aSeq = (SEQUENCE) in;

	myServiceID = (String) ((UTF8String) aSeq.getComponentAt(0)).getValue();
	// The byte array taken from the OCTET STRING is stored directly; no copy is made here.
	myCustomizationID = (byte[]) ((OCTET_STRING) aSeq.getComponentAt(1)).getValue();
    }

    public ASN1Object toASN1Object()
      throws CodingException {
	ConstructedType aSeq = new SEQUENCE();

	// Both fields must be set, and this order must match the positions that decode reads.
	aSeq.addComponent(new UTF8String(myServiceID));
	aSeq.addComponent(new OCTET_STRING(myCustomizationID));
	return aSeq;
    }
}
