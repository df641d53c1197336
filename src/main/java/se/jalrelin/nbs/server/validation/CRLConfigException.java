/*
 * Exception thrown by CRLSettings and CRLSettingsEntry when CRL configuration cannot be used; it
 * only passes the message on.
 */
package se.jalrelin.nbs.server.validation;

import se.jalrelin.nbs.server.NBSConfigException;

public class CRLConfigException extends NBSConfigException
{
    /**
     * Constructor
     */
    public CRLConfigException(String aMessage)
    {
        super(aMessage);
    }
}
