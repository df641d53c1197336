/*
 * Represents an OCSP responder identifier as a choice between a distinguished name in explicit
 * context tag 1 and a key hash in explicit context tag 2. Each setter clears the other
 * alternative, so at most one is set at a time. Encoding writes whichever alternative is present.
 */
package se.jalrelin.security.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.Name;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public class ResponderId implements ASN1Type {

  protected Name myByName;

  protected OCTET_STRING myByKey; // SHA-1 hash of the responder's public key

  public ResponderId() { }

  public ResponderId(byte[] keyHash)  {
    this();
    setKeyHash(keyHash);
  }

  public ResponderId(Name name)  {
    this();
    setName(name);
  }

  public ResponderId(PublicKey key)  {
    this();
    setKeyHash(key);
  }

  public void decode(ASN1Object asn1Object) throws CodingException {
    // Tags other than 1 and 2 leave both fields as they were.
    ASN1Object tagged = (CON_SPEC)asn1Object;
    if (tagged.getAsnType().getTag() == 1){
      myByName = new Name(asn1Object.getComponentAt(0));
      myByKey = null;
    } else if (tagged.getAsnType().getTag() == 2) { 
      myByKey = new OCTET_STRING();
      // The tagged content is added as a component of a new OCTET_STRING rather than being copied
      // out as its value.
      myByKey.addComponent(asn1Object.getComponentAt(0));
      myByName = null;
    }
  }

  public byte[] getKeyHash() {
    if (myByKey == null) {
        return null;
    }
    return (byte [])myByKey.getValue();
  }

  public Name getName() {
    return myByName;
  }

  public void setKeyHash(byte[] keyHash) {
    myByKey = new OCTET_STRING(keyHash);
    myByName = null;
  }

  public void setKeyHash(PublicKey key) {
    try {
        MessageDigest hashAlgorithm = MessageDigest.getInstance("SHA-1");
        // The digest covers the key's encoded form, giving a 20-byte SHA-1 hash.
        byte [] digest = hashAlgorithm.digest(key.getEncoded());
        myByKey = new OCTET_STRING(digest);
        myByName = null;
    } catch (NoSuchAlgorithmException nsa) {
        // A missing SHA-1 implementation is treated as unrecoverable and raised as an Error.
        throw new Error(nsa.toString());
    }
  }

  public void setName(Name name) {
    myByName = name;
    myByKey = null;
  }

  public ASN1Object toASN1Object() throws CodingException {
    CON_SPEC obj = null;
    if (myByName != null) {
      obj = new CON_SPEC(1, myByName.toASN1Object());
    } else if (myByKey != null) {
      obj = new CON_SPEC(2, myByKey);
    }

    // Returns null when neither a name nor a key hash has been set.
    return obj;
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    if (myByName != null) b.append("byName = " + myByName.toString());
    if (myByKey != null) b.append("byKey = " + myByKey.toString());

    return b.toString();
  }

}
