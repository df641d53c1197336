/*
 * Builds an indented text dump of an object by calling, through reflection, each of its public,
 * non-static, no-argument get methods and writing one line per non-null result: the attribute
 * name, which is the getter name without "get" and with its first letter lowercased, followed by
 * the value. A value whose declared type name starts with an include prefix and with no exclude
 * prefix is expanded recursively, one indent step deeper. Any other value is formatted on one
 * line, with length limits, by the nested PrimitiveInspector. myInspecting holds the objects on
 * the current expansion path, so a cycle is only named and not followed. An int attribute is also
 * matched against the public int constants of the inspected class.
 */
package se.jalrelin.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Inspects an object through its public getter methods and prints out a
 * string representation on a simple indented text form. This way it
 * resembles the classic UML object diagram.
 */
public class Inspector
{
	/**
	 * Appended once for each nesting level in front of every attribute line.
	 */
	protected String myIndentStep = "   ";
	/**
	 * Prefixes matched with startsWith against fully qualified class names, so "com.x" also
	 * matches "com.xy.Foo"; inspect(Object) adds the root object's package here, and it stays for
	 * later calls.
	 */
	protected LinkedList myIncludePrefixes = new LinkedList();
	/**
	 * Exclusion wins: a type that matches both lists is formatted inline and not expanded.
	 */
	protected LinkedList myExcludePrefixes = new LinkedList();
	/**
	 * Formats getters with a primitive return type; its limits are set apart from those of
	 * myExcludedInspector.
	 */
	protected PrimitiveInspector myPrimitiveInspector = new PrimitiveInspector();
	protected PrimitiveInspector myExcludedInspector = new PrimitiveInspector();
	/**
	 * The objects whose inspection is under way, so that a reference back to one of them is not
	 * expanded again.
	 */
	protected IdentityHashMap myInspecting = new IdentityHashMap();

	/**
	 * Formats one value on a single line: arrays component by component, strings quoted and cut at
	 * myStringLimit, any other object through its own toString() if it overrides Object's.
	 */
	protected class PrimitiveInspector
	{
		/**
		 * Components shown before "..." is appended; byte and char arrays use myBytesLimit and
		 * myStringLimit instead.
		 */
		protected int myComponentLimit = 16;
		protected int myBytesLimit = 32;
		protected int myStringLimit = 50;

		public PrimitiveInspector()
		{
			;
		}

		public String inspect(Object pObject, boolean pIndicateType)
		{
			Class clazz = pObject.getClass();
			return inspect(clazz, pObject, pIndicateType);
		}

		/**
		 * The formatting path follows pClass, which for array components is the declared component
		 * type, so a String held in an Object[] takes the toString() path and prints without
		 * quotes.
		 */
		public String inspect(Class pClass, Object pObject, boolean pIndicateType)
		{
			StringBuffer result = new StringBuffer();
			if (pClass.isArray()) 
			{
				result.append(inspectArray(pClass, pObject, pIndicateType));
			}
			else 
			{
				if (pIndicateType)
				{
					result.append(getClassName(pClass));
					result.append(' ');
				}

				if (pClass.equals(String.class)) 
				{
					String str = (String)pObject;
					result.append('"');
					// With a limit of 50, a 70-character string prints its first 50 characters,
					// then `..." (20 chars omitted)`.
					if (str.length() > myStringLimit)
					{
						result.append(str.substring(0, myStringLimit));
						result.append("...\" (");
						result.append(str.length() - myStringLimit);
						result.append(" chars omitted)");
					}
					else
					{
						result.append(str);
						result.append('"');
					}
				}
				else 
				{
					// only use toString() if the class overrides the one in Object
					try 
					{
						// getMethod returns the most specific public toString, so a declaring
						// class of Object means the method is not overridden.
						Method tostring = pObject.getClass().getMethod("toString");
						if (!tostring.getDeclaringClass().equals(Object.class)) 
						{
							String str = pObject.toString();
							// Only the first line is kept, so that each attribute takes exactly
							// one output line.
							if (str.indexOf('\n') != -1) 
							{
								result.append(str.substring(0, str.indexOf('\n')));
								result.append("... < more lines was left out >");
							}
							else 
							{
								result.append(str);
							}
						}
						else 
						{
							result.append("< no toString() >");
						}
					}
					catch (Exception exc) 
					{
						// Failures from the lookup or from toString() itself are written into the
						// text and do not end the dump.
						result.append("< " + exc.getMessage() + " >");
					}
				}
			}
			return result.toString();
		}

		/**
		 * Example: bytes 0x48, 0x69 give `48:69 "Hi"`, while 0x41, 0x0A give just "41:0a", because
		 * a non-printable byte drops the quoted text.
		 */
		protected String inspect(byte[] pByteArray)
		{
			StringBuffer hex = new StringBuffer();
			StringBuffer chars = new StringBuffer();
			boolean ascii = true;
			int max = Math.min(pByteArray.length, myBytesLimit);
			for (int i = 0; i < max; i++)
			{
				// Each byte is split into two nibbles, so it always yields exactly two hex digits;
				// masking first also removes the sign extension of negative bytes.
				hex.append(Integer.toHexString((pByteArray[i] & 0xF0) >>> 4));
				hex.append(Integer.toHexString(pByteArray[i] & 0x0F));
				if (i < max - 1) hex.append(':');

				if (ascii)
				{
					// The cast sign-extends bytes of 0x80 and above to chars above 0xFF, so only
					// bytes from 0x20 to 0x7E keep ascii true.
					char ch = (char)pByteArray[i];
					if (ch >= ' ' && ch != 0x007F && ch <= 0x00FE)
						chars.append(ch);
					else
						ascii = false;
				}
			}
			if (max < pByteArray.length) 
			{
				hex.append("... (");
				hex.append(pByteArray.length - max);
				hex.append(" bytes omitted)");
				if (ascii) chars.append("...");
			}
			if (ascii)
			{
				hex.append(" \"");
				hex.append(chars.toString());
				hex.append('"');
			}
			return hex.toString();
		}

		protected String inspect(char[] pCharArray)
		{
			StringBuffer str = new StringBuffer();
			int max = Math.min(pCharArray.length, myStringLimit);
			str.append('"');
			str.append(pCharArray, 0, max);
			if (max < pCharArray.length) 
			{
				str.append("...\" (");
				str.append(pCharArray.length - max);
				str.append(" chars omitted)");
			}
			else
			{
				str.append('"');
			}

			return str.toString();
		}

		/**
		 * Example: an int[3] with type indication gives "int[3] { 1, 2, 3 }".
		 */
		protected String inspectArray(Class pArrayClass, Object pArray, boolean pIndicateType)
		{
			StringBuffer result = new StringBuffer();
			Class clazz = pArrayClass.getComponentType();
			int length = Array.getLength(pArray);
			if (pIndicateType)
			{
				result.append(getClassName(clazz));
				result.append('[');
				result.append(length);
				result.append("] ");
			} 
			if (clazz.equals(byte.class))
			{
				result.append(inspect((byte[])pArray));
			}
			else if (clazz.equals(char.class))
			{
				result.append(inspect((char[])pArray));
			}
			else 
			{
				result.append("{ ");
				int max = Math.min(myComponentLimit, length);
				for (int i = 0; i < max; i++) 
				{
					// Each component is formatted by the declared component type, without type
					// labels. A null component prints as null.
					Object component = Array.get(pArray, i);
					result.append(component == null ? "null" : inspect(clazz, component, false));
					if (i < max - 1) result.append(", ");
					// Beyond the limit only "..." follows the last shown component, with no count
					// of the ones left out.
					if (i == max - 1 && max < length) result.append("...");
				}
				result.append(" }");
			}
			return result.toString();
		} 
	}

	public void addExcludePrefix(String pPackagePrefix)
	{
		myExcludePrefixes.add(pPackagePrefix);
	}

	public void addIncludePrefix(String pPackagePrefix)
	{
		myIncludePrefixes.add(pPackagePrefix);
	}

	/**
	 * Example: attribute "fontStyle" with value 1 looks for a constant FONT_STYLE_BOLD equal to 1
	 * and returns "BOLD".
	 */
	protected String findConstantName(Class pClass, String pConstantType, int pConstantValue)
	{
		String constPrefix = toConstantPrefix(pConstantType);
		return getConstantName(pClass, constPrefix, pConstantValue);
	}

	//
	// Name utilities
	//

	/**
	 * @return Extracts the last part of the package name (the class name)
	 */
	protected String getClassName(Class pClass)
	{
		// NOTE: Class.getName() includes the package name
		String name = pClass.getName();
		// When there is no dot, lastIndexOf gives -1 and the whole name is kept, as for "int";
		// nested classes keep their "$" part.
		int dot = name.lastIndexOf('.');
		return name.substring(dot + 1);
	}

	/**
	 * Searches public static final int fields, inherited ones included, and returns the name minus
	 * pPrefix for the first one equal to pValue, or null if none is.
	 */
	protected String getConstantName(Class pClass, String pPrefix, int pValue)
	{
		// scan through selected class' constants and look for a match
		String constName = null;
		Field[] fields = pClass.getFields();
		// The loop stops at the first match, so when two constants share a value, the one
		// getFields lists first wins.
		for (int i = 0; constName == null && i < fields.length; i++) 
		{
			if (isConstantField(fields[i]))
			{
				String candidate = fields[i].getName();
				if (candidate.startsWith(pPrefix)) 
				{ 
					try
					{
						if (fields[i].getInt(null) == pValue)
							constName = candidate.substring(pPrefix.length());
					} 
					catch (IllegalAccessException exc) 
					{
						// should never occur
						exc.printStackTrace();
					}
				}
			}
		}
		return constName;
	}

	public String inspect(Object pObject)
	{
		String packageName = pObject.getClass().getPackage().getName();
		if (!matchesAnyPrefix(packageName, myIncludePrefixes)) addIncludePrefix(packageName);

		return inspect(pObject, "");
	}

	/**
	 * Lists the values of all public getters of the object, each line
	 * indented by pIndent.
	 */
	public String inspect(Object pObject, String pIndent)
	{
		// Example: an object Point whose getX() returns 3 gives "Point {\n   x Integer 3\n}",
		// since invoke boxes the int.
		StringBuffer result = new StringBuffer();
		Class clazz = pObject.getClass();
		result.append(getClassName(clazz));
		result.append(" {\n");
		// The object is marked before its getters run, so a getter that returns it or an enclosing
		// object is only named; it is unmarked at the end, so the same object reached along
		// another branch is still expanded.
		myInspecting.put(pObject, pObject);
		// The order of getMethods is not specified, so the order of attribute lines can vary.
		Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) 
		{
			String attrName = null;
			if (isGetMethod(methods[i]))
			{
				String getterName = methods[i].getName();
				attrName = getterName.substring(3);
				String firstLetter = "" + Character.toLowerCase(attrName.charAt(0));
				attrName = firstLetter + attrName.substring(1);

				Class attrType = methods[i].getReturnType();
				String typeName = getClassName(attrType);

				try
				{
					Object attr = methods[i].invoke(pObject);
					// An attribute whose value is null gets no line at all.
					if (attr != null) 
					{
						result.append(pIndent);
						result.append(myIndentStep);
						result.append(attrName);
						result.append(' ');
						// The check uses the declared return type, so a getter declared as Object
						// that returns an included type is not expanded.
						if (isIncluded(attrType)) 
						{
							// An object that is already being inspected further out is only named.
							if (myInspecting.containsKey(attr))
								result.append(getClassName(attr.getClass()) + " < inspected above >");
							else
								result.append(inspect(attr, pIndent + myIndentStep));
						}
						else if (attrType.isPrimitive())
						{
							result.append(myPrimitiveInspector.inspect(attr, true));
							if (attrType.equals(int.class))
							{
								// Constants are looked up on the class of the object being
								// inspected, not on the type of the attribute.
								String constName = findConstantName(clazz, attrName, ((Integer)attr).intValue());
								if (constName != null) 
								{
									result.append(" (= ");
									result.append(constName);
									result.append(")");
								}
							}
						}
						else
						{
							result.append(myExcludedInspector.inspect(attr, true));
						}
						result.append('\n');
					}
				}
				catch (InvocationTargetException exc)
				{
					Throwable throwable = exc.getTargetException();
					result.append(pIndent);
					result.append(myIndentStep);
					result.append(attrName);
					result.append(' ');
					result.append(typeName);
					result.append(" <");
					result.append(getClassName(throwable.getClass()));
					result.append(": ");
					result.append(throwable.getMessage());
					result.append(">\n");
				}
				catch (IllegalAccessException exc)
				{
					exc.printStackTrace();
				}
			}
		}
		myInspecting.remove(pObject);
		result.append(pIndent);
		result.append('}');
		return result.toString();
	}

	/**
	 * Only public static final fields of type int can serve as named constants.
	 */
	protected boolean isConstantField(Field pField)
	{
		int modifiers = pField.getModifiers();
		return pField.getType().equals(int.class) && Modifier.isPublic(modifiers) &&
		Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers);
	}

	protected boolean isGetMethod(Method pMethod)
	{
		int modifiers = pMethod.getModifiers();
		// avoid methods declared in Object, such as getClass()
		// A method named just "get" names no attribute.
		return !Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && 
		pMethod.getName().startsWith("get") && pMethod.getName().length() > 3 && 
		pMethod.getParameterTypes().length == 0 && 
		!pMethod.getDeclaringClass().equals(Object.class); 
	}

	protected boolean isIncluded(Class pClass)
	{
		String className = pClass.getName();
		return matchesAnyPrefix(className, myIncludePrefixes) && !matchesAnyPrefix(className, myExcludePrefixes);
	}

	/**
	 * An empty list matches nothing; the scan stops at the first prefix that matches.
	 */
	protected boolean matchesAnyPrefix(String pString, List pPrefixes)
	{
		boolean matches = false;
		Iterator prefixes = pPrefixes.iterator();
		while (!matches && prefixes.hasNext())
		{
			if (pString.startsWith((String)prefixes.next()))
				matches = true;
		}
		return matches;
	}

	/**
	 * Turns camel case into upper case with underscores and adds a trailing underscore, for
	 * example "fontSize" becomes "FONT_SIZE_"; no underscore is put before the first character.
	 */
	protected String toConstantPrefix(String pName)
	{
		String result = "";
		for (int i = 0; i < pName.length(); i++) 
		{
			char ch = pName.charAt(i);
			if (i > 0 && Character.isUpperCase(ch)) result = result + '_';
			result = result + Character.toUpperCase(ch);
		}
		result += '_';
		return result;
	}
}
