package se.jalrelin.util;

/**
 *
 * Extends Exception with having an extra component containing a code.
 *
 */

public class CodeException extends Exception {

  private int ivCode = 0;

  /**
   * Default Constructor. Sets code to 0.
   */
  public CodeException() {
    super();
  }

  /**
   * Constructor.
   *
   * @param aCode an <code>int</code> value containing a code.
   * @param aMessage a <code>String</code> containing an errormessage.
   */
  public CodeException(int aCode, String aMessage) {
    super(aMessage);
    ivCode = aCode;
  }

  /**
   * Returnerar felkoden.
   *
   * @return an <code>int</code> value containning the code for this exception.
   */
  public int getCode() {
    return ivCode;
  }
}
