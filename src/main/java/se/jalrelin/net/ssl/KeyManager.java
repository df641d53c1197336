/*
 * Marker type for key material that a key manager factory hands on to an SSL context.
 */
package se.jalrelin.net.ssl;

public interface KeyManager {
}
