/*
 * Splits a URL string into protocol, host, port and path, and fills in defaults where parts are
 * missing. toString joins the fields back, leaving out the port when it is the default for http or
 * https.
 */
package se.jalrelin.http;

import java.util.StringTokenizer;

public class URLParser
{
	static final String PROTOCOL_DELIMITER = "://";
	static final String PORT_DELIMITER = ":";
	static final String PATH_DELIMITER = "/";
	static final String HTTP = "http";
	static final String HTTPS = "https";

	static final int HTTP_PORT = 80;
	static final int HTTPS_PORT = 443;

	String myProtocol = "";
	String myHost = "<no host given>";
	/**
	 * -1 means no port was given; parse replaces it with 80 for http or 443 for https.
	 */
	int myPort = -1;
	String myPath = PATH_DELIMITER; // Defaults to root dir, not an empty String

	public URLParser()
	{
	}

	/**
	 * Builds a protocol/host/port/path out of an URL-string.
	 */
	public void parse(String s)
	{
		if (s == null)
		{
			return;
		}
		s = s.trim();

		StringTokenizer st;
		int index;

		if ((index = s.indexOf( PROTOCOL_DELIMITER )) != -1)
		{
			myProtocol = s.substring( 0, index );
			s = s.substring( index + PROTOCOL_DELIMITER.length(), s.length() );
		}

		// Tokenizer on :/
		st = new StringTokenizer( s, PORT_DELIMITER + PATH_DELIMITER );

		// When the rest holds a ':', the second token is parsed as the port, so it must be a
		// number or parseInt throws NumberFormatException. For example, "h:8443/a" gives host "h",
		// port 8443 and path "/a".
		if (s.indexOf( PORT_DELIMITER ) != -1)
		{
			myHost = st.nextToken();
			myPort = Integer.parseInt( st.nextToken() );
		} else
		{
			// An input with no host token, such as an empty string, makes nextToken throw
			// NoSuchElementException.
			myHost = st.nextToken();
		}

		// We take the rest of the string as the path
		if (st.hasMoreTokens())
		{
			// Switching the delimiter set to empty returns everything after the host as one token,
			// keeping the leading '/'. For example, "blabla/blablabla/index.html" yields the path
			// "/blablabla/index.html".
			myPath = st.nextToken( "" );
		}

		if(getProtocol() == null || getProtocol().length() == 0){
			myProtocol = HTTP;
		}
		
		if (getPort() == -1)
		{
			if (HTTP.equalsIgnoreCase( getProtocol() ))
				myPort = HTTP_PORT;
			if (HTTPS.equalsIgnoreCase( getProtocol() ))
				myPort = HTTPS_PORT;
		}

	}

	public String getProtocol()
	{
		return myProtocol;
	}

	public void setProtocol( String newProtocol )
	{
		myProtocol = newProtocol;
	}
	
	public String getHost()
	{
		return myHost;
	}

	public void setHost(String newHost)
	{
		myHost = newHost;
	}

	public int getPort()
	{
		return myPort;
	}

	public void setPort(int newPort)
	{
		myPort = newPort;
	}

	public String getPath()
	{
		return myPath;
	}

	public void setPath(String newPath)
	{
		myPath = newPath;
	}

	public boolean isStandardPort()
	{

		boolean result = false;
		if (HTTP.equalsIgnoreCase( getProtocol() ))
		{
			result = getPort() == HTTP_PORT;
		} else if (HTTPS.equalsIgnoreCase( getProtocol() ))
		{
			result = getPort() == HTTPS_PORT;
		}
		return result;
	}

	public String toString()
	{
		String p = getProtocol();

		p += PROTOCOL_DELIMITER;
		p += getHost();
		if (!isStandardPort())
		{
			p += PORT_DELIMITER;
			p += getPort();
		}
		p += getPath();
		return p;
	}

	public static void main(String[] args) throws Exception
	{
		URLParser u = new URLParser();
		u.parse( " http://blabla/blablabla/index.html" );
		System.out.println( u );
	}
}
