package se.jalrelin.nbs.server;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

/**
 * Pattern layout that parses its conversion pattern with MpsLogPatternParser.
 */
public class MpsLogPatternLayout extends PatternLayout {

    /**
     * Constructor.
     */
    public MpsLogPatternLayout () {
        // Default pattern: the message followed by a line separator.
        this ("%m%n");
    }

    /**
     * Constructor.
     * @param pattern The ConversionPattern option.
     * @see org.apache.log4j.PatternLayout#PatternLayout(String)
     */
    public MpsLogPatternLayout (String pattern) {
        super (pattern);
    }

    /**
     * @see org.apache.log4j.PatternLayout#createPatternParser(String)
     * @param pattern  The conversion pattern.
     */
    public PatternParser createPatternParser (String pattern) {
        // Log4j asks the layout for its parser; overriding this makes every pattern, including the
        // null fallback, parse with MpsLogPatternParser.
        PatternParser parser = null;
        if (pattern == null) {
            parser = new se.jalrelin.nbs.server.MpsLogPatternParser ("%m%n");
        } else {
            parser = new se.jalrelin.nbs.server.MpsLogPatternParser (pattern);
        }
        return parser;
    }

}
