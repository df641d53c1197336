package se.jalrelin.nbs.util;

import java.util.StringTokenizer;

/** 
  * This class can be used in a collection to be sorted.
  */
public class CanonicProperty implements Comparable
	{
	String myKey;
	String myValue;

	/**
	 * Initializes Key and Value. Key will be lowercased!
	 *
	 * @param Key Key for property object
	 * @param Value Value for property object
	 */
	public CanonicProperty(String Key, String Value)
		{
		// Lowercasing here makes compareTo and every key part work on lowercase text. A null Key
		// throws NullPointerException.
		myKey 		= Key.toLowerCase();
		myValue		= Value;
		}

	/**
	 * For sort
	 *
	 * @param OtherObject object to compare to
	 * @exception ClassCastException will be thrown in cast it is impossible to make the comparison
	 *            since its not a CanonicProperty in this case
	 * @return a negative number, 0 or a positive number
	 * @see compareTo in Comparable interface
	 */
	public int compareTo(Object OtherObject) throws ClassCastException
		{
		if (OtherObject instanceof CanonicProperty)
			{
			CanonicProperty OtherAsCP = (CanonicProperty)OtherObject;
			// Orders by key only and ignores values, so two properties with the same key compare
			// as equal.
			return myKey.compareTo(OtherAsCP.myKey);
			}
		else
			throw new ClassCastException("objects of type: " + OtherObject);
		}

	/**
	 * @return full key
	 */
	public String getKey()
		{
		return myKey;
		}
	
	/**
	 * @arg KeyPart the index (start from 0) of the key part to fetch
	 * @return the n:th part (index) of the full key, splitted with 'dots'. Returns null if no such entry exists or 
	 * 	   if the arguments are incorrect
	 */
	public String getKeyPart(int KeyPart)
		{
		String Key 		= null;
		// StringTokenizer skips empty segments, so "a..b" has two parts. Example: for "a.b.c",
		// part 1 is "b" and part 3 is null.
		StringTokenizer KeyParts = new StringTokenizer(myKey, ".");
	
		if ((KeyPart < 0) || (KeyPart >= KeyParts.countTokens()))
			return Key;

		Key = KeyParts.nextToken();	// prepare a get the first part of the key-name
		for (int i = 0; i < KeyPart; i++)
			Key = KeyParts.nextToken();

		return Key;
		}

	/**
	 * @return the first part of the key (e.g. a in a.b.c etc.)
	 */
	public String getFirstKeyPart()
		{
		return getKeyPart(0);
		}

	/**
	 * @return the last part of the key, e.g. c for a.b.c
	 */
	public String getLastKeyPart()
		{
		// A key with no parts gives countKeyParts 0, so this asks for part -1 and returns null.
		return getKeyPart(countKeyParts() - 1);
		}

	/**
	 * @return the number of fields in the key
	 */
	public int countKeyParts()
		{
		StringTokenizer KeyParts = new StringTokenizer(myKey, ".");
		return KeyParts.countTokens();
		}

	/**
	 * @return the value
	 */
	public String getValue()
		{
		return myValue;
		}
	}
