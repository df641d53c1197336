package se.jalrelin.nbs.server.validation;

import iaik.utils.RFC2253NameParser;

/**
 * One configured CRL: the fetcher class, the required location, and an optional issuer of the
 * covered certificates.
 */
class CRLSettingsEntry
{
    protected Class myClass;
    protected String myLocation;
    protected X500Name myCertIssuer;


    /**
    * Creates a new entry.
    * @param aClassName The name of the CRLFetcher class for this entry
    * @param aLocation The location of the CRL
    * @param aCertIssuer The DN of the CA issuing certs for which the CRL is valid
    * @exception CRLConfigException
    */
    public CRLSettingsEntry(String aClassName, String aLocation, String aCertIssuer) throws CRLConfigException
    {
        try
        {
            // The class is only loaded here, not instantiated or checked against CRLFetcher. A
            // null name also ends in this config error.
            myClass = Class.forName(aClassName);
        }
        catch (Exception ex)
        {
            throw new CRLConfigException("Error loading CRL fetch class: " + aClassName);
        }

        myLocation = aLocation ;

        // The location is required, and an empty string counts as missing.
        if (myLocation == null || myLocation.length() == 0)
        {
            throw new CRLConfigException("CRL defined without specifying location.");
        }

       try
        {
            // The issuer is optional. A null or empty value leaves myCertIssuer null.
            if (aCertIssuer != null && aCertIssuer.length() != 0)
            {
                RFC2253NameParser parser = new RFC2253NameParser(aCertIssuer);
                myCertIssuer = new X500Name(parser.parse());
            }
        }
        catch (Exception iex)
        {
            // A name that RFC2253NameParser rejects fails the whole entry.
            throw new CRLConfigException("Not a proper RFC2253 name: " + aCertIssuer);
        }

    }

    /**
     * Gets the fetchClass attribute of the CRLSettingsEntry object
     * @return The FetchClass value
     */
    public Class getFetchClass()
    {
        return myClass;
    }

    /**
     * Gets the location attribute of the CRLSettingsEntry object
     * @return The Location value
     */
    public String getFetchLocation()
    {
        return myLocation;
    }

    /**
     * Gets the certIssuer attribute of the CRLSettingsEntry object
     * @return The CertIssuer value
     */
    public X500Name getCertIssuer()
    {
        return myCertIssuer;
    }
}
