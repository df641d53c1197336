/*
 * Shows how to open a client TLS connection that presents its own certificate. main builds an
 * SSLContext from a PKCS12 client identity and a JKS trust store and takes that context's socket
 * factory, or the plain default when ssl is false. It then sends a minimal HTTP GET and prints the
 * reply. setupSSLContext registers the security providers before any lookup uses them, and the
 * request and response helpers share nothing but the Socket passed in.
 */
package se.jalrelin.net;

import iaik.security.provider.IAIK;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import se.jalrelin.net.ssl.KeyManagerFactory;
import se.jalrelin.net.ssl.SSLContext;
import se.jalrelin.net.ssl.TrustManagerFactory;
import se.jalrelin.net.ssl.impl.SSLProviderIAIK;
import se.jalrelin.security.BlueiceProvider;

/**
 * This class is a simple test of SSL.
 * It does nothing by it self but serves as an example on
 * how to setup SSL connections.
 *
 */
public class SocketTest {

    /**
     * The main method will send a GET / HTTP/1.1 request out on the
     * connection and print the response
     *
     * @param args  Is not used for anything
     * @throws Exception for any error
     */
    public static void main(String[] args) throws Exception {
        String host = "www.bank.example";
        int port    = 443;
        boolean ssl = true;
        SocketFactory sf = null;
        // Both branches yield a SocketFactory, so the rest of main is the same for plain and SSL
        // connections.
        if (ssl) {
            SSLContext ctx = setupSSLContext();
            sf = ctx.getSocketFactory();
        } else {
            sf = SocketFactory.getDefault();
        }
        // With the SSL factory the socket carries the keys and trust settings put into the context
        // by setupSSLContext.
        Socket s = sf.createSocket(host, port);
        sendRequest(s, host, port);
        recieveResponse(s);
        // Closed only after the whole response is read, which ends when the server closes its side
        // as the Connection: close header asks.
        s.close();
    }

    /**
     * This method will setup the security information for the SSL connection
     *
     * @throws Exception                for any error
     */
    protected static SSLContext setupSSLContext() throws Exception {
        String trustStorePath = "D:\\Projekt\\TLS\\files\\client_trust.jks";
        String trustStoreProvider = "SUN";
        String trustStoreType = "JKS";
        char[] trustStorePassword = "<password>".toCharArray();

        String nynKeyStorePath = "D:\\Projekt\\TLS\\files\\client_id.p12";
        String nynKeyStoreProvider = "Blueice";
        String nynKeyStoreType="PKCS12";
        char[] nynKeyStorePassword = "<password>".toCharArray();
        char[] nynKeyPassword = "<password>".toCharArray();

        String secProvider = "TLS";
        String randomAlgo = "SHA1PRNG";
        String randomProvider = "SUN";
        SSLProviderIAIK provider = new SSLProviderIAIK();
        String keyManagerAlgo = "IAIKX509";
        String trustManagerAlgo = "IAIKX509";

        // Providers are added before any getInstance call that names them; addProvider appends to
        // the end of the preference order and ignores a provider already installed.
        Security.addProvider(new IAIK());
        Security.addProvider(new BlueiceProvider());
        Security.addProvider(provider);

        // The store password opens the key store, while the separate key password is passed to the
        // key manager factory to unlock the private key inside it.
        KeyStore nynKeyStore = KeyStore.getInstance(nynKeyStoreType, nynKeyStoreProvider);
        InputStream ks = new FileInputStream(nynKeyStorePath);
        nynKeyStore.load(ks, nynKeyStorePassword);
        ks.close();

        // Key and trust managers come from the same provider object as the context created below.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgo, provider);
        keyManagerFactory.init(nynKeyStore, nynKeyPassword);

        // The trust store holds the certificates used to accept the server's certificate chain.
        KeyStore trustKeyStore = KeyStore.getInstance(trustStoreType, trustStoreProvider);
        InputStream tks = new FileInputStream(trustStorePath);
        trustKeyStore.load(tks, trustStorePassword);
        tks.close();

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgo, provider);
        trustManagerFactory.init(trustKeyStore);

        SecureRandom random = SecureRandom.getInstance(randomAlgo, randomProvider);

        SSLContext context = SSLContext.getInstance(secProvider, provider);
        // Combines the client's keys, the trusted certificates and the random source into the
        // context that main takes its socket factory from.
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), random);

        return context;
    }

    protected static void sendRequest(Socket s, String host, int port)
                                        throws Exception {
        OutputStream os = s.getOutputStream();
        // The Host header carries the port even when it is the standard 443.
        sendLine(os, "GET / HTTP/1.1");
        sendLine(os, "Host: " + host + ":" + port);
        sendLine(os, "Connection: close");
        // The blank line ends the header block; a GET sends no body.
        sendLine(os, "");
    }

    protected static void recieveResponse(Socket s) throws Exception {
        InputStream is = s.getInputStream();
        InputStreamReader isr= new InputStreamReader(is, "ASCII");
        BufferedReader br= new BufferedReader(isr);
        String line;
        // Every line is counted but only the first 20 are printed; a 35-line response prints 20
        // lines, then "... 15 lines left out".
        int lines =0;
        // readLine returns null only at end of stream, so the loop runs until the server closes
        // the connection.
        while( (line = br.readLine()) != null) {
            lines++;
            if (lines > 20)
                continue;
            System.out.println(line);
        }
        if (lines > 20)
            System.out.println("... " + (lines - 20) + " lines left out");
    }

    protected static void sendLine(OutputStream os, String s)
                                            throws Exception {
        // Each line goes out as ASCII bytes plus CR LF, the HTTP line ending, and is flushed so
        // the server sees it at once.
        os.write(s.getBytes("ASCII"));
        os.write('\r');
        os.write('\n');
        os.flush();
    }
    
}
