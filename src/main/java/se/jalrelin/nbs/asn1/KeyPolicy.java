/*
 * Describes the keys a policy allows and how they are protected, using a list of KeyInfo entries,
 * an optional X.509 KeyUsage, and three integer codes for synch, passphrase restrictions and
 * passphrase requirement. toASN1Object writes the list, then the key usage under context tag [0]
 * when present, then the three ENUMERATED values, all in one SEQUENCE. decode reads them back in
 * the same order and uses the type of the element after the list to tell whether key usage is
 * present.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ENUMERATED;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.KeyUsage;

import java.util.Enumeration;

public class KeyPolicy
  extends MultipassType
  implements SynchEnum, PassphraseRestrictionsEnum, PassphraseRequiredEnum
{
  /**
   * Order is kept through encode and decode, and toASN1Object needs this to be non-null.
   */
  protected KeyInfo[] myKeyInfos;
  /**
   * Null means the [0] element is left out.
   */
  protected KeyUsage myKeyUsage = null;
  protected int mySynch;
  protected int myPassphraseRestrictions;
  protected int myPassphraseRequired;

  protected KeyPolicy()
  {
  }

  public KeyPolicy(KeyInfo[] keyInfos, int synch, int passphraseRestrictions,
                   int passphraseRequired)
  {
    setKeyInfos(keyInfos);
    setSynch(synch);
    setPassphraseRestrictions(passphraseRestrictions);
    setPassphraseRequired(passphraseRequired);
  }

  public KeyPolicy(KeyInfo[] keyInfos, KeyUsage keyUsage, int synch,
                   int passphraseRestrictions, int passphraseRequired)
  {
    this(keyInfos, synch, passphraseRestrictions, passphraseRequired);
    setKeyUsage(keyUsage);
  }

  public KeyInfo[] getKeyInfos()
  {
    return myKeyInfos;
  }

  public KeyUsage getKeyUsage()
  {
    return myKeyUsage;
  }

  public int getSynch()
  {
    return mySynch;
  }

  public int getPassphraseRestrictions()
  {
    return myPassphraseRestrictions;
  }

  public int getPassphraseRequired()
  {
    return myPassphraseRequired;
  }

  public void setKeyInfos(KeyInfo[] keyInfos)
  {
    myKeyInfos = keyInfos;
  }

  public void setKeyUsage(KeyUsage keyUsage)
  {
    myKeyUsage = keyUsage;
  }

  public void setSynch(int synch)
  {
    mySynch = synch;
  }

  public void setPassphraseRestrictions(int passphraseRestrictions)
  {
    myPassphraseRestrictions = passphraseRestrictions;
  }

  public void setPassphraseRequired(int passphraseRequired)
  {
    myPassphraseRequired = passphraseRequired;
  }

  public void decode(ASN1Object asn1Object) throws CodingException
  {
    // Components are read in turn through an Enumeration, because the optional [0] element shifts
    // the position of everything after it.
    Enumeration seqEn = ((SEQUENCE) asn1Object).getComponents();
    SEQUENCE seq = (SEQUENCE) seqEn.nextElement();

    myKeyInfos = new KeyInfo[seq.countComponents()];
    for (int i = 0; i < myKeyInfos.length; i++) {
      myKeyInfos[i] = new KeyInfo();
      myKeyInfos[i].decode(seq.getComponentAt(i));
    }

    ASN1Object element = (ASN1Object) seqEn.nextElement();

    // A context-specific element here can only be the key usage. Otherwise this element is already
    // the synch value.
    if (element.isA(ASN.CON_SPEC)) {
      CON_SPEC conspec = (CON_SPEC) element;
      int tag = conspec.getAsnType().getTag();
      // Any tag other than 0 goes to throwCodingEx with code 3 and the tag.
      if (tag != 0)
        MultipassType.throwCodingEx(3, tag);
      // The encoder tags implicitly, which replaces the SEQUENCE tag with [0], so the content must
      // be re-read as a SEQUENCE before it can be cast.
      conspec.forceImplicitlyTagged(ASN.SEQUENCE);
      SEQUENCE extension = (SEQUENCE) conspec.getValue();
      ObjectID oid = (ObjectID) extension.getComponentAt(0);
      if (!oid.equals(KeyUsage.oid))
        MultipassType.throwCodingEx(2, oid.toString());
      ASN1Object keyUsageValue;
      // The OCTET STRING holds the DER encoding of the KeyUsage value, so it is decoded a second
      // time before KeyUsage.init parses it.
      keyUsageValue = DerCoder.decode((byte[]) ((OCTET_STRING) extension.getComponentAt(1)).getValue());
      myKeyUsage = new KeyUsage();
      myKeyUsage.init(keyUsageValue);
      // Advances past the [0] element so that element holds the synch value in both branches.
      element = (ASN1Object) seqEn.nextElement();
    }
    else
      myKeyUsage = null;

    mySynch = ((Integer) (((ENUMERATED) element).getValue())).intValue();
    myPassphraseRestrictions = ((Integer) (((ENUMERATED) seqEn.nextElement()).getValue())).intValue();
    myPassphraseRequired = ((Integer) (((ENUMERATED) seqEn.nextElement()).getValue())).intValue();
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();
    SEQUENCE seq2;

    seq2 = new SEQUENCE();
    for (int i = 0; i < myKeyInfos.length; i++) {
      seq2.addComponent(myKeyInfos[i].toASN1Object());
    }
    seq.addComponent(seq2);

    if (myKeyUsage != null) {
      seq2 = new SEQUENCE();
      seq2.addComponent(myKeyUsage.getObjectID());
      seq2.addComponent(new OCTET_STRING(DerCoder.encode(myKeyUsage.toASN1Object())));
      // The true flag makes the [0] tag implicit, which is why decode forces the SEQUENCE type
      // back.
      seq.addComponent(new CON_SPEC(0, seq2, true));
    }

    seq.addComponent(new ENUMERATED(mySynch));
    seq.addComponent(new ENUMERATED(myPassphraseRestrictions));
    seq.addComponent(new ENUMERATED(myPassphraseRequired));

    return seq;
  }
}
