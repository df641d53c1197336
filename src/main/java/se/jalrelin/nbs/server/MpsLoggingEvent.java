package se.jalrelin.nbs.server;

import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logging event that carries the MPS-specific fields of the MpsLogCategory it was logged through.
 */
public class MpsLoggingEvent extends LoggingEvent {

	private MpsLogCategory myCategory;

	public MpsLoggingEvent(String fqcn, MpsLogCategory category, Priority priority, Object message, Throwable t) {
		super(fqcn, category, priority, message, t);
		myCategory = category;
	}

	public String getHostname() {
		return myCategory.getHostname();
	}

	public String getServer() {
		return myCategory.getServer();
	}

	public String getComponent() {
		return myCategory.getComponent();
	}

	public String getVersion() {
		return myCategory.getVersion();
	}
}
