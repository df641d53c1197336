package se.jalrelin.net.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import se.jalrelin.nbs.server.MpsLogCategory;

/**
 * Reads and parses a HTTP response.
 * <p>
 * Reads the header and the body (reads the bytes as they are, no conversion is
 * made). The status line is split at its first two SP (space) characters into
 * protocol, status code and reason phrase; the rest of the status line is
 * stored as the reason phrase, which is empty when the line ends after the code.
 */
public class HttpResponseParser {

	public final static String theContentLength = "Content-Length";

	protected String myStatusLine, myProtocol, myReasonPhrase;

	protected int myStatusCode;

	protected Logger myLog = Logger.getLogger(HttpResponseParser.class.getName());

	protected CanonicStringTable myHeaders = new CanonicStringTable();

	protected static final String COLON = ":";

	protected static final String EMPTY = "";

	protected static int BUFFER_SIZE = 512;

	byte[] myBody;

	public byte[] getBody() {
		return myBody;
	}

	public String getHeader(String aName) {
		return (String) myHeaders.get(aName);
	}

	public String getProtocol() {
		return myProtocol;
	}

	public int getStatusCode() {
		return myStatusCode;
	}

	public String getReasonPhrase() {
		return myReasonPhrase;
	}

	protected void handle(Exception anEx) {
	}

	/**
	 * Parses the status code and the reason phrase. An invalid status code
	 * is stored as -1.
	 */
	protected void parseHttpStatusLine(String aStr) {

		myStatusLine = aStr;

		int spaceLoc = aStr.indexOf(' ');
		if (spaceLoc < 0) {
			myLog.error("Bad HTTP response " + aStr);
			return;
		}

		String protocol = aStr.substring(0, spaceLoc);

		int statusCodeStart = ++spaceLoc;
		int statusCodeStop = aStr.indexOf(' ', statusCodeStart);
		// Without a reason phrase the code runs to the end of the line and the phrase is empty.
		if (statusCodeStop < 0)
			statusCodeStop = aStr.length();
		String statusCodeStr = aStr.substring(statusCodeStart, statusCodeStop);

		try {
			this.myStatusCode = Integer.parseInt(statusCodeStr);
		} catch (Exception exc) {
			myLog.error("Invalid status code" + statusCodeStr);
			this.myStatusCode = -1;
		}

		myReasonPhrase = aStr.substring(Math.min(statusCodeStop + 1, aStr.length()), aStr.length());
	}

	public void parseResponse(InputStream anIn) throws IOException {
		BufferedInputStream bufIn = new BufferedInputStream(anIn);
		readHeaders(bufIn);
		readBody(bufIn);
	}

	/**
	 * Parse a HTTP response. The response is read in a separate thread;
	 * at most 30 seconds are waited for it to complete.
	 */
	public static HttpResponseParser parse(InputStream anInputStream) throws IOException {
		class HttpResponseParserWorker extends HttpResponseParser implements Runnable {
			HttpResponseParser myParser = new HttpResponseParser();

			protected InputStream myInputStream = null;

			// Set when the read is completed
			boolean myOk = false;

			public HttpResponseParserWorker(InputStream anInputStream) {
				super();
				myInputStream = anInputStream;
				setInputStream(anInputStream);
			}

			public void setInputStream(InputStream anInputStream) {
				this.myInputStream = anInputStream;
			}

			public HttpResponseParser getHttpParser() {
				return myParser;
			}

			public boolean isOk() {
				return myOk;
			}

			public void run() {
				try {
					myParser.parseResponse(myInputStream);
					myOk = true;
				} catch (Exception anEx) {
					myLog.debug("HttpResponseParser socket thread error");
					myLog.debug(MpsLogCategory.exceptionStackTrace(anEx));
					throw new RuntimeException(anEx.getMessage());
				}
			}
		} // end class
		HttpResponseParserWorker hrpw = new HttpResponseParserWorker(anInputStream);
		Thread t = new Thread(hrpw);
		t.start();
		try {
			t.join(30000);
		} catch (Exception aEx) {
			throw new IOException(aEx.getMessage());
		}
		if (!hrpw.isOk())
			throw new IOException("Request timed out, no data received");
		return hrpw.getHttpParser();
	}

	protected void readBody(InputStream anIn) throws IOException {
		int bytesRead = 0; // number of bytes read each time
		int bytesToRead = 0; // total number of bytes to read
		byte[] buf = new byte[BUFFER_SIZE];

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		String contentLength = getHeader(theContentLength);

		if (contentLength != null) {
			bytesToRead = Integer.parseInt(contentLength);

			int totalRead = 0;

			while ((totalRead < bytesToRead) && ((bytesRead = anIn.read(buf)) != -1)) {
				totalRead += bytesRead;
				bos.write(buf, 0, bytesRead);
			}
		} else {
			while ((bytesRead = anIn.read(buf, 0, BUFFER_SIZE)) != -1) {
				bos.write(buf, 0, bytesRead);
			}
		}

		myBody = bos.toByteArray();
	}

	/**
	 * Reads the status line and the headers.
	 * Exceptions are passed on to the caller.
	 */
	protected void readHeaders(InputStream anIn) throws IOException {
		String statusLine = readLine(anIn);

		parseHttpStatusLine(statusLine);

		String header = null;

		while (null != (header = readLine(anIn)) && !header.equalsIgnoreCase(EMPTY)) {
			int colon = header.indexOf(COLON);

			myLog.debug(header);

			if (colon < 0) {
				myLog.error("Invalid HTTP header: " + header);
				return;
			}

			String key = header.substring(0, colon);
			String value = header.substring(colon + 1, header.length());

			myHeaders.put(key.trim(), value.trim());
		}
	}

	/**
	 * Reads a line (a text string ended by lf, cr characters are skipped).
	 * The bytes are returned as a new String using the default encoding.
	 * The terminator is read but excluded from the returned string.
	 * If input to stream reaches end before the terminator is found an
	 * error is generated. Use available() and not a simple read() if an
	 * error must be avoided on empty reads instead.
	 * 
	 * @param anIn
	 *            Stream to read a line from
	 * @return A string with the text that was read (excluding the terminator
	 *         characters)
	 */
	public static String readLine(InputStream anIn) throws IOException {
		byte[] bb = new byte[8192];
		char c = 0;
		int i;
		int ix = 0;

		// Read symbols until \n occurs
		while (c != '\n') {
			if ((i = anIn.read()) < 0) {
				throw new EOFException();
			}

			c = (char) i;

			if (c == '\r' || c == '\n') {
			} else {
				bb[ix++] = (byte) i;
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
}
