/*
 * Holds a user name and a shared secret, and converts them to and from a SEQUENCE of two
 * UTF8String components, with the user name first and the secret second. getType reports
 * TYPE_USER_AND_SECRET_INFO.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * decodes and encodes a UserAndSecretInfoASN type
 * 
 */
public class UserAndSecretInfo extends IdentificationInfo 
{
    protected String myUserName;
    protected String mySharedSecret;

    /**
     * Leaves both fields null, so decode must run before the getters return data.
     */
    protected UserAndSecretInfo ()
    {
    }

    public UserAndSecretInfo(String userName, String sharedSecret) 
    {
        setUserName(userName);
        setSharedSecret(sharedSecret);
    }

    public String getUserName() 
    {
        return myUserName;
    }

    public String getSharedSecret() 
    {
        return mySharedSecret;
    }

    public void setUserName(String userName) 
    {
        myUserName = userName;
    }

    public void setSharedSecret(String sharedSecret) 
    {
        mySharedSecret = sharedSecret;
    }

    public int getType() 
    {
        return TYPE_USER_AND_SECRET_INFO;
    }

    // -- Decodes and encodes the UserAndSecretInfo ASN type --
    public void decode(ASN1Object content) throws CodingException 
    {
        // Components are read by position, 0 being the user name and 1 the secret. Content that is
        // not a SEQUENCE of UTF8Strings fails the casts with a ClassCastException.
        ConstructedType seq = (SEQUENCE)content;
        myUserName = (String) ((UTF8String) seq.getComponentAt(0)).getValue();
        mySharedSecret = (String) ((UTF8String) seq.getComponentAt(1)).getValue();
    }

    public ASN1Object toASN1Object() throws CodingException 
    {
        // Components must be added in the same order that decode reads them.
        SEQUENCE result = new SEQUENCE();
        result.addComponent(new UTF8String(myUserName));
        result.addComponent(new UTF8String(mySharedSecret));
        return result;
    }
}
