/*
 * Starts a server from the shipped home and sends one CustomizationRequest for each icon color,
 * each wrapping a nested SignatureRequest. It checks the returned cookie's identity, the icon's
 * BMP header fields and the nested body that comes back. The second test copies the shipped icon
 * directory and, for each case, replaces or deletes one file. It then initialises a
 * CustomizationModule from the shipped service.properties pointed at that copy and expects init to
 * throw with the matching message.
 */
package se.jalrelin.nbs.server.customization;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Date;

import junit.framework.TestCase;
import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.asn1.Capabilities;
import se.jalrelin.nbs.asn1.CustomizationCookie;
import se.jalrelin.nbs.asn1.CustomizationRequest;
import se.jalrelin.nbs.asn1.CustomizationResponse;
import se.jalrelin.nbs.asn1.IconSpec;
import se.jalrelin.nbs.asn1.MessageHeader;
import se.jalrelin.nbs.asn1.MultipassMessage;
import se.jalrelin.nbs.asn1.ServerFields;
import se.jalrelin.nbs.asn1.SignatureRequest;
import se.jalrelin.nbs.sdk.NBSMessage;
import se.jalrelin.nbs.sdk.NBSMessageResult;
import se.jalrelin.nbs.sdk.NBSServer;
import se.jalrelin.test.TestServer;
import se.jalrelin.util.Base64;

/**
 * Customization: the shipped server answers a CustomizationRequest with the shipped service's
 * cookie and icons, and the module refuses icons and settings that it cannot serve.
 */
public class CustomizationJobTest extends TestCase {
	/**
	 * A relative path, resolved against the working directory, so these tests must run from the
	 * project root.
	 */
	private static final File ICONS = new File("server/conf/services/demo/icons");
	/**
	 * Indexed by the IconSpec color value 0 to 2, in the same order as the expected bit counts 1,
	 * 4 and 8.
	 */
	private static final String[] NAMES = {"bw32.bmp", "gray32.bmp", "color32.bmp"};

	/** Little-endian number of n bytes at off. */
	private static int le(byte[] b, int off, int n) {
		// Starts at the highest byte and shifts left at each step, so the byte at off ends up
		// lowest. For bytes 20 00 00 00 at off with n = 4, the result is 32.
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			// The mask 0xff stops a byte of 0x80 or more from sign-extending into the higher bits.
			v = v << 8 | b[off + i] & 0xff;
		}
		return v;
	}

	public void testServerAnswersWithCookieAndIcons() throws Exception {
		TestServer server = new TestServer(Files.createTempDirectory("custom").toFile(), null);
		server.start();
		try {
			NBSServer sdk = server.sdk(null, null);
			for (int color = 0; color < 3; color++) {
				CustomizationRequest req = new CustomizationRequest(new Capabilities(new IconSpec(0, color, 0)),
						new SignatureRequest(new Name[0], "nested " + color));
				MultipassMessage in = new MultipassMessage(
						new MessageHeader(1, 0, new Date(), new ServerFields("demo", "demo".getBytes())), req);
				NBSMessageResult r = (NBSMessageResult) sdk.handleMessage(
						new NBSMessage(new String(Base64.encode(DerCoder.encode(in.toASN1Object())))));
				// The reply is Base64 text of DER, so it is decoded twice and unwrapped to reach
				// the response body.
				CustomizationResponse resp = (CustomizationResponse) new MultipassMessage(
						DerCoder.decode(Base64.decode(r.getMessage().toString().toCharArray()))).getMessageBody();

				CustomizationCookie cookie = resp.getCustomizationCookie();
				assertEquals("demo", new String(cookie.getCustomizationID()));
				assertEquals("Demo", cookie.getShortName());
				// The icon as a BMP: "BM", biWidth 32, biBitCount 1, 4 and 8 for bw, gray and color.
				byte[] icon = cookie.getIcon();
				assertEquals(NAMES[color], "BM", new String(icon, 0, 2));
				// In a BMP header, offset 18 is the four-byte width and offset 28 the two-byte bit
				// count, both little-endian.
				assertEquals(NAMES[color], 32, le(icon, 18, 4));
				assertEquals(NAMES[color], new int[] {1, 4, 8}[color], le(icon, 28, 2));
				// The nested request is carried back inside the response with its text unchanged.
				assertEquals("nested " + color, ((SignatureRequest) resp.getMessageBody()).getToBeSigned());
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * The shipped service's settings with one icon changed: init refuses each with the message that
	 * names the fault. The project's CustomizationModuleTest covers the missing settings.
	 */
	public void testRefusedIconsAndSettings() throws Exception {
		byte[] bw = Files.readAllBytes(new File(ICONS, NAMES[0]).toPath());
		byte[] narrow = bw.clone();
		// Byte 18 is the low byte of the width, so writing 16 turns the 32-pixel width into 16.
		narrow[18] = 16;
		byte[] color = Files.readAllBytes(new File(ICONS, NAMES[2]).toPath());
		byte[] fewColors = color.clone();
		// Bytes 46 and 47 are the low two bytes of the four-byte colors-used field.
		fewColors[46] = 16; // biClrUsed 256 -> 16
		fewColors[47] = 0;
		// The cases are: the gray file replaced by the bw icon, bw at half width, color with fewer
		// colors, color replaced by bytes that are not a BMP, and the color file deleted. The
		// third column is null in every case.
		Object[][] cases = {
			// file to replace, its bytes (null: no file), unused, expected message start
			{NAMES[1], bw, null, CustomizationPropertyException.INVALID_BITMAP_FORMAT},
			{NAMES[0], narrow, null, CustomizationPropertyException.INVALID_BITMAP_FORMAT},
			{NAMES[2], fewColors, null, CustomizationPropertyException.INVALID_BITMAP_FORMAT},
			{NAMES[2], "GIF89a".getBytes(), null, CustomizationPropertyException.FAILED_TO_OPEN_BMP},
			{NAMES[2], null, null, CustomizationPropertyException.FAILED_TO_OPEN_ICON},
		};
		for (int i = 0; i < cases.length; i++) {
			// Each case gets a fresh copy of the icons, so one case's change never carries over to
			// the next.
			File dir = Files.createTempDirectory("icons").toFile();
			TestServer.copyTree(ICONS.toPath(), dir.toPath());
			if (cases[i][0] != null) {
				File f = new File(dir, (String) cases[i][0]);
				// The file is deleted first; when the bytes are null nothing is written, so the
				// file stays missing.
				f.delete();
				if (cases[i][1] != null) {
					Files.write(f.toPath(), (byte[]) cases[i][1]);
				}
			}
			CanonicProperties props = new CanonicProperties();
			FileInputStream fin = new FileInputStream(new File(ICONS.getParentFile(), "service.properties"));
			props.load(fin);
			fin.close();
			// Only the icon directory is redirected; every other setting comes from the shipped
			// service.properties.
			props.setProperty("customization.iconDir", dir.getPath());
			try {
				new CustomizationModule().init(props);
				fail("case " + i);
			} catch (CustomizationPropertyException e) {
				// Only the start of the message is compared with the expected constant.
				assertTrue("case " + i + ": " + e.getMessage(), e.getMessage().startsWith((String) cases[i][3]));
			}
		}
	}
}
