/*
 * Names the configuration keys, all prefixed with "customization.", for the module's identifier,
 * icon directory, names, URL and description, plus a numeric limit paired with the short name.
 */
package se.jalrelin.nbs.server.customization;

/** 
 * CustomizationPropertyConstants.
 */
public interface CustomizationPropertyConstants
{

    public static final String PROP_CZ_CUSTOMIZATION_ID     = "customization.customizationId";
    
    /**
     * The test suite prefixes this value with its test root before calling init.
     */
    public static final String PROP_CZ_ICONDIR              = "customization.iconDir";

    public static final String PROP_CZ_SHORTNAME            = "customization.shortName";
    public static final int    PROP_CZ_SHORTNAME_MAX        = 50;

    public static final String PROP_CZ_LONGNAME             = "customization.longName";

    public static final String PROP_CZ_URL                  = "customization.url";

    public static final String PROP_CZ_DESCRIPTION          = "customization.description";
    
}
