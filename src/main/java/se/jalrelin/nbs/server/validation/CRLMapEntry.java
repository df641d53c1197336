/*
 * Links a CRL issuer to the certificate issuer and location it serves, and is stored by CRLMapper
 * under each of those two keys. It is Serializable because CRLMapper writes its whole entry table
 * with Java object serialization.
 */
package se.jalrelin.nbs.server.validation;

import java.io.Serializable;

class CRLMapEntry implements Serializable
{
    protected X500Name myCrlIssuer;
    protected X500Name myCertIssuer;
    protected String myLocation;
 
    /**
     * Constructor
     */
    public CRLMapEntry(X500Name aCrlIssuer, X500Name aCertIssuer, String aLocation)
        throws Exception
    {
        myCrlIssuer = aCrlIssuer;
        myCertIssuer = aCertIssuer;
        myLocation = aLocation;
        
        // Check that required info is present    
        if ((myCrlIssuer == null) ||
            ((myCertIssuer == null) && (myLocation == null)))
        {
            // Both a CRL issuer and at least one key for CRLMapper, certificate issuer or
            // location, are required.
            throw new Exception("Not sufficient info for CRL map entry.");   
        }  
    }

    public X500Name getCRLIssuer()
    {
        return  myCrlIssuer;
    }

    public X500Name getCertIssuer()
    {
        return  myCertIssuer;
    }

    public String getLocation()
    {
        return myLocation;
    }

    /**
     * CRLMapper keys entries when they are added, so set the issuer or location before adding the
     * entry.
     */
    public void setIssuer(X500Name aIssuer)
    {
        myCertIssuer = aIssuer;
    }

    public void setLocation(String aLocation)
    {
        myLocation = aLocation;
    }

}
