/*
 * Base type for the provider-specific server socket factories that an SSL context returns.
 */
package se.jalrelin.net.ssl;

import se.jalrelin.net.ServerSocketFactory;

public abstract class SSLServerSocketFactory extends ServerSocketFactory {
}
