package se.jalrelin.nbs.server;

import se.jalrelin.mgmt.config.CanonicProperties;

/**
 *	Holds the services used by the server.
 */
public class NBSServiceCollection {


	protected CBTSignatureHandler myCBTSignatureHandler = new CBTSignatureHandler();
	
/**
 * Creates the collection and initializes the signature handler.
 * 
 * @param newId java.lang.String
 *
 * @param newConfig se.jalrelin.mgmt.config.CanonicProperties
 *
 * @exception NBSCoreServerException
 *
 */
public NBSServiceCollection(
	String newId,
	CanonicProperties newConfig)
	throws NBSCoreServerException {

	// An initialization failure propagates out of the constructor, so no collection is returned
	// with an uninitialized signature handler.
	myCBTSignatureHandler.init(newConfig);

}
/**
 * Returns the signature handler.
 * @return se.jalrelin.nbs.server.CBTSignatureHandler
 */
public CBTSignatureHandler getCBTSignatureHandler() {
	return myCBTSignatureHandler;
}
}
