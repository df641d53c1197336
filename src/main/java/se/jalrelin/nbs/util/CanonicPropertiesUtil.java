package se.jalrelin.nbs.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import se.jalrelin.mgmt.config.CanonicProperties;

/**
 * Utility class for additional functionality to class CanonicProperties
 * Static methods expects and returns CanonicProperties for theirs input
 * and output, regardless if the method 'includes' the word CanonicProperties
 * or not.
 * All key are converted to lowercase and all methods take such things as 
 * key names and keynames+extensions in lowercase. If uppercase characters
 * data-loss will occur.
 */
public class CanonicPropertiesUtil 
{    
	/** general message pice for missing key entry error */
	protected static final String MISSING_KEY                   = "Missing key";
	/** general message pice for no entry found for key error */
	protected static final String NO_SETTINGS_FOUND_FOR         = "No settings found for: ";
	/** general message pice for no entry found for key error */
	protected static final String NO_SETTING_FOUND_FOR_KEY      = "No setting found for key: ";
	/** general message pice for invalid value error */
	protected static final String INVALID_VALUE_FOR_KEY         = "Invalid value for key: ";
	/** general message pice for using default value info */
	protected static final String USING_DEFAULT_VALUE           = ", using default value: ";
	/** general message pice for invalid settings error */
	protected static final String INVALID_SETTING_FOR_KEY       = "Invalid setting for key: ";
	/** general message pice for allowed values of setting */
	protected static final String ALLOWED_SETTINGS_ARE          = ", allowed values are: ";
	
	/********************************************************************************************
	* SETTINGS AREA
	********************************************************************************************/

	/** 
	 * Returns a CanonicProperties Object which has only the properties which
	 * key-names are starting with the same key-prefix, e.g. will 'certbase' capture
	 * 'certbase.crl.url' etc.
	 * The sub-property will be keyed with the substring after the prefix has been
	 * removed including the first dot.
	 * Example: getSubProperties(CProps, "a.b") returns a CanonicProperties that
	 *   has keys c and d if the parent has keys like:
	 *   a.b.c and a.b.d
	 * If the types does not match, they will be ignored, though no warning.
	 * Note: will always return a valid handle even no things were found.
	 * @param CProps CanonicProperties handle with properties corresponding to the content of the local service property file s.service.properties
	 * @param KeyPrefix The key prefix
 	 * @exception NBSConfigException when subsettings for key is malformed or deviding
	 */
	public static CanonicProperties getSubProperties(CanonicProperties CProps, String KeyPrefix) throws se.jalrelin.nbs.server.NBSConfigException
	{
		// Always returns a new object, empty if nothing matches; CProps is only read.
		CanonicProperties SubProperties = new CanonicProperties();
		
		Enumeration Keys = CProps.keys();
		while (Keys.hasMoreElements())
		{
			String Key = null;
			
			try
			{
				// A key that is not a String makes the cast fail, and that entry is skipped
				// without a report.
				Key = (String)Keys.nextElement();
			}
			catch(Exception e)
			{
				continue;	// ignore since no real entry after all
			}

			// A key must be longer than the prefix; a key equal to the prefix is skipped.
			if ((Key != null) && (Key.length() > KeyPrefix.length()))
			{
				// The prefix comparison ignores case, and the prefix must be followed by a dot,
				// which is dropped. Example: prefix "a.b" and key "A.B.c" give sub key "c", while
				// key "a.bc.d" is not taken.
				if (Key.substring(0, KeyPrefix.length() + 1).equalsIgnoreCase(KeyPrefix + "."))	// we got a match
					SubProperties.setProperty(Key.substring(KeyPrefix.length() + 1), CProps.getProperty(Key));
			}
		}
		
		return SubProperties;
	}

	/**
	 * Returns an iterator to a sorted collection of Subproperties, each entry in
	 * the list will be a copy of a properties stored under the same item in the
	 * list.
	 * A list is any property with a key pointing to instance data following the
	 * following pattern:
	 * KeyPrefix.1.xx = 1
	 * KeyPrefix.2.zz = 2
	 * KeyPrefix.2.yy = 3
	 *
	 * or
	 * KeyPrefix.0.xx = 1
	 * KeyPrefix.1.zz = 2
	 * KeyPrefix.1.yy = 3
	 *
	 * The sortation will be done alphabetical, e.g. 1,11,2 if numbers are used.
	 *
	 * Specified, in the following example (which is to be put into a 
	 * s.service.properties file)
	 * hsm.init.keys.0.type = aes
	 * hsm.init.keys.0.length = 1024
	 * hsm.init.keys.0.id = 10
	 * hsm.init.keys.0.role = nroleA
	 * hsm.init.keys.0.password = xyz
	 * hsm.init.keys.0.persistent = no
	 * hsm.init.keys.1.type = aes
	 * hsm.init.keys.1.length = 2048
	 * hsm.init.keys.1.id = 11
	 * hsm.init.keys.1.role = nroleB
	 * hsm.init.keys.1.password = aaa
	 * hsm.init.keys.1.persistent = yes
	 *
	 * getListItems(CProps, "hsm.init.keys", null)
	 *    returns an iterator over two CanonicProperties objects with
	 *     type=aes
	 *     length=1024
	 *     id=10
	 *     role=nroleA
	 *     ...
	 *     und
	 *     type=aes
	 *     length=2048
	 *     id=11
	 *     role=nroleB
	 *     ...
	 *
	 * @param CProps CanonicProperties handle with properties corresponding to the content of the local service property file s.service.properties
	 * @param KeyPrefix The key prefix (chain) to the list (e.g. 'hsm.init.keys')
	 * @param ListSuffix Key prefix of the properties copied into each new list item, or null
	 * @exception NBSConfigException thrown when key seems to be malformed
	 */
	public static Iterator getListItems(CanonicProperties CProps, String KeyPrefix, String ListSuffix) throws se.jalrelin.nbs.server.NBSConfigException
	{
		// Items are keyed by the number text as written, so "1" and "01" become two separate items
		// even though both parse.
		HashMap List = new HashMap();
		Enumeration Keys = CProps.keys();

		while (Keys.hasMoreElements())
		{
			String Key = null;
			
			try
			{
				Key = (String)Keys.nextElement();
			}
			catch(Exception e)
			{
				continue;	// ignore since no real entry after all
			}

			if ((Key != null) && (Key.length() > KeyPrefix.length()))
			{
				if (Key.substring(0, KeyPrefix.length() + 1).equalsIgnoreCase(KeyPrefix + "."))	// we got a match
				{
					// Example: prefix "hsm.init.keys" and key "hsm.init.keys.1.type" give
					// remainder "1.type", item number "1" and sub key "type".
					String RemainderKey = Key.substring(KeyPrefix.length() + 1);	// this is the key for the item, e.g. 21.xx of 1.
					StringTokenizer ST = new StringTokenizer(RemainderKey, ".");
					String SubKeyNumber = ST.hasMoreTokens() ? ST.nextToken() : null;
					if (SubKeyNumber == null)
						throw new se.jalrelin.nbs.server.NBSConfigException("list corrupt - missing number");

					String SubKey = ST.hasMoreTokens() ? ST.nextToken() : null;
					if (SubKey == null)
						throw new se.jalrelin.nbs.server.NBSConfigException("list corrupt - missing subkey");

					// add remaining parts if any
					if (SubKey != null)
					{
						// Deeper keys keep their inner dots: remainder "1.a.b" gives sub key "a.b"
						// in item "1".
						while (ST.hasMoreTokens())
							SubKey = SubKey + "." + ST.nextToken();
					}


					// are we valid
					try
					{
						// Parsed only to reject item numbers that are not integers. "-1" still
						// passes, and numbers beyond the int range are rejected.
						int NOP = (new Integer(SubKeyNumber)).intValue();	// do nothing, this is just to make sure its a number
					}
					catch (java.lang.NumberFormatException e)
					{
						throw new se.jalrelin.nbs.server.NBSConfigException("list corrupt - failed to parse list enumerator" + SubKeyNumber);
					}
						
					CanonicProperties ItemProperties = (CanonicProperties)List.get(SubKeyNumber);

					// The first key seen for a number creates its item; later keys with that
					// number add to the same object.
					if (ItemProperties == null)		// try to resolve the sublevel instead
					{
						// all items does not necesarily have to have the same child structure. So by using a sublevel
						// it is possible to have some items in subitems of another item.
						// scenario:
						// 1.1.name = xyz, 1.2.type = dig
						// 2.1.name = aaa, 2.3.type = enc, 2.2.type = dig
						if (ListSuffix != null)
						{
							try
							{
								// With a ListSuffix, every new item starts from the entries under
								// that prefix of the whole CProps. This is the same set for each
								// item, and the item's own keys then override it.
								ItemProperties = getSubProperties(CProps, ListSuffix);
							}
							catch (se.jalrelin.nbs.server.NBSConfigException e)
							{
								throw new se.jalrelin.nbs.server.NBSConfigException("Corrupt list item with key: " + ListSuffix + e.getMessage());
							}
						}
						else
							ItemProperties = new CanonicProperties();

						List.put(SubKeyNumber, ItemProperties);
					}

					// A sub key repeated within one item keeps whichever value keys() yields last.
					ItemProperties.setProperty(SubKey, CProps.getProperty(Key));
				}
			}
		}

		// Items come back in string order of their numbers, so "10" sorts before "2". No matching
		// key yields an empty iterator.
		return sortedHashMapValueIterator(List);
	}
	
	/**
	 * This method returns a HashMap that consists
	 * of entries from a list that should have the form:
	 * KeyPrefix.1.KeyName = xyz
	 * KeyPrefix.1.ValueName = yxz
	 * KeyPrefix.2.KeyName = aaa
	 * KeyPrefix.2.ValueName = bbb
	 *
	 * leading to a HashMap with entries
	 * xyz -> yxz
	 * aaa -> bbb
	 *
	 * @param CProps CanonicProperties handle with properties corresponding to the content of the local service property file s.service.properties
	 * @param KeyPrefix The key prefix (chain) to the list (e.g. 'hsm.init.keys')
	 * @param KeyName The partial keyname that corresponds to the map key (e.g. 'id')
	 * @param ValueName The partial keyname that corresponds to the map value (e.g. 'label')
	 * @exception NBSConfigException thrown when key seems to be malformed
	 */
	public static HashMap getHashMap(CanonicProperties CProps, String KeyPrefix, String KeyName, String ValueName) throws se.jalrelin.nbs.server.NBSConfigException
	{
		// Built from the list items in sorted number order, so when two items share a map key, the
		// later item's value wins.
		HashMap Map = new HashMap();
		
		Iterator List = getListItems(CProps, KeyPrefix, null);		// got a list of subproperties now

		while (List.hasNext())
		{
			CanonicProperties ListProperties = (CanonicProperties)List.next();
			String LabelKey = ListProperties.getProperty(KeyName);
			String LabelValue = ListProperties.getProperty(ValueName);
			// Every item must have both the key entry and the value entry; one incomplete item
			// fails the whole map.
			if ((LabelKey != null) && (LabelValue != null))
				Map.put(LabelKey, LabelValue);
			else
				throw new se.jalrelin.nbs.server.NBSConfigException("missing entry in map");
		}
		
		return Map;
	}

	 /**
	 * Function to access the properties file to get a simple list of the keys corresponding to
	 * the listValueKey. Returns an empty iterator if nothing matches. 
	 * SimpleList keys are defined as being list entries that point to instance data following this pattern:
	 * keyRoot.keyNumber = value
	 * e.g.
	 * s.pkiif.ca.list.1=TTUA
	 * and
	 * s.pkiif.ca.list.1.cert.file=pkiif\\z\\certs\\TTUA.cf
	 * s.pkiif.ca.list.2=VUUU
	 * s.pkiif.ca.list.2.cert.file=pkiif\\z\\certs\\TTUA.cf
	 * 
	 * By calling getSimpleListValues(cProps, "s.pkiif.ca.list"), an iterator over TTUA, VUUU
	 * is returned.
	 * The list may be populated in any order. Finally, note that all numbered keys
	 * with deeper tree will be ignored, ie not get included in the list.
	 * 
	 * @param cProps Reference to CanonicProperties to be scanned
	 * @param listRootKey root element to search for numbered elements in the list
	 * @return An iterator over the strings corresponding to the values (akin the label names)
	 */
	
	public Iterator getSimpleListValues(CanonicProperties cProps, String listRootKey)
	{
		// This is an instance method, unlike the rest of this class.
		List result = new ArrayList();
		String prefix, suffix;
		if (listRootKey == null) prefix = "";	// a missing root matches every key
		else prefix = listRootKey;
		// The root always ends with a dot, so "s.pkiif.ca.list" matches "s.pkiif.ca.list.1" but
		// not "s.pkiif.ca.lists.1".
		if (! prefix.endsWith(".")) prefix = prefix + ".";		// make sure its 'fixed'
		// Only the root is lowercased; keys are compared exactly as keys() yields them.
		prefix = prefix.toLowerCase();
		Enumeration allKeys = cProps.keys();
		while (allKeys.hasMoreElements()) 
		{
			String curKey = (String)allKeys.nextElement();
			if (curKey.startsWith(prefix)) 
			{
				// Cut-away the leading root of the key
				suffix = curKey.substring(prefix.length(), curKey.length());
				StringTokenizer keyElements = new StringTokenizer(suffix, ".");
				// Exactly one segment must follow the root, so "list.1.cert.file" is skipped while
				// "list.1" is taken.
				if (keyElements.countTokens() == 1) 
				{
					String curMember = (String)keyElements.nextElement();
					// Ignore key pattern other than what we want (listRoot.10=xyz)
					if (isANumber(curMember)) 
					{
						result.add(cProps.getProperty(curKey));
					}
				}
			}
		}
		// Values come in keys() order, not in the order of their list numbers.
		return result.iterator();
	}
	
	/********************************************************************************************
	* EXTENDED COLLECTION SETTINGS AREA: fetch, format and sort
	********************************************************************************************/
	
	/**
	 * Retrieves the value of the key in the input stream and returns the value if it 
	 * matches one of the strings defined as canonic, ignoring case. Returns the canonic value.
	 * Throws an exception if there is no data and no default, or if invalid data has been entered.
	 * @param properties Properties to read the entry from
	 * @param canonicKey Key to find entry for
	 * @param canonicValues Array of legal values (string)
	 * @param defaultValue Default legal value, if no entry found
	 * @param logger Log4j logger to do logging on
	 * @return the canonic value from canonicValues equal to entry in stream with same canonicKey
	 * @exception NBSConfigException thrown in case of format errors in the input stream
	 */
	public static String getCanonicalizedString(CanonicProperties properties, String canonicKey, String[] canonicValues, String defaultValue, Logger logger) throws se.jalrelin.nbs.server.NBSConfigException
	{
		String entryValue = properties.getProperty(canonicKey);
		// logger is used without a null check in this method, unlike the setting getters below.
		if (canonicKey == null) 
		{
			logger.error(MISSING_KEY);
			throw new se.jalrelin.nbs.server.NBSConfigException(MISSING_KEY);
		}
		if (entryValue == null) 
		{
			// A missing entry with no default is an error. A default is logged at info level and
			// then checked like a value that was read.
			if (defaultValue == null) 
			{
				String errMsg = NO_SETTING_FOUND_FOR_KEY + canonicKey;
				logger.error(errMsg);
				throw new se.jalrelin.nbs.server.NBSConfigException(errMsg);
			} 
			else 
			{
				logger.info(NO_SETTING_FOUND_FOR_KEY + canonicKey + USING_DEFAULT_VALUE + defaultValue);
				// The default must itself be one of canonicValues, or the method throws below.
				entryValue = defaultValue;
			}
		}
		
		// Run canonic values
		for (int i=0; i<canonicValues.length; i++) 
		{
			// Returns the array's spelling, not the entry's: entry "AES" with canonicValues
			// {"aes"} gives "aes".
			if (canonicValues[i].equalsIgnoreCase(entryValue)) 
			{
				return canonicValues[i];
			}
		}
		// Reached when nothing matched, including when canonicValues is empty. The message lists
		// every allowed value, comma separated.
		StringBuffer canonicValuesList = new StringBuffer();
		for (int i=0; i<canonicValues.length; i++) 
		{
			if (i != 0) canonicValuesList.append(", ");
			canonicValuesList.append(canonicValues[i]);
		}
		String errMsg = INVALID_SETTING_FOR_KEY + canonicKey + ALLOWED_SETTINGS_ARE + canonicValuesList;
		logger.error(errMsg);
		throw new se.jalrelin.nbs.server.NBSConfigException(errMsg);
	}

	/**
	 * As getCanonicalizedString but returns an object whose value corresponds to the entry 
	 * in input stream. matchingValues are the "values" to return for the corresponding 
	 * matchingKeys. Ie if matchingKeys[0] is equal to the entry, then matchingValues[0] will
	 * be returned.
	 * @param cProps Properties to read the entry from
	 * @param canonicKey Key to find entry for
	 * @param matchingKeys Array of legal values (string)
	 * @param matchingValues Array of Objects to return for the corresponding entries in matchingKeys
	 * @param defaultValue Default legal value, if no entry found
	 * @param logger Log4j logger to do logging on
	 * @return the corresponding matchingValues entry to the entry in the input stream matching the keys in matchingKeys
	 * @exception NBSConfigException thrown in case of format errors in the input stream
	 */
	 
	public static Object getStringMappedValue(CanonicProperties cProps, 
						String canonicKey,
						String[] matchingKeys, 
						Object[] matchingValues, 
						String defaultValue, 
						Logger logger) throws se.jalrelin.nbs.server.NBSConfigException 
	{
		// logger must not be null here either.
		String entryValue = cProps.getProperty(canonicKey);
		if (canonicKey == null) 
		{
			logger.error(MISSING_KEY);
			throw new se.jalrelin.nbs.server.NBSConfigException(MISSING_KEY);
		}
		if (entryValue == null) 
		{
			// Unlike getCanonicalizedString, a null default is not rejected at this point. The
			// null then matches no key and ends in the invalid-setting error.
			logger.info(NO_SETTING_FOUND_FOR_KEY + canonicKey + USING_DEFAULT_VALUE + defaultValue);
			entryValue = defaultValue;
		}
		// Run canonic values
		for (int i=0; i<matchingKeys.length; i++) 
		{
			// Keys match ignoring case. The value at the same index is returned as is, so
			// matchingValues must be at least as long as matchingKeys.
			if (matchingKeys[i].equalsIgnoreCase(entryValue)) 
			{
				return matchingValues[i];
			}
		}
		StringBuffer matchingKeysList = new StringBuffer();
		for (int i=0; i<matchingKeys.length; i++) 
		{
			if (i != 0) matchingKeysList.append(", ");
			matchingKeysList.append(matchingKeys[i]);
		}
		// The message lists every allowed key, comma separated.
		String errMsg = INVALID_SETTING_FOR_KEY + canonicKey + ALLOWED_SETTINGS_ARE + 
						matchingKeysList.toString();
		logger.error(errMsg);
		throw new se.jalrelin.nbs.server.NBSConfigException(errMsg);
	}
	
	/**
	 * Returns an iterator over the values of a map, ordered by their sorted keys.
	 * @param hashMap the HashMap
	 * @return sorted values iterator
	 */
	public static Iterator sortedHashMapValueIterator(HashMap hashMap) 
	{
		// Every map key must be a String, or the cast throws ClassCastException.
		List sortedMapKeys = new ArrayList();
		Iterator keyIter = hashMap.keySet().iterator();

		while (keyIter.hasNext())
			sortedMapKeys.add((String)keyIter.next());
		
		// Natural String order is case sensitive and lexicographic: "1", "11", "2".
		Collections.sort(sortedMapKeys);
		// Values are copied out after sorting, so the iterator is a snapshot; later changes to the
		// map do not show in it.
		List sortedValues = new ArrayList(hashMap.keySet().size());
		keyIter = sortedMapKeys.iterator();

		while (keyIter.hasNext())
		{
			String key = (String)keyIter.next();
			sortedValues.add(hashMap.get(key));
		}

		return sortedValues.iterator();
	}
	
	/** 
	 * Returns a sorted iterator over all top-map keys
	 * @param hashMap the collection
	 * @return keyIterator
	 */
	public static Iterator sortedHashMapKeyIterator(HashMap hashMap)
	{
		List sortedMapKeys = new ArrayList();
		Iterator keyIter = hashMap.keySet().iterator();
		
		while (keyIter.hasNext())
			sortedMapKeys.add((String)keyIter.next());
	
		// Uses the same order as sortedHashMapValueIterator, so for an unchanged map the two
		// iterators line up element by element.
		Collections.sort(sortedMapKeys);
		
		return sortedMapKeys.iterator();
	}
		
	/********************************************************************************************
	 * VARIABLE SETTINGS AREA: fetch and format
	 ********************************************************************************************/
	
	/**
	 * Reads a string setting for the given key.
	 * 
	 * @param cProps a CanonicProperties handle
	 * @param canonicKey the location of the variable in the list, e.g. s.pkiif.role; or any other key-name
	 * @param defaultValue The default value to return if no value is found. If null is defined as default an exception will be thrown in case no key is found
	 * @param logger The Logger parameter...
	 * @return The string found at the key location
	 * @exception NBSConfigException thrown when no value and no default is found
	 */
	public static String getStringSetting(CanonicProperties cProps, String canonicKey, String defaultValue, Logger logger) throws se.jalrelin.nbs.server.NBSConfigException {
		String result = null;
		String entryValue = cProps.getProperty(canonicKey);
		// Only an absent key falls back; a value that is present is returned unchanged.
		if (entryValue == null) {
			if (defaultValue == null) {
				String errMsg = NO_SETTING_FOUND_FOR_KEY + canonicKey;
				// logger may be null in these getters. Logging is then skipped, but exceptions are
				// still thrown.
				if (logger != null) logger.error(errMsg);
				throw new se.jalrelin.nbs.server.NBSConfigException(errMsg);
			} 
			if (logger != null) logger.info(NO_SETTING_FOUND_FOR_KEY + canonicKey + USING_DEFAULT_VALUE + defaultValue);
			result = defaultValue;
		} else {
			result = entryValue;
		}
		return result;
	}
	
	/**
	 * Returns the integer setting for the entry defined by canonicKey.
	 * If no value can be found, the default value will be returned.
	 * 
	 * @param cProps a CanonicProperties handle
	 * @param canonicKey the location of the variable in the list, e.g. s.pkiif.gp
	 * @param defaultValue The default integer to return if no value is found
	 * @param logger The Logger parameter...
	 * @return The integer found at the key location, or the default value
	 * @exception NBSConfigException thrown when the value is not an integer
	 */
	public static int getIntSetting(CanonicProperties cProps, String canonicKey, int defaultValue, Logger logger) throws se.jalrelin.nbs.server.NBSConfigException {
		int result = 0;
		String entryValue = cProps.getProperty(canonicKey);
		// An absent key always falls back to defaultValue; an int setting cannot be made
		// mandatory.
		if (entryValue == null) {
			if (logger != null) logger.info(NO_SETTING_FOUND_FOR_KEY + canonicKey + USING_DEFAULT_VALUE + Integer.toString(defaultValue));
			result = defaultValue;
		} else {
			try {
				// A value that is not a plain decimal int, including one outside the int range, is
				// reported as invalid rather than replaced by the default.
				result = Integer.parseInt(entryValue);
			} catch(Exception e) {
				String errMsg = INVALID_VALUE_FOR_KEY + canonicKey;
				if (logger != null) logger.error(errMsg);
				throw new se.jalrelin.nbs.server.NBSConfigException(errMsg);
			}
		}
		return result;
	}

	/**
	 * Returns the boolean setting for the entry defined by canonicKey. 
	 * If default is null is will throw an exception if no value can be found. Otehrwise, the
	 * default value will be returned.
	 * A "yes" or "true", ignorring case, will make the method return true, a "no" or
	 * "false" will make it return false; any other value throws an exception.
	 * 
	 * @param cProps a CanonicProperties handle
	 * @param canonicKey the location of the variable in the list, e.g. s.pkiif.gp
	 * @param defaultValue The default boolean to return if no value is found. If null is defined as default an exception will be thrown in case no key is found
	 * @param logger The Logger parameter...
	 * @return The Boolean found at the key location
	 * @exception NBSConfigException thrown when the key is invalid
	 */
	public static boolean getBooleanSetting(CanonicProperties cProps, String canonicKey, Boolean defaultValue, Logger logger) throws se.jalrelin.nbs.server.NBSConfigException {
		String entryValue = cProps.getProperty(canonicKey);
		if (entryValue == null) {
			// A null default makes the key mandatory.
			if (defaultValue == null) {
				String errMsg = NO_SETTING_FOUND_FOR_KEY + canonicKey;
				if (logger != null) logger.error(errMsg);
				throw new se.jalrelin.nbs.server.NBSConfigException(errMsg);
			} 
			if (logger != null) logger.info(NO_SETTING_FOUND_FOR_KEY + canonicKey + USING_DEFAULT_VALUE + defaultValue.toString());
			return defaultValue.booleanValue();
		} else {
			// Only yes, true, no and false are accepted, in any case; values such as "1" or "on"
			// throw.
			if ((entryValue.compareToIgnoreCase("yes") == 0) || (entryValue.compareToIgnoreCase("true") == 0)) {
				return true;
			} else if ((entryValue.compareToIgnoreCase("no") == 0) || (entryValue.compareToIgnoreCase("false") == 0)) {
				return false;
			} 
			String errMsg = INVALID_SETTING_FOR_KEY + canonicKey + ALLOWED_SETTINGS_ARE + "yes, true, no, false.";
			if (logger != null) logger.error(errMsg);
			throw new se.jalrelin.nbs.server.NBSConfigException(errMsg);
		}
	}
	
	/*******************************************************************************************
	* UTILITY AREA
	*******************************************************************************************/
	
	/**
	 * Test if a string is only containing a valid integer number.
	 *
	 * @param candidate string to test
	 * @return true if valid / false
	 */
	private static boolean isANumber(String candidate) 
	{
		boolean result = true;
		try 
		{
			// Accepts a leading minus sign and rejects values outside the int range. A null
			// candidate also gives false, since parsing null throws NumberFormatException.
			Integer resultInt = Integer.valueOf(candidate);
		} 
		catch (NumberFormatException nfe) 
		{
			result = false;
		}
		return result;
	}	
}
