/*
 * Message body pairing a CustomizationCookie with an optional nested MessageBody, mapped to and
 * from an ASN.1 SEQUENCE. The cookie is the first element, and the nested body, when present, is
 * the second element, encoded through MessageBodyChoice. decode replaces both fields, and
 * toASN1Object writes them back in the same order, so the two methods must stay in step.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class CustomizationResponse
  extends MessageBody
{
  protected CustomizationCookie myCustomizationCookie;
  /**
   * Null means there is no nested body, and toASN1Object then emits a one-element SEQUENCE.
   */
  protected MessageBody myMessageBody = null;

  protected CustomizationResponse()
  {
  }

  public CustomizationResponse(CustomizationCookie customizationCookie)
  {
    setCustomizationCookie(customizationCookie);
  }

  public CustomizationResponse(CustomizationCookie customizationCookie, MessageBody messageBody)
  {
    this(customizationCookie);
    setMessageBody(messageBody);
  }

  public CustomizationCookie getCustomizationCookie()
  {
    return myCustomizationCookie;
  }

  public MessageBody getMessageBody()
  {
    return myMessageBody;
  }

  public void setCustomizationCookie(CustomizationCookie customizationCookie)
  {
    myCustomizationCookie = customizationCookie;
  }

  public void setMessageBody(MessageBody messageBody)
  {
    myMessageBody = messageBody;
  }

  public int getType()
  {
    return TYPE_CUSTOMIZATION_RESPONSE;
  }

  public void decode(ASN1Object asn1Object) throws CodingException
  {
    SEQUENCE seq = (SEQUENCE)asn1Object;

    myCustomizationCookie = new CustomizationCookie();
    myCustomizationCookie.decode(seq.getComponentAt(0));

    // Any second component is taken as the tagged nested body. A one-element SEQUENCE resets
    // myMessageBody to null, so a value from an earlier decode does not linger.
    if (seq.countComponents() > 1) {
      CON_SPEC conspec = (CON_SPEC)seq.getComponentAt(1);
      myMessageBody = (MessageBody) MessageBodyChoice.getInstance().decode(conspec);
    }
    else
      myMessageBody = null;
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();

    seq.addComponent(myCustomizationCookie.toASN1Object());

    if (myMessageBody != null) {
      ASN1Object asn1Object = MessageBodyChoice.getInstance().encode(myMessageBody);
      seq.addComponent(asn1Object);
    }

    return seq;
  }
}
