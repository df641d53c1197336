package se.jalrelin.nbs.util;

import java.io.File;
import java.io.FilenameFilter;

    /**
     * Filters/check if e file has a certain extension.
     */
    public class ExtensionFilter implements FilenameFilter 
        {
	protected String myExtension;

	/**
	 * Initiator with extension to check for. Don't need to have a dot in 
         * the apparently supplied extension, e.g. .xxx, but probably a good idea
         * to.
	 *
	 * @param myExtension Extension to look for
	 * @see File, FileNameFilter
	 */
	public ExtensionFilter(String myExtension)
            {
            this.myExtension = myExtension;
            }

	/**
	 * For testing if a file should be added to the list or not
	 *
	 * @param dir reference to list
	 * @param name file name to test
	 * @return true if ok, false otherwise
	 */
	public boolean accept(File dir, String name)
            {
		boolean result = false; // reject by default
		try
			{		// try/catch to make everything safe
			// Only the name is lowercased, so myExtension must be given in lowercase: ".xml"
			// accepts "A.XML", but ".XML" accepts nothing. Any exception, such as one from a null
			// name, rejects the file.
			if (name.toLowerCase().endsWith(myExtension))
				result = true;		// allow such files
			}
		catch (Exception e)
			{
			}
		return result;
            }
        }
