package se.jalrelin.nbs.server;

public class NBSCoreServerException extends Exception 
{
  /**
   * Stays 0 unless the code-taking constructor is used. handleMultipassServerException copies this
   * into the reply's result, so a text-only exception reports result 0.
   */
  protected int myCode = 0;
  
  /**
   *  Constructs a NBSCoreServerException.
   */
  public NBSCoreServerException()
  {
    super();
  }

  /**
   *  Constructs a NBSCoreServerException with a text.
   */
  public NBSCoreServerException(String text)
  {
    super(text);
  }

  /**
   *  Constructs a NBSCoreServerException with a code and a text.
   */
  public NBSCoreServerException(int code, String text)
  {
    super(text);
    myCode = code;
  }

  /**
   *  Returns the multipass error code.
   */
  public int getCode()
  {
    return myCode;
  }  
  
}
