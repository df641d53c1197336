/*
 * Contract for pluggable certificate validators: configured by init from properties, then asked to
 * check one certificate with its issuer or a whole chain, returning responses.
 */
package se.jalrelin.nbs.server.validation;

import java.security.cert.Certificate;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSCoreServerException;

public interface ValidatorIfc
{
	void init(CanonicProperties props) throws NBSCoreServerException;

	void stop();

	ValidationResponse validate(Certificate aCert, Certificate caCert)
	                             throws NBSCoreServerException;

	ValidationResponse[] validateChain(Certificate[] aChain)
	                             throws NBSCoreServerException;
}
