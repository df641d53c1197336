/*
 * Chain-usage codes; CHAIN_USAGE_NO is left out of AuthenticationRequest encodings.
 */
package se.jalrelin.nbs.asn1;

public interface ChainUsageEnum
extends EnumConstants
{
	int CHAIN_USAGE_NO = 0;
	int CHAIN_USAGE_INTERMEDIATE = 1;
	int CHAIN_USAGE_ALL = 2;
}
