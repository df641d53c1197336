package se.jalrelin.security.crlstore;

import java.io.File;
import java.util.Random;

/**
 * This class generates filenames in the CRL store directory.
 *
 */

class CRLFilenameFactory
{
  protected static String CRL_FILE_EXTENSION = ".crl";
  /**
   * Shared by all instances and seeded from the clock when the class loads.
   */
  protected static Random myPrng = new Random(System.currentTimeMillis());
  protected File          myCrlDir;

  public CRLFilenameFactory()
  {
  }

  /**
   * Initializes the class. Creates the local CRL store directory if
   * necessary.
   *
   * @param   target            the directory to create the filenames in
   *
   * @throws  SecurityException  if the directory could not be set up
   */
  public void init(File target)
    throws SecurityException
  {
    myCrlDir = target;
    // mkdirs also creates any missing parent directories.
    if (!myCrlDir.exists() || !myCrlDir.isDirectory())
    {
      myCrlDir.mkdirs();
    }
  }

  /**
   * Generates a unique filename in the specified target directory.
   */
  public File generateFilename()
  {
    // Names are a random number from 0 to 9999 plus ".crl", for example "4711.crl". A name already
    // on disc is retried until a free one is drawn.
    int rand = myPrng.nextInt(10000);
    String filename = Integer.toString(rand) + CRL_FILE_EXTENSION;
    File file = new File(myCrlDir, filename);
    if (file.exists())
    {
      return generateFilename();
    }
    return file;
  }
}
