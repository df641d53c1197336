/*
 * Fetches a CRL by reading it from a local file; fetchInit keeps the configured location as a File
 * for later fetchCRL calls.
 */
package se.jalrelin.nbs.server.validation;

import iaik.x509.X509CRL;

import java.io.File;
import java.io.FileInputStream;

class CRLFileFetcher extends CRLFetcher
{
    File myFile;

    /**
     * Constructor
     */
    public CRLFileFetcher()
    {
    }

    public void fetchInit(String aLocation) throws Exception
    {
        myFile = new File(aLocation);
    }

    /**
     * The file is reopened and parsed again on every call, so a replaced file is read on the next
     * fetch.
     */
    public X509CRL fetchCRL() throws Exception
    {
        FileInputStream fileIn = new FileInputStream(myFile);
        X509CRL fileCRL = new X509CRL(fileIn);
        fileIn.close();

        return fileCRL;
    }

}
