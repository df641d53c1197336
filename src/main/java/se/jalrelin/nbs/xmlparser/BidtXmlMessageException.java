/*
 * Parser-specific BidtMessageException; BidtXmlParser throws it with PARSING_FAILED (101) whenever
 * parsing fails.
 */
package se.jalrelin.nbs.xmlparser;

public class BidtXmlMessageException extends BidtMessageException
{
    public static final String copyright = "(c) Copyright Example Corp 2002";

    public static final int PARSING_FAILED = 101;

    public BidtXmlMessageException(int errorcode){
	super(errorcode);
    }
}
