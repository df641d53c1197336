package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Header encoded as SEQUENCE { INTEGER majorVersion, INTEGER minorVersion, GeneralizedTime time,
 * HeaderFieldsChoice fields }. The two version numbers come first because
 * NBSInternalApplication.sanityCheck reads them from the first component of the message.
 */
public class MessageHeader
	extends MultipassType
{
	protected int myMajorVersion;

	protected int myMinorVersion;

	protected Date myTime;

	protected HeaderFields myHeaderFields;

	protected MessageHeader()
	{
	}

	public MessageHeader(int majorVersion, int minorVersion, Date time, HeaderFields headerFields)
	{
		myMajorVersion = majorVersion;
		myMinorVersion = minorVersion;
		myTime = time;
		myHeaderFields = headerFields;
	}

	public void decode(ASN1Object obj)
		throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;

		myMajorVersion = ((BigInteger)((INTEGER)seq.getComponentAt(0)).getValue()).intValue();
		myMinorVersion = ((BigInteger)((INTEGER)seq.getComponentAt(1)).getValue()).intValue();

		String time = (String)((GeneralizedTime)seq.getComponentAt(2)).getValue();
		try
		{
			myTime = timeFormat().parse(time);
		}
		catch (ParseException ex)
		{
			throw new CodingException("Invalid time: " + time);
		}

		myHeaderFields = (HeaderFields)HeaderFieldsChoice.getInstance().decode(seq.getComponentAt(3));
	}

	public ASN1Object toASN1Object()
		throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();

		seq.addComponent(new INTEGER(myMajorVersion));
		seq.addComponent(new INTEGER(myMinorVersion));
		seq.addComponent(new GeneralizedTime(timeFormat().format(myTime)));
		seq.addComponent(HeaderFieldsChoice.getInstance().encode(myHeaderFields));

		return seq;
	}

	/**
	 * Whole seconds in UTC. A new format each time, since SimpleDateFormat is not thread safe.
	 */
	private static SimpleDateFormat timeFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
