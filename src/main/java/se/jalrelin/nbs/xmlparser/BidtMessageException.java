/*
 * Checked exception that carries an integer error code, -1 unless a constructor sets it; the
 * three-argument form builds its message with MessageFormat, so "bad {0}" with {"x"} gives "bad
 * x".
 */
package se.jalrelin.nbs.xmlparser;

import java.text.MessageFormat;

public class BidtMessageException extends Exception
{
    public static final String copyright = "(c) Copyright Example Corp. 2002";

    public int myerrorCode = -1;

    public BidtMessageException()
    {
	super();
    }

    public BidtMessageException(int errorcode)
    {
	this.myerrorCode = errorcode;
    }
    
    public BidtMessageException(int errorcode, String msg, String[] msg_args)
    {
	super(new MessageFormat(msg).format(msg_args));
	this.myerrorCode = errorcode;
    }
}
