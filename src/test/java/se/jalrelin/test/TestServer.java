package se.jalrelin.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import iaik.asn1.DerCoder;
import junit.framework.Assert;
import se.jalrelin.nbs.asn1.MessageBody;
import se.jalrelin.nbs.asn1.MultipassMessage;
import se.jalrelin.nbs.sdk.NBSServer;
import se.jalrelin.nbs.sdk.NBSServerFactory;
import se.jalrelin.nbs.serverclient.Connector;
import se.jalrelin.nbs.serverclient.ServerMessage;
import se.jalrelin.nbs.serverclient.ServerMessageParam;
import se.jalrelin.nbs.serverclient.ServerMessageParams;
import se.jalrelin.nbs.serverclient.Settings;
import se.jalrelin.util.Base64;

/**
 * Runs the real server as a process, from a copy of the shipped server home (server/) with free
 * ports and the given service settings, and makes SDK instances that talk to it.
 */
public class TestServer {
	public static final String SERVICE = "demo";

	public File myHome;
	public int myPort;
	public int myShutdownPort;
	public int myConfigPort;
	private Process myProcess;
	private Connector myConnector;

	/** Copies the shipped home into dir; serviceProps are set in the demo service's properties. */
	public TestServer(File dir, Properties serviceProps) throws Exception {
		myHome = dir;
		copyTree(new File("server").toPath(), myHome.toPath());
		myPort = TestPki.freePort();
		myShutdownPort = TestPki.freePort();
		myConfigPort = TestPki.freePort();
		Properties main = new Properties();
		main.setProperty("server.port", "" + myPort);
		main.setProperty("server.shutdown.port", "" + myShutdownPort);
		main.setProperty("server.configport", "" + myConfigPort);
		setProperties(new File(myHome, "conf/nbs.properties"), main);
		if (serviceProps != null) {
			setProperties(getServiceFile(), serviceProps);
		}
	}

	/** Adds a service (before start) as a copy of the demo service with the given settings changed. */
	public void addService(String id, Properties serviceProps) throws Exception {
		File dir = new File(myHome, "conf/services/" + id);
		copyTree(getServiceFile().getParentFile().toPath(), dir.toPath());
		Properties p = new Properties();
		p.putAll(serviceProps);
		p.setProperty("service.identifier", id);
		setProperties(new File(dir, "service.properties"), p);
	}

	public File getServiceFile() {
		return new File(myHome, "conf/services/" + SERVICE + "/service.properties");
	}

	/** Sets (or, with an empty value, removes) the given keys in a properties file, keeping the rest. */
	public static void setProperties(File file, Properties values) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (((String) e.getValue()).length() == 0) {
				p.remove(e.getKey());
			} else {
				p.put(e.getKey(), e.getValue());
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		p.store(out, null);
		out.close();
	}

	public static void copyTree(Path from, Path to) throws Exception {
		Stream<Path> s = Files.walk(from);
		for (Iterator<Path> i = s.iterator(); i.hasNext();) {
			Path p = i.next();
			Path t = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) {
				Files.createDirectories(t);
			} else {
				Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		s.close();
	}

	/** Runs a main class of the project as a process with the given arguments. */
	public static Process java(String mainClass, String[] args, File log) throws Exception {
		List cmd = new ArrayList();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		for (int i = 0; i < args.length; i++) {
			cmd.add(args[i]);
		}
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		pb.redirectOutput(log);
		return pb.start();
	}

	/** Runs a main that does not exit in this process and returns what it printed; its exceptions pass through. */
	public static String runMain(String mainClass, String[] args) throws Exception {
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(buf, true));
		try {
			Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) e.getCause();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	/** Starts NBSServer on this home and waits until it listens. */
	public void start() throws Exception {
		myProcess = java("se.jalrelin.nbs.server.NBSServer", new String[] {"-h", myHome.getPath()},
				new File(myHome, "server.out"));
		TestPki.waitForPort(myShutdownPort, 30000);
		TestPki.waitForPort(myPort, 30000);
	}

	/** Stops the server with NBSServerStop and waits for the process to end. */
	public void stop() throws Exception {
		if (myProcess != null && myProcess.isAlive()) {
			java("se.jalrelin.nbs.server.NBSServerStop", new String[] {"-h", myHome.getPath()},
					new File(myHome, "stop.out")).waitFor();
			myProcess.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
			myProcess.destroy();
		}
	}

	public String getLog() throws Exception {
		return new String(Files.readAllBytes(new File(myHome, "logs/nbs.log").toPath()));
	}

	/** Writes an SDK settings file for this server and returns an SDK instance of the protocol. */
	public NBSServer sdk(String protocol, Properties extra) throws Exception {
		File settings = new File(myHome, "sdk.properties");
		Properties p = new Properties();
		p.setProperty("log4j.rootLogger", "WARN, out");
		p.setProperty("log4j.appender.out", "org.apache.log4j.ConsoleAppender");
		p.setProperty("log4j.appender.out.layout", "org.apache.log4j.SimpleLayout");
		p.setProperty("service.identifier", SERVICE);
		p.setProperty("server.host.1", "127.0.0.1");
		p.setProperty("server.port.1", "" + myPort);
		if (extra != null) {
			p.putAll(extra);
		}
		FileWriter w = new FileWriter(settings);
		p.store(w, null);
		w.close();
		NBSServerFactory f = new NBSServerFactory();
		f.init(settings);
		return f.getInstance(protocol);
	}

	/**
	 * Sends, as the SDK's Connector does, a class 1 request of the type for the service, or (body
	 * not null) a class 2 request with the client's body, and returns the server's answer.
	 */
	public ServerMessage send(String service, int type, MessageBody body, ServerMessageParam[] params) throws Exception {
		if (myConnector == null) {
			Properties p = new Properties();
			p.setProperty("server.host.1", "127.0.0.1");
			p.setProperty("server.port.1", "" + myPort);
			Settings settings = new Settings();
			settings.load(p);
			myConnector = new Connector();
			myConnector.init(settings);
		}
		ServerMessage m = ServerMessage.getInstance(null);
		m.setClazz(body == null ? ServerMessageParams.CLAZZ_CREATE : ServerMessageParams.CLAZZ_HANDLE);
		m.setType(type);
		m.addParam(new ServerMessageParam(ServerMessageParams.PARAM_SERVICE_ID, service));
		for (int i = 0; params != null && i < params.length; i++) {
			m.addParam(params[i]);
		}
		if (body != null) {
			m.setMultipassMessage(TestClient.message(body).toString());
		}
		return myConnector.send(m);
	}

	/** The body of the multipass message that a class 3 answer carries. */
	public static MessageBody body(ServerMessage response) throws Exception {
		Assert.assertEquals(response.getParam(ServerMessageParams.PARAM_ERROR_DESC) == null ? ""
				: response.getParam(ServerMessageParams.PARAM_ERROR_DESC).getStringValue(), ServerMessageParams.CLAZZ_MESSAGE, response.getClazz());
		return new MultipassMessage(DerCoder.decode(Base64.decode(response.getMultipassMessage().toCharArray()))).getMessageBody();
	}
}
