package se.jalrelin.nbs.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import se.jalrelin.mgmt.config.CanonicProperties;

/**
  * CanonicPropertiesExt class extends the CanonicProperties class. It
  * provides three additional load methods and two getProperties methods.
  *
  * @see se.jalrelin.mgmt.config.CanonicProperties
  */
public class CanonicPropertiesExt extends CanonicProperties
	{
	/**
	 * Loads properties from the file with the given name/path.
	 * A file must contain a proeprties section with "Such and such = Some value".
	 *
         * @param PropertiesFile		file name and path
	 * @exception IOException thrown in case that there is a problem opening the file
         * @see Properties#Properties
	 */
	public void load(String PropertiesFile) throws IOException
		{
		load(new File(PropertiesFile));
		}

	/**
	 * Loads properties from the given file object.
	 *
         * @param PropertiesFile		file name and path
	 * @exception IOException thrown in case that there is a problem opening the file
         * @see Properties#Properties
	 */
	public void load(File PropertiesFile) throws IOException
		{
		// A missing file throws from the stream constructor, before any entry is loaded.
		FileInputStream IS = new FileInputStream(PropertiesFile);
		load(IS);
		IS.close();
                }

	/**
	 * Loads all entries of the given properties object.
	 *
         * @param props		The properties (a class, extender)
	 * @exception IOException thrown in case that there is a problem copying the properties
         * @see Properties#Properties
	 */
	public void load(Properties props) throws IOException
		{
		// Entries are written out with store and read back through load(InputStream), so they take
		// the same path as file input instead of being put directly. Only entries held in props
		// itself are copied; store does not write its defaults.
		ByteArrayOutputStream BAOS = new ByteArrayOutputStream();
		props.store(BAOS, null);

		ByteArrayInputStream BAIS = new ByteArrayInputStream(BAOS.toByteArray());
		load(BAIS);

		BAOS.close();
		BAIS.close();
		}

	/**
	 * Returns all an enumeration of properties that are defined.
	 *
	 * @see	Properties#Properties
	 * @return All properties
	 */
	public Enumeration getProperties()
		{
		// An empty prefix matches every key, since every string starts with it.
		return getProperties("");
		}

	/**
	 * Returns an enumeration of properties whose keys start with 
	 * 'SearchKeyStart'. By using this method a subset of the properties can
         * be extracted.
	 *
	 * @param SearchKeyStart	Marks the beginning of a key chain, e.g. 'log'
	 * @see	Properties#Properties
	 * @return All properties whose keys begin with 'SearchKeyStart'
	 */
	public Enumeration getProperties(String SearchKeyStart)
		{
		// Matching ignores case on both sides. The result is an unsorted snapshot in
		// propertyNames() order; CanonicProperty is Comparable, so callers can sort it.
		Enumeration E = propertyNames();

		Vector Properties = new Vector();
		while (E.hasMoreElements())
			{
			// The lowercased key is also used for the lookup, so a value is found only if
			// getProperty resolves that form.
			String key	= ((String)E.nextElement()).toLowerCase();
			if (key.startsWith(SearchKeyStart.toLowerCase()))
				Properties.add(new CanonicProperty(key, getProperty(key)));
			}

		return Properties.elements();
		}	
	}
