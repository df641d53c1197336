/*
 * Serves configuration files over HTTP for ConfigurationFetcher. Each connection's request is
 * parsed, and for GET the named resource is read from the base directory and written back as
 * text/plain, with a 404 reply when it cannot be opened. main runs it as a threaded TCP server on
 * port 8888, the port ConfigurationFetcher.main fetches from.
 */
package se.jalrelin.mgmt.config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

import se.jalrelin.net.http.HttpRequestParser;
import se.jalrelin.net.server.ApplicationManager;
import se.jalrelin.net.server.ChannelManager;
import se.jalrelin.net.server.TcpServer;
import se.jalrelin.net.server.ThreadDispatchManager;
import se.jalrelin.net.server.TransactionParams;

public class ConfigurationAppManager implements ApplicationManager {
    protected Logger myLog = Logger.getLogger( ConfigurationAppManager.class.getName() );    

    /**
     * The message goes to the error log, and the full stack trace only to the debug log.
     */
    public void handle(Exception e) {
        myLog.error(e.getMessage());
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        myLog.debug(sw.toString());
    }

    public void request(InputStream in, OutputStream out, TransactionParams params)
        throws IOException {
		HttpRequestParser p = new HttpRequestParser();
		p.parseRequest( in );
		switch ( p.getMethod() ) 
		{ 
		// Only GET is answered. Any other method gets no reply at all.
		case HttpRequestParser.theGet:
		{
			String config = p.getResource();
			writeConfig(config, out);
		}
			break;
		}
    }

	public void writeConfig(String config, OutputStream out) throws IOException {
		BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( out ) );
		FileInputStream fis = null;
		try {
			File f = new File( ConfigurationFetcher.getBaseDir(), config );
			// refuse resources that resolve outside the base directory
			String basePath = ConfigurationFetcher.getBaseDir().getCanonicalPath() + File.separator;
			if (!f.getCanonicalPath().startsWith( basePath ))
				throw new FileNotFoundException( config );
			fis = new FileInputStream( f );
			bw.write( "HTTP/1.1 200 OK\n" );
			bw.write( "Content-Type: text/plain\n" );
			// Content-Length is taken from available() before any bytes are read, and the copy
			// loop below stops once available() reaches zero.
			bw.write( "Content-Length: " + fis.available() );
			bw.write( "\n\n" );
			bw.flush();
			while (fis.available() > 0) 
			{
				byte[] buf = new byte[1024];
				int n = fis.read( buf );
				if (n > 0)
					out.write( buf, 0, n );
			}
			out.flush();
		} catch (IOException e) {
			// The 404 headers and stack trace are written, then the original exception is rethrown
			// to the caller; the outer finally still closes the file.
			try {
				bw.write( "HTTP/1.1 404 Not Found\n" );
				bw.write( "Content-Type: text/plain\n" );
				bw.write( "\n\n" );
				e.printStackTrace( new PrintWriter( out ) );
				bw.flush();
			} finally {
				throw e;
			}
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	public static void main(String[] args) {
		
		ChannelManager mgr = new ThreadDispatchManager();
		mgr.setApplicationManager( new ConfigurationAppManager() );
		new TcpServer( "Configuration Test Server", mgr, 8888 ).start();
	}
}
