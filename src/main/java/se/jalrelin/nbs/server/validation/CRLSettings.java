package se.jalrelin.nbs.server.validation;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;
import se.jalrelin.security.crlstore.CRLStoreSettings;

/**
 * Loads CRL store settings into the inherited fields: trusted store, local store, security
 * provider and time skew. It also loads the retry interval, the approve-when-unavailable flag and
 * the list of configured CRLs.
 */
class CRLSettings extends CRLStoreSettings
{
    // Configuration property keys for CRL settings
    public static final String CRL_TRUSTED_STORE        = "crl.trusted.store";
    /**
     * Fallback key whose value is used when crl.trusted.store is absent.
     */
    public static final String CRL_DEFAULT_TRUSTED_STORE = "trusted.store";
    public static final String CRL_LOCAL_STORE          = "crl.local.store";
    public static final String CRL_SECURITY_PROVIDER    = "crl.security.provider";
    public static final String CRL_INVALID_TIMESKEW     = "crl.validation.timeskew";

    public static final String CRL_SECURITY_PROVIDER_DEFAULT_VALUE = "IAIK";
    public static final int CRL_INVALID_TIMESKEW_DEFAULT_VALUE  = 120;
    public static final String CRL_APPROVE_WHEN_NA      = "crl.validation.okWhenInvalid";
    public static final String CRL_RETRY_INTERVAL       = "crl.fetch.retryInterval";

    // From CanonicProperties sub-record
    public static final String CRL_FETCH_CLASS          = "fetch.class";
    public static final String CRL_FETCH_LOCATION       = "fetch.location";
    public static final String CRL_ISSUER_MAPPING       = "certIssuer";

    // Default values for config parameters
    public static final boolean CRL_APPROVE_WHEN_NA_DEFAULT_VALUE   = false;
    /**
     * In seconds; CRLFetcher multiplies it by 1000.
     */
    public static final int CRL_RETRY_INTERVAL_DEFAULT_VALUE    = 60;

    //================================================

    protected static final String CRL_PREFIX            = "crls";

    protected Logger myLog = Logger.getLogger(CRLSettings.class.getName());

    /**
     * load does not assign this, so it stays 0.
     */
    protected int     myValidationOrder   = 0;
    protected boolean myApproveWhenNA     = false;
    protected Vector  myCrls              = null;
    protected int     myRetryInterval     = 0;

    protected CanonicProperties myConfig  = null;


    /**
     * Constructor
    */
    public CRLSettings()
    {
    }


    /**
    * Loads the crlstore settings from a configuration file.
    *
    * @param aConfig configuration file used for configuration phase
    * @exception CRLConfigException
    */
    public void load(CanonicProperties aConfig) throws CRLConfigException
    {
        myConfig = aConfig;

        try
        {
            // The trusted store holding the trusted roots
            String aTempStr = CanonicPropertiesUtil.getStringSetting(aConfig,
                    CRL_TRUSTED_STORE, myConfig.getProperty(CRL_DEFAULT_TRUSTED_STORE), myLog);
            // crl.trusted.store wins; otherwise the value of trusted.store is used.
            myTrustedStore = new File(aTempStr);

            // The local store holding CRL data
            aTempStr = CanonicPropertiesUtil.getStringSetting(aConfig, CRL_LOCAL_STORE, null, myLog);
            // No default is given for the local store directory.
            myLocalStore = new File(aTempStr);
            if (!myLocalStore.exists())
            {
                try
                {
                    // mkdirs reports failure by returning false rather than throwing. The
                    // isDirectory check below therefore is what rejects a directory that could not
                    // be created.
                    myLocalStore.mkdirs();
                }
                catch (Exception ex)
                {
                    aTempStr = "Could not create the CRL store directory: " + myLocalStore.toString();
                    myLog.error(aTempStr);
                    throw new CRLConfigException(aTempStr);
                }
            }
            if (!myLocalStore.isDirectory())
            {
                aTempStr = "The CRL store is not a directory: " +
                    myLocalStore.toString();
                myLog.error(aTempStr);
                throw new CRLConfigException(aTempStr);
            }

            // The security provider
            mySecProvider = CanonicPropertiesUtil.getStringSetting(aConfig,  CRL_SECURITY_PROVIDER,
                    CRL_SECURITY_PROVIDER_DEFAULT_VALUE, myLog);

            // The max time skew 
            myInvalidTimeskew = CanonicPropertiesUtil.getIntSetting(aConfig, CRL_INVALID_TIMESKEW,
                    CRL_INVALID_TIMESKEW_DEFAULT_VALUE, myLog);

            // Ok flag to set when CRL isn't available
            myApproveWhenNA = CanonicPropertiesUtil.getBooleanSetting(aConfig, CRL_APPROVE_WHEN_NA,
                    new Boolean(CRL_APPROVE_WHEN_NA_DEFAULT_VALUE), myLog);

            // The interval between retries
            myRetryInterval = CanonicPropertiesUtil.getIntSetting(aConfig, CRL_RETRY_INTERVAL,
                    CRL_RETRY_INTERVAL_DEFAULT_VALUE, myLog);

            // The CRLs
            myCrls = new Vector();
            String fetchClass = null;
            String fetchLocation = null;
            String certIssuer = null;
            CRLSettingsEntry crl = null;
            // A missing or empty CRL list is only logged, and load still succeeds.
            Iterator crlIter = CanonicPropertiesUtil.getListItems(aConfig, CRL_PREFIX, null);
            if (crlIter == null || !crlIter.hasNext())
                myLog.info("No CRL defined, all validations will fail.");
            while (crlIter != null && crlIter.hasNext())
            {
                CanonicProperties crlProps = (CanonicProperties)crlIter.next();

                // Fetch class
                fetchClass = CanonicPropertiesUtil.getStringSetting(crlProps, CRL_FETCH_CLASS, null, myLog);

                // Location
                fetchLocation = CanonicPropertiesUtil.getStringSetting(crlProps, CRL_FETCH_LOCATION, null, myLog);

                // CA mapping
                certIssuer = crlProps.getProperty(CRL_ISSUER_MAPPING);

                // Create entry
                crl = new CRLSettingsEntry(fetchClass, fetchLocation, certIssuer);

                // Any bad entry aborts the whole load with CRLConfigException.
                myCrls.add(crl);
            }
        }
        catch (CRLConfigException cex)
        {
            // Rethrown unchanged so its message is not wrapped again. Every other exception
            // becomes a CRLConfigException with the same message.
            throw cex;
        }
        catch (NBSCoreServerException exc)
        {
            throw new CRLConfigException(exc.getMessage());

        }
        catch (Exception exc)
        {
            throw new CRLConfigException(exc.getMessage());
        }
    }

    /**
     * Gets the validationOrder attribute of the CRLSettings object
     * @return The ValidationOrder value
     */
    public int getValidationOrder()
    {
        return myValidationOrder;
    }


    /**
    * Returns whether a served should accept a requested certificate being
    * issued by a CA which lacks a CRL. Default is <i>false</i>.
    */
    public boolean getApproveWhenUnavailable()
    {
        return myApproveWhenNA;
    }

    /**
    * Returns the delay inbetween retries.
    */
    public int getRetryInterval()
    {
        return myRetryInterval;
    }

    /**
    * Returns a list of CRLs, being refreshed.
    * @return An array of CRLSettingsEntry objects.
    */
    public CRLSettingsEntry[] getCRLs()
    {
        // Returns a new array; changing it does not affect myCrls. myCrls is null until load has
        // run.
        return (CRLSettingsEntry[])myCrls.toArray(new CRLSettingsEntry[0]);
    }

    /**
     * Gets a configuration value
     * @param aKey The property key
     * @return The value, or null if not available
     */
    public String getValue(String aKey)
    {
        String value = null;

        try
        {
            // Before load myConfig is null. The resulting exception is swallowed and null is
            // returned.
            value = myConfig.getProperty(aKey);
        }
        catch (Exception exc)
        {
            // Do nothing
        }

        return value;
    }
}
