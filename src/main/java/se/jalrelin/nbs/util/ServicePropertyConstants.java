/*
 * String constants for a base directory, a properties file name, configuration, service and log
 * folder names, and a service-identifier property key.
 */
package se.jalrelin.nbs.util;

public interface ServicePropertyConstants {
	
	String BASE_DIRECTORY = "base";
	
	/** {@value} */
	String PROP_FILE_NAME = "service.properties";

	/** {@value} */
	String PROP_CONFIG_FOLDER_LOCATION = "conf";

	/** {@value} */
	String PROP_SERVICE_CONFIG_FOLDER_LOCATION = "services";

	/** {@value} */
	String PROP_LOG_FOLDER_LOCATION = "logs";

	/** {@value} */
	String PROP_SERVICE_IDENTIFIER = "service.identifier";
}
