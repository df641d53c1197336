/*
 * Names a key by its AlgorithmID and an optional key length. It maps them to an ASN.1 SEQUENCE
 * holding the algorithm, followed by an INTEGER length when one is set.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class KeyInfo
  extends MultipassType
{
  protected AlgorithmID myAlgId;
  /**
   * Null means there is no length, and toASN1Object then writes only the algorithm.
   */
  protected Integer myKeyLength = null;

  protected KeyInfo()
  {
  }

  public KeyInfo(AlgorithmID algId)
  {
    setAlgId(algId);
  }

  public KeyInfo(AlgorithmID algId, Integer keyLength)
  {
    this(algId);
    setKeyLength(keyLength);
  }

  public AlgorithmID getAlgId()
  {
    return myAlgId;
  }

  public Integer getKeyLength()
  {
    return myKeyLength;
  }

  public void setAlgId(AlgorithmID algId)
  {
    myAlgId = algId;
  }

  public void setKeyLength(Integer keyLength)
  {
    myKeyLength = keyLength;
  }

  public void decode(ASN1Object asn1Object) throws CodingException
  {
    SEQUENCE seq = (SEQUENCE) asn1Object;

    myAlgId = new AlgorithmID(seq.getComponentAt(0));

    // A second component is taken as the length. BigInteger.intValue keeps only the low 32 bits,
    // so a value of 2^32 + 128 would decode as 128.
    if (seq.countComponents() > 1) {
      INTEGER bigInt = (INTEGER) seq.getComponentAt(1);
      int keyLength = ((java.math.BigInteger)bigInt.getValue()).intValue();
      myKeyLength = new Integer(keyLength);
    }
    else
      myKeyLength = null;
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();

    // The algorithm always comes first, and decode relies on this by reading component 0.
    seq.addComponent(myAlgId.toASN1Object());

    if (myKeyLength != null) {
      INTEGER bigInt = new INTEGER(myKeyLength.intValue());
      seq.addComponent(bigInt);
    }

    return seq;
  }
}
