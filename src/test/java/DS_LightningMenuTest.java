/*
 * Drives the menu applet through a fake host instead of a browser. Each test launches the applet
 * in a visible AWT frame with a parameter table and waits for its start status. It then reads the
 * applet's fields and pixel buffers, or sends it mouse events. Host serves as both stub and
 * context, so parameters, status messages and opened documents all pass through one object the
 * test also reads. Tests that need exact frames stop the frame loop first and then call the
 * rendering methods directly, and tearDown always stops the loop before disposing the frame.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Runs the applet as its host does: the test's Host serves the parameters and the
 * document base, records showStatus and showDocument, and throws on the credits
 * warning so that a halted applet is seen and ends.
 */
public class DS_LightningMenuTest {

	static final String CREDITS = "Applet by Marta Ecoloco (www.menufx.example)";
	/**
	 * Opaque white in ARGB, because getRGB and the applet's pixel arrays carry a full alpha byte.
	 */
	static final int WHITE = 0xffffffff;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Frame frame;
	DS_LightningMenu applet;
	Host host;
	URL base;

	/**
	 * Unchecked, so it can leave showStatus and pass up through init() without the applet
	 * declaring it.
	 */
	static class Halted extends RuntimeException {
	}

	static class Host implements AppletStub, AppletContext {
		/**
		 * Raw table matched on the exact key text; an absent name yields null, which is how tests
		 * get the applet's defaults.
		 */
		Hashtable params = new Hashtable();
		URL documentBase;
		/**
		 * Statuses in the order shown; the halting message is thrown before it is recorded, so a
		 * halted applet leaves this empty.
		 */
		Vector statuses = new Vector();
		/**
		 * Each entry joins URL and target with one space, so a test compares a single string.
		 */
		Vector documents = new Vector();

		public void showStatus(String status) {
			if (status.equals("Don't remove Marta Ecoloco's credits line")) {
				throw new Halted();
			}
			statuses.addElement(status);
		}
		public void showDocument(URL url, String target) {
			documents.addElement(url + " " + target);
		}
		public void showDocument(URL url) {
			showDocument(url, "_self");
		}
		public String getParameter(String name) {
			return (String) params.get(name);
		}
		public URL getDocumentBase() {
			return documentBase;
		}
		/**
		 * Same as the document base, so relative names such as bg.png resolve inside the temporary
		 * folder.
		 */
		public URL getCodeBase() {
			return documentBase;
		}
		public AppletContext getAppletContext() {
			return this;
		}
		public Image getImage(URL url) {
			return Toolkit.getDefaultToolkit().getImage(url);
		}
		public boolean isActive() {
			return true;
		}
		public void appletResize(int width, int height) {
		}
		public AudioClip getAudioClip(URL url) {
			return null;
		}
		public Applet getApplet(String name) {
			return null;
		}
		public Enumeration getApplets() {
			return null;
		}
		public void setStream(String key, InputStream stream) {
		}
		public InputStream getStream(String key) {
			return null;
		}
		public Iterator getStreamKeys() {
			return null;
		}
	}

	/* params: name, value, name, value, ... beside the credits line */
	void launch(int width, int height, String[] params) throws Exception {
		host = new Host();
		// Without a preset base the temporary folder is used; the registration test sets an http
		// base before launching.
		host.documentBase = (base != null) ? base : folder.getRoot().toURI().toURL();
		// The credits entry goes in first, so a name/value pair in params with the same key would
		// replace it.
		host.params.put("credits", CREDITS);
		for (int i = 0; i < params.length; i += 2) {
			host.params.put(params[i], params[i + 1]);
		}
		applet = new DS_LightningMenu();
		// The stub must be set before init(), since parameters and the document base are read
		// through it.
		applet.setStub(host);
		frame = new Frame("LightningMenu");
		// A null layout keeps the applet at the bounds set below; the frame is made larger to
		// leave room for its insets.
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, width, height);
		frame.setSize(width + 40, height + 60);
		frame.setVisible(true);
		// No browser calls the life-cycle methods, so init and start are invoked here on the test
		// thread.
		applet.init();
		applet.start();
		waitFor("LightningMenu started");
	}

	void waitFor(String status) throws Exception {
		// Polls every 10 ms, up to about 10 seconds, before the assertion reports the statuses
		// seen so far.
		for (int i = 0; i < 1000 && !host.statuses.contains(status); i++) {
			Thread.sleep(10);
		}
		assertTrue("status " + status + " in " + host.statuses, host.statuses.contains(status));
	}

	/*
	 * stop() kills the frame loop; it is called while the loop waits to enter the
	 * synchronized paint() or throttle(), where it holds no AWT lock that a kill would leave locked
	 */
	void stopApplet() throws Exception {
		Thread t = applet.thread;
		synchronized (applet) {
			// Spins until the loop thread has died or is blocked at the top of paint or throttle,
			// the frame on top of its stack.
			while (t != null && t.isAlive() && !(t.getState() == Thread.State.BLOCKED && t.getStackTrace()[0].getMethodName().matches("paint|throttle"))) {
				Thread.sleep(1);
			}
			// Holding the applet's monitor keeps the thread blocked where it is until stop() has
			// run.
			applet.stop();
		}
		if (t != null) {
			// Bounded wait so a thread that does not end cannot hang the suite.
			t.join(5000);
		}
	}

	@After
	public void tearDown() throws Exception {
		if (applet != null) {
			stopApplet();
		}
		if (frame != null) {
			frame.dispose();
		}
	}

	void mouse(int id, int x, int y) {
		// dispatchEvent delivers the event on the calling thread, so its effects are visible when
		// the call returns.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	int countPixels(int rgb, int x0, int y0, int x1, int y1) {
		// Assumes the offscreen image is a BufferedImage; the ranges are half-open, so x1 and y1
		// are excluded.
		BufferedImage im = (BufferedImage) applet.offscreenImage;
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (im.getRGB(x, y) == rgb) {
					n++;
				}
			}
		}
		return n;
	}

/*-----------------------------------------------------------------------------*/

	@Test
	public void startsWithTheCreditsLine() throws Exception {
		launch(200, 240, new String[] {"text1", "Home", "text2", "News"});
		assertTrue(applet.initialized);
		assertEquals(1, applet.renderOk);
		assertTrue(host.statuses.contains("Please wait ..."));
	}

	@Test
	public void haltsWithoutOrWithAnotherCreditsLine() throws Exception {
		// null leaves the credits parameter unset; the second entry is CREDITS with its bracketed
		// part removed.
		String[] lines = {null, "Applet by Marta Ecoloco"};
		for (int i = 0; i < lines.length; i++) {
			// A fresh host and no frame on each pass, because a halted applet is never started.
			host = new Host();
			if (lines[i] != null) {
				host.params.put("credits", lines[i]);
			}
			DS_LightningMenu halted = new DS_LightningMenu();
			halted.setStub(host);
			try {
				halted.init();
				fail("no halt for credits " + lines[i]);
			} catch (Halted e) {
			}
			assertEquals(0, halted.creditsVerified);
			assertEquals(0, host.statuses.size());
		}
	}

/*-----------------------------------------------------------------------------*/

	@Test
	public void backgroundImageIsScaledToTheApplet() throws Exception {
		// With nearest-neighbour scaling to 40x30, each source pixel fills a 20x15 block. So index
		// 14*40+19 is the last pixel of the red block and 14*40+20 the first of the green one.
		BufferedImage im = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		im.setRGB(0, 0, 0xff0000);
		im.setRGB(1, 0, 0x00ff00);
		im.setRGB(0, 1, 0x0000ff);
		im.setRGB(1, 1, 0x808080);
		ImageIO.write(im, "png", new File(folder.getRoot(), "bg.png"));
		launch(40, 30, new String[] {"image", "bg.png"});
		int[] back = applet.backBuffer;
		assertEquals(0xffff0000, back[0]);
		assertEquals(0xffff0000, back[14 * 40 + 19]);
		assertEquals(0xff00ff00, back[14 * 40 + 20]);
		assertEquals(0xff0000ff, back[15 * 40 + 19]);
		assertEquals(0xff808080, back[29 * 40 + 39]);
	}

	@Test
	public void backgroundImageOfTheAppletsSizeIsUsedAsItIs() throws Exception {
		BufferedImage im = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				// Gives every pixel its own colour: red is x*6 (at most 234), green y*8 (at most
				// 232), blue fixed. Any shift or rescale would show.
				im.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | 0x40);
			}
		}
		ImageIO.write(im, "png", new File(folder.getRoot(), "bg.png"));
		launch(40, 30, new String[] {"image", "bg.png"});
		for (int i = 0; i < 40 * 30; i++) {
			assertEquals("pixel " + i, im.getRGB(i % 40, i / 40), applet.backBuffer[i]);
		}
	}

	@Test
	public void missingImageLeavesTheLoadColour() throws Exception {
		launch(40, 30, new String[] {"image", "missing.png", "loadbgcolor", "336699"});
		// The expected status ends in a space.
		assertTrue(host.statuses.contains("Error loading image "));
		for (int i = 0; i < 40 * 30; i++) {
			assertEquals(0xff336699, applet.backBuffer[i]);
		}
	}

/*-----------------------------------------------------------------------------*/

	@Test
	public void menuDefaults() throws Exception {
		// Only text1 is given, yet two items appear. A five-digit and a non-hex colour both fall
		// back to red and yellow.
		launch(200, 240, new String[] {"text1", "Only", "seltextcol", "12345", "unseltextcol", "zzzzzz"});
		assertEquals(2, applet.menuCount);
		assertEquals("Only", applet.menuTexts[0]);
		assertEquals("Text2", applet.menuTexts[1]);
		assertEquals(0, applet.menuHorizontal);
		assertFalse(applet.textShadow);
		assertEquals(new Color(0xff0000), applet.selColor);
		assertEquals(new Color(0xffff00), applet.unselColor);
		assertEquals(Font.PLAIN, applet.menuFont.getStyle());
	}

	@Test
	public void menuParameters() throws Exception {
		launch(200, 240, new String[] {"text1", "Home", "link1", "www.menufx.example", "text2", "News",
				"link2", "www.menufx.example/news.html", "text3", "Contact", "menudir", "horizontal",
				"textshadow", "YES", "seltextcol", "00ff00", "unseltextcol", "0000FF",
				"textfont", "Serif", "TextStyle", "bold italic"});
		assertEquals(3, applet.menuCount);
		assertEquals("Contact", applet.menuTexts[2]);
		assertEquals("http://www.menufx.example/news.html", applet.menuUrls[1].toString());
		assertEquals(1, applet.menuHorizontal);
		assertTrue(applet.textShadow);
		assertEquals(new Color(0x00ff00), applet.selColor);
		assertEquals(new Color(0x0000ff), applet.unselColor);
		assertEquals("Serif", applet.menuFont.getName());
		assertEquals(Font.BOLD + Font.ITALIC, applet.menuFont.getStyle());
	}

/*-----------------------------------------------------------------------------*/

	@Test
	public void frameLoopDrawsFlashesAndBolts() throws Exception {
		launch(200, 240, new String[] {"flashfreq", "8", "lightningfreq", "8"});
		boolean flash = false, bolt = false;
		for (int n = 0; n < 1000 && !(flash && bolt); n++) {
			int[] frame = applet.framePixels;
			// A flash tints the whole frame, so the first pixel differing from the background
			// marks one.
			flash |= frame[0] != applet.backBuffer[0];
			for (int i = 0; i < frame.length && !bolt; i++) {
				bolt = frame[i] == WHITE;
			}
			Thread.sleep(10);
		}
		assertTrue("a flash", flash);
		assertTrue("a bolt", bolt);
	}

	/* a flash moves a channel at most half way towards white */
	boolean lightened(int channel, int back) {
		channel &= 0xff;
		// Example: back 0x20 = 32 allows 32 up to 32 + (223 >> 1) = 143.
		return channel >= back && channel <= back + ((255 - back) >> 1);
	}

	@Test
	public void flashAndLightningRules() throws Exception {
		// The expected values show flashfreq 20 capped at 8 and lightningfreq -3 raised to 0.
		launch(60, 80, new String[] {"flashfreq", "20", "lightningfreq", "-3", "loadbgcolor", "204060"});
		// Stopping first leaves this thread the only caller of applyFlash, so each frame is
		// observed alone.
		stopApplet();
		assertEquals(8, applet.flashFreq);
		assertEquals(0, applet.lightningFreq);
		int back = 0xff204060;
		boolean plain = false, flash = false;
		for (int n = 0; n < 2000 && !(plain && flash); n++) {
			applet.applyFlash();
			int[] frame = applet.framePixels;
			if (frame[0] == back) {
				plain = true;
			} else {
				flash = true;
				// The shifts put each channel in the low byte; lightened masks off the rest.
				assertTrue(lightened(frame[0] >> 16, 0x20) && lightened(frame[0] >> 8, 0x40) && lightened(frame[0], 0x60));
			}
			// A flash is uniform: every pixel must equal the first.
			for (int i = 0; i < frame.length; i++) {
				assertEquals(frame[0], frame[i]);
			}
		}
		assertTrue("a frame without a flash", plain);
		assertTrue("a flash", flash);

		for (int n = 0; n < 50; n++) {
			applet.generateBolts();
			applet.drawBoltPixels();
			int[][] bolts = {applet.boltA, applet.boltB, applet.boltC};
			for (int b = 0; b < 3; b++) {
				for (int i = 1; i < applet.height; i++) {
					// -1 marks a row a bolt does not reach; steps are checked only between two
					// drawn rows.
					if (bolts[b][i] != -1 && bolts[b][i - 1] != -1) {
						assertTrue(Math.abs(bolts[b][i] - bolts[b][i - 1]) <= 1);
					}
				}
			}
			for (int i = 1; i < applet.height; i++) {
				// boltA moves exactly one column on every row.
				assertEquals(1, Math.abs(applet.boltA[i] - applet.boltA[i - 1]));
				int x = applet.boltC[i];
				// Keeps x-1 and x+2 inside the same row of framePixels.
				if (x >= 2 && x < applet.width - 2) {
					assertEquals(WHITE, applet.framePixels[i * applet.width + x]);
					// The white core has a bright blue edge to the left and a darker blue two
					// pixels to the right.
					assertEquals(0xff0000f0, applet.framePixels[i * applet.width + x - 1]);
					assertEquals(0xff000080, applet.framePixels[i * applet.width + x + 2]);
				}
			}
		}
	}

/*-----------------------------------------------------------------------------*/

	void hover(int x, int y, int index) throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		// Polls up to about 5 seconds, since the frame loop updates hoverIndex on its own thread.
		for (int i = 0; i < 500 && applet.hoverIndex != index; i++) {
			Thread.sleep(10);
		}
		assertEquals(index, applet.hoverIndex);
	}

	@Test
	public void hoverAndClickInAVerticalMenu() throws Exception {
		// Flashes and bolts are off so only the menu colours the frame.
		launch(200, 240, new String[] {"text1", "Home", "link1", "www.menufx.example", "text2", "News",
				"link2", "www.menufx.example/news.html", "text3", "Contact", "flashfreq", "0", "lightningfreq", "0"});
		// y = 130 lies in the middle third of the 240-pixel height, the band 80 to 160 that must
		// hold the only red text.
		hover(100, 130, 1);
		stopApplet();
		// Repaints once by hand after the stop so the offscreen image shows the hover state.
		applet.paint(applet.getGraphics());
		assertTrue(countPixels(0xffff0000, 0, 80, 200, 160) > 0);
		assertEquals(0, countPixels(0xffff0000, 0, 0, 200, 80) + countPixels(0xffff0000, 0, 160, 200, 240));
		assertEquals(applet.creditLine, host.statuses.lastElement());
		mouse(MouseEvent.MOUSE_PRESSED, 100, 130);
		// The click opens the hovered item's link in _blank, the default target.
		assertEquals("http://www.menufx.example/news.html _blank", host.documents.lastElement());
	}

	@Test
	public void hoverInAHorizontalMenu() throws Exception {
		launch(300, 60, new String[] {"text1", "A", "text2", "B", "text3", "C", "menudir", "horizontal"});
		// In a 300-wide horizontal menu, x = 250 falls in the third item and x = 10 in the first.
		hover(250, 30, 2);
		hover(10, 30, 0);
	}

	@Test
	public void siteBannerWhileUnregistered() throws Exception {
		launch(200, 240, new String[] {"text1", "Home", "link1", "www.menufx.example/home.html", "text2", "News"});
		// y = 10 is near the top edge, where the site banner is expected.
		mouse(MouseEvent.MOUSE_MOVED, 100, 10);
		for (int i = 0; i < 1000 && !applet.overSite; i++) {
			Thread.sleep(10);
		}
		assertTrue(applet.overSite);
		stopApplet();
		Graphics g = applet.getGraphics();
		int n = 0;
		// Repaints until overSite is set again, up to 600 times, so the final frame shows the
		// banner.
		do {
			applet.paint(g);
		} while (!applet.overSite && ++n < 600);
		// The banner is a white strip with blue text inside the box checked below.
		assertEquals(WHITE, ((BufferedImage) applet.offscreenImage).getRGB(100, 2));
		assertTrue(countPixels(0xff0000ff, 37, 3, 164, 18) > 0);
		assertTrue(host.statuses.contains("www.menufx.example"));
		mouse(MouseEvent.MOUSE_PRESSED, 100, 10);
		assertEquals("http://www.menufx.example _blank", host.documents.lastElement());
	}

/*-----------------------------------------------------------------------------*/

	@Test
	public void wrongRegKeyLeavesTheAppletUnregistered() throws Exception {
		base = new URL("http://localhost/menu/");
		// Wrong key: regtarget1 and regstatusmsg1 are ignored, so the target stays _blank and the
		// status message stays the credit line.
		launch(200, 240, new String[] {"regkey", "ABCDEFGHIJKLMNOP", "text1", "Home",
				"regtarget1", "main", "regstatusmsg1", "Go home"});
		assertFalse(applet.registered);
		assertEquals("_blank", applet.menuTargets[0]);
		assertEquals(applet.creditLine, applet.menuStatusMsgs[0]);
	}
}
