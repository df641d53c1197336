/*
 * Represents an identification method that carries no data: it encodes as an ASN.1 NULL, and
 * decoding only requires, through a cast, that the content is a NULL.
 */
package se.jalrelin.nbs.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;

/**
 * decodes and encodes a UserAndSecretMethod type
 * 
 */
public class UserAndSecretMethod extends IdentificationMethod
{

    public UserAndSecretMethod() 
    { }
    
    public int getType() 
    {
        return TYPE_USER_AND_SECRET_METHOD;
    }

    public void decode(ASN1Object content) throws CodingException 
    {
        NULL method = (NULL)content;
    }

    public ASN1Object toASN1Object() throws CodingException 
    {
        return new NULL();
    }
       
}
