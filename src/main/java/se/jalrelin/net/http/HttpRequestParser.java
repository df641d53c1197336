package se.jalrelin.net.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Simple HTTP Request Parser.
 * Reads the header and the post data (reads the bytes as they are, no conversion is made).
 */
public class HttpRequestParser {

    public final static int theInvalid=0, theGet = 1, thePost = 2, theHead = 3;
    public final static String theContentLength = "Content-Length";

    protected int myMethod = theInvalid;


    // The original request line is saved
    protected String myRequestStr, myResource, myProtocol;

    protected Logger myLog = Logger.getLogger(HttpRequestParser.class.getName());

    protected CanonicStringTable myHeaders = new CanonicStringTable();

    byte[] myBody;

    public byte[] getBody() {
	return myBody;
    }


    public Enumeration getHeaderNames() {
	return myHeaders.keys();
    }

    public String getHeader(String aName) {
	return (String)myHeaders.get(aName);
    }


    public int getMethod() {
        return myMethod;
    }

    public String getResource() {
        return myResource;
    }



    protected void handle(Exception anEx) {
        myLog.error(anEx.getMessage());
        StringWriter sw = new StringWriter();
        anEx.printStackTrace(new PrintWriter(sw));
        myLog.debug(sw.toString());
    }


    protected void parseHttpRequest(String aStr) {

	myRequestStr = aStr;

        int space = aStr.indexOf(' ');
        if (space < 0) {
            myLog.error("Bad HTTP request " + aStr);
            return;
        }

        String method = aStr.substring(0, space);
        if (method.equalsIgnoreCase("GET")) {
            setMethod(theGet);
        } else if (method.equalsIgnoreCase("POST")) {
            setMethod(thePost);
        } else if (method.equalsIgnoreCase("HEAD")) {
            setMethod(theHead);
	} else {
            myLog.error("HTTP method missing in request " + aStr);
            setMethod(theInvalid);
            return;
        }

        int second = ++space;
        space = aStr.indexOf(' ', second);
	myResource = aStr.substring(second, space);
	myProtocol = aStr.substring(space, aStr.length());
   }


    public void parseRequest(InputStream anIn) throws IOException {
	readHeaders(anIn);
	readBody(anIn);
    }

    protected void readBody(InputStream anIn) throws IOException {
	String cl = getHeader(theContentLength);
	anIn.available();
	int len;
	if (null != cl) {
	    len = Integer.parseInt(cl);
	} else {
	    len = anIn.available();
	}

	if (len > 0) {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] buf = new byte[Math.min(len, 1024)];
	    int remaining = len;
	    while (remaining > 0) {
		int n = anIn.read(buf, 0, Math.min(buf.length, remaining));
		if (n < 0) {
		    throw new EOFException();
		}
		bos.write(buf, 0, n);
		remaining -= n;
	    }
	    myBody = bos.toByteArray();
	}
    }

    /**
     * Reads the request line and the headers.
     * Exceptions are passed on to the caller.
     */
    protected void readHeaders(InputStream anIn) throws IOException {
	String str = readLine(anIn);

	parseHttpRequest(str);


	String header = null;

	while ( null != (header = readLine(anIn)) && !header.equalsIgnoreCase("")) {
	    int colon = header.indexOf(":");

	    myLog.debug(header);

	    if (colon < 0) {
		myLog.error("Invalid HTTP header: " + header);
		return;
	    }

	    String key = header.substring(0, colon);
	    String value = header.substring(colon+1, header.length());

	    myHeaders.put(key.trim(), value.trim());
	}
        }

	/**
	 * Reads a line (a text string ended by lf, cr characters are skipped).
	 * The bytes are returned as a new String using the default encoding.
	 * The terminator is read but excluded from the returned string.
	 * If input to stream reaches end before the terminator
	 * is found an error is generated. Use
	 * available() and not a simple read() if an error must be avoided on empty reads instead.
	 * 
	 * @param anIn Stream to read a line from
	 * @return A string with the text that was read (excluding the terminator characters)
	 */
    public static String readLine(InputStream anIn) throws IOException {
	byte[] bb = new byte[1024];
	char c = 0;
	int i;
	int ix = 0;

	// Read symbols until \n occurs
	while (c != '\n') {
	    if ((i = anIn.read()) < 0) {
		throw new EOFException();
	    }

	    c = (char)i;

	    if (c == '\r' || c == '\n') {
	    } else {
		bb[ix++] = (byte)i;
		if (ix == bb.length) {
	    	    // buffer is full, copy to a larger buffer
	    	    byte old[] = bb;
		    bb = new byte[2 * bb.length];
		    System.arraycopy(old, 0, bb, 0, old.length);
		}
	    }
	}
	
	return new String(bb, 0, ix);
    }

    protected void setMethod(int aMethod) {
        myMethod = aMethod;
    }

    public String toString() {
	return myRequestStr;
    }

}
