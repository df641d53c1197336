/*
 * Registers a JCA provider named Blueice that maps the PKCS12 and DirectoryKeyStore keystore types
 * to their implementing classes, each marked as implemented in software.
 */
package se.jalrelin.security;

import java.security.Provider;

/**
 * This class contains the PKCS#12 provider. Used internally by BlueIce.
 *
 */

public class BlueiceProvider extends Provider {
  
  public BlueiceProvider() {
    super("Blueice", 1.0, "Blueice Research Read-only PKCS#12 keystore");
    put("KeyStore.PKCS12",
      "se.jalrelin.security.store.PKCS12KeyStore");
    put("KeyStore.PKCS12 ImplementedIn", "Software");

    put("KeyStore.DirectoryKeyStore",
      "se.jalrelin.security.store.DirectoryKeyStore");
    put("KeyStore.DirectoryKeyStore ImplementedIn", "Software");
  }
}
