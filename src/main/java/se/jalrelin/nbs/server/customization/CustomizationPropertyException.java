/*
 * Configuration exception for the customization module, whose text comes from the fixed message
 * constants below; it adds no state beyond the message it passes to the superclass.
 */
package se.jalrelin.nbs.server.customization;

import se.jalrelin.nbs.server.NBSConfigException;

/**
 * Thrown if something is wrong in setup for <i>CustomizationModule</i>.
 */
public class CustomizationPropertyException extends NBSConfigException
{
    /**
     * Tests identify failures by comparing getMessage() with these constants, ignoring case, so
     * editing a constant's text changes which failures those tests accept.
     */
    public static final String SHORT_NAME_TOO_LONG  = "Short name too long";
    public static final String SHORT_NAME_MISSING   = "Short name missing";
    public static final String LONG_NAME_MISSING    = "Long name missing";
    public static final String DESCRIPTION_MISSING  = "Description missing";
    public static final String URL_MISSING          = "URL missing";

    /**
     * These messages cover icon, bitmap and icon-spec problems rather than missing text
     * properties.
     */
    public static final String FAILED_TO_OPEN_ICON     = "Failed to open icon";
    public static final String FAILED_TO_OPEN_BMP      = "Failed to open bitmap";
    public static final String INVALID_BITMAP_FORMAT   = "Invalid bitmap format";
    public static final String NO_ICON_SPEC_PROVIDED   = "No iconSpec provider";    
    public static final String INVALID_ICON_SPEC       = "Invalid icon spec";
    public static final String INVALID_BITMAP_MISSMATCH= "Bitmaps doesn't match";



    /**
     * Creates a new CustomizationPropertyException.
     * @param msg   Error message.
     */
    public CustomizationPropertyException( String msg )
    {
        super( msg );
    }
    
}
