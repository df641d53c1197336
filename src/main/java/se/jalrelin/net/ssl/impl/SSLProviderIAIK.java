/*
 * Registers the IAIK-backed engines under the names that the front-end getInstance methods look
 * up. "SSL" and "TLS" both map to SSLContextIAIK, and the key and trust factories are registered
 * as "IAIKX509".
 */
package se.jalrelin.net.ssl.impl;

import java.security.Provider;

public class SSLProviderIAIK extends Provider {

    public SSLProviderIAIK() {
        super("BlueiceIAIKSSL", 1.0, "Northwind Labs IAIK SSL Wrapper");
        String providerPackage = "se.jalrelin.net.ssl.impl.";

        put("SSLContext.SSL", providerPackage + "SSLContextIAIK");
        put("SSLContext.TLS", providerPackage + "SSLContextIAIK");
        put("KeyManagerFactory.IAIKX509",
            providerPackage + "KeyManagerFactoryIAIK");
        put("TrustManagerFactory.IAIKX509",
            providerPackage + "TrustManagerFactoryIAIK");
    }
}
