/*
 * Customization request message body made of required Capabilities and an optional nested
 * MessageBody, encoded as a SEQUENCE with the capabilities first. The nested body is encoded and
 * decoded through the shared MessageBodyChoice instance, which receives a CON_SPEC on decode, so
 * any MessageBody kind it handles can be embedded.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class CustomizationRequest
extends MessageBody
{
	protected Capabilities myCapabilities;
	
	/**
	 * Null means the SEQUENCE has no second element.
	 */
	protected MessageBody myMessageBody = null;
	
	protected CustomizationRequest()
	{
		
	}
	
	public CustomizationRequest(Capabilities capabilities)
	{
		setCapabilities(capabilities);
	}

	public CustomizationRequest(Capabilities capabilities, MessageBody body)
	{
		this(capabilities);
		setMessageBody(body);
	}
	
	public Capabilities getCapabilities()
	{
		return myCapabilities;
	}
	
	public MessageBody getMessageBody()
	{
		return myMessageBody;
	}
	
	public void setCapabilities(Capabilities capabilities)
	{
		myCapabilities = capabilities;
	}
	
	public void setMessageBody(MessageBody messageBody)
	{
		myMessageBody = messageBody;
	}
	
	public int getType()
	{
		return TYPE_CUSTOMIZATION_REQUEST;
	}

	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		
		myCapabilities = new Capabilities();
		myCapabilities.decode(seq.getComponentAt(0));
		
		// A second element must be a CON_SPEC that MessageBodyChoice decodes; with only one
		// element, the body is reset to null.
		if (seq.countComponents() > 1)
		{
			CON_SPEC bodyChoice = (CON_SPEC)seq.getComponentAt(1);
			myMessageBody = (MessageBody)MessageBodyChoice.getInstance()
			.decode(bodyChoice);
		}
		else
		{
			myMessageBody = null;
		}
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(myCapabilities.toASN1Object());
		
		if (myMessageBody != null)
			seq.addComponent(MessageBodyChoice.getInstance()
					.encode(myMessageBody));
					
		return seq;
	}
}
