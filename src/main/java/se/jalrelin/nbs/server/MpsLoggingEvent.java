package se.jalrelin.nbs.server;

import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logging event of an MpsLogCategory; MpsLogPatternParser reads the MPS fields from its logger.
 */
public class MpsLoggingEvent extends LoggingEvent {

	public MpsLoggingEvent(String fqcn, MpsLogCategory category, Priority priority, Object message, Throwable t) {
		super(fqcn, category, priority, message, t);
	}
}
