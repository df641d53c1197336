package se.jalrelin.nbs.server;

import se.jalrelin.mgmt.config.CanonicProperties;

/**
 * Common interface to Nexus Appl. Module
 */
public interface AppLogicModuleIfc {
    /**
     * Initialize
     * @param props with init parameters
     * @exception NBSCoreServerException if some error occurred when initialization module.
     */
    public abstract void init (CanonicProperties props) throws NBSCoreServerException;

    /**
     * Stop this module.
     */
    public abstract void stop ();
}
