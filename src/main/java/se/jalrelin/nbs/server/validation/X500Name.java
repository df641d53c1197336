package se.jalrelin.nbs.server.validation;

import iaik.asn1.structures.Name;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Arrays;

/*
 * This class extends the iaik.asn1.structures.Name class by implementing the
 * Serializable Interface. The name is serialized in its encoded form.
 *
 */

public class X500Name extends Name implements Principal, Serializable
{
	/**
	 * Copies the given name by decoding its ASN.1 form, and any failure is rethrown with only its
	 * message.
	 */
	public X500Name(Name x500name) throws Exception
	{
		super();
		try
		{
			super.decode(x500name.toASN1Object());
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Equal only to another X500Name with an identical encoding; null or any other type gives
	 * false.
	 */
	public boolean equals(Object obj)
	{
		boolean b = false;
		try
		{

			b = Arrays.equals(super.getEncoded(),
	    	           ((X500Name) obj).getEncoded());
		}
		catch (Exception ex)
		{

		}
		return b;
	}

	public int hashCode()
	{
		return super.toString().hashCode();
	}

	/**
	 * Must mirror writeObject, which writes an int length followed by that many encoded bytes.
	 */
	private void readObject(ObjectInputStream ois) throws IOException
	{
		try
		{
			// read byte array length, create byte[] and read all bytes
			int length = ois.readInt();
			byte[] byteName = new byte[length];

			ois.readFully(byteName);

			// Create an ASN image from row bytes and decode it as a X500Name
			Name tmpName = new Name(byteName);
			super.decode(tmpName.toASN1Object());
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// Get the encoded form of this name
		byte[] name = super.getEncoded();
		// Writes number of bytes which are written afterwards.
		oos.writeInt(name.length);
		// write byte array
		oos.write(name);
	}
	public static void main(String[] args)
	{
		System.out.println(
			new String("Arbitrary string").hashCode());
		System.out.println(
			new String("Arbitrary string").hashCode());
	}
}
