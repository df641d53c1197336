/*
 * Base type for the provider-specific client socket factories that an SSL context returns.
 */
package se.jalrelin.net.ssl;

import se.jalrelin.net.SocketFactory;

public abstract class SSLSocketFactory extends SocketFactory {
}
