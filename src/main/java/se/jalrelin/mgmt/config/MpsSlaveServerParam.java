/*
 * A plain holder for the master host, port, configuration protocol and configuration file name,
 * with a getter and setter for each field and no checks on the values.
 */
package se.jalrelin.mgmt.config;

/**
 * Data bean holding the master server connection parameters.
 */
public class MpsSlaveServerParam {
	
	protected String myMasterHost;
	/**
	 * The port stays 0 and the string fields stay null until their setters are called.
	 */
	protected int myMasterPort;
	protected String myConfigProtocol;
	protected String myConfigFileName;

	public MpsSlaveServerParam() {
	}	
	
	public void setMasterHost(String masterHost) {
		this.myMasterHost = masterHost;
	}
	
	public String getMasterHost() {
		return myMasterHost;
	}

	public void setMasterPort(int masterPort) {
		this.myMasterPort = masterPort;
	}
	
	public int getMasterPort() {
		return myMasterPort;
	}

	public void setConfigProtocol(String configProtocol) {
		this.myConfigProtocol = configProtocol;
	}
	
	public String getConfigProtocol() {
		return myConfigProtocol;
	}

	public void setConfigFileName(String configFileName) {
		this.myConfigFileName = configFileName;
	}
	
	public String getConfigFileName() {
		return myConfigFileName;
	}

}
