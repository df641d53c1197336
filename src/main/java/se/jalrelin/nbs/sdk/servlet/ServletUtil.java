/*
 * Copies a servlet request into an HttpMessage, and an HttpMessage back into a servlet response,
 * so callbacks can move between the servlet container and the SDK's HTTP messages. The request
 * side copies every value of every header and, for POST only, the raw body, or the form parameters
 * re-encoded when the raw body is empty. The response side writes headers before the body.
 */
package se.jalrelin.nbs.sdk.servlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import se.jalrelin.nbs.sdk.HttpMessage;

/**
* Utilities to convert from/to servlet/httpmessage when doing call backs
*/

public class ServletUtil {

    public static void servletRequestToHttpMessage (HttpServletRequest request, HttpMessage httpMsg) throws Exception {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] body = null;

        // put request headers

        for (Enumeration names = request.getHeaderNames (); names.hasMoreElements (); ) {
            String name = (String) names.nextElement ();
            for (Enumeration values = request.getHeaders (name); values.hasMoreElements (); ) {
                httpMsg.addHeader (name, (String) values.nextElement ());
            }
        }

        // put body, only when method is POST
        if (0 == "post".compareToIgnoreCase (request.getMethod ())) {
            in = request.getInputStream ();
            out = new ByteArrayOutputStream ();
            byte[] buffer = new byte[64];
            int len = 1;
            // Reads in 64-byte chunks until read returns 0 or -1, copying only the bytes actually
            // read on each pass.
            while ((len = in.read(buffer)) > 0) {
                out.write (buffer, 0, len);
            }
            body = out.toByteArray ();

            // With no raw bytes, the body is rebuilt from the request parameters; out is still
            // empty here, so it ends up holding only that text.
            if (body == null || body.length < 1) {
                // try to read POST parameters

                String multipass = "";
                String name = null;
                String[] paramValues = null;
                for (Enumeration e = request.getParameterNames (); e.hasMoreElements (); ) {
                    name = (String) e.nextElement ();
                    paramValues = request.getParameterValues (name);
                    for (int i = 0; i < paramValues.length; i++) {
                        // Each value becomes name=value with both parts URL-encoded, e.g. a=1 and
                        // b=x y give "a=1&b=x+y&"; the trailing & stays, and no parameters give an
                        // empty body.
                        multipass += URLEncoder.encode (name) + "=" + URLEncoder.encode (paramValues[i]) + "&";
                    }
                } // parse all parameters

                // write to byte array output
                out.write (multipass.getBytes ());
                body = out.toByteArray ();
            }
            httpMsg.setBody (body);
        }
    }

    /**
     * Headers go first, because once body bytes reach the output stream the response may be
     * committed and later headers ignored.
     */
    public static void  httpMessageToServletResponse (HttpMessage httpMsg, HttpServletResponse response) throws Exception {
        httpMessageHeadersToServletResponse (httpMsg, response);
        httpMessageBodyToServletResponse (httpMsg, response);
    }

    public static void  httpMessageHeadersToServletResponse (HttpMessage httpMsg, HttpServletResponse response) throws Exception {
        // put headers

        String name = null;
        for (Enumeration e = httpMsg.getHeaderNames (); e.hasMoreElements (); ) {
            name = (String) e.nextElement ();
            for (Enumeration en = httpMsg.getHeaders (name); en.hasMoreElements (); ) {
                response.addHeader (name, (String)en.nextElement ());
            }
        }
    }

    public static void  httpMessageBodyToServletResponse (HttpMessage httpMsg, HttpServletResponse response) throws Exception {
        // put body

        OutputStream out = response.getOutputStream ();
        out.write(httpMsg.getBody ());
    }

}
