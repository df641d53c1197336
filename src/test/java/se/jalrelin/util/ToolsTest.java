package se.jalrelin.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;
import se.jalrelin.test.TestServer;
import se.jalrelin.test.TestUtil;
import se.jalrelin.util.ui.AskPassphrase;
import se.jalrelin.util.win32.Win32Bitmap;
import se.jalrelin.util.win32.Win32BitmapException;
import se.jalrelin.util.win32.Win32InputStream;

/**
 * The small tools as the README runs them: the bitmap dump, CanonicProperties, the licence demo,
 * the URL parsers, and what AskPassphrase returns; also the bitmap's image, the Inspector and
 * TestUtil's test runner.
 */
public class ToolsTest extends TestCase {

	public void testWin32BitmapDump() throws Exception {
		// 10 pixels at 8 bits fill 10 bytes, padded to 12; rows run bottom-up.
		File dir = Files.createTempDirectory("bmp").toFile();
		BufferedImage image = new BufferedImage(10, 3, BufferedImage.TYPE_BYTE_INDEXED);
		image.getRaster().setSample(0, 0, 0, 1);
		image.getRaster().setSample(9, 2, 0, 2);
		File bmp = new File(dir, "color.bmp");
		ImageIO.write(image, "bmp", bmp);
		String out = TestServer.runMain("se.jalrelin.util.win32.Win32Bitmap", new String[] {bmp.getPath()});
		assertTrue(out, out.indexOf("    biBitCount: 8\n") > 0);
		assertTrue(out, out.indexOf("RGBQUADS (256 entries) {\n      0-  7: ") > 0 && out.indexOf("\n      8-  f: ") > 0);
		assertTrue(out, out.indexOf("Bitmap data (36 bytes) {\n    0000: 00:00:00:00:00:00:00:00:00:02:00:00\n"
				+ "    0001: 00:00:00:00:00:00:00:00:00:00:00:00\n    0002: 01:00:00:00:00:00:00:00:00:00:00:00\n  }") > 0);
		// getImage gives the pixels where they were drawn, in the palette's colours.
		FileInputStream in = new FileInputStream(bmp);
		BufferedImage read = new Win32Bitmap(new Win32InputStream(in)).getImage();
		in.close();
		assertEquals(image.getRGB(0, 0), read.getRGB(0, 0));
		assertEquals(image.getRGB(9, 2), read.getRGB(9, 2));

		// A 24-bit bitmap is rejected.
		ImageIO.write(new BufferedImage(10, 3, BufferedImage.TYPE_3BYTE_BGR), "bmp", bmp);
		try {
			TestServer.runMain("se.jalrelin.util.win32.Win32Bitmap", new String[] {bmp.getPath()});
			fail();
		} catch (Win32BitmapException e) {
		}
	}

	/** A parent and its child, each reachable from the other, with a get() and a String array holding a null. */
	public static class Node {
		public Node myParent;
		public Node myChild;

		public Node getParent() {
			return myParent;
		}

		public Node getChild() {
			return myChild;
		}

		public String[] getNames() {
			return new String[] {"a", null};
		}

		public String get() {
			return "x";
		}
	}

	public void testInspector() {
		Node parent = new Node();
		parent.myChild = new Node();
		parent.myChild.myParent = parent;
		String out = new Inspector().inspect(parent);
		assertTrue(out, out.indexOf("\n   names String[2] { \"a\", null }\n") > 0);
		assertTrue(out, out.indexOf("\n   child ToolsTest$Node {\n") > 0);
		assertTrue(out, out.indexOf("\n      parent ToolsTest$Node < inspected above >\n") > 0);
	}

	/** An enabled test whose method is missing fails the run. */
	public void testTestUtilRunTestCases() {
		java.io.PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(buf, true));
		try {
			TestUtil.runTestCases(this, new Object[][] {{"noSuchTest", Boolean.TRUE}}, false);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().indexOf("Test result: FAILURE\n") > 0);
	}

	public void testCanonicPropertiesPrintsLowerCaseKeys() throws Exception {
		File file = File.createTempFile("canonic", ".properties");
		FileWriter w = new FileWriter(file);
		w.write("Service.Identifier = demo\nEmpty.Value =\n");
		w.close();
		String out = TestServer.runMain("se.jalrelin.mgmt.config.CanonicProperties", new String[] {file.getPath()});
		assertEquals("Key #0 is: service.identifier\n", out);
	}

	public void testBiLicenseDemo() throws Exception {
		// The demo licence started 31 days ago and ran for 30, so it decodes but is not valid.
		String out = TestServer.runMain("se.jalrelin.util.BiLicense", new String[0]);
		assertTrue(out, out.indexOf("License: \n----- BEGIN BLUEICE LICENSE -----\n") > 0);
		assertTrue(out, out.indexOf("Decoding result: true\nnull\nIsValid: false\n") > 0);
		assertTrue(out, out.endsWith("Valid days: 30\n"));
	}

	public void testUrlParsers() throws Exception {
		assertEquals("http://blabla/blablabla/index.html\n", TestServer.runMain("se.jalrelin.http.URLParser", new String[0]));
		assertEquals("http://ca.test.example:2080/\n", TestServer.runMain("se.jalrelin.net.UriParser", new String[0]));
	}

	/** OK gives the typed passphrase, Cancel gives null. Needs a display, so headless runs skip it. */
	public void testAskPassphrase() throws Exception {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		assertEquals("s3cret", answer("s3cret", "OK"));
		assertNull(answer("s3cret", "Cancel"));
	}

	private String answer(final String text, final String button) throws Exception {
		final String[] result = new String[1];
		Thread t = new Thread() {
			public void run() {
				result[0] = AskPassphrase.show("test key");
			}
		};
		t.start();
		Window dialog = null;
		while (dialog == null && t.isAlive()) {
			Thread.sleep(50);
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				if (windows[i].isShowing()) {
					dialog = windows[i];
				}
			}
		}
		assertNotNull(dialog);
		final Window shown = dialog;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JPasswordField) find(shown, null)).setText(text);
				((AbstractButton) find(shown, button)).doClick();
			}
		});
		t.join(10000);
		return result[0];
	}

	/** The password field (no label) or the button with the label. */
	private static Component find(Container c, String label) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component found = children[i];
			if (label == null ? found instanceof JPasswordField
					: found instanceof AbstractButton && label.equals(((AbstractButton) found).getText())) {
				return found;
			}
			if (found instanceof Container && (found = find((Container) found, label)) != null) {
				return found;
			}
		}
		return null;
	}
}
