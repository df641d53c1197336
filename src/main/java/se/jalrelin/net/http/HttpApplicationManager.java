/*
 * Test HTTP server: main runs a TcpServer on port 80 with a five-thread pool whose ChannelManager
 * passes each connection to request. request reads the whole incoming request, then replies with
 * the same fixed HTML page whatever method or resource was asked for. handle logs an exception's
 * message at error level and its full stack trace at debug level.
 */
package se.jalrelin.net.http;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

import se.jalrelin.net.server.ApplicationManager;
import se.jalrelin.net.server.ChannelManager;
import se.jalrelin.net.server.TcpServer;
import se.jalrelin.net.server.ThreadPoolManager;
import se.jalrelin.net.server.TransactionParams;

/**
 * ApplicationManager that can handle simple HTTP requests.
 *
 */

public class HttpApplicationManager implements ApplicationManager {

    protected Logger myLog = Logger.getLogger(HttpApplicationManager.class.getName());

    public void handle(Exception anEx) {
	myLog.error(anEx.getMessage());
	StringWriter sw = new StringWriter();
	anEx.printStackTrace(new PrintWriter(sw));
	myLog.debug(sw.toString());
    }

    public static void main(String[] args) {
	// The cast is needed because the thread count is set on ThreadPoolManager, not on the
	// ChannelManager interface.
	ChannelManager cm = new ThreadPoolManager();
	((ThreadPoolManager)cm).setNumberOfThreads(5);

	cm.setApplicationManager(new HttpApplicationManager());

	TcpServer ts = new TcpServer("Http server", cm, 80);
	ts.start();

    }

    public void request(InputStream aRequestStream, OutputStream aReplyStream,
			TransactionParams aSelector) throws IOException {


	// Read an HTTP Request
	HttpRequestParser hrp = new HttpRequestParser();
	// Reads the request line, headers and any body off the stream before replying; the parsed
	// values play no part in the reply.
	hrp.parseRequest(aRequestStream);

	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(aReplyStream));
	// Status line, Content-Type header and blank separator line are written together ahead of the
	// HTML body.
	bw.write("HTTP/1.1 200 OK\n" +
		 "Content-Type: text/html\n\n" +
		 "<HTML><title>Test WWW Page</title>Kalle Anka was here...</HTML>");
	// Without this flush the buffered reply could stay in the writer; neither stream is closed
	// here.
	bw.flush();
    }

}
