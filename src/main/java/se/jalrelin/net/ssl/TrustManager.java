/*
 * Marker type for holders of trusted certificates, passed from a trust manager factory to a
 * context.
 */
package se.jalrelin.net.ssl;

public interface TrustManager {
}
