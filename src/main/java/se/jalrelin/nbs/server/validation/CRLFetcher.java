package se.jalrelin.nbs.server.validation;

import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.server.MpsLogCategory;

/**
 * One thread per configured CRL location. Subclasses supply fetchInit for setup and fetchCRL for
 * each download. run stores each CRL that is newer than the last one seen.
 */
abstract class CRLFetcher extends Thread
{
    protected Logger myLog = Logger.getLogger(CRLFetcher.class.getName());

    // The store entry for the CRL
    protected CRLSettingsEntry myEntry = null;

    // The settings
    protected CRLSettings mySettings = null;

    // The CRL store 
    protected CRLValidationStore myCrlStore = null;

    // The repeat interval
    protected long myRetryInterval = 0;

    // Flag indicating if a shutdown is performed
    protected volatile boolean myStopped = false;

    /**
     * Constructor
     */
    public CRLFetcher()
    {
    }

    /**
     * Initialize the CRL Fetcher.
     * Sets up the store control and invokes the fetcher implementation
     * and it is thread-ready once it returns.
     * @param aEntry Store entry for CRL
     * @param aSettings Settings to use
     * @param aCrlStore CRL store
     * @exception CRLException If some error occured
     */
    public void init(CRLSettingsEntry aEntry, CRLSettings aSettings, CRLValidationStore aCrlStore)
        throws CRLException
    {
        try
        {
            myEntry = aEntry;
            mySettings = aSettings;
            myCrlStore = aCrlStore;

            // Seconds to milliseconds: the default of 60 gives 60000. The product is computed as
            // an int, so values above 2147483 seconds overflow before widening.
            myRetryInterval = mySettings.getRetryInterval() * 1000; // millisec

            // Any failure here, including from the subclass, is rethrown as C_FETCHER with the
            // original message appended.
            fetchInit(myEntry.getFetchLocation());
            
            myLog.info("Initializing CRL fetcher for location: " + myEntry.getFetchLocation());
        }
        catch (Exception ex)
        {
            final String msg = "Error initializing fetcher. ";
            myLog.error(msg);
            myLog.debug(MpsLogCategory.exceptionStackTrace(ex));
            throw new CRLException(CRLException.C_FETCHER, msg + ex.getMessage());
        }
    }


    /**
     * This method is the main method of the fetcher, performed in
     * its own thread.
     */
    public void run()
    {
        // The first fetch happens immediately.
        long delay = 0;
        // Starting at the epoch makes the first fetched CRL count as newer, so it is stored.
        Date oldDate = new Date(0);

        while (!myStopped)
        {
            try
            {
                // Sleep
                sleep(delay);

                // Get CRL
                X509CRL x509CRL = fetchCRL();

                // Get the CRL validity date for comparison with previous CRL
                // Milliseconds are zeroed so that CRLs differing only below a second compare as
                // equal.
                Date newDate = normalizeTime(x509CRL.getThisUpdate());

                if (myLog.isDebugEnabled())
                    myLog.debug("Fetched CRL " + x509CRL.getIssuerDN().toString());

                // If this CRL is not newer than the previous one
                if (!newDate.after(oldDate))
                {
                    // Retry soon
                    delay = myRetryInterval;

                    // An unchanged CRL is not stored again. If its nextUpdate has passed, the
                    // delay was 0, so this branch then waits the retry interval instead of looping
                    // tightly.
                    myLog.debug("The CRL was not new, will try again.");
                }
                else
                {
                    // Set date for next update
                    delay = Math.max(x509CRL.getNextUpdate().getTime() - System.currentTimeMillis(), 0);

                    // Store the CRL.
                    myCrlStore.addCRL(x509CRL, new X500Name((Name)x509CRL.getIssuerDN()),
                            myEntry.getFetchLocation());

                    // The date moves forward only once the CRL is stored, so a failed store is
                    // tried again with the same CRL.
                    oldDate = newDate;
                }

                if (myLog.isDebugEnabled())
                {
                    Date nextTime = new Date(System.currentTimeMillis() + delay);
                    myLog.debug("Next update will take place in " + (delay / 1000L) +
                        " seconds, i.e. at " + nextTime.toString());
                }
            }
            catch (InterruptedException ex)
            {
                // Interrupting the thread, for example during sleep, ends the loop.
                myStopped = true;
            }
            catch (Exception ex)
            {
                // A fetch or store failure keeps the thread alive and retries after the retry
                // interval.
                myLog.error("Error fetching and storing CRL, will try again." +
                        ex.getMessage());
                myLog.debug(MpsLogCategory.exceptionStackTrace(ex));

                // Retry soon.
                delay = myRetryInterval;

                if (myLog.isDebugEnabled())
                {
                    Date nextTime = new Date(System.currentTimeMillis() + delay);
                    myLog.debug("Next update will take place in " + (delay / 1000L) +
                        " seconds, i.e. at " + nextTime.toString());
                }
            }
        }

        myLog.debug(getName() + " stopped.");
    }

    /**
     * Signals the thread to stop performing it's invokation of
     * fetchCRL.
     */
    public void exit()
    {
        // Only sets the flag. The loop sees it after the current sleep and fetch.
        myStopped = true;
    }

    /**
     * Basic initialisation of the fetcher implementation.
     * Invoked once per instance
     * @param aLocation The CRL location
     * @exception Exception If the initialisation fails
     */
    public abstract void fetchInit(String aLocation) throws Exception;


    /**
     * Invoked to fetch the CRL from the location given at initialisation.
     */
    public abstract X509CRL fetchCRL() throws Exception;


    /**
     * Zeroes the milliseconds of the time.
     */
    protected static Date normalizeTime(Date aTime)
    {
        // Uses the default time zone. Zeroing milliseconds gives the same instant in any zone.
        Calendar c = new GregorianCalendar();
        c.setTime(aTime);
        c.set(GregorianCalendar.MILLISECOND, 0);
        return c.getTime();
    }
}
