/*
 * Error message body holding an ENUMERATED error code, optionally followed by a UTF8String
 * description and a tagged nested MessageBody, mapped to and from an ASN.1 SEQUENCE. The
 * constructors and setters fill the fields, and toASN1Object writes code, then description, then
 * body. decode reads them back and checks that each optional part appears at most once and in that
 * order.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Enumeration;

public class ErrorResponse
  extends MessageBody implements ErrorCodeEnum
{
  /**
   * Meant to hold one of the ErrorCodeEnum values, but the setter accepts any int and it is
   * encoded as is.
   */
  protected int myErrorCode;
  protected String myErrorDescription = null;
  protected MessageBody myMessageBody = null;

  protected ErrorResponse()
  {
  }

  public ErrorResponse(int errorCode)
  {
    setErrorCode(errorCode);
  }

  public ErrorResponse(int errorCode, String errorDescription)
  {
    this(errorCode);
    setErrorDescription(errorDescription);
  }

  public ErrorResponse(int errorCode, MessageBody messageBody)
  {
    this(errorCode);
    setMessageBody(messageBody);
  }

  public ErrorResponse(int errorCode, String errorDescription, MessageBody messageBody)
  {
    this(errorCode);
    setErrorDescription(errorDescription);
    setMessageBody(messageBody);
  }

  public int getErrorCode()
  {
    return myErrorCode;
  }

  public String getErrorDescription()
  {
    return myErrorDescription;
  }

  public MessageBody getMessageBody()
  {
    return myMessageBody;
  }

  public void setErrorCode(int errorCode)
  {
    myErrorCode = errorCode;
  }

  public void setErrorDescription(String errorDescription)
  {
    myErrorDescription = errorDescription;
  }

  public void setMessageBody(MessageBody messageBody)
  {
    myMessageBody = messageBody;
  }

  public int getType()
  {
    return TYPE_ERROR_RESPONSE;
  }

  public void decode(ASN1Object asn1Object) throws CodingException
  {
    SEQUENCE seq = (SEQUENCE) asn1Object;
    Enumeration seqEn = seq.getComponents();

    ENUMERATED errorCodeEnum = (ENUMERATED) seqEn.nextElement();
    myErrorCode = ((Integer)errorCodeEnum.getValue()).intValue();

    // The optional fields are reset first so that a reused object keeps nothing from an earlier
    // decode, and so that the null checks below can detect repeated elements.
    myErrorDescription = null;
    myMessageBody = null;
    while (seqEn.hasMoreElements()) {
      asn1Object = (ASN1Object) seqEn.nextElement();
      if (asn1Object.isA(ASN.UTF8String)) {
        // A description after the nested body is out of order and goes to throwCodingEx with code
        // 0. A second description goes there with code 1.
        if (myMessageBody != null)
          MultipassType.throwCodingEx(0);
        else if (myErrorDescription != null)
          MultipassType.throwCodingEx(1, "errorDescription");
        myErrorDescription = (String) ((UTF8String)asn1Object).getValue();
      }
      else if (asn1Object.isA(ASN.CON_SPEC)) {
        if (myMessageBody != null)
          MultipassType.throwCodingEx(1, "messageBody");
        myMessageBody = (MessageBody) MessageBodyChoice.getInstance().decode(asn1Object);
      }
      else {
        // Any other element type is passed to throwCodingEx with code 2 and its type name.
        String typeName = asn1Object.getAsnType().getName();
        MultipassType.throwCodingEx(2, typeName);
      }
    }
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();

    ENUMERATED errorCodeEnum = new ENUMERATED(myErrorCode);
    seq.addComponent(errorCodeEnum);

    UTF8String utf8String;
    if (myErrorDescription != null) {
      utf8String = new UTF8String(myErrorDescription);
      seq.addComponent(utf8String);
    }

    // The body goes last, matching the order that decode accepts.
    if (myMessageBody != null) {
      ASN1Object asn1Object = MessageBodyChoice.getInstance().encode(myMessageBody);
      seq.addComponent(asn1Object);
    }

    return seq;
  }
}
