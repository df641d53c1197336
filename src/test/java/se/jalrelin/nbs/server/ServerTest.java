package se.jalrelin.nbs.server;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import iaik.asn1.DerCoder;
import junit.framework.TestCase;
import se.jalrelin.mgmt.config.ConfigurationAppManager;
import se.jalrelin.mgmt.config.ConfigurationFetcher;
import se.jalrelin.nbs.asn1.ErrorResponse;
import se.jalrelin.nbs.asn1.MessageHeader;
import se.jalrelin.nbs.asn1.MultipassMessage;
import se.jalrelin.nbs.asn1.ServerFields;
import se.jalrelin.nbs.sdk.NBSException;
import se.jalrelin.nbs.sdk.NBSMessage;
import se.jalrelin.nbs.sdk.NBSServer;
import se.jalrelin.net.server.ChannelManager;
import se.jalrelin.net.server.TcpServer;
import se.jalrelin.net.server.ThreadDispatchManager;
import se.jalrelin.test.TestPki;
import se.jalrelin.test.TestServer;
import se.jalrelin.util.Base64;

/**
 * The server program: start from a copy of the shipped home, a request through the SDK, stop,
 * the protocol's error answers, and a slave that takes its configuration from a master.
 */
public class ServerTest extends TestCase {

	private File tempDir(String name) throws Exception {
		return Files.createTempDirectory(name).toFile();
	}

	public void testStartServeAndStop() throws Exception {
		TestServer server = new TestServer(tempDir("nbs"), null);
		server.start();
		try {
			// A second start on the same home is refused while the first runs.
			Process second = TestServer.java("se.jalrelin.nbs.server.NBSServer", new String[] {"-h", server.myHome.getPath()},
					new File(server.myHome, "second.out"));
			assertTrue(second.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
			assertTrue(new String(Files.readAllBytes(new File(server.myHome, "second.out").toPath())).indexOf("already running") > 0);

			// The shipped service answers an authentication request with a multipass message.
			NBSServer sdk = server.sdk(null, null);
			assertNotNull(sdk.doAuthenticate().toString());

			// An unknown service is refused with 201.
			Properties other = new Properties();
			other.setProperty("service.identifier", "nosuchservice");
			try {
				server.sdk(null, other).doAuthenticate();
				fail();
			} catch (NBSException e) {
				assertEquals(201, e.getCode());
			}

			// A message of protocol version 2.0 is refused with 202.
			MultipassMessage m = new MultipassMessage(new MessageHeader(2, 0, new Date(), new ServerFields("demo", "demo".getBytes())),
					new ErrorResponse(1, "x", null));
			try {
				sdk.handleMessage(new NBSMessage(new String(Base64.encode(DerCoder.encode(m.toASN1Object())))));
				fail();
			} catch (NBSException e) {
				assertEquals(202, e.getCode());
			}
		} finally {
			server.stop();
		}
		assertTrue(server.getLog().indexOf("controlled shutdown") > 0);
		// A second stop finds the server already stopped.
		Process stop = TestServer.java("se.jalrelin.nbs.server.NBSServerStop", new String[] {"-h", server.myHome.getPath()},
				new File(server.myHome, "stop2.out"));
		stop.waitFor();
		assertTrue(new String(Files.readAllBytes(new File(server.myHome, "stop2.out").toPath())).indexOf("already stopped") > 0);
	}

	/** A server that takes the request but never answers: the SDK gives up with 102 and closes its connection. */
	public void testServerThatDoesNotAnswer() throws Exception {
		ServerSocket silent = new ServerSocket(0);
		TestServer server = new TestServer(tempDir("silent"), null);
		server.myPort = silent.getLocalPort();
		Properties p = new Properties();
		p.setProperty("server.timeout", "500");
		p.setProperty("server.connectatstartup", "false");
		try {
			server.sdk(null, p).doAuthenticate();
			fail();
		} catch (NBSException e) {
			assertEquals(102, e.getCode());
		}
		Socket s = silent.accept();
		s.setSoTimeout(5000);
		// The request, then the end of the stream (not a read timeout).
		s.getInputStream().readAllBytes();
		s.close();
		silent.close();
	}

	/**
	 * Slaves fetch nbs.properties from the master's port 8899. On one machine the slave needs other
	 * ports than the master, so the master serves a file that it has changed after starting.
	 */
	public void testSlaveTakesMastersConfiguration() throws Exception {
		TestServer master = new TestServer(tempDir("master"), null);
		Properties ports = new Properties();
		ports.setProperty("server.configport", "8899");
		TestServer.setProperties(new File(master.myHome, "conf/nbs.properties"), ports);
		master.start();
		TestServer slave = new TestServer(tempDir("slave"), null);
		try {
			// The slave's own nbs.properties gives its log settings and the shutdown port for
			// NBSServerStop; its server port comes from the master.
			ports.setProperty("server.port", "" + TestPki.freePort());
			ports.setProperty("server.shutdown.port", "" + slave.myShutdownPort);
			TestServer.setProperties(new File(master.myHome, "conf/nbs.properties"), ports);
			slave.sdk(null, null);
			slave.myPort = Integer.parseInt(ports.getProperty("server.port"));
			Process p = TestServer.java("se.jalrelin.nbs.server.NBSServer",
					new String[] {"-c", slave.myHome + "/conf", "-l", slave.myHome + "/logs", "-m", "localhost"},
					new File(slave.myHome, "server.out"));
			TestPki.waitForPort(slave.myPort, 30000);
			assertNotNull(slave.sdk(null, null).doAuthenticate());
			TestServer.java("se.jalrelin.nbs.server.NBSServerStop", new String[] {"-h", slave.myHome.getPath()},
					new File(slave.myHome, "stop.out")).waitFor();
			assertTrue(p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			master.stop();
		}
	}

	/**
	 * The master's configuration server on a server socket the caller supplies and runs: it serves
	 * a file and closes it, and stop closes the socket.
	 */
	public void testConfigurationServerOnSuppliedSocket() throws Exception {
		File dir = tempDir("conf");
		Files.write(new File(dir, "nbs.properties").toPath(), "server.port=8899\n".getBytes());
		ConfigurationFetcher.setBaseDir(dir.getPath());
		ChannelManager mgr = new ThreadDispatchManager();
		mgr.setApplicationManager(new ConfigurationAppManager());
		TcpServer server = new TcpServer("config", mgr, 0);
		ServerSocket socket = new ServerSocket(0);
		server.setServerSocket(socket);
		server.start();
		Thread t = new Thread(server);
		t.start();
		Socket s = new Socket("127.0.0.1", socket.getLocalPort());
		s.getOutputStream().write("GET /nbs.properties HTTP/1.0\r\n\r\n".getBytes());
		String answer = new String(s.getInputStream().readAllBytes());
		s.close();
		assertTrue(answer, answer.endsWith("\n\nserver.port=8899\n"));
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; i < fds.length; i++) {
			assertFalse(fds[i].getCanonicalPath().equals(new File(dir, "nbs.properties").getCanonicalPath()));
		}
		server.stop();
		t.join(10000);
		assertTrue(socket.isClosed());
	}
}
