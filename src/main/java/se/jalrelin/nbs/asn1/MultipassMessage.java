/*
 * Holds one whole Multipass message as a header and a body. decode reads them from components 0
 * and 1 of a SEQUENCE, and toASN1Object writes them back in the same order. The body goes through
 * the shared MessageBodyChoice table, so its tag selects the concrete class.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * The top-level message: SEQUENCE { MessageHeader header, MessageBodyChoice body }.
 */
public class MultipassMessage
	extends MultipassType
{
	protected MessageHeader myMessageHeader;

	protected MessageBody myMessageBody;

	public MultipassMessage(MessageHeader messageHeader, MessageBody messageBody)
	{
		myMessageHeader = messageHeader;
		myMessageBody = messageBody;
	}

	/**
	 * A malformed object makes this constructor fail, either with CodingException or with a
	 * ClassCastException from the casts in decode.
	 */
	public MultipassMessage(ASN1Object obj)
		throws CodingException
	{
		decode(obj);
	}

	public MessageBody getMessageBody()
	{
		return myMessageBody;
	}

	public void decode(ASN1Object obj)
		throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;

		myMessageHeader = new MessageHeader();
		myMessageHeader.decode(seq.getComponentAt(0));

		myMessageBody = (MessageBody)MessageBodyChoice.getInstance().decode(seq.getComponentAt(1));
	}

	public ASN1Object toASN1Object()
		throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();

		seq.addComponent(myMessageHeader.toASN1Object());
		seq.addComponent(MessageBodyChoice.getInstance().encode(myMessageBody));

		return seq;
	}
}
