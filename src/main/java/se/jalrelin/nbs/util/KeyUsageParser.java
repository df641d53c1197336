package se.jalrelin.nbs.util;

import iaik.x509.extensions.KeyUsage;

import java.util.StringTokenizer;

import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.server.keypolicy.KeyPolicyPropertyException;

/**
 * Parses a String key usage description into KeyUsage object
 */
public class KeyUsageParser
    {
    /**
     * Empty constructor
     */
    protected KeyUsageParser()
        {
        }

    /**
     * Takes a keyusage String and returns a KeyUsage object. String are delimited by punctuations or spaces.
     * Case insensitive
     * 
     * @param s a delimited string of key usage
     * Implemented usage: digitalSignature<\space> | nonRepudiation<\space> | keyEncipherment<\space> | dataEncipherment | keyCertSign | cRLSign
     * @return a key usage object
     * @exception NBSCoreServerException when the supplied string is not valid as a key usage
     */
    public static KeyUsage parseKeyUsage(String s) throws NBSCoreServerException
        {
        KeyUsage ret = new KeyUsage();
        int keyUsage = 0;

        if (s == null)
            throw new KeyPolicyPropertyException("No key usage specified");

        // Space, dot, comma, colon and semicolon all separate names, and a run of them counts as
        // one separator.
        StringTokenizer ST = new StringTokenizer(s, " .,:;");

        while (ST.hasMoreTokens())
            {
            String KU = ST.nextToken();

            // Each name sets its own bit, so repeated names are harmless. Example:
            // "digitalSignature, keyCertSign" gives 0x21.
            if (0 == KU.compareToIgnoreCase("digitalSignature"))
                keyUsage |= 1;
            else if (0 == KU.compareToIgnoreCase("nonRepudiation"))
                keyUsage |= 2;
            else if (0 == KU.compareToIgnoreCase("keyEncipherment"))
                keyUsage |= 4;
            else if (0 == KU.compareToIgnoreCase("dataEncipherment"))
                keyUsage |= 8;
            else if (0 == KU.compareToIgnoreCase("keyCertSign"))
                keyUsage |= 0x20;
            else if (0 == KU.compareToIgnoreCase("cRlSign"))
                keyUsage |= 0x40;
            else
                throw new KeyPolicyPropertyException("Unknown key usage specified");
            }

        // An empty or separator-only string yields no tokens and is rejected like null. One
        // unknown name fails the whole string.
        if (keyUsage == 0)
            throw new KeyPolicyPropertyException("No key usage specified");
        ret.set(keyUsage);

        return ret;
        }
    }
