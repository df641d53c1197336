/*
 * Encodes a ServerMessage as a small HTTP/1.0 exchange. Each parameter id maps by position to a
 * header name in httpParams. The suffix of that name sets the value type. Each value is
 * Base64-encoded, and repeated ids are joined with semicolons into one header. writeRequest and
 * writeResponse emit the start line and then share write for the headers and body; readRequest and
 * readResponse parse the stream and rebuild parameters from the known headers. Static helpers copy
 * headers and body between an HttpMessage and the parameter list.
 */
package se.jalrelin.nbs.serverclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import se.jalrelin.nbs.sdk.HttpMessage;
import se.jalrelin.net.http.HttpRequestParser;
import se.jalrelin.net.http.HttpResponseParser;
import se.jalrelin.util.Base64;

public class ServerMessageHTTP extends ServerMessage
{
	static final String CONTENT_TYPE_HEADER = "Content-Type";
	static final String CONTENT_LENGTH_HEADER = "Content-Length";
	static final String PROTOCOL_VERSION = "HTTP/1.0";
	static final String CRLF = "\r\n";
	static final String CONTENT_TYPE = "application/x-nbs";
	static final String METHOD = "POST";

	static final String HEADER_PREFIX = "x-nbs";
	/**
	 * Joins several values of one id in a single header; parseHeaderValue splits on the same
	 * character.
	 */
	static final String SEPARATOR = ";";
	/**
	 * The start line and headers go out in US-ASCII, while string parameter values are first
	 * turned into UTF-8 bytes and then Base64-encoded.
	 */
	static final String HTTP_CHAR_ENCODING = "US-ASCII";
	static final String STRING_ENCODING = "UTF-8";

	/**
	 * These values must have the same order as the
	 * stringconstants in ServerMessage and start with (0)
	 */
	static final String[] httpParams =
	{
		"x-nbs-clazz-int",
		"x-nbs-type-int",
		"x-nbs-result-int",
		"x-nbs-challenge-bytes",
		"x-nbs-tbs-string",
		"x-nbs-certificate-bytes",
		"x-nbs-signeddata-bytes",
		"x-nbs-ua-tagged",
		"x-nbs-service-id-string",
		"x-nbs-rec-tbs-string",
		"x-nbs-rec-service-type-string",
		"x-nbs-rec-user-signature-bytes",
		"x-nbs-rec-recursive-receipt-bytes",
		"x-nbs-error-description-string",
		"x-nbs-rec-res-signed-data-string",
		"x-nbs-rec-res-service-type-string",
		"x-nbs-rec-res-service-id-string",
		"x-nbs-rec-res-status-int",
		"x-nbs-rec-res-user-signature-bytes",
		"x-nbs-rec-res-recursive-receipt-bytes",
		"x-nbs-rec-res-signer-certificate-bytes",
		"x-nbs-rec-res-stored-string",
		"x-nbs-rec-res-raw-bytes",
		"x-nbs-user-wants-receipt-string",
		"x-nbs-http-headers-string",
		"x-nbs-http-body-bytes",
		"x-nbs-http-action-url-string",
		"x-nbs-cert-subject-attrs-string",
		"x-nbs-signature-nonce-string",
		"x-nbs-signature-ip-string",
		"x-nbs-signature-host-string"
	};

	/**
	 * headerNameToType compares these against the end of a header name, so a name's last segment
	 * decides how its value is decoded.
	 */
	static final String TYPE_STRING = "-string";
	static final String TYPE_BYTES = "-bytes";
	static final String TYPE_INT = "-int";
	static final String TYPE_TAGGED = "-tagged";

	/**
	 * Instances come from ServerMessage.getInstance.
	 */
	protected ServerMessageHTTP()
	{
	}

	//
	// Initializes this object with a http request.
	//
	public void readRequest(InputStream anIn) throws IOException
	{
		HttpRequestParser parser = new HttpRequestParser();
		parser.parseRequest(anIn);
		// Parsing of the raw stream is left to HttpRequestParser, and this overload maps the
		// parsed headers and body onto parameters.
		readRequest(parser);
	}

	//
	// Initializes this object with a http response.
	//
	public void readResponse(InputStream anIn) throws IOException
	{
		HttpResponseParser parser = new HttpResponseParser();
		parser.parseResponse(anIn);
		readResponse(parser);
	}

	public void writeRequest(OutputStream anOut) throws IOException
	{
		// The cmd line
		OutputStreamWriter osw = new OutputStreamWriter(anOut,HTTP_CHAR_ENCODING);
		// Writes e.g. "POST / HTTP/1.0" plus CRLF. The flush matters: write opens a second writer
		// on the same stream, and anything still buffered here would not reach the stream ahead of
		// the headers.
		osw.write(METHOD+" / "+PROTOCOL_VERSION+CRLF);
		osw.flush();

		// The headers and body
		write(anOut);
	}

	public void writeResponse(OutputStream anOut) throws IOException
	{
		// The cmd line
		OutputStreamWriter osw = new OutputStreamWriter(anOut,HTTP_CHAR_ENCODING);
		// The status line is fixed at 200 OK whatever the message holds.
		osw.write(PROTOCOL_VERSION+" 200 OK"+CRLF);
		osw.flush();

		// The headers and body
		write(anOut);
	}

	void readRequest(HttpRequestParser aParser) throws IOException
	{
		// Test completeness...
		if(0 != CONTENT_TYPE.compareToIgnoreCase(aParser.getHeader(CONTENT_TYPE_HEADER)))
		{
			throw new IOException();
		}

		// Read and interpret headers
		for(int i=0; i<httpParams.length; i++)
		{
			String headerName = httpParams[i];
			String headerValue = aParser.getHeader(headerName);

			// Is the header mapped to a valid parameter
			if(null != headerValue)
			{
				Enumeration smpParams = parseHeaderValue(headerName,headerValue);
				while(smpParams.hasMoreElements())
				{
					addParam((ServerMessageParam)smpParams.nextElement());
				}
			}
		}

		// The multipass message
		if(null != aParser.getBody())
		{
			// The body becomes the multipass message, decoded with the platform default charset.
			setMultipassMessage(new String(aParser.getBody()));
		}
	}

	void readResponse(HttpResponseParser aParser) throws IOException
	{
		// Test completeness...
		if(0 != CONTENT_TYPE.compareToIgnoreCase(aParser.getHeader(CONTENT_TYPE_HEADER)))
		{
			// Same checks and mapping as readRequest, applied to a parsed response.
			throw new IOException();
		}

		// Read and interpret headers
		for(int i=0; i<httpParams.length; i++)
		{
			String headerName = httpParams[i];
			String headerValue = aParser.getHeader(headerName);

			// Is the header mapped to a valid parameter
			if(null != headerValue)
			{
				Enumeration smpParams = parseHeaderValue(headerName,headerValue);
				while(smpParams.hasMoreElements())
				{
					addParam((ServerMessageParam)smpParams.nextElement());
				}
			}
		}

		// The multipass message
		if(null != aParser.getBody())
		{
			setMultipassMessage(new String(aParser.getBody()));
		}
	}

	/**
	 * Writes Content-Type, then one header per distinct parameter id, Content-Length, a blank line
	 * and the body. It flushes the writer and leaves the stream open for the caller.
	 */
	void write(OutputStream anOut) throws IOException
	{
		// The cmd line is written elsewhere
		OutputStreamWriter osw = new OutputStreamWriter(anOut,HTTP_CHAR_ENCODING);

		// Content header
		osw.write(CONTENT_TYPE_HEADER+": "+CONTENT_TYPE+CRLF);

		// Headers
		int[] paramIds = getParamIds();
		if(paramIds != null)
		{
			for(int i=0; i<paramIds.length; i++)
			{
				String headerName = paramId2HttpHeader(paramIds[i]);
				// Every parameter with this id goes into one header, so an id never appears on two
				// header lines.
				String headerValue = createHeaderValue(paramIds[i],getParams(paramIds[i]));
				osw.write(headerName+": "+headerValue+CRLF);
			}
		}

		// The multipass message
		int mpmsgLen = 0;
		String mpmsg = getMultipassMessage();
		if(null != mpmsg)
		{
			// Content-Length is the length of the string in chars, and 0 when there is no message.
			mpmsgLen = mpmsg.length();
		}
		osw.write(CONTENT_LENGTH_HEADER+": "+String.valueOf(mpmsgLen)+CRLF);

		osw.write(CRLF);

		// The multipass message
		if(null != mpmsg)
		{
			osw.write(mpmsg);
		}
		osw.flush();
	}


	/**
	 * Maps an id to its header name by position in httpParams. Returns null for an id at or beyond
	 * the table's length.
	 */
	static String paramId2HttpHeader(int aPid)
	{
		String retval = null;
		if(aPid < httpParams.length)
		{
			retval = httpParams[aPid];
		}
		return retval;
	}

	/**
	 * Case-insensitive linear search. Returns the first matching index, or -1 when the name is not
	 * in the table.
	 */
	static int httpHeader2ParamId(String aHeader)
	{
		int retval = -1;
		for(int i=0; i<httpParams.length && retval == -1; i++)
		{
			if(0 == httpParams[i].compareToIgnoreCase(aHeader))
			{
				retval = i;
			}
		}
		return retval;
	}

	/**
	 * Builds one header value from all parameters of one id. Each value is Base64-encoded on its
	 * own, and a separator is added before each value except the first. A null string or byte
	 * value adds nothing. In the middle of a list it leaves an empty token, e.g. values a, null, b
	 * give "A;;B". StringTokenizer skips that token on reading, so the null is dropped.
	 */
	static String createHeaderValue(int aPid, Enumeration someServerMessageParams) throws IOException
	{
		String headerValue = "";
		try
		{
			ServerMessageParam smp = null;
			while(someServerMessageParams.hasMoreElements())
			{
				if(headerValue.length() > 0)
				{
					headerValue += SEPARATOR;
				}
				smp = (ServerMessageParam) someServerMessageParams.nextElement();

				switch (smp.getType())
				{
					// Strings
					case ServerMessageParam.TYPE_STRING:
						// If we have not been able to transform the String into
						// a byte array we give up (extreme cases)
						String str = smp.getStringValue();
						if (str != null)
						{
							// The string is encoded to UTF-8 bytes before Base64, which
							// parseHeaderValue reverses with the same charset.
							headerValue += new String(Base64.encode(str.getBytes(STRING_ENCODING)));
						}
						break;

					// Byte arrays and tagged bytes
					case ServerMessageParam.TYPE_BYTES:
					// Tagged parameters are written as their raw bytes, just like byte parameters.
					// Only the header suffix tells the reader to rebuild a TaggedMessageParam.
					case ServerMessageParam.TYPE_TAGGED:
						byte[] barray = smp.getBytesValue();
						if (barray != null)
						{
							headerValue += new String(Base64.encode(barray));
						}
						break;

					// Ints
					case ServerMessageParam.TYPE_INT:
						String s = String.valueOf(smp.getIntValue());
						// An int travels as its decimal text, e.g. -1 becomes "-1" before
						// encoding, and Integer.parseInt reads it back on the other side.
						headerValue += new String(Base64.encode(s.getBytes()));
						break;

					default:
						// An unknown type aborts the whole header, and write fails with this
						// IOException.
						throw new IOException("No such ServerMessageParam type: " + smp.getType());
				}
			}
		} catch(UnsupportedEncodingException ex)
		{
		}
		return headerValue;
	}

	/**
	 * Splits the value on semicolons and Base64-decodes each token. Each token becomes a parameter
	 * whose id is the header's index in httpParams and whose type comes from the header's suffix.
	 * Example: x-nbs-result-int with one token that decodes to "0" gives one int parameter with
	 * value 0 and id 2. A failure to decode a token or to parse an int becomes an IOException.
	 */
	static Enumeration parseHeaderValue(String aHeaderName, String aHeaderValue) throws IOException
	{
		StringTokenizer headerTokens = new StringTokenizer(aHeaderValue,SEPARATOR);
		ServerMessageParam param = null;
		Vector retval = new Vector();
		int paramType = headerNameToType(aHeaderName);
		int paramId = httpHeader2ParamId(aHeaderName);
		byte[] tokenbytes = null;
		try
		{
			while(headerTokens.hasMoreTokens())
			{
				tokenbytes = Base64.decode(headerTokens.nextToken().toCharArray());
				// Byte arrays
				if(paramType == ServerMessageParam.TYPE_BYTES)
				{
					param = new ServerMessageParam(paramId, tokenbytes);
				}
				// Ints
				else if(paramType == ServerMessageParam.TYPE_INT)
				{
					String intstr = new String(tokenbytes);
					int val = Integer.parseInt(intstr);
					param = new ServerMessageParam(paramId, val);
				}
				// Tagged bytes
				else if(paramType == ServerMessageParam.TYPE_TAGGED)
				{
					// Tagged headers produce a TaggedMessageParam, not a plain parameter.
					param = new TaggedMessageParam(paramId, tokenbytes);
				}
				// Strings
				else
				{
					// Any name that isn't bytes, int or tagged, including one with a -string
					// suffix, is decoded as UTF-8 text.
					String val = new String(tokenbytes,STRING_ENCODING);
					param = new ServerMessageParam(paramId, val);
				}
				retval.add(param);
			}
		} catch(UnsupportedEncodingException ex) {
		} catch(Exception ex)
		{
			throw new IOException("Could not Base64 decode server message parameter");
		}
		return retval.elements();
	}

	// Maps the header name suffix to a parameter type: 0 string, 1 bytes, 2 int, 3 tagged
	static int headerNameToType(String aHeaderName)
	{
		// Also the result for a null name or one that matches no suffix.
		int valueType = ServerMessageParam.TYPE_STRING;
		if(aHeaderName != null)
		{
			if(aHeaderName.endsWith(TYPE_STRING))
			{
				valueType = ServerMessageParam.TYPE_STRING;
			}
			else if(aHeaderName.endsWith(TYPE_BYTES))
			{
				valueType = ServerMessageParam.TYPE_BYTES;
			}
			else if(aHeaderName.endsWith(TYPE_INT))
			{
				valueType = ServerMessageParam.TYPE_INT;
			}
			else if(aHeaderName.endsWith(TYPE_TAGGED))
			{
				valueType = ServerMessageParam.TYPE_TAGGED;
			}
		}
		return valueType;
	}

	/**
	 * Flattens an HttpMessage into parameters. Each header value becomes one PARAM_HTTP_HEADERS
	 * string "Name: value", so a name with three values gives three parameters. A non-null body
	 * becomes one PARAM_HTTP_BODY bytes parameter.
	 */
	public static void httpMessageToServerMessage(HttpMessage anHttpMsg, ServerMessage anSrvMsg)
	{
		String headerName = null;
		String headerValue = null;

		// All headers
		for(Enumeration e = anHttpMsg.getHeaderNames(); e != null && e.hasMoreElements();)
		{
			headerName = (String)e.nextElement();

			// Iterate over the values of the header
			for(Enumeration headers = anHttpMsg.getHeaders(headerName); headers != null && headers.hasMoreElements();)
			{
				headerValue = (String)headers.nextElement();

				// Add header name and value
				anSrvMsg.addParam(new ServerMessageParam(PARAM_HTTP_HEADERS, headerName+": "+headerValue));
			}
		}

		// The body
		byte[] body = anHttpMsg.getBody();
		if(body != null)
		{
			anSrvMsg.addParam(new ServerMessageParam(PARAM_HTTP_BODY, body));
		}
	}

	/**
	 * Reverses httpMessageToServerMessage. Each header parameter is split at its first colon into
	 * name and value, and only the first body parameter is copied.
	 */
	public static void serverMessageToHttpMessage(ServerMessage anSrvMsg, HttpMessage anHttpMsg)
	{
		// Headers
		for(Enumeration headers = anSrvMsg.getParams(PARAM_HTTP_HEADERS); headers != null && headers.hasMoreElements();)
		{
			ServerMessageParam param = (ServerMessageParam)headers.nextElement();

			anHttpMsg.addHeader(getHeaderName(param),getHeaderValue(param));
		}

		// Body
		ServerMessageParam body = anSrvMsg.getParam(PARAM_HTTP_BODY);
		if(body != null)
		{
			anHttpMsg.setBody(body.getBytesValue());
		}
	}

	// We support String type only
	protected static String getHeaderName(ServerMessageParam anSmp)
	{
		String retval = anSmp.getStringValue();
		// Takes the text before the first colon. A string with no colon makes indexOf return -1,
		// and substring then throws.
		return retval.substring(0,retval.indexOf(':'));
	}

	// We support String type only
	protected static String getHeaderValue(ServerMessageParam anSmp)
	{
		String retval = anSmp.getStringValue();
		// Takes everything after the first colon, including the space written by
		// httpMessageToServerMessage, e.g. "Accept: x" gives " x".
		return retval.substring(retval.indexOf(':')+1,retval.length());
	}
}
