/*
 * Holds one service's customization data. init reads name, URL, description, id and icon-directory
 * properties, loads every icon file named by combining the color, size and format tables, and then
 * checks that the required text is present and that each loaded bitmap's header fits its slot.
 * Icons live in a map keyed by file name, such as "gray32.bmp", so loading, lookup and validation
 * all go through getIconFileName with the same color, size and format index triple.
 * generateCustomizationCookie answers a client's capabilities with the icon its IconSpec selects
 * plus the stored strings.
 */
package se.jalrelin.nbs.server.customization;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.Capabilities;
import se.jalrelin.nbs.asn1.CustomizationCookie;
import se.jalrelin.nbs.asn1.IconSpec;
import se.jalrelin.util.win32.Win32Bitmap;
import se.jalrelin.util.win32.Win32BitmapException;
import se.jalrelin.util.win32.Win32InputStream;

public class CustomizationModule
{
  /**
   * Index tables: an entry's position is the integer color, size or format code used throughout,
   * so color 1, size 0 and format 0 give "gray32.bmp".
   */
  public static final String[] myIconColors = {"bw", "gray", "color"};
	public static final String[] myIconSizes = {"32"};
	public static final String[] myIconFormats = {"bmp"};

  protected Logger myLog = null;
  protected String myShortName = null;
  protected String myLongName = null;
  protected String myDescription = null;
  protected String myCustomizationId = null;
  protected String myUrl = null;
  protected String myIconDir = null;
  /**
   * Maps icon file name to the raw file bytes; loadIcons fills it and getIcon reads it.
   */
  protected HashMap myIcons = null;

  public CustomizationModule()
  {
    myLog = Logger.getLogger( CustomizationModule.class.getName() );
    myIcons = new HashMap();
  }

  /**
   * Continue construction of the realized object instance
   * @param props A properties object that contains properties needed by the class
   */
  public void init( CanonicProperties props )
    throws CustomizationPropertyException
  {
    // An absent property leaves its field null; doSanityCheck later rejects a null short name,
    // long name, URL or description.
    myShortName = props.getProperty( "customization.shortName" );
    myLongName = props.getProperty( "customization.longName" );
    myCustomizationId = props.getProperty( "customization.customizationId" );
    myUrl = props.getProperty( "customization.url" );
    myIconDir = props.getProperty( "customization.iconDir" );
    myDescription = props.getProperty( "customization.description" );

    // Icons load before the sanity check, so a missing icon file fails init before any text
    // property is examined, and validateIcons inside the check relies on the map already being
    // filled.
    loadIcons();
    doSanityCheck();
  }

	/**
	 * Generate appropriate customization cookie according to the supplied
   * capabilities cookie.
   *
	 * @param cap The capabilities cookie used receiving agent 
	 * @return The filled customization cookie
	 */	
	public CustomizationCookie generateCustomizationCookie( Capabilities cap )
		throws CustomizationPropertyException
	{
		byte[] icon;
		IconSpec spec;
    
    /** @todo Create bitmap from bmp file, unknown what to do if client doesn't support bitmaps */
    if ( cap.getBitmapSpec() != null )
    {
    }

    // Only the icon spec chooses the returned icon; a null spec is rejected instead of producing a
    // cookie without one.
    spec = cap.getIconSpec();
    if ( spec != null )
    	icon = getIconFromIconSpec( spec );
    else
      throw new CustomizationPropertyException( "No iconSpec provider" );

		// getBytes() encodes the id in the platform default charset; a null customizationId throws
		// NullPointerException here.
		return new CustomizationCookie( myCustomizationId.getBytes(),
                                    icon,
                                    myShortName,
                                    myLongName,
                                    myUrl,
                                    myDescription );
	}

  public String getCustomizationId()
  {
    return myCustomizationId;
  }

  /**
   * Get the directory on server hard disk where masquerade images are stored.
   *
   * @return The full path to the directory masquerade images resides in
   */
  protected String getIconDir()
  {
    return myIconDir;
  }

  /**
   * Get the appropriate masquerade image in stored format.
   *
   * @param spec Icon specification receiving device supports
   * @return Byte array representing masquerade image
   */
  protected byte[] getIconFromIconSpec( IconSpec spec )
    throws CustomizationPropertyException
  {
    byte[] result = null;

    try
    {
      // The spec's color, size and format codes go straight into getIconFileName, where an
      // out-of-range code becomes CustomizationPropertyException; after a successful init every
      // in-range triple has a map entry.
      result  = (byte[] )myIcons.get( getIconFileName( spec.getIconColor(), spec.getIconSize(), spec.getIconFormat() ) );
    }
    catch ( ArrayIndexOutOfBoundsException e )
    {
      CustomizationPropertyException ex = new CustomizationPropertyException( "Invalid icon spec" );
      myLog.error( e.getMessage() );
      throw ex;
    }
    return result;
  }

  protected byte[] getIcon( int color, int size, int format )
    throws CustomizationPropertyException
  {
    // Returns null when the triple has no loaded entry; an out-of-range code throws in
    // getIconFileName.
    return (byte[] )myIcons.get( getIconFileName( color, size, format ) );
  }

  protected String getIconFileName( int color, int size, int format )
    throws CustomizationPropertyException
  {
    String result = null;

    try
    {
      // Concatenates the table entries, e.g. (2, 0, 0) gives "color" + "32" + "." + "bmp" =
      // "color32.bmp"; a negative or too-large index throws ArrayIndexOutOfBoundsException, turned
      // into CustomizationPropertyException below.
      StringBuffer buf = new StringBuffer();

      buf.append( myIconColors[ color ] );
      buf.append( myIconSizes[ size ] );
      buf.append( "." );
      buf.append( myIconFormats[ format ] );

      result = buf.toString();
    }
    catch ( ArrayIndexOutOfBoundsException e )
    {
      CustomizationPropertyException ex = new CustomizationPropertyException( "Invalid icon spec" );
      myLog.error( e.getMessage() );
      throw ex;
    }
    return result;
  }

  protected void loadIcons() throws CustomizationPropertyException
  {
    // Clearing first stops a repeated init from keeping icons read under an earlier icon
    // directory. With the current arrays this loads 1 format × 1 size × 3 colors = 3 files.
    myIcons.clear();
    for ( int format = 0; format < myIconFormats.length; format++ )
    {
      for ( int size = 0; size < myIconSizes.length; size++ )
      {
        for ( int color = 0; color < myIconColors.length; color++ )
        {
          loadIcon( color, size, format );
        }
      }
    }
  }

  protected void loadIcon( int color, int size, int format )
    throws CustomizationPropertyException
  {
    File f = null;
    FileInputStream is = null;
    byte[] icon = null;
    String iconFileName = getIconFileName( color, size, format );

    try
    {
      // Resolves the name against the icon directory; with a null directory, File uses the name
      // alone, relative to the working directory.
      f = new File( getIconDir(), iconFileName );
      is = new FileInputStream( f );
      // Sizes the buffer from available() and fills it with a single read call.
      icon = new byte[ is.available() ];
      is.read( icon );
    }
    catch ( IOException e )
    {
      // A missing or unreadable file (FileNotFoundException is an IOException) aborts the whole
      // load, so init fails at the first absent icon and later icons are not read.
      throw new CustomizationPropertyException( "Failed to open icon" );
    }
    finally
    {
      if ( is != null )
      {
        try
        {
          is.close();
        }
        catch ( IOException e )
        {
          // nothing more to do on close failure
        }
      }
    }
    // Stored under the file name, the same key getIcon rebuilds from the triple.
    myIcons.put( iconFileName, icon );
  }

  protected void doSanityCheck()
    throws CustomizationPropertyException
  {
    // Checks run in this order and stop at the first failure, logging and throwing with the same
    // message.
    if ( myShortName == null )
    {
      myLog.error( "Short name missing" );
      throw new CustomizationPropertyException( "Short name missing" );
    }

    if ( myLongName == null )
    {
      myLog.error( "Long name missing" );
      throw new CustomizationPropertyException( "Long name missing" );
    }

    if ( myUrl == null )
    {
      myLog.error( "URL missing" );
      throw new CustomizationPropertyException( "URL missing" );
    }

    if ( myDescription == null )
    {
      myLog.error( "Description missing" );
      throw new CustomizationPropertyException( "Description missing" );
    }

    // Only the short name has a length limit, taken from
    // CustomizationPropertyConstants.PROP_CZ_SHORTNAME_MAX.
    if ( myShortName.length() > CustomizationPropertyConstants.PROP_CZ_SHORTNAME_MAX )
    {
      myLog.error( "Short name too long" );
      throw new CustomizationPropertyException( "Short name too long" );
    }

    // Reached only after every text check has passed.
    validateIcons();
  }

  protected void validateIcons()
    throws CustomizationPropertyException
  {
    // Visits every format, color and size triple, the same set loadIcons stored, so each getIcon
    // call inside validateIcon finds an entry.
    for ( int format = 0; format < myIconFormats.length; format++ )
    {
      for ( int color = 0; color < myIconColors.length; color++ )
      {
        for ( int size = 0; size < myIconSizes.length; size++ )
        {
          validateIcon( color, size, format );
        }
      }
    }
  }

  /**
   * Compares a loaded icon with a supplied array byte by byte; a length difference or the first
   * differing byte throws.
   */
  protected void validateIcon( int color, int size, int format, byte[] icon )
    throws CustomizationPropertyException
  {
    byte[] loaded = getIcon( color, size, format );
    if ( loaded.length != icon.length )
    {
      throw new CustomizationPropertyException( "Bitmaps doesn't match" );
    }
    for ( int i = 0; i < loaded.length; i++ )
    {
      if ( loaded[ i ] != icon[ i ] )
      {
        throw new CustomizationPropertyException( "Bitmaps doesn't match" );
      }
    }
  }

  protected void validateIcon( int color, int size, int format ) throws CustomizationPropertyException
  {
    String fileName = null;
    Win32InputStream is = null;
    Win32Bitmap b = null;

    try
    {
      fileName = getIconFileName( color, size, format );
      // check that bitmap header width and color depth match icon spec
      is = new Win32InputStream( new ByteArrayInputStream( getIcon( color, size, format ) ) );
      b = new Win32Bitmap( is );

      // Only size code 0 is accepted, and its width must be 32; the color code then fixes depth
      // and palette: bw needs 1 bit and 0 or 2 colors used, gray 4 bits and 0 or 16, color 8 bits
      // and 0 or 256, where a BMP colors-used value of 0 means the full 2^bitcount palette, e.g.
      // 2^4 = 16 for gray.
      switch ( size ) 
      { 
        case 0: // 32 pixels
          if ( b.getHeader().getWidth() != 32 )
          { 
            throw new CustomizationPropertyException(
              "Invalid bitmap format - The icon: " + getIconDir() + File.separator + fileName +
              " width should be 32 but is: " + b.getHeader().getWidth()
            );
          } 
          switch ( color )
          {
            case 0: // bw
              if ( b.getHeader().getBitCount() != 1 )
              {
                throw new CustomizationPropertyException(
                  "Invalid bitmap format - The icon: " + getIconDir() + File.separator + fileName +
                  " bitcount should be 1 but is: " + b.getHeader().getBitCount()
                );
              }
              if ( b.getHeader().getColorsUsed() != 0 && b.getHeader().getColorsUsed() != 2 )
              {
                throw new CustomizationPropertyException(
                  "Invalid bitmap format - The icon: " + getIconDir() + File.separator + fileName +
                  " colors used should be either 0 or 2 but is: " + b.getHeader().getColorsUsed()
                );
              }
              break;
            case 1: // gray
              if ( b.getHeader().getBitCount() != 4 )
              {
                throw new CustomizationPropertyException(
                  "Invalid bitmap format - The icon: " + getIconDir() + File.separator + fileName +
                  " bitcount should be 4 but is: " + b.getHeader().getBitCount()
                );
              }
              if ( b.getHeader().getColorsUsed() != 0 && b.getHeader().getColorsUsed() != 16 )
              {
                throw new CustomizationPropertyException(
                  "Invalid bitmap format - The icon: " + getIconDir() + File.separator + fileName +
                  " colors used should be either 0 or 16 but is: " + b.getHeader().getColorsUsed()
                );
              }
              break;
            case 2: // color
              if ( b.getHeader().getBitCount() != 8 )
              {
                throw new CustomizationPropertyException(
                  "Invalid bitmap format - The icon: " + getIconDir() + File.separator + fileName +
                  " bitcount should be 8 but is: " + b.getHeader().getBitCount()
                );
              }
              if ( b.getHeader().getColorsUsed() != 0 && b.getHeader().getColorsUsed() != 256 )
              {
                throw new CustomizationPropertyException(
                  "Invalid bitmap format - The icon: " + getIconDir() + File.separator + fileName +
                  " colors used should be either 0 or 256 but is: " + b.getHeader().getColorsUsed()
                );
              }
              break;
            default:
               throw new CustomizationPropertyException(
                 "Invalid bitmap format - The icon: " + getIconDir() + File.separator + fileName +
                 " has unknown color enum"
               );
          }
          break;
        default:
          // Reached for any size code other than 0, even though the tables allow only that one
          // size.
          throw new CustomizationPropertyException( "Invalid bitmap format - Unknown icon size enum" );
      }
    }
    catch ( FileNotFoundException e )
    {
      throw new CustomizationPropertyException( "Failed to open icon - " + e.toString() );
    }
    catch ( IOException e )
    {
      throw new CustomizationPropertyException( "Failed to open icon - " + e.toString() );
    }
    catch ( Win32BitmapException e )
    {
      // Header parsing failures from Win32Bitmap are reported separately from stream errors.
      throw new CustomizationPropertyException( "Failed to open bitmap - " + e.toString() );
    }
  }
}
