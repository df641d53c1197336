package se.jalrelin.nbs.server.validation;

import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Each entry is stored under up to two keys, its location string and its cert issuer name. Both
 * keys refer to the same entry object.
 */
class CRLMapper
{
    // Mapping from CertIssuer and Location to CRL map entries
    protected Hashtable myEntries = new Hashtable();

    /**
     * Constructor
     */
    public CRLMapper()
    {
    }

    /**
     * Add CRL map entry
     * @param aEntry Map entry to be added
     */
    public void add(CRLMapEntry aEntry)
    {
        // Remove any old entry
        remove(aEntry);

        // Add new entry with location as key
        String location = aEntry.getLocation();
        // The earlier remove drops both keys of a previous entry that shared this location or
        // issuer, so no stale key survives.
        if (location != null)
            myEntries.put(location, aEntry);

        // Add new entry with cert issue as key
        X500Name certIssuer = aEntry.getCertIssuer();
        if (certIssuer != null)
            myEntries.put(certIssuer, aEntry);

    }   

    /**
     * Gets the CRL map entry
     * @param aKey Key, can be an X500Name or URI String
     * @return Map entry or null if none
     */
    public CRLMapEntry get(Object aKey)
    {
        return (CRLMapEntry)myEntries.get(aKey);
    }

    /**
     * Check if entry exists
     * @param aKey Key, can be an X500Name or URI String
     * @return True if entry exists, otherwise false
     */
    public boolean exists(Object aKey)
    {
        return (myEntries.containsKey(aKey));
    }

    /**
     * Removes the CRL map entry
     * @param aEntry Map entry to be removed
     */
    void remove(CRLMapEntry aEntry)
    {       
        // Looks up by location first and falls back to the cert issuer. The old entry's own keys
        // are then removed, which may differ from those of aEntry.
        CRLMapEntry oldEntry = null;

        String location = aEntry.getLocation();
        X500Name certIssuer = aEntry.getCertIssuer();

        // Try location 
        if (location != null)
            oldEntry = get(location);

        // Try cert isuuer
        if (oldEntry == null)
        {
            if (certIssuer != null)
                oldEntry = get(certIssuer);
        }

        // If found
        if (oldEntry != null)
        {
            String oldLocation = oldEntry.getLocation();
            X500Name oldCertIssuer = oldEntry.getCertIssuer();

            // Remove from location            
            if (oldLocation != null)
                myEntries.remove(oldLocation);

            // Remove from cert issuer
            if (oldCertIssuer != null)
                myEntries.remove(oldCertIssuer);            
        }
    }   

    /**
     * Saves content of the mapper in a file.
     * @param aFile
     * @exception IOException
     */
    synchronized void save(File aFile) throws IOException
    {      
        // The whole table is serialized, so every key and entry object must be Serializable.
        FileOutputStream fOut = new FileOutputStream(aFile);
        ObjectOutputStream outStream = new ObjectOutputStream(fOut);        

        outStream.writeObject(myEntries);
        outStream.close();
    }

    /**
     * Get the Mapper serialized in a file.
     * @param aFile
     * @exception IOException
     * @exception ClassNotFoundException
     * 
     */
    synchronized void open(File aFile) throws IOException, ClassNotFoundException
    {
        FileInputStream fIn = new FileInputStream(aFile);
        ObjectInputStream inStream = new ObjectInputStream(fIn);        
        
        // Replaces the current table entirely, discarding entries added before the call.
        myEntries = (Hashtable)inStream.readObject();
        inStream.close();
    }

    //
    // TEST
    //
    public static void main(String[] args) throws Exception
    {
        // Create X500Name certIssuer
        File certFile = new File("c:/Home/localdev/test/crls/testdata/validcert.cer");
        FileInputStream certIn = new FileInputStream(certFile);
        X509Certificate x509Cert = new X509Certificate(certIn);
        certIn.close();

        // Create CRL issuer
        File crlFile = new File("c:/Home/localdev/test/crls/testdata/onerevoked.crl");
        FileInputStream crlIn = new FileInputStream(crlFile);
        X509CRL x509CRL = new X509CRL(crlIn);
        crlIn.close();

        X500Name certIssuer = new X500Name((Name)x509Cert.getIssuerDN());
        X500Name crlIssuer = new X500Name((Name)x509CRL.getIssuerDN());
        String location = "C:/crl.crl";
        
        CRLMapEntry entry = new CRLMapEntry(crlIssuer, certIssuer, location);

        CRLMapper myCM = new CRLMapper();
        myCM.add(entry);

        // store mapper
        myCM.save(new File("c:/Home/localdev/test/crls/testdata/mapper"));

        // Open it again
        myCM = new CRLMapper();
        // Round trip: the entry saved above is read back and looked up by cert issuer.
        myCM.open(new File("c:/Home/localdev/test/crls/testdata/mapper"));

        // Get entry for Cert issuer
        entry = myCM.get(certIssuer);

        // print it
        System.out.println("CRLIssuer: " + entry.getCRLIssuer()); 
        System.out.println("CertIssuer: " + entry.getCertIssuer());
        System.out.println("Location: " + entry.getLocation());
    }
}
