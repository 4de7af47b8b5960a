/*
 * Draws a clickable text menu over a background image, with random brightening flashes and
 * branching lightning bolts drawn into a pixel buffer. init checks a credits parameter. The first
 * pass of run then reads parameters, paints a loading screen, fills backBuffer with the background
 * (scaled if sizes differ), tests a registration key against the page host, and builds the menu
 * items and font. After that, run loops: applyFlash turns backBuffer into framePixels and adds
 * bolts, renderFrame wraps framePixels in frameImage, and paint layers frame, menu text and, for
 * unregistered pages, a site banner onto offscreenImage before drawing it. Mouse handlers record
 * the position, drawMenu turns it into hoverIndex, and mouseDown opens that item's URL.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class DS_LightningMenu extends Applet implements Runnable {

	/**
	 * Animation thread; the run loop ends once stop sets this to null.
	 */
	Thread thread;

/*-----------------------------------------------------------------------------*/
	int renderOk = 0;
	Font defaultFont = new Font("Helvetica", Font.BOLD, 12);
	int width, height;
	/**
	 * Background pixels, row-major, width*height entries; every frame starts from this buffer and
	 * never writes back into it.
	 */
	int[] backBuffer;
	/**
	 * Pixel array behind frameSource; applyFlash and drawBoltPixels write here before renderFrame
	 * builds frameImage from it.
	 */
	int[] framePixels;
MemoryImageSource frameSource;
Image frameImage;
	/**
	 * Counts frames between System.gc calls; run collects on every 12th pass (counter values 0 to
	 * 11).
	 */
	int gcCounter = 0;
	long lastFrameTime;

	String creditLine = "Applet by Marta Ecoloco";
	String authorEmail = "marta@menufx.example";

	int spare = 0;
	/**
	 * Pixel width of siteName in defaultFont, used to centre the banner text.
	 */
	int siteNameWidth;
	String siteName = "www.menufx.example";
	String warningText = new String("Don't remove Marta Ecoloco's credits line");
	/**
	 * Exact string the credits parameter must equal, or checkCredits halts.
	 */
	String expectedCredits = new String(creditLine + " (" + siteName + ")");

Image offscreenImage;
Graphics offscreenGraphics;

	int menuCount;
	int itemWidth;
	int itemHeight;
	/**
	 * Set by checkCredits and checkAuthor; checkSiteAndCredit halts unless both are 1.
	 */
	int creditsVerified, creditsChecked;

	/**
	 * Set to opaque black only by checkSiteAndCredit; run enables rendering only when it holds
	 * that value.
	 */
	int blackPixel;

	boolean initialized = false;

	String loadText = "";
	Color loadBgColor;
	Color loadTextColor;

	/**
	 * Counts paint calls modulo 600; its range picks the banner row.
	 */
	int animFrame;

	int mouseX;
	int mouseY;
	String startedStatus = "LightningMenu started";

	boolean mouseInside = false;

	/**
	 * flashFreq and lightningFreq are clamped to 0..8; the thresholds are twice that, compared
	 * against a random 0..99 each frame.
	 */
	int flashFreq;
	int lightningFreq;
	int flashThreshold;
	int lightningThreshold;

	/**
	 * Column of each bolt per row; -1 marks rows where that bolt is not drawn.
	 */
	int[] boltA;
	int[] boltB;
	int[] boltC;

/*-----------------------------------------------------------------------------*/

	String regKey = "";
	URL siteUrl;
	boolean registered = false;
	boolean overSite = false;

	byte[] keyPart;
	byte[] keyFull;

/*-----------------------------------------------------------------------------*/

	String[] menuTexts;
	Color selColor;
	Color unselColor;
	Font menuFont;
	FontMetrics menuMetrics;
	/**
	 * Character count of the longest menu label, used to size the menu font.
	 */
	int maxTextLen = 1;
	/**
	 * 0 stacks items in rows, 1 places them side by side in columns.
	 */
	int menuHorizontal;
	boolean textShadow;

/*-----------------------------------------------------------------------------*/

	String[] menuTargets;
	String[] menuStatusMsgs;
	URL[] menuUrls;
	/**
	 * Last item drawMenu found under the mouse; it stays set after the mouse leaves, so status
	 * text and clicks use the last hovered item.
	 */
	int hoverIndex;

/*-----------------------------------------------------------------------------*/

	public String getAppletInfo() {
		return "DS LightningMenu v1.0\nby Marta Ecoloco\nmarta@menufx.example\nwww.menufx.example";
	}

/*-----------------------------------------------------------------------------*/

	public void init() {
		// Runs before anything else; a missing or mismatched credits parameter blocks init here
		// forever.
		checkCredits();
		showStatus("Please wait ...");
		siteNameWidth = getFontMetrics(defaultFont).stringWidth(siteName);
		// Size is read once; every buffer and layout below depends on these two values.
		width = size().width;
		height = size().height;
	}

/*-----------------------------------------------------------------------------*/

	public void run() {

		// Setup runs only on the first start; later restarts reuse the buffers and go straight to
		// the loop.
		if (!initialized){

			loadText = getParameter("loadtext");
			if (loadText == null) {
				loadText = "";
			}
			loadBgColor = parseColor("loadbgcolor", new Color(0x000000));
			loadTextColor = parseColor("loadtextcolor", new Color(0xffffff));

			String s = getParameter("regkey");
			if (s != null) {
				regKey = s;
			}

			Graphics g = getGraphics();
			g.setColor(loadBgColor);
			g.fillRect(0, 0, width, height);
			g.setColor(loadTextColor);
			// Centres the loading text: x is half the width minus half the text width, and the
			// baseline sits 5 px below the middle.
			g.drawString(loadText, (width >> 1) - (getFontMetrics(defaultFont).stringWidth(loadText) >> 1), (height >> 1) + 5);

			// Needs creditsVerified from init and sets the flag checkSiteAndCredit later requires;
			// it also clears registered, so it must come before checkRegKey.
			checkAuthor();

			framePixels = new int[width * height];
			frameSource = new MemoryImageSource(width, height, framePixels, 0, width);

			offscreenImage = createImage(width, height);
			offscreenGraphics = offscreenImage.getGraphics();

			backBuffer = new int[width * height];

			// Pre-fills the background with the loading colour, which stays in place when no image
			// parameter is given.
			int rgb = 0xff000000 | loadBgColor.getRGB();

			for (int i = 0; i < width * height; i++) {
				backBuffer[i] = rgb;
			}

			loadBackground();

			// Must precede loadMenuItems, because item targets and status messages use registered.
			checkRegKey();

			// Uses offscreenGraphics for font metrics, so it must follow the offscreen image
			// creation above.
			loadMenuItems();

			readFlashParams();

			checkSiteAndCredit();

			allocBoltArrays();

			if (blackPixel == 0xff000000) {
				renderOk = 1;
			}

			initialized = true;

		}

		showStatus(startedStatus);

		System.gc();

		Graphics appletGraphics = getGraphics();


		lastFrameTime = System.currentTimeMillis();

		// Each pass builds a frame, draws it and waits out the rest of the frame time.
		while (thread != null) {

			if (renderOk == 1) {
				renderFrame();
			}

			paint(appletGraphics);
			throttle();

			if (gcCounter++ > 10) {
				System.gc();
				gcCounter = 0;
			}

		}

	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		if (thread != null) {
			thread.stop();
			thread = null;
		}
	}

	synchronized void throttle() {

		Thread.yield(); //break up hogging
		getToolkit().sync();

		// Aims at 10 ms per frame; if 4 ms passed since lastFrameTime it sleeps 6, and if the
		// frame overran it still sleeps 1 ms.
		long wait = (1000 / 100) - (System.currentTimeMillis() - lastFrameTime);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		} else {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}

		// The timestamp is taken after sleeping, so the next wait measures only rendering and
		// painting.
		lastFrameTime = System.currentTimeMillis();

	}

	/**
	 * Empty so AWT does not clear the applet before painting; all drawing comes from paint.
	 */
	public void update(Graphics g) {
	}

/*-----------------------------------------------------------------------------*/

	public synchronized void paint(Graphics g) {

		if (!initialized){
			return;
		}

		int halfWidth = width >> 1;
		int bannerY = 0;
		// Uses animFrame before it advances: frames 0-199 put the banner near the top (y=10),
		// 200-399 in the middle, 400-599 near the bottom.
		if (animFrame < 200) {
			bannerY = 10;
		} else {
			if (animFrame < 400) {
				bannerY = height >> 1;
			} else {
				bannerY = height - 10;
			}
		}

		// Advances on every paint call, including system repaints as well as the run loop.
		animFrame++;
		animFrame %= 600;

		if (renderOk == 0) {
			g.drawString("Error ...", 10, 10);
		} else {
			if (frameImage != null) {
				offscreenGraphics.drawImage(frameImage, 0, 0, this);
				drawMenu(offscreenGraphics);
			}
			if (mouseInside && !registered){
				offscreenGraphics.setColor(Color.white);
				offscreenGraphics.drawLine(halfWidth - 64, bannerY - 8, halfWidth + 64, bannerY - 8);
				offscreenGraphics.drawLine(halfWidth - 64, bannerY + 8, halfWidth + 64, bannerY + 8);
				offscreenGraphics.drawLine(halfWidth - 64, bannerY - 8, halfWidth - 64, bannerY + 8);
				offscreenGraphics.drawLine(halfWidth + 64, bannerY - 8, halfWidth + 64, bannerY + 8);
				offscreenGraphics.setColor(Color.blue);
				offscreenGraphics.fillRect(halfWidth - 63, bannerY - 7, 127, 15);
				offscreenGraphics.setFont(defaultFont);
				offscreenGraphics.setColor(Color.yellow);
				offscreenGraphics.drawString(siteName, halfWidth - (siteNameWidth >> 1), bannerY + 5);
				// Strict bounds, so the banner border itself does not count as over the site link.
				if (mouseX > halfWidth - 64 && mouseX < halfWidth + 64 && mouseY > bannerY - 8 && mouseY < bannerY + 8){
					overSite = true;
					showStatus(siteName);
				} else {
					overSite = false;
				}
			}
			g.drawImage(offscreenImage, 0, 0, this);
		}

	}

/*-----------------------------------------------------------------------------*/

	private final void haltWithWarning() {
		// Never returns; it keeps rewriting the status bar and blocks the calling thread.
		while (true) {
			showStatus(warningText);
		}
	}

/*-----------------------------------------------------------------------------*/


	public final boolean mouseEnter(Event evt, int x, int y) {
		// menuStatusMsgs exists only after setup, hence the initialized guard.
		if (initialized) { showStatus(menuStatusMsgs[hoverIndex]); }
		mouseInside = true;
		return true;
	}

	public final boolean mouseExit(Event evt, int x, int y) {
		mouseInside = false;
		showStatus("");
		return true;
	}

	public final boolean mouseMove(Event evt, int x, int y) {
		if (initialized) { showStatus(menuStatusMsgs[hoverIndex]); }
		mouseX = x;
		mouseY = y;
		mouseInside = true;
		return true;
	}

/*-----------------------------------------------------------------------------*/
/*-----------------------------------------------------------------------------*/

	void checkCredits() {

		String strCredits = null;

		strCredits = getParameter("credits");
		if (strCredits != null) {
			if (!strCredits.equals(expectedCredits)) {
				haltWithWarning();
			}
		} else {
			haltWithWarning();
		}

		creditsVerified = 1;

	}

	void checkAuthor() {

		creditsChecked = 1;
		for (int i = 0; i < 11; i++){
			// Compares the first 11 characters of the two strings position by position; any equal
			// pair halts, as does an unset creditsVerified.
			if ((authorEmail.charAt(i) == creditLine.charAt(i)) || (creditsVerified == 0)){
				haltWithWarning();
			}
		}
		// Clears registration so only the later checkRegKey can set it.
		registered = false;
	}

	void checkSiteAndCredit() {

		if (creditsVerified == 0 || creditsChecked == 0) {
			haltWithWarning();
		}
		// Any matching character among the first 17 positions halts.
		for (int i = 0; i < 17; i++) {
			if (authorEmail.charAt(i) == siteName.charAt(i)) {
				haltWithWarning();
			}
		}
		blackPixel = 0xff000000;

		// Fixed characters at set positions of creditLine must be present, or this halts.
		if (creditLine.charAt(1) != 'p' || creditLine.charAt(7) != 'b' || creditLine.charAt(21) != 'c' || creditLine.charAt(17) != 'c' || creditLine.charAt(12) != 'r' || creditLine.charAt(11) != 'a') {
			haltWithWarning();
		}

	}

/*-----------------------------------------------------------------------------*/

	int[] scaleImage(int[] dst, int dstW, int dstH, int[] src, int srcW, int srcH) {

		int x, y, j, k;
		double xs, ys;
		int iy;
		int targ = 0;

		// Nearest-neighbour scaling: with a 200-wide source and 100-wide target, xs is 2.0, so
		// target column 37 reads source column 74.
		xs = (double) srcW / (double) dstW;
		ys = (double) srcH / (double) dstH;

		for (y = 0; y < dstH; y++) {
			iy = (int) (y * ys);
			for (x = 0; x < dstW; x++) {
				j = iy * srcW;
				k = (int) (x * xs);
				// dst must hold dstW*dstH entries; it is filled in row order and returned.
				dst[targ++] = src[j + k];
			}
		}

		return dst;

	}

	boolean loadBackground() {

		String s = null;
		Image im = null;

		s = getParameter("image");
		// With no image parameter, backBuffer keeps its fill and the method returns true.
		if (s != null) {

			im = loadImage(s);
			if (im == null) {
				showStatus("Error loading image ");
				return false;
			} else {

				int imW = im.getWidth(this);
				int imH = im.getHeight(this);

				// An image of exactly the applet size is grabbed straight into backBuffer; any
				// other size goes through a temporary buffer and scaleImage.
				if (imW == width && imH == height) {
					if (!grabPixels(im, backBuffer, width, height)) {
						return false;
					}
				} else {

					int[] tempBuffer = new int[imW * imH];
					if (!grabPixels(im, tempBuffer, imW, imH)) {
						return false;
					}
					backBuffer = scaleImage(backBuffer, width, height, tempBuffer, imW, imH);

				}

				im.flush();
				im = null;
				System.gc();

			}

		}

		return true;

	}

	Image loadImage(String imageUrl) {

		Image im = null;

		showStatus("Loading Image ...");

		MediaTracker tracker = new MediaTracker(this);
		URL url = null;

		try {
			// Resolves the name against the page's document base, so relative paths work.
			url = new URL(getDocumentBase(), imageUrl);
		} catch (MalformedURLException e) {
			return null;
		}

		try {
			im = getImage(url);
			tracker.addImage(im, 1);
			// Waits until loading ends so width and height are known to the caller.
			tracker.waitForID(1);
		} catch (InterruptedException e) {
			return null;
		}

		if (tracker.isErrorID(1)) {
			im = null;
		}

		return im;

	}

	boolean grabPixels(Image im, int[] buf, int w, int h) {

		// Grabs a w-by-h area from the origin into buf, w pixels per row.
		PixelGrabber pg = new PixelGrabber(im, 0, 0, w, h, buf, 0, w);

		try {
			if (pg.grabPixels() != true) {
				showStatus("Image error");
				return false;
			}
		} catch (InterruptedException e) {
			showStatus("Image error");
			return false;
		}

		if ((pg.status() & ImageObserver.ABORT) != 0) {
			showStatus("Image error");
			return false;
		}

		return true;

	}

/*-----------------------------------------------------------------------------*/

	Color parseColor(String colorParam, Color defaultCol) {

		String strCol = null;
		Color parsedCol;

		strCol = getParameter(colorParam);
		// Accepts only exactly six hex digits: FF8000 gives Color(0xFF8000), while #FF8000 (seven
		// characters) falls back to the default.
		if (strCol != null && strCol.length() == 6) {
			try {
				parsedCol = new Color(Integer.parseInt(strCol, 16));
			} catch (NumberFormatException e) {
				parsedCol = defaultCol;
			}
		} else {
			parsedCol = defaultCol;
		}
		return parsedCol;

	}

/*-----------------------------------------------------------------------------*/

	void readFlashParams() {

		String strFlash = null;
		strFlash = getParameter("flashfreq");
		if (strFlash == null) {
			strFlash = "4";
		}
		try {
			flashFreq = Integer.valueOf(strFlash).intValue();
		} catch (NumberFormatException e) {
			flashFreq = 4;
		}
		// Clamps to 0..8; for example 12 becomes 8, giving flashThreshold 16, a 16% chance per
		// frame.
		flashFreq = (flashFreq >= 0)?((flashFreq <= 8)?flashFreq:8):0;
		flashThreshold = flashFreq << 1;
		strFlash = getParameter("lightningfreq");
		if (strFlash == null) {
			strFlash = "6";
		}
		try {
			lightningFreq = Integer.valueOf(strFlash).intValue();
		} catch (NumberFormatException e) {
			lightningFreq = 6;
		}
		lightningFreq = (lightningFreq >= 0)?((lightningFreq <= 8)?lightningFreq:8):0;
		lightningThreshold = lightningFreq << 1;

	}

	void allocBoltArrays() {

		boltA = new int[height];
		boltB = new int[height];
		boltC = new int[height];

	}

/*-----------------------------------------------------------------------------*/

	void renderFrame() {

		applyFlash();

		frameImage = createImage(frameSource);

	}

/*-----------------------------------------------------------------------------*/

	void applyFlash() {

		int brightness;
		// A random integer 0..99 below the threshold triggers a flash.
		if ((int) (Math.random() * 100) < flashThreshold) {

			brightness = (int) (Math.random() * 128);

			for (int i = 0; i < width * height; i++) {
				int r, g, b;

				r = (backBuffer[i] >> 16) & 0xff;
				// Moves each channel toward 255 by brightness/256; r=100 with brightness 64
				// becomes 100 + (155*64>>8) = 138.
				r += ((255 - r) * brightness) >> 8;

				g = (backBuffer[i] >> 8) & 0xff;
				g += ((255 - g) * brightness) >> 8;

				b = backBuffer[i] & 0xff;
				b += ((255 - b) * brightness) >> 8;

				framePixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}

		} else {

			// Without a flash the frame is an unchanged copy of the background.
			for (int i = 0; i < width * height; i++) {
				framePixels[i] = backBuffer[i];
			}

		}

		// Bolts are drawn after the flash, so they sit on top of the brightened or plain frame.
		if ((int) (Math.random() * 100) < lightningThreshold) {

			generateBolts();
			drawBoltPixels();

		}

	}

	void drawBoltPixels() {

		// Row 0 is skipped; each bolt column between 2 and width-3 gets a 5-pixel streak: outer
		// blue, inner brighter blue, white centre. Values of -1 fall outside that range and draw
		// nothing.
		for (int i = 1; i < height; i++) {
			if (boltA[i] >= 2 && boltA[i] < width - 2) {
				framePixels[i * width + boltA[i] - 2] = 0xff000080;
				framePixels[i * width + boltA[i] + 2] = 0xff000080;
				framePixels[i * width + boltA[i] - 1] = 0xff0000f0;
				framePixels[i * width + boltA[i] + 1] = 0xff0000f0;
				framePixels[i * width + boltA[i]] = 0xffffffff;
			}
			if (boltB[i] >= 2 && boltB[i] < width - 2) {
				framePixels[i * width + boltB[i] - 2] = 0xff000080;
				framePixels[i * width + boltB[i] + 2] = 0xff000080;
				framePixels[i * width + boltB[i] - 1] = 0xff0000f0;
				framePixels[i * width + boltB[i] + 1] = 0xff0000f0;
				framePixels[i * width + boltB[i]] = 0xffffffff;
			}
			if (boltC[i] >= 2 && boltC[i] < width - 2) {
				framePixels[i * width + boltC[i] - 2] = 0xff000080;
				framePixels[i * width + boltC[i] + 2] = 0xff000080;
				framePixels[i * width + boltC[i] - 1] = 0xff0000f0;
				framePixels[i * width + boltC[i] + 1] = 0xff0000f0;
				framePixels[i * width + boltC[i]] = 0xffffffff;
			}
		}

	}

	void generateBolts() {

		int i, branchStartB, branchStartC, branchEndB, branchEndC;

		boltA[0] = (int) (Math.random() * width);
		boltB[0] = boltA[0];
		boltC[0] = boltA[0];

		// Truncation toward zero puts each branch start in 1..height-1, so the branch loops' index
		// i-2 never goes below 0.
		branchStartB = (int) ((Math.random() * height) - 2) + 2;
		branchStartC = (int) ((Math.random() * height) - 2) + 2;

		// Each branch lasts 1 to about half the height rows; height 100 with start 30 and offset
		// 29 ends at 60, leaving rows 30-59.
		branchEndB = branchStartB + (int) (0.5 * Math.random() * height) + 1;
		branchEndC = branchStartC + (int) (0.5 * Math.random() * height) + 1;

		for (i = 1; i < height; i++) {
			// The main bolt is a random walk, one column left or right per row.
			boltA[i] = boltA[i - 1] + ((Math.random() <= 0.5)?(-1):(1));
			boltB[i] = -1;
			boltC[i] = -1;
		}

		boltB[branchStartB] = boltA[branchStartB];
		for (i = branchStartB + 1; i < height; i++) {
			// If the previous step moved left, the branch steps 0 or -1; otherwise it steps 0 or
			// +1.
			if (boltB[i - 2] > boltB[i - 1]) {
				boltB[i] = boltB[i - 1] + ((Math.random() <= 0.5)?(0):(-1));
			} else {
				boltB[i] = boltB[i - 1] + ((Math.random() <= 0.5)?(1):(0));
			}
		}

		boltC[branchStartC] = boltA[branchStartC];
		for (i = branchStartC + 1; i < height; i++) {
			if (boltC[i - 2] > boltC[i - 1]) {
				boltC[i] = boltC[i - 1] + ((Math.random() <= 0.5)?(0):(-1));
			} else {
				boltC[i] = boltC[i - 1] + ((Math.random() <= 0.5)?(1):(0));
			}
		}

		for (i = branchEndB; i < height; i++) {
			boltB[i] = -1;
		}

		for (i = branchEndC; i < height; i++) {
			boltC[i] = -1;
		}

	}

/*-----------------------------------------------------------------------------*/

	void checkRegKey() {

		String host = null;
		host = getDocumentBase().getHost();

		int keylen, fullkeylen, i, keyGenA, keyGenB;

		// Keys of 9 characters or fewer, or pages with an empty host, leave registered false.
		if (host.length() > 0) {
			if (regKey.length() > 9) {
				// keylen counts the characters between the leading one and the trailing eight.
				keylen = regKey.length() - 9;
				fullkeylen = keylen + 9;
				keyPart = new byte[keylen];
				regKey.getBytes(1, keylen + 1, keyPart, 0);
				keyFull = new byte[fullkeylen];
				regKey.getBytes(0, fullkeylen, keyFull, 0);
				// The shift starts at keylen%7 and grows by keylen%3 (mod 7) per character; with
				// keylen 10, the first shift is 3, so '8' wraps to '1' and 'y' wraps to 'b'.
				keyGenA = keylen % 7;
				keyGenB = keylen % 3;
				for (i = 0; i < keylen; i++) { //encrypt
					byte keyVal = keyPart[i];
					int keyVal2 = keyVal + keyGenA;
					// Digits rotate mod 10 and letters mod 26 within their own case; '*' becomes
					// '-' and '-' becomes '.'; other characters stay as they are.
					if (keyVal >= '0' && keyVal <= '9') { //numbers
						if (keyVal2 <= '9') {
							keyPart[i] = (byte) keyVal2;
						} else {
							keyPart[i] = (byte) (keyVal2 - 10);
						}
					} else {
						if (keyVal >= 'A' && keyVal <= 'Z') {
							if (keyVal2 <= 'Z') {
								keyPart[i] = (byte) keyVal2; //uppercase
							} else {
								keyPart[i] = (byte) (keyVal2 - 26);
							}
						} else {
							if (keyVal >= 'a' && keyVal <= 'z') { //lowercase
								if (keyVal2 <= 'z') {
									keyPart[i] = (byte) keyVal2;
								} else {
									keyPart[i] = (byte) (keyVal2 - 26);
								}
							} else {
								if (keyVal == '*') { //'*'
									keyPart[i] = (byte) '-';
								} else {
									if (keyVal == '-') { //'-'
										keyPart[i] = (byte) '.';
									}
								}
							}
						}
					}
					keyGenA = (keyGenA + keyGenB) % 7;
				}
				keyGenA = keylen % 7;
				keyGenB = keylen % 3;
				// Applies the inverse shifts to the encoded bytes and writes the result into
				// keyFull positions 1..keylen, leaving keyPart encoded.
				for (i = 0; i < keylen; i++) { //decrypt
					byte fullVal = keyPart[i];
					int fullVal2 = fullVal - keyGenA;
					if (fullVal >= '0' && fullVal <= '9') { //numbers
						if (fullVal2 >= '0') {
							keyFull[i + 1] = (byte) fullVal2; //put into keyFull
						} else {
							keyFull[i + 1] = (byte) (fullVal2 + 10);
						}
					} else {
						if (fullVal >= 'A' && fullVal <= 'Z') {
							if (fullVal2 >= 'A') {
								keyFull[i + 1] = (byte) fullVal2; //uppercase
							} else {
								keyFull[i + 1] = (byte) (fullVal2 + 26);
							}
						} else {
							if (fullVal >= 'a' && fullVal <= 'z') { //lowercase
								if (fullVal2 >= 'a') {
									keyFull[i + 1] = (byte) fullVal2;
								} else {
									keyFull[i + 1] = (byte) (fullVal2 + 26);
								}
							} else {
								if (fullVal == '-') { //'-'
									keyFull[i + 1] = (byte) '*';
								} else {
									if (fullVal == '.') { //'.'
										keyFull[i + 1] = (byte) '-';
									}
								}
							}
						}
					}
					keyGenA = (keyGenA + keyGenB) % 7;
				}
				byte[] keyFinal;
				// A second host candidate drops the first four encoded characters.
				if (keylen > 4) { //skip the first four characters
					keyFinal = new byte[keylen - 4];
					for (i = 0; i < keylen - 4; i++) {
						keyFinal[i] = keyPart[i + 4];
					}
				} else {
					keyFinal = new byte[1];
				}
				// The first character and the trailing eight must match set characters of the key
				// and values from the final shift amounts.
				if ((keyFull[0] == keyFull[keylen >> 1]) && (keyFull[1 + keylen] == keyFull[1]) && (keyFull[1 + keylen + 1] == keyFull[keylen >> 1]) && (keyFull[1 + keylen + 2] == (byte) ('a' + keyGenA)) && (keyFull[1 + keylen + 3] == (byte) '-') && (keyFull[1 + keylen + 4] == (byte) ('z' - keyGenB)) && (keyFull[1 + keylen + 5] == (byte) ('n' + keyGenA)) && (keyFull[1 + keylen + 6] == keyFull[1]) && (keyFull[1 + keylen + 7] == keyFull[keylen])) {
					// The page host must equal the encoded part, whole or without its first four
					// characters, ignoring case.
					if (host.equalsIgnoreCase(new String(keyPart, 0)) || host.equalsIgnoreCase(new String(keyFinal, 0))) {
						registered = true;
					}
				}
			}
		}
		try {
			// Banner link target, built whether or not the key matched.
			siteUrl = new URL("http://" + siteName);
		} catch (MalformedURLException e) {
			siteUrl = null;
	}

	}

/*-----------------------------------------------------------------------------*/

	public final boolean mouseDown(Event evt, int x, int y) {

		// Unregistered pages send clicks on the banner to siteUrl; other clicks open the hovered
		// item's link.
		if (!registered && overSite) {
			getAppletContext().showDocument(siteUrl, "_blank");
		} else {
			if (initialized && menuUrls[hoverIndex] != null) {
				// The item's own target is used only when registered; otherwise a new window.
				if (registered && menuTargets[hoverIndex] != null) {
					getAppletContext().showDocument(menuUrls[hoverIndex], menuTargets[hoverIndex]);
				} else {
					getAppletContext().showDocument(menuUrls[hoverIndex], "_blank");
				}
			}
		}
		return true;

	}

/*-----------------------------------------------------------------------------*/

	void loadMenuItems(){

		String s;
		int i = 0;

		// Stops at the first missing textN; text1..text3 ends the loop at i=4, giving 3 items, and
		// a gap cuts off all later entries.
		do {
			i++;
		} while (getParameter("text" + i) != null);
		if (i - 1 == 0 || (i - 1) == 1) {
			// With zero or one text parameter, the menu still gets two items, filling the missing
			// labels with placeholders.
			menuCount = 2; //must be 2 at least
		} else {
			if (i - 1 > 1) {
				menuCount = i - 1;
			}
		}
		menuTexts = new String[menuCount];
		menuUrls = new URL[menuCount];
		menuTargets = new String[menuCount];
		menuStatusMsgs = new String[menuCount];
		for (i = 0; i < menuCount; i++) {
			menuTexts[i] = getParameter("text" + String.valueOf(i + 1));
			if (menuTexts[i] == null) {
				menuTexts[i] = new String("Text" + String.valueOf(i + 1));
			}
			if (menuTexts[i].length() > maxTextLen) {
				maxTextLen = menuTexts[i].length();
			}
			s = getParameter("link" + String.valueOf(i + 1));
			try {
				menuUrls[i] = (s != null)?new URL("http://" + s):null;
			} catch (MalformedURLException e) {
				menuUrls[i] = null;
			}
			s = getParameter("regtarget" + String.valueOf(i + 1));
			if (s != null && registered) {
				menuTargets[i] = s;
			} else {
				menuTargets[i] = "_blank";
			}
			s = getParameter("regstatusmsg" + String.valueOf(i + 1));
			if (s != null && registered) {
				menuStatusMsgs[i] = s;
			} else {
				menuStatusMsgs[i] = creditLine;
			}
		}

		s = getParameter("menudir");
		if (s == null) {
			menuHorizontal = 0;
		} else {
			// Any value other than "vertical" selects the horizontal layout.
			if (s.equalsIgnoreCase("vertical")) {
				menuHorizontal = 0;
			} else {
				menuHorizontal = 1;
			}
		}
		s = getParameter("textshadow");
		if (s == null) {
			textShadow = false;
		} else {
			if (s.equalsIgnoreCase("yes")) {
				textShadow = true;
			} else {
				textShadow = false;
			}
		}
		selColor = parseColor("seltextcol", new Color(0xff0000)); //red
		unselColor = parseColor("unseltextcol", new Color(0xffff00)); //yellow
		String fontName = getParameter("textfont");
		if (fontName == null) {
			fontName = "Helvetica";
		}
		String fontStyle = getParameter("TextStyle");
		int fStyle = Font.PLAIN;
		if (fontStyle == null) {
			fStyle = Font.PLAIN;
		} else {
			if (fontStyle.equalsIgnoreCase("PLAIN")) {
				fStyle = Font.PLAIN;
			} else {
				if (fontStyle.equalsIgnoreCase("BOLD")) {
					fStyle = Font.BOLD;
				} else {
					if (fontStyle.equalsIgnoreCase("ITALIC")) {
						fStyle = Font.ITALIC;
					} else {
						// An unknown style string keeps PLAIN.
						if (fontStyle.equalsIgnoreCase("BOLD ITALIC")) {
							fStyle = Font.BOLD + Font.ITALIC;
						}
					}
				}
			}
		}
		int maxFontHeight;
		if (menuHorizontal == 0) {
			// Vertical sizing takes the smaller limit: width 200, height 120, an 8-character label
			// and 3 items give min(200/10*2, 120/6) = 20.
			maxFontHeight = (width / (maxTextLen + 2)) * 2;
			int rowFontHeight = height / (menuCount << 1);
			if (rowFontHeight < maxFontHeight) { maxFontHeight = rowFontHeight; }
		} else {
			// Horizontal sizing uses each column's width; with the same numbers: 200/3 = 66, 66/9
			// = 7, times 2 gives 14.
			maxFontHeight = ((width / menuCount) / (maxTextLen + 1)) * 2;
		}
		menuFont = new Font(fontName, fStyle, maxFontHeight);
		menuMetrics = offscreenGraphics.getFontMetrics(menuFont);

	}

/*-----------------------------------------------------------------------------*/

	void drawMenu(Graphics g){

		for (int i = 0; i < menuCount; i++) {
			itemWidth = menuMetrics.stringWidth(menuTexts[i]);
			itemHeight = menuMetrics.getHeight();
			// Places the baseline at about five eighths of the text height below the item's top
			// offset.
			int menuPos = (itemHeight >> 1) + (itemHeight >> 3);
			g.setFont(menuFont);
			if (menuHorizontal == 0) {
				// The shadow is drawn first, 1 px right and down, so the coloured text covers it.
				if (textShadow) {
					g.setColor(Color.black);
					g.drawString(menuTexts[i], (width >> 1) - (itemWidth >> 1) + 1, (height / menuCount >> 2) + (height / menuCount) * i + menuPos + 1);
				}
				// Each item owns a band height/menuCount tall; the last band extends to the
				// applet's height to absorb the division remainder.
				int nextY = (height / menuCount) * ((i + 1) % menuCount);
				if (i == menuCount - 1){
					nextY = height;
				}
				int currY = (height / menuCount) * i;
				if (mouseInside && (mouseY >= currY) && (mouseY < nextY)) {
					// hoverIndex is set while painting, so clicks and status text follow the last
					// frame drawn.
					hoverIndex = i;
					g.setColor(selColor);
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else {
					g.setColor(unselColor);
				}
				g.drawString(menuTexts[i], (width >> 1) - (itemWidth >> 1), (height / menuCount >> 2) + (height / menuCount) * i + menuPos);
			} else {
				if (textShadow) {
					g.setColor(Color.black);
					g.drawString(menuTexts[i],(width / menuCount) * i + ((width / menuCount) >> 1) - (itemWidth >> 1) + 1, (height >> 1) + (menuPos >> 1) + 1);
				}
				// Horizontal layout splits the width into equal columns the same way, the last one
				// reaching the right edge.
				int nextX = (width / menuCount) * ((i + 1) % menuCount);
				if (i == menuCount - 1){
					nextX = width;
				}
				int currX = (width / menuCount) * i;
				if (mouseInside && (mouseX >= currX) && (mouseX < nextX)) {
					hoverIndex = i;
					g.setColor(selColor);
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else {
					g.setColor(unselColor);
				}
				g.drawString(menuTexts[i], (width / menuCount) * i + ((width / menuCount) >> 1) - (itemWidth >> 1), (height >> 1) + (menuPos >> 1));
			}
		}

	}

/*-----------------------------------------------------------------------------*/

}
