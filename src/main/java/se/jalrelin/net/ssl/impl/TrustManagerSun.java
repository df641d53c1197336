package se.jalrelin.net.ssl.impl;

import se.jalrelin.net.ssl.TrustManager;

/**
 * This class implements the sun trust manager class.
 *
 */
public class TrustManagerSun implements TrustManager {
  protected javax.net.ssl.TrustManager mySunImpl;

  /**
   * Wraps the given Sun trust manager. getSunImpl returns this same reference.
   */
  protected TrustManagerSun(javax.net.ssl.TrustManager impl) {
    mySunImpl = impl;
  }

  protected javax.net.ssl.TrustManager getSunImpl() {
    return mySunImpl;
  }
}
