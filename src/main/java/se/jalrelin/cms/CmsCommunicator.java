/*
 * Sends form-encoded HTTP/1.0 POST requests to one configured enrollment URL, over a plain socket
 * or SSL. init must run before post: it splits the URL into protocol, host, port and path, fills
 * in a default port, and for https builds an SSL client context whose chain verifier trusts the
 * certificates in a configured directory, optionally testing the connection with a handshake. post
 * then opens a new socket per call and writes the request line, the caller's headers, a
 * Content-Length, a default Content-Type and the body. It then parses the reply, copying content
 * type, encoding and body only on status 200.
 */
package se.jalrelin.cms;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import se.jalrelin.http.HttpRequest;
import se.jalrelin.http.HttpResponse;
import se.jalrelin.http.URLParser;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;
import se.jalrelin.net.http.HttpResponseParser;
import se.jalrelin.security.store.X509CertificateStore;

class CmsCommunicator {
    static final String PROVIDER_KEYSTORE = "Blueice";
    static final String TYPE_KEYSTORE = "DirectoryKeyStore";
    /**
     * Sent in every request line; each exchange stands alone, which matches post opening one
     * socket per call.
     */
    static final String PROTOCOL = "HTTP/" + "1.0";
    static final String METHOD = "POST";
    static final String HTTPS = "https";
    static final int DEFAULT_HTTP_PORT = 80;
    static final int DEFAULT_SSL_PORT = 443;
    static final String HTTP_CONTENT_TYPE = "Content-Type";
    /**
     * Sent only when the caller's request carries no Content-Type header of its own.
     */
    static final String HTTP_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
    static final String HTTP_CONTENT_LENGTH = "Content-Length";
    static final String HTTP_CONTENT_ENCODING = "Content-Encoding";
    static final String CRLF = "\r\n";
    Logger myLog = Logger.getLogger(getClass().getName());
    /**
     * Set only by initSSL, so only when the URL is https; post uses it for every https connection.
     */
    SSLContext mySSLContext;
    String myProtocol; // e.g. "https"
    String myHost;
    String myPath;
    /**
     * Holds -1 right after parsing when the URL names no port, until init replaces it with a
     * default.
     */
    int myPort; // e.g. 443
    CmsSettings settings;

    public CmsCommunicator() {
    }

    /**
     * Reads the enrollment URL setting and fills the connection fields that post relies on; post
     * before a successful init has no host or protocol to use.
     */
    public void init(CanonicProperties props) throws CmsException {
        registerProviders();

        try {
            String url = CanonicPropertiesUtil.getStringSetting(props,
                    CmsSettings.PARAM_ENROLL_URL, null, myLog);

            URLParser p = new URLParser();
            try {
                p.parse(url);
            } catch (Exception e) {
                throw new CmsException(CmsException.CONFIG, "Bad URL format: "
                        + url);
            }

            myProtocol = p.getProtocol();
            myHost = p.getHost();
            myPort = p.getPort();
            myPath = p.getPath();
            // URL def port.
            if (myPort == -1) {
                if (HTTPS.compareToIgnoreCase(myProtocol) == 0) {
                    myPort = DEFAULT_SSL_PORT;
                } else {
                    myPort = DEFAULT_HTTP_PORT;
                }
            }

            if (myProtocol == null || myProtocol.length() == 0) {
                throw new CmsException(CmsException.CONFIG,
                        "No protocol specified in the " + "cms.enrollmentinterface parameter.");
            }
            if (myHost == null || myHost.length() == 0) {
                throw new CmsException(CmsException.CONFIG,
                        "No host specified in the " + "cms.enrollmentinterface parameter.");
            }

            if (HTTPS.compareToIgnoreCase(myProtocol) == 0) {
                initSSL(props);
            }
        } catch (Exception e) {
            // Any failure in this block, including the CmsExceptions thrown above, is rethrown as
            // a CONFIG error that keeps only the message.
            throw new CmsException(CmsException.CONFIG, e.getMessage());
        }
    }

    /**
     * Both verification flags and the handshake flag default to true when their settings are
     * absent.
     */
    void initSSL(CanonicProperties props) throws Exception {
        String certStore = CanonicPropertiesUtil.getStringSetting(props, CmsSettings.PARAM_TRUSTED_STORE, null, myLog);
        boolean verifyCert = CanonicPropertiesUtil.getBooleanSetting(props, CmsSettings.PARAM_VERIFY_CERT, new Boolean(
                true), myLog);
        boolean verifyHost = CanonicPropertiesUtil.getBooleanSetting(props,
                CmsSettings.PARAM_VERIFY_HOST, new Boolean(true), myLog);
        boolean doHandshake = CanonicPropertiesUtil.getBooleanSetting(
                props, CmsSettings.PARAM_HANDSHAKE, new Boolean(true), myLog);

        try {
            // The trusted cert store.
            File dir = new File(certStore);
            X509CertificateStore ks = new X509CertificateStore();
            ks.loadFromDir(dir);
            Vector certs = ks.allCerts();

            // Add our trusted stores to the SSL ctx.
            MyChainVerifier verifier = new MyChainVerifier(verifyCert, verifyHost);
            // Passing a typed zero-length array makes toArray return an X509Certificate[] of the
            // right size, which the cast needs.
            verifier.addCerts((X509Certificate[]) certs.toArray(new X509Certificate[0]));

            // Debug
            Iterator it = certs.iterator();
            // Numbers the logged certificates from 1; it is used for the log only.
            int counter = 1;
            myLog.info("Trusted SSL certs and issuers:");
            while (it.hasNext()) {
                X509Certificate cert = (X509Certificate) it.next();
                myLog.info("SSL Cert #" + (counter++) + " " + cert.getSubjectDN().getName());
            }

            // Prepare the SSL ctx.
            mySSLContext = new SSLClientContext();
            mySSLContext.setChainVerifier(verifier);
        } catch (Exception e) {
            throw new CmsException(CmsException.CONFIG,
                    "Error loading certificates from the trustedstore. " + e.getMessage());
        }

        // Cache terminated sessions so that subsequent sockets can reuse the session.
        mySSLContext.setCacheTerminatedSessions(true);

        try {
            // Opens and closes a test connection, so an unreachable host or a rejected certificate
            // chain fails at startup rather than on the first post.
            if (doHandshake) {
                SSLSocket s = new SSLSocket(myHost, myPort, mySSLContext);
                s.startHandshake();
                s.close();
            }
        } catch (Exception e) {
            throw new CmsException(CmsException.CONFIG,
                    "Error trying to connect to CMS." + e.getMessage());
        }
    }

    /**
     * Sends an HTTP POST request to the CMS.
     *
     * @param cr
     *            The info to include in the request.
     * @return The cert request result.
     * @exception Exception
     *                General exception depending on protocol, providers and so on.
     */
    public HttpResponse post(HttpRequest cr) throws Exception {
        // Each call opens its own socket and closes it after the response is parsed or the
        // exchange fails. HTTP/1.0 keeps nothing open between calls.
        InputStream is = null;
        Socket s = null;

        // Dependent on SSL or not.
        if (HTTPS.compareToIgnoreCase(myProtocol) == 0) {
            // Shares the context built in initSSL, so this socket uses its verifier and can reuse
            // a cached session.
            s = new SSLSocket(myHost, myPort, mySSLContext);
        } else {
            s = new Socket(myHost, myPort);
        }

        try {
            // Write the request line.
            String request = METHOD + " " + myPath + " " + PROTOCOL;
            s.getOutputStream();
            PrintWriter pw = new PrintWriter(s.getOutputStream());
            pw.print(request + CRLF);

            // Add the headers from the original user, e.g. for auth info.
            Enumeration e = cr.getHeaderNames();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                String value = cr.getHeaderValue(name);
                pw.print(createHeader(name, value));
            }

            // Add the content length and a missing content type.
            pw.print(createHeader(HTTP_CONTENT_LENGTH, String.valueOf(cr.getRequestData().length())));
            if (!cr.containsHeader(HTTP_CONTENT_TYPE)) {
                pw.print(createHeader(HTTP_CONTENT_TYPE, HTTP_CONTENT_TYPE_VALUE));
            }
            // An empty line ends the header section; everything after it is the body.
            pw.print(CRLF);

            // Add the data.
            pw.print(cr.getRequestData());
            // PrintWriter buffers its output, so without this flush the server may receive nothing
            // and the read below would wait.
            pw.flush();

            // Read the response.
            is = s.getInputStream();
            HttpResponseParser parser = new HttpResponseParser();
            parser.parseResponse(is);

            HttpResponse reqResp = new HttpResponse();
            reqResp.setResponseCode(parser.getStatusCode());
            reqResp.setResponseMessage(parser.getReasonPhrase());

            // Parse the result
            if (reqResp.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reqResp.setContentType(parser.getHeader(HTTP_CONTENT_TYPE));
                reqResp.setContentEncoding(parser.getHeader(HTTP_CONTENT_ENCODING));
                reqResp.setResponseData(parser.getBody());
            }

            return reqResp;
        } finally {
            // Release resources and go home, also when writing or parsing failed.
            s.close();
        }
    }

    // Creates a header.
    String createHeader(String header, String value) {
        // For example, ("Content-Length", "7") gives "Content-Length: 7\r\n".
        return header + ": " + value + CRLF;
    }

    void registerProviders() {
    }
}
