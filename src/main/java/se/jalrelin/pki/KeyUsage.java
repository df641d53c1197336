package se.jalrelin.pki;

import java.util.Vector;

/**
 * This class implements the KeyUsage functionality
 *
 */
public class KeyUsage implements KeyUsageValue {
  private Vector mKeyUsage;

  public KeyUsage() {
   mKeyUsage = new Vector();
   }

  /**
   * Adds a key usage to the object. A KeyUsage object can contain 
   * several key usages.
   */
  public void add(int v) {
    // Duplicates are not filtered, so adding the same usage twice makes it appear twice in
    // toArray.
    mKeyUsage.add(new Integer(v));
  }

  /**
   * Check whether a specific key usage is present.
   */
  public boolean isSet(int v) {
      return mKeyUsage.contains(new Integer(v));
  }

  /**
   * Returns an array version of the key usage.
   */
  public int[] toArray() {
      int[] usage = null;
      // The result follows the order of add calls. It is never null: an empty object gives an
      // empty array.
      Integer[] integers = (Integer[]) mKeyUsage.toArray(new Integer[0]);
      if (integers != null) {
          usage = new int[integers.length];
          for (int i=0; i < integers.length; i++) {
              usage[i] = integers[i].intValue();
          }
          return usage;
      }
      return usage;
  }

}
