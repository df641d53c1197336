/*
 * Registers the platform-backed engines for the front-end getInstance lookups. "SSLContext.SSL"
 * and "SSLContext.TLS" both name SSLContextSun. The factories are registered as "SunX509", so a
 * key manager lookup for "SunX509" resolves to KeyManagerFactorySun.
 */
package se.jalrelin.net.ssl.impl;

import java.security.Provider;

public class SSLProviderSun extends Provider {

    public SSLProviderSun() {
        super("BlueiceSunSSL", 1.0, "Northwind Labs Sun SSL Wrapper");
        String providerPackage = "se.jalrelin.net.ssl.impl.";

        put("SSLContext.SSL", providerPackage + "SSLContextSun");
        put("SSLContext.TLS", providerPackage + "SSLContextSun");
        put("KeyManagerFactory.SunX509",
            providerPackage + "KeyManagerFactorySun");
        put("TrustManagerFactory.SunX509",
            providerPackage + "TrustManagerFactorySun");
    }
}
