/*
 * Builds a form-encoded request body from name/value pairs and keeps a header table whose keys are
 * matched case-insensitively. post sends the body to a URL with an HTTP POST and wraps the status
 * code and message in an HttpResponse. The content type and body bytes are read only when the
 * status is 200.
 */
package se.jalrelin.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpRequest
{
	static final int MIN_NAME_VALUE_PAIR_LENGTH = 3;
	String ivRequest = ""; // hold the data to be eventually posted
	/**
	 * addHeader, getHeaderValue and containsHeader all lower-case the key, so "Content-Type" and
	 * "content-type" name the same entry, and a later add replaces the earlier value.
	 */
	Hashtable myHeaders = new Hashtable(); // optional headers, keyed in lowercase

	public HttpRequest()
	{}

	public void addHeader(String key, String value)
	{
		myHeaders.put( key.toLowerCase(), value );
	}

	public Enumeration getHeaderNames()
	{
		return myHeaders.keys();
	}

	public String getHeaderValue(String key)
	{
		return (String) myHeaders.get( key.toLowerCase() );
	}

	public boolean containsHeader(String key)
	{
		return myHeaders.containsKey( key.toLowerCase() );
	}

	public void addNameValuePair(String name, String value)
	{
		// The one-argument URLEncoder.encode uses the platform default charset. For example, ("a
		// b", "x&y") gives "a+b=x%26y", and adding ("c", "1") after it makes "a+b=x%26y&c=1".
		String pair = URLEncoder.encode( name ) + "=" + URLEncoder.encode( value );
		// No separator is added while the body is empty, so the first pair gets no leading '&'.
		if (ivRequest.length() > 0) ivRequest += "&";
		ivRequest += pair;
	}

	public String getRequestData()
	{
		return ivRequest;
	}

	public HttpResponse post(String servName) throws IOException
	{
		URL servlet = new URL( servName );
		HttpURLConnection connection = (HttpURLConnection) servlet.openConnection();
		connection.setDoOutput( true );
		connection.setRequestMethod( "POST" );
		PrintWriter writer = new PrintWriter( connection.getOutputStream() );
		writer.print( ivRequest );
		// Closing the writer flushes the body before getResponseCode reads the server's reply.
		writer.close();

		HttpResponse response = new HttpResponse();
		response.setResponseCode( connection.getResponseCode() );
		response.setResponseMessage( connection.getResponseMessage() );

		// byte read data
		byte[] byteData = new byte[0];
		// For any other status the response data stays null and the content type stays unset.
		if (response.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			response.setContentType( connection.getContentType() );
			int contentLength = connection.getContentLength();
			InputStream inputStream = connection.getInputStream(); // retrieve the data from the given URL

			// get all data
			int bytesRead = 0;
			int inByte = 0;
			// buffer to work with
			final int BUFFER_SIZE = 64;
			byte[] buffer = new byte[BUFFER_SIZE];
			while ((inByte = inputStream.read( buffer, 0, buffer.length )) != -1)
			{
				// Each chunk grows the array to the exact total so far, so a 150-byte body read as
				// 64, 64 and 22 bytes ends as one 150-byte array.
				byte[] newBuffer = new byte[byteData.length + inByte];
				System.arraycopy( byteData, 0, newBuffer, 0, byteData.length );
				System.arraycopy( buffer, 0, newBuffer, byteData.length, inByte );
				byteData = newBuffer;
			}
			response.setResponseData( byteData );
		}
		return response;
	}

}
