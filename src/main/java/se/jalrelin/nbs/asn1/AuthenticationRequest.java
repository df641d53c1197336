/*
 * Holds an authentication request message body: directory names given as hints, a challenge byte
 * string and a chain-usage code. The fields are set through constructors or setters before
 * toASN1Object builds a SEQUENCE of hints, challenge and optional chain usage. decode instead
 * fills the same fields by position from a parsed SEQUENCE.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

public class AuthenticationRequest
extends MessageBody
implements ChainUsageEnum
{
	protected Name[] myHints;
	
	protected byte[] myChallenge;
	
	/**
	 * Defaults to CHAIN_USAGE_NO, the same value used when the third element is absent.
	 */
	protected int myChainUsage = CHAIN_USAGE_NO;
	
	protected AuthenticationRequest()
	{
		
	}
	
	public AuthenticationRequest(Name[] hints, byte[] challenge)
	{
		setHints(hints);
		setChallenge(challenge);
	}
	
	public AuthenticationRequest(
			Name[] hints, byte[] challenge, int chainUsage)
	{
		this(hints, challenge);
		setChainUsage(chainUsage);
	}
	
	public Name[] getHints()
	{
		return myHints;
	}
	
	public byte[] getChallenge()
	{
		return myChallenge;
	}
	
	public int getChainUsage()
	{
		return myChainUsage;
	}
	
	public void setHints(Name[] hints)
	{
		myHints = hints;
	}
	
	public void setChallenge(byte[] challenge)
	{
		myChallenge = challenge;
	}
	
	public void setChainUsage(int chainUsage)
	{
		myChainUsage = chainUsage;
	}
	
	public int getType()
	{
		return TYPE_AUTHENTICATION_REQUEST;
	}
	
	public void decode(ASN1Object obj)
	throws CodingException
	{
		SEQUENCE seq = (SEQUENCE)obj;
		
		SEQUENCE hints = (SEQUENCE)seq.getComponentAt(0);
		myHints = new Name[hints.countComponents()];
		for(int i = 0; i < myHints.length; i++)
		{
			myHints[i] = new Name();
			myHints[i].decode(hints.getComponentAt(i));
		}
		
		myChallenge = (byte[])(
				(OCTET_STRING)seq.getComponentAt(1)).getValue();
		
		// The chain-usage element is optional: a two-element SEQUENCE decodes to CHAIN_USAGE_NO,
		// and a third ENUMERATED of 2 decodes to CHAIN_USAGE_ALL.
		if (seq.countComponents() > 2)
			myChainUsage = ((Integer)(
					(ENUMERATED)seq.getComponentAt(2)).getValue()).intValue();
		else
			myChainUsage = CHAIN_USAGE_NO;
	}
	
	public ASN1Object toASN1Object()
	throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		
		SEQUENCE hints = new SEQUENCE();
		for(int i = 0; i < myHints.length; i++)
			hints.addComponent(myHints[i].toASN1Object());
		seq.addComponent(hints);
		
		seq.addComponent(new OCTET_STRING(myChallenge));
		
		// Mirrors decode: CHAIN_USAGE_NO is left out, so encoding with 0 gives two elements, and
		// decoding them gives back 0.
		if (myChainUsage != CHAIN_USAGE_NO)
			seq.addComponent(new ENUMERATED(myChainUsage));
		
		return seq;
	}
}
