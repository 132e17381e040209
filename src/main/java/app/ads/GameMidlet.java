/*
 * Runs the application as a MIDlet. It drives a game loop, a table of string properties, screens
 * ("views") described in views.xml, the soft-key bar, images, sound and record-store storage.
 * startApp builds a full-screen canvas, and startThread starts run on its own thread. run shows
 * the loading images, calls initSystemProps to load properties, saved settings and the view list,
 * then loops: it ticks the current view, activates a pending view under drawLock, repaints, starts
 * queued music and sleeps out the frame time. Key events enter handleKey, which resumes from
 * pause, forwards keys to the view or queues a view switch; paintView turns a queued switch into a
 * pending one after drawing. All state is static except the canvas, thread and view data, so code
 * anywhere can read labels, properties and caches.
 */
package app.ads;

import app.resources.CacheLoader;
import app.resources.DataRegistry;
import app.resources.DesignPanel;
import app.resources.UpdateView;
import app.game.core.sound.SoundPlayer;
import lib.xml.XmlNode;
import lib.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameMidlet extends MIDlet implements Runnable {
	public static String appId = "ovi_Gangster";
	public static String buildName = "Nokia5800";
	public static int unusedCounter = 0;
	public static int softKeyHeight = 40;
	public static int screenWidth = 360;
	public static int screenHeight = 640;
	/**
	 * Raw key codes for the soft keys; handleKey compares them with incoming codes and never
	 * passes them to getGameAction.
	 */
	public static int leftSoftKey = -6;
	public static int rightSoftKey = -7;
	public static int initialState = 0;
	public static boolean debugMode = false;
	/**
	 * Height left for a view above the soft-key bar, 640 - 40 = 600 by default; loadViewsConfig
	 * recomputes it when views.xml sets sk-height.
	 */
	public static int viewHeight = screenHeight - softKeyHeight;
	/**
	 * Number keys mapped straight to game actions in handleKey before the canvas mapping is tried.
	 */
	private static int keyUp = Canvas.KEY_NUM2;
	private static int keyDown = Canvas.KEY_NUM8;
	private static int keyRight = Canvas.KEY_NUM6;
	private static int keyLeft = Canvas.KEY_NUM4;
	private static int keyFire = Canvas.KEY_NUM5;
	/**
	 * Frame delay in milliseconds for views whose fps attribute is "high", against
	 * defaultFrameDelay of 100 for all others.
	 */
	private static int highFpsDelay = 50;
	public static int defaultFrameDelay = 100;
	private static boolean flagUnused = false;
	/**
	 * Activating this view id ends the application instead of showing a view.
	 */
	public static int exitViewId = -1;
	/**
	 * Marker for "nothing": no pending view, no queued argument, no soft-key target view.
	 */
	public static int noValue = -1000;
	protected Object monitor;
	/**
	 * Held by the game thread around each view tick and each view activation, so the two never
	 * overlap.
	 */
	protected Object drawLock;
	private int frameDelayMs = defaultFrameDelay;
	private long frameDuration = 0L;
	private long frameStart = 0L;
	protected static boolean loaded = false;
	protected static boolean viewReady = false;
	protected static boolean paused = false;
	protected static boolean initializing = true;
	private static boolean pauseSuppressed = false;
	public static GameMidlet instance = null;
	private static Hashtable properties = new Hashtable();
	protected static Random random;
	private static boolean firstRun = false;
	private static boolean blinkOn;
	private static long nextBlinkTime;
	private static int blinkPeriod = 500;
	/**
	 * View id that run activates on its next pass; setPendingView writes it and run resets it to
	 * noValue.
	 */
	protected static int pendingViewId = noValue;
	private static int currentViewId;
	/**
	 * Two-step switch: queueViewSwitch sets these, paintView passes pendingViewArg to
	 * setPendingView after the view has drawn, and run activates it.
	 */
	private static boolean viewChangePending = false;
	private static int pendingViewArg = noValue;
	private static boolean fullscreenView = false;
	private static Image bgImage = null;
	private static Image arrowLeftImage = null;
	private static Image arrowRightImage = null;
	private static Image arrowUpImage = null;
	private static Image arrowDownImage = null;
	protected static Image loadingBg = null;
	protected static Image loadingImage = null;
	private static int leftMargin = 0;
	private static int rightMargin = 0;
	private static int softKeyAction = 0;
	protected static boolean leftLabelHidden = false;
	protected static String leftLabel = "";
	protected static String rightLabel = "";
	private static String savedLeftLabel = "";
	private static String savedRightLabel = "";
	private static boolean savedLabelHidden;
	protected static Font font = null;
	private static boolean labelShadow = true;
	private static int fontColor = 16777215;
	private static int bgColor = 0;
	/**
	 * Views that a soft-key press switches to, noValue when the key has no target; activateView
	 * resets them and fills them from sk1-view and sk2-view.
	 */
	private static int leftSoftKeyView;
	private static int rightSoftKeyView;
	protected static boolean viewNeedsUpdate = false;
	private static String pendingSoundPath = null;
	private static boolean pendingSoundLoop;
	/**
	 * Four parallel stacks with one entry per pushClip; index i of each vector describes the same
	 * clip rectangle.
	 */
	static Vector clipXStack = new Vector();
	static Vector clipYStack = new Vector();
	static Vector clipWidthStack = new Vector();
	static Vector clipHeightStack = new Vector();
	private GameCanvas canvas;
	private Thread gameThread;
	protected AdWidget currentView = null;
	/**
	 * View elements from views.xml indexed by their number attribute; ids with no element stay
	 * null.
	 */
	private XmlNode[] views = (XmlNode[]) null;
	private String defaultViewClass = "";
	private String lastViewClass = "";
	private int startViewId = 0;
	/**
	 * Images tied to the current view, cleared on each activation; resourceImageCache below is
	 * never cleared here.
	 */
	private static Hashtable imageCache = new Hashtable();
	private static Hashtable resourceImageCache = new Hashtable();
	private static String currentMusic = null;

	public final Canvas getCanvas() {
		return this.canvas;
	}

	public static boolean isFirstRun() {
		return firstRun;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static boolean isSoundOn() {
		// True only when sys.sound holds exactly "on".
		return getProperty("sys.sound").compareTo("on") == 0;
	}

	/**
	 * The canvas is built on the first start only, so a resume after pauseApp keeps the same
	 * canvas and game state; the game thread is started through startThread, not here.
	 */
	public final void startApp() {
		instance = this;
		if (canvas == null) {
			canvas = new GameCanvas(this);
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	/**
	 * Marks the game as paused only once loading is done and pausing is not suppressed; run then
	 * shows the pause state.
	 */
	public final void pauseApp() {
		updatePause();
	}

	/**
	 * Clearing gameThread makes the loop condition in run false, so the loop ends on its next
	 * check.
	 */
	public final void destroyApp(boolean unconditional) {
		gameThread = null;
		notifyDestroyed();
	}

	/**
	 * Hands a tel: URI to the platform; false only when the platform reports it cannot handle it.
	 */
	public static boolean callPhone(String n) {
		try {
			instance.platformRequest(new StringBuffer().append("tel:").append(n).toString());
			return true;
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean openUrl(String url) {
		try {
			instance.platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean sendSms(String recipient, String body) {
		try {
			MessageConnection connection = (MessageConnection) Connector
					.open(new StringBuffer().append("sms://").append(recipient).toString());
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(body);
			connection.send(message);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reads a MIDlet attribute; null until startApp has set instance.
	 */
	private static String readAppProperty(String key) {
		if (instance != null) {
			return instance.getAppProperty(key);
		}
		return null;
	}

	public static String getLeftLabel() {
		if (leftLabel == null) {
			return "";
		}
		return leftLabel;
	}

	public static String getRightLabel() {
		if (rightLabel == null) {
			return "";
		}
		return rightLabel;
	}

	public static int getSoftKeyAction() {
		return softKeyAction;
	}

	public static void setSoftKeyAction(int sk_action) {
		softKeyAction = sk_action;
	}

	/**
	 * Tokens starting with $ are replaced by the matching sys.str.* property, such as "$back" by
	 * sys.str.back; any other string is shown as given. hidden keeps the label but stops
	 * drawSoftKeys from drawing it.
	 */
	public static void setLeftLabel(String str, boolean hidden) {
		leftLabelHidden = hidden;
		leftLabel = str;
		if (str.compareTo("$select") == 0)
			leftLabel = getProperty("sys.str.select");
		if (str.compareTo("$menu") == 0)
			leftLabel = getProperty("sys.str.menu");
		if (str.compareTo("$back") == 0)
			leftLabel = getProperty("sys.str.back");
		if (str.compareTo("$continue") == 0)
			leftLabel = getProperty("sys.str.continue");
		if (str.compareTo("$cancel") == 0)
			leftLabel = getProperty("sys.str.cancel");
		if (str.compareTo("$next") == 0)
			leftLabel = getProperty("sys.str.next");
		if (str.compareTo("$change") == 0)
			leftLabel = getProperty("sys.str.change");
		if (str.compareTo("$exit") == 0)
			leftLabel = getProperty("sys.str.exit");
		if (str.compareTo("$yes") == 0)
			leftLabel = getProperty("sys.str.yes");
		if (str.compareTo("$no") == 0)
			leftLabel = getProperty("sys.str.no");
		if (str.compareTo("$options") == 0)
			leftLabel = getProperty("sys.str.options");
	}

	/**
	 * Same token replacement as setLeftLabel, for the right label, which has no hidden flag.
	 */
	public static void setRightLabel(String str) {
		rightLabel = str;
		if (str.compareTo("$select") == 0)
			rightLabel = getProperty("sys.str.select");
		if (str.compareTo("$menu") == 0)
			rightLabel = getProperty("sys.str.menu");
		if (str.compareTo("$back") == 0)
			rightLabel = getProperty("sys.str.back");
		if (str.compareTo("$continue") == 0)
			rightLabel = getProperty("sys.str.continue");
		if (str.compareTo("$cancel") == 0)
			rightLabel = getProperty("sys.str.cancel");
		if (str.compareTo("$next") == 0)
			rightLabel = getProperty("sys.str.next");
		if (str.compareTo("$change") == 0)
			rightLabel = getProperty("sys.str.change");
		if (str.compareTo("$exit") == 0)
			rightLabel = getProperty("sys.str.exit");
		if (str.compareTo("$yes") == 0)
			rightLabel = getProperty("sys.str.yes");
		if (str.compareTo("$no") == 0)
			rightLabel = getProperty("sys.str.no");
		if (str.compareTo("$options") == 0)
			rightLabel = getProperty("sys.str.options");
	}

	public static int getLeftSoftKeyView() {
		return leftSoftKeyView;
	}

	public static int getRightSoftKeyView() {
		return rightSoftKeyView;
	}

	public static void setLeftSoftKeyView(int view) {
		leftSoftKeyView = view;
	}

	public static void setRightSoftKeyView(int view) {
		rightSoftKeyView = view;
	}

	public static void setPauseSuppressed(boolean value) {
		pauseSuppressed = value;
	}

	/**
	 * Requests before loading has finished are ignored, so the loading sequence is never paused.
	 */
	private static void updatePause() {
		if (loaded && !pauseSuppressed) {
			paused = true;
		}
	}

	/**
	 * Game thread body: loading, initialization, then the frame loop until destroyApp clears
	 * gameThread.
	 */
	public final void run() {
		Thread thisThread = Thread.currentThread();
		try {
			instance = this;
			try {
				// Loading background from the jar; a missing file leaves it null.
				loadingBg = Image.createImage("/pharo_loading_bg.png");
			} catch (Exception e) {
				loadingBg = null;
			}
			try {
				// A loading image saved in record 1 of the "pharo_loading_img" store takes
				// precedence over the one in the jar.
				byte[] imageBytes = readRecord("pharo_loading_img", 1);
				Image image;
				if (imageBytes != null) {
					image = decodeImage("pharo_loading_img", imageBytes, false);
				} else {
					image = Image.createImage("/pharo_loading_img.png");
				}
				// With no background the loading image takes its place; otherwise it is drawn on
				// top as loadingImage.
				if (loadingBg == null) {
					loadingBg = image;
				} else {
					loadingImage = image;
				}
			} catch (Exception e) {
				loadingImage = null;
			}
			// Repaint now so the loading screen is visible during the slow initialization below.
			canvas.flushRepaint();
			// Drops images decoded as non-resource, which includes a loading image read from the
			// record store.
			imageCache.clear();
			System.gc();
			Thread.yield();
			// Ends with setPendingView(startViewId), so pendingViewId is set when the check below
			// runs.
			initSystemProps();
			loaded = true;
			// The start view is activated once here, before the loop, so the first frame already
			// has a view.
			if (pendingViewId != noValue) {
				currentViewId = pendingViewId;
				pendingViewId = noValue;
				synchronized (drawLock) {
					activateView(currentViewId, noValue);
				}
			}
			// Loading images are released once a view exists.
			loadingBg = null;
			loadingImage = null;
			initializing = false;
			while (thisThread == gameThread) {
				// Pause branch: the current labels are saved, only the continue label is shown,
				// music stops, and the thread waits here until handleKey clears paused.
				if (paused) {
					savedLeftLabel = leftLabel;
					savedRightLabel = rightLabel;
					savedLabelHidden = leftLabelHidden;
					leftLabel = "";
					rightLabel = "";
					setLeftLabel("$continue", false);
					SoundPlayer.stop();
					while (paused) {
						canvas.flushRepaint();
						try {
							Thread.sleep(defaultFrameDelay);
						} catch (InterruptedException e) {
						}
						// The blink flag still toggles every blinkPeriod (500 ms) while paused, so
						// blinking elements on the pause screen keep flashing.
						if (nextBlinkTime < System.currentTimeMillis()) {
							nextBlinkTime = System.currentTimeMillis() + blinkPeriod;
							blinkOn = !blinkOn;
						}
					}
					// Labels come back as saved, and playPendingSound queues the view's music
					// again if sound is on.
					leftLabel = savedLeftLabel;
					rightLabel = savedRightLabel;
					leftLabelHidden = savedLabelHidden;
					playPendingSound();
				} else {
					frameStart = System.currentTimeMillis();
					synchronized (drawLock) {
						// The tick is skipped while viewNeedsUpdate is set, but painting and view
						// switching below still run.
						if (!viewNeedsUpdate && currentView != null) {
							currentView.tick();
						}
					}
					if (nextBlinkTime < System.currentTimeMillis()) {
						nextBlinkTime = System.currentTimeMillis() + blinkPeriod;
						blinkOn = !blinkOn;
					}
					// A pending switch first repaints the old view, then activates the new one
					// with the old id as previousId.
					if (pendingViewId != noValue) {
						int previousId = currentViewId;
						if (Display.getDisplay(this).getCurrent() == canvas) {
							canvas.flushRepaint();
						}
						currentViewId = pendingViewId;
						pendingViewId = noValue;
						synchronized (drawLock) {
							activateView(currentViewId, previousId);
						}
						initializing = false;
					}
					// Repaints only while the canvas is the displayed screen, so another screen on
					// the display is not painted over.
					if (Display.getDisplay(this).getCurrent() == canvas) {
						canvas.flushRepaint();
					}
					// Music queued by playPendingSound starts here, on the game thread, after the
					// frame has been drawn.
					if (pendingSoundPath != null) {
						SoundPlayer.play(pendingSoundPath, pendingSoundLoop);
						pendingSoundPath = null;
					}
					// Sleeps out the rest of the frame. Example: frameDelayMs 100 and a 30 ms
					// frame give a 70 ms sleep. While a switch is queued the default delay applies
					// even to high-fps views.
					frameDuration = System.currentTimeMillis() - frameStart;
					if (viewChangePending) {
						if (frameDuration < defaultFrameDelay) {
							try {
								Thread.sleep(defaultFrameDelay - frameDuration);
							} catch (InterruptedException e) {
							}
						}
					} else if (frameDuration < frameDelayMs) {
						try {
							Thread.sleep(frameDelayMs - frameDuration);
						} catch (InterruptedException e) {
						}
					}
				}
			}
			// exitApp stops sound and calls destroyApp, which notifies the platform that the
			// MIDlet is done.
			exitApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isViewChangePending() {
		return viewChangePending;
	}

	public static void exitApp() {
		SoundPlayer.stop();
		instance.destroyApp(false);
	}

	/**
	 * The remainder of nextInt can be negative, so its sign is flipped. Example: nextInt -12345
	 * with max 100 gives -45, returned as 45; results lie in 0..max-1. max must be positive, since
	 * a zero divisor throws ArithmeticException.
	 */
	public static int randomInt(int max) {
		int r = random.nextInt() % max;
		if (r < 0) {
			r = -r;
		}
		return r;
	}

	public static boolean isBlinkOn() {
		return blinkOn;
	}

	public static int getCurrentViewId() {
		return currentViewId;
	}

	/**
	 * Sets the pending view at once, so the next pass of run activates it.
	 */
	public static void requestViewChange(int viewId, boolean immediate) {
		setPendingView(viewId);
	}

	/**
	 * Deferred switch: nothing changes until paintView has drawn the current view once more.
	 */
	public static void queueViewSwitch(int viewId) {
		viewChangePending = true;
		pendingViewArg = viewId;
	}

	/**
	 * initializing stays true until run has activated the view, and any queued argument is
	 * cleared.
	 */
	protected static void setPendingView(int viewId) {
		initializing = true;
		pendingViewId = viewId;
		pendingViewArg = noValue;
	}

	/**
	 * Box centred horizontally with its top 3 px above the screen centre. Example: text width 80
	 * gives a box 90 wide starting at x = 180 - 45 = 135. Needs font set, which loadViewsConfig
	 * does.
	 */
	protected static void drawLoadingText(Graphics g) {
		String loadingText = getProperty("sys.str.loading");
		if (loadingText != null && loadingText.length() > 0) {
			int w = font.stringWidth(loadingText) + 10;
			int h = font.getHeight() + 6;
			g.setColor(0);
			g.fillRect((screenWidth >> 1) - (w >> 1), (screenHeight >> 1) - 3, w, h);
			g.setColor(255, 255, 255);
			g.drawRect((screenWidth >> 1) - (w >> 1) + 1, (screenHeight >> 1) - 2, w - 3, h - 3);
			g.setFont(font);
			g.drawString(loadingText, screenWidth >> 1, (screenHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * The queued switch is applied after the paint, so the view that queued it is drawn one last
	 * time.
	 */
	protected final void paintView(Graphics g) {
		if (currentView != null) {
			currentView.paint(g);
			if (viewChangePending) {
				setPendingView(pendingViewArg);
				viewChangePending = false;
			}
		}
	}

	public static String getAttribute(XmlNode element, String name) {
		try {
			String s = (String) element.attributes.get(name);
			if (s == null) {
				return s;
			}
			return expandAttributes(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Text of the first child node with @@ expansion; an element without children throws inside
	 * and gives null.
	 */
	public static String getText(XmlNode element) {
		try {
			String s = ((XmlNode) element.children.get(0)).text;
			if (s == null) {
				return s;
			}
			return expandAttributes(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static Font getFont(String fontName) {
		if (fontName == null) {
			fontName = "";
		}
		return buildFont(fontName);
	}

	/**
	 * Only the start of the name counts: "$bold" and "$sk" give bold small, "$header" gives bold
	 * medium, and any other name gives plain small; the face is always proportional.
	 */
	private static Font buildFont(String lowerName) {
		int face = Font.FACE_PROPORTIONAL;
		int style = 0;
		int size = Font.SIZE_SMALL;
		if (lowerName.indexOf("$bold") == 0) {
			style |= Font.STYLE_BOLD;
		}
		if (lowerName.indexOf("$sk") == 0) {
			style |= Font.STYLE_BOLD;
		}
		if (lowerName.indexOf("$header") == 0) {
			style |= Font.STYLE_BOLD;
			size = Font.SIZE_MEDIUM;
		}
		return Font.getFont(face, style, size);
	}

	/**
	 * Without the image, draws a 5-column triangle 7 px tall with its tip at x pointing left,
	 * centred on y.
	 */
	public static void drawLeftArrow(Graphics g, int x, int y, int anchor) {
		if (arrowLeftImage != null) {
			g.drawImage(arrowLeftImage, x, y, Graphics.LEFT | Graphics.VCENTER);
		} else {
			int top = y - 3;
			g.drawLine(x, top + 3, x, top + 3);
			g.drawLine(x + 1, top + 2, x + 1, top + 4);
			g.drawLine(x + 2, top + 1, x + 2, top + 5);
			g.drawLine(x + 3, top, x + 3, top + 6);
			g.drawLine(x + 4, top, x + 4, top + 6);
		}
	}

	/**
	 * 7 matches the rows top to top + 6 that the drawn fallback arrows cover.
	 */
	public static int getArrowHeight() {
		if (arrowLeftImage != null) {
			return arrowLeftImage.getHeight();
		}
		return 7;
	}

	// margin between the parts of the layout
	public static int getSpacing() {
		return screenWidth / 40;
	}

	// a colour as the display shows it: grey levels on a display without colour
	public static int mapColor(int color) {
		if (Display.getDisplay(instance).isColor()) {
			return color;
		}
		// Weighted sum of the channels shifted right by 8. Example: white gives 255 * 256 >> 8 =
		// 255; pure red gives 255 * 77 >> 8 = 76 on all three channels.
		int grey = (((color >> 16) & 0xff) * 77 + ((color >> 8) & 0xff) * 151 + (color & 0xff) * 28) >> 8;
		return (grey << 16) | (grey << 8) | grey;
	}

	/**
	 * Fallback triangle with its tip at x - 1 and its flat side at x - 5, centred on y.
	 */
	public static void drawRightArrow(Graphics g, int x, int y, int anchor) {
		if (arrowRightImage != null) {
			g.drawImage(arrowRightImage, x, y, Graphics.RIGHT | Graphics.VCENTER);
		} else {
			int right = x - 5;
			int top = y - 3;
			g.drawLine(right + 4, top + 3, right + 4, top + 3);
			g.drawLine(right + 3, top + 2, right + 3, top + 4);
			g.drawLine(right + 2, top + 1, right + 2, top + 5);
			g.drawLine(right + 1, top, right + 1, top + 6);
			g.drawLine(right, top, right, top + 6);
		}
	}

	/**
	 * Fallback triangle with its tip at y, widening to 7 px on rows y + 3 and y + 4, centred on x.
	 */
	public static void drawUpArrow(Graphics g, int x, int y, int anchor) {
		if (arrowUpImage != null) {
			g.drawImage(arrowUpImage, x, y, Graphics.HCENTER | Graphics.TOP);
		} else {
			int left = x - 3;
			int bottom = y;
			g.drawLine(left + 3, bottom, left + 3, bottom);
			g.drawLine(left + 2, bottom + 1, left + 4, bottom + 1);
			g.drawLine(left + 1, bottom + 2, left + 5, bottom + 2);
			g.drawLine(left, bottom + 3, left + 6, bottom + 3);
			g.drawLine(left, bottom + 4, left + 6, bottom + 4);
		}
	}

	/**
	 * Fallback triangle with its flat side at y - 5 narrowing to its tip at y - 1, centred on x.
	 */
	public static void drawDownArrow(Graphics g, int x, int y, int anchor) {
		if (arrowDownImage != null) {
			g.drawImage(arrowDownImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			int left = x - 3;
			int bottom = y - 5;
			g.drawLine(left, bottom, left + 6, bottom);
			g.drawLine(left, bottom + 1, left + 6, bottom + 1);
			g.drawLine(left + 1, bottom + 2, left + 5, bottom + 2);
			g.drawLine(left + 2, bottom + 3, left + 4, bottom + 3);
			g.drawLine(left + 3, bottom + 4, left + 3, bottom + 4);
		}
	}

	/**
	 * Reads views.xml: the config_views attributes set the soft-key look, the default view class
	 * and the start view, then every view element is stored by its number. A parse error is
	 * printed and everything after it is skipped.
	 */
	private void loadViewsConfig() {
		byte[] data = loadFileBytes("/views.xml");
		String xml = new String(data);
		XmlNode root = null;
		XmlParser parser = new XmlParser();
		try {
			root = parser.parse(xml);
		} catch (Exception e) {
			System.out.println("ERROR: failed to parse views.xml");
			System.out.println(e.getMessage());
			return;
		}
		// Index path for getChild; the second entry is advanced from 1 to walk successive view
		// elements.
		int[] pathElements = { 1, 1 };
		XmlNode configNode = root.getChild("config_views", pathElements);
		String fontName = getAttribute(configNode, "sk-font");
		// A missing font name falls back to "$sk", the bold small soft-key font.
		if (fontName == null || fontName == "") {
			fontName = "$sk";
		}
		if (fontName != null) {
			if (fontName.indexOf("native") != -1) {
				fontName = "$sk";
			}
			fontName = fontName.toLowerCase();
			font = buildFont(fontName);
			String fontStyle = getAttribute(configNode, "sk-font-style");
			// Shadow stays on only when sk-font-style is absent or contains "shadow".
			if (fontStyle != null && fontStyle.indexOf("shadow") == -1) {
				labelShadow = false;
			}
			String colorText = getAttribute(configNode, "sk-font-color");
			if (colorText != null) {
				try {
					// Parsed as a decimal integer; text that does not parse restores the default
					// colour.
					fontColor = Integer.parseInt(colorText);
				} catch (Exception e) {
					fontColor = 16777215;
				}
			}
		}
		String bgColorText = getAttribute(configNode, "sk-bg-color");
		if (bgColorText != null) {
			try {
				bgColor = Integer.parseInt(bgColorText);
			} catch (Exception e) {
				bgColor = 0;
			}
		}
		String bgImageName = getAttribute(configNode, "sk-bg");
		if (bgImageName != null) {
			try {
				bgImage = Image.createImage(bgImageName);
			} catch (Exception e) {
				bgImage = null;
			}
		}
		String marginText = getAttribute(configNode, "sk-leftmargin");
		if (marginText != null) {
			try {
				leftMargin = Integer.parseInt(marginText);
			} catch (Exception e) {
				leftMargin = 0;
			}
		}
		marginText = getAttribute(configNode, "sk-rightmargin");
		if (marginText != null) {
			try {
				rightMargin = Integer.parseInt(marginText);
			} catch (Exception e) {
				rightMargin = 0;
			}
		}
		marginText = getAttribute(configNode, "sk-height");
		if (marginText != null) {
			try {
				// sk-height may be "$bg" to take the height of the sk-bg image; if that image did
				// not load, the exception is swallowed and the height stays unchanged.
				if (marginText.indexOf("$bg") != -1) {
					softKeyHeight = bgImage.getHeight();
				} else {
					softKeyHeight = Integer.parseInt(marginText);
				}
				viewHeight = screenHeight - softKeyHeight;
				// The property is refreshed so layouts that read sys.viewheight see the new
				// height.
				setProperty("sys.viewheight", new StringBuffer().append("").append(viewHeight).toString(), false);
			} catch (Exception ex) {
			}
		}
		defaultViewClass = getAttribute(configNode, "class");
		if (defaultViewClass == null) {
			defaultViewClass = "pharo.design";
		}
		String startAttr = getAttribute(configNode, "start");
		if (startAttr != null && startAttr.length() > 0) {
			startViewId = Integer.parseInt(startAttr);
		}
		// Two passes: the first finds the highest number to size the array, the second fills it.
		// Example: numbers 0, 3 and 5 give length 6 with slots 1, 2 and 4 null. With duplicate
		// numbers the later element wins.
		int maxViewId = 0;
		XmlNode node;
		while ((node = root.getChild("config_views/view", pathElements)) != null) {
			String numAttr = getAttribute(node, "number");
			int num = Integer.parseInt(numAttr);
			if (num > maxViewId) {
				maxViewId = num;
			}
			pathElements[1]++;
		}
		views = new XmlNode[maxViewId + 1];
		pathElements[1] = 1;
		while ((node = root.getChild("config_views/view", pathElements)) != null) {
			String numAttr = getAttribute(node, "number");
			int num = Integer.parseInt(numAttr);
			views[num] = node;
			pathElements[1]++;
		}
	}

	/**
	 * Order matters, since later sources overwrite earlier ones: built-in defaults, global.prop,
	 * saved settings, the language strings, then insert.prop. Ends by queuing the start view.
	 */
	protected void initSystemProps() {
		DataRegistry.init();
		setProperty("sys.appid", appId, false);
		setProperty("sys.lang", "en", false);
		setProperty("sys.sound", "on", false);
		setProperty("sys.vibration", "on", false);
		setProperty("sys.uid", "", false);
		setProperty("sys.mid", "", false);
		setProperty("sys.aid", "", false);
		setProperty("sys.version", readAppProperty("MIDlet-Version"), false);
		setProperty("sys.build", buildName, false);
		setProperty("sys.width", new StringBuffer().append("").append(screenWidth).toString(), false);
		setProperty("sys.height", new StringBuffer().append("").append(screenHeight).toString(), false);
		setProperty("sys.viewheight", new StringBuffer().append("").append(viewHeight).toString(), false);
		setProperty("sys.screenheight", new StringBuffer().append("").append(this.canvas.getHeight()).toString(),
				false);
		setProperty("sys.screenwidth", new StringBuffer().append("").append(this.canvas.getWidth()).toString(), false);
		loadPropFile("/global.prop");
		// loadPropFile returns the first key of sound.prop, and that key is what is passed to
		// SoundPlayer.load.
		String soundFile = GameMidlet.loadPropFile("/sound.prop");
		if (soundFile != null && soundFile.length() > 0) {
			SoundPlayer.load(soundFile);
		}
		// record store holding the persisted system settings
		byte[] recordBytes = readRecord(new StringBuffer().append(appId).append("_syspharo").toString(), 1);
		// Missing record means first run: a new uid is built as "LIx", the current milliseconds,
		// then two random numbers below 9999 joined by "x", and is saved at once so the next start
		// is not a first run.
		if (recordBytes == null) {
			firstRun = true;
			String uid = new StringBuffer().append("LIx").append(System.currentTimeMillis()).append("x").toString();
			uid = new StringBuffer().append(uid).append(randomInt(9999)).append("x").toString();
			uid = new StringBuffer().append(uid).append(randomInt(9999)).toString();
			System.out.println(new StringBuffer().append("UID generated: ").append(uid).toString());
			setProperty("sys.uid", uid, false);
			GameMidlet.saveSystemProps();
		} else {
			firstRun = false;
			// Reads the first four of the strings saveSystemProps writes; if the record is short,
			// values read before the failure are kept.
			ByteArrayInputStream bytes = new ByteArrayInputStream(recordBytes);
			DataInputStream dis = new DataInputStream(bytes);
			try {
				setProperty("sys.uid", dis.readUTF(), false);
				setProperty("sys.lang", dis.readUTF(), false);
				setProperty("sys.sound", dis.readUTF(), false);
				setProperty("sys.vibration", dis.readUTF(), false);
			} catch (Exception e) {
			}
		}
		String lang = GameMidlet.getProperty("sys.lang");
		// Loaded after the saved settings so the language saved by the user decides which strings
		// file is used.
		GameMidlet.loadPropFile(new StringBuffer().append("/strings_").append(lang).append(".prop").toString());
		GameMidlet.loadPropFile("/insert.prop");
		// Portal link from the properties, else from the More-URL MIDlet attribute, else empty.
		String portalUrl = getPropertyOrDefault("bravo.portal.url", "");
		if (portalUrl.length() == 0) {
			try {
				portalUrl = readAppProperty("More-URL");
				if (portalUrl == null || portalUrl.length() == 0) {
					portalUrl = "";
				}
			} catch (Exception e) {
			}
		}
		setProperty("bravo.portal.url", portalUrl, false);
		// All or nothing: if any arrow fails to load, all four are null, so every arrow uses the
		// drawn fallback.
		try {
			arrowLeftImage = Image.createImage("/arrow_left.png");
			arrowRightImage = Image.createImage("/arrow_right.png");
			arrowUpImage = Image.createImage("/arrow_up.png");
			arrowDownImage = Image.createImage("/arrow_down.png");
		} catch (Exception e) {
			arrowLeftImage = null;
			arrowRightImage = null;
			arrowUpImage = null;
			arrowDownImage = null;
		}
		loadViewsConfig();
		// Passed with notification, but onPropertyChanged acts only on sys.lang and sys.sound.
		setProperty("sys.adson", "true", true);
		setPendingView(startViewId);
	}

	/**
	 * Explicit number keys are mapped first; other keys except the soft keys go through
	 * getGameAction, and an exception there counts as no action. While paused, a left soft key or
	 * fire press resumes and the event goes no further. Otherwise the view gets the event first,
	 * then a soft key with a target view queues a switch.
	 */
	protected void handleKey(boolean pressed, int code) {
		if (!loaded) {
			return;
		}
		int gameAction = 0;
		if (code == keyUp) {
			gameAction = Canvas.UP;
		}
		if (code == keyDown) {
			gameAction = Canvas.DOWN;
		}
		if (code == keyLeft) {
			gameAction = Canvas.LEFT;
		}
		if (code == keyRight) {
			gameAction = Canvas.RIGHT;
		}
		if (code == keyFire) {
			gameAction = Canvas.FIRE;
		}
		if ((gameAction == 0) && (code != rightSoftKey) && (code != leftSoftKey)) {
			try {
				gameAction = canvas.getGameAction(code);
			} catch (Exception ex) {
				gameAction = 0;
			}
		}
		if (paused) {
			if ((pressed) && ((leftSoftKey == code) || (gameAction == Canvas.FIRE))) {
				paused = false;
			}
			return;
		}
		if (currentView != null) {
			if (pressed) {
				currentView.onKeyPressed(code, gameAction);
			} else {
				currentView.onKeyReleased(code, gameAction);
			}
		}
		if (pressed) {
			if ((rightSoftKey == code) && (rightSoftKeyView != noValue)) {
				queueViewSwitch(rightSoftKeyView);
				return;
			}
			if ((leftSoftKey == code) && (leftSoftKeyView != noValue)) {
				queueViewSwitch(leftSoftKeyView);
				return;
			}
			// softKeyAction 1 or 2 makes fire act as the left or right soft key. Example: with 1,
			// fire calls handleKey(true, leftSoftKey); the view then gets a second press with
			// action 0, and leftSoftKeyView, if set, is queued.
			if ((softKeyAction > 0) && (gameAction == Canvas.FIRE)) {
				if (softKeyAction == 1) {
					handleKey(true, leftSoftKey);
				} else if (softKeyAction == 2) {
					handleKey(true, rightSoftKey);
				}
			}
		}
	}

	public static AdWidget getViewForClass(String className) {
		if (instance != null) {
			return instance.createViewByName(className);
		}
		return null;
	}

	/**
	 * Only the class name "pharo.data" produces a loader; any other name gives null.
	 */
	public static CacheLoader createDataSource(String className) {
		if (instance != null) {
			CacheLoader view = null;
			if (className.compareTo("pharo.data") == 0) {
				view = new CacheLoader();
			}
			return view;
		}
		return null;
	}

	/**
	 * Runs before setProperty stores the value, so getProperty still returns the old one: a
	 * language file loads only when the language really changes. For sound, the value is stored
	 * first so playPendingSound sees sound on.
	 */
	protected void onPropertyChanged(String key, String value) {
		if ("sys.lang".compareTo(key) == 0) {
			if (getProperty("sys.lang").compareTo(value) != 0) {
				loadPropFile(new StringBuffer().append("/strings_").append(value).append(".prop").toString());
			}
		} else {
			if ("sys.sound".compareTo(key) == 0) {
				if (value.compareTo("on") == 0) {
					setProperty(key, value, false);
					playPendingSound();
				} else {
					SoundPlayer.stop();
				}
			}
		}
	}

	/**
	 * Maps class names from views.xml to view objects; an unknown name gives null, and
	 * activateView then keeps its previous view object.
	 */
	protected AdWidget createViewByName(String className) {
		AdWidget view = null;
		if (className.compareTo("pharo.design") == 0) {
			view = new DesignPanel();
		} else if (className.compareTo("pharo.update") == 0) {
			view = new UpdateView();
		} else if (className.compareTo("pharo.ad") == 0) {
			view = new AdBanner();
		}
		return view;
	}

	/**
	 * Stops the old view, resets all soft-key state, then configures and starts the view element
	 * for targetId. If the class matches the last one, the same view object is restarted rather
	 * than rebuilt.
	 */
	protected void activateView(int targetId, int previousId) {
		if (targetId == exitViewId) {
			exitApp();
			return;
		}
		viewReady = false;
		if (currentView != null) {
			currentView.stop(true);
		}
		// Music of the old view, compared below so the same track keeps playing across views
		// without restarting.
		String lastMusic = currentMusic;
		leftLabel = "";
		rightLabel = "";
		softKeyAction = 0;
		leftLabelHidden = false;
		leftSoftKeyView = noValue;
		rightSoftKeyView = noValue;
		imageCache.clear();
		System.gc();
		XmlNode viewNode = null;
		// An id outside the array or an empty slot leaves viewNode null; the error is printed and
		// the stopped old view stays current.
		if ((targetId >= 0) && (targetId < views.length)) {
			viewNode = views[targetId];
		}
		if (viewNode != null) {
			String soundFile = getAttribute(viewNode, "music");
			String className;
			if ((className = getAttribute(viewNode, "class")) == null) {
				className = defaultViewClass;
			}
			if (className.compareTo(lastViewClass) != 0) {
				try {
					currentView = getViewForClass(className);
					lastViewClass = className;
				} catch (Exception ex) {
					System.out.println("ERROR creating view class!");
				}
			}
			if (currentView != null) {
				frameDelayMs = defaultFrameDelay;
				String fpsValue;
				if ((fpsValue = getAttribute(viewNode, "fps")) != null) {
					if (fpsValue.compareTo("high") == 0) {
						frameDelayMs = highFpsDelay;
					}
				}
				String labelValue;
				if ((labelValue = getAttribute(viewNode, "sk2-label")) != null) {
					setRightLabel(labelValue);
				}
				if ((labelValue = getAttribute(viewNode, "sk1-label")) != null) {
					setLeftLabel(labelValue, false);
				}
				if ((labelValue = getAttribute(viewNode, "sk-action")) != null) {
					try {
						softKeyAction = Integer.parseInt(labelValue);
					} catch (Exception e) {
					}
				}
				if ((labelValue = getAttribute(viewNode, "sk2-view")) != null) {
					try {
						rightSoftKeyView = Integer.parseInt(labelValue);
					} catch (Exception e) {
					}
				}
				if ((labelValue = getAttribute(viewNode, "sk1-view")) != null) {
					try {
						leftSoftKeyView = Integer.parseInt(labelValue);
					} catch (Exception e) {
					}
				}
				// A full-screen view covers the soft-key bar area; any other view gets the height
				// above it.
				labelValue = getAttribute(viewNode, "fullscreen");
				if ((labelValue != null) && (labelValue.compareTo("true") == 0)) {
					fullscreenView = true;
					currentView.setBounds(0, 0, screenWidth, screenHeight);
				} else {
					fullscreenView = false;
					currentView.setBounds(0, 0, screenWidth, viewHeight);
				}
				currentView.start(targetId, previousId, viewNode, true);
				viewReady = true;
				// A new or different music file is queued; the same file keeps playing; no music
				// attribute stops sound.
				if (soundFile != null) {
					if (lastMusic == null) {
						currentMusic = soundFile;
						playPendingSound();
					} else {
						if (lastMusic.compareTo(soundFile) != 0) {
							currentMusic = soundFile;
							playPendingSound();
						}
					}
				} else {
					currentMusic = null;
					SoundPlayer.stop();
				}
			}
		} else {
			System.out.println("ERROR trying to active non-existing view!");
		}
	}

	protected static void drawPauseScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Font f = font;
		if (f == null) {
			f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
		String pauseText = getProperty("sys.str.paused");
		if (pauseText != null) {
			String[] lines = TextWrapper.wrap(pauseText, screenWidth, f);
			if (lines != null) {
				g.setColor(255, 255, 255);
				g.setFont(f);
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], screenWidth >> 1,
							(screenHeight >> 1) - f.getHeight() + (f.getHeight() + 2) * i, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * The bar background is skipped for full-screen views unless paused. Labels are drawn twice,
	 * black at the bottom-right offset and then in fontColor 1 px up and left, which gives the
	 * shadow. The hidden flag affects only the left label.
	 */
	protected static void drawSoftKeys(Graphics g) {
		if (font != null) {
			g.setFont(font);
		}
		if ((!fullscreenView) || (paused)) {
			if (bgImage != null) {
				g.drawImage(bgImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				g.setColor(bgColor);
				g.fillRect(0, viewHeight, screenWidth, softKeyHeight);
			}
		}
		boolean drawText = !leftLabelHidden;
		if ((labelShadow) && (font != null)) {
			g.setColor(0, 0, 0);
			if (drawText) {
				g.drawString(leftLabel, leftMargin + 1, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
			g.drawString(rightLabel, screenWidth - rightMargin, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		}
		if (font != null) {
			g.setColor(fontColor);
			if (drawText) {
				g.drawString(leftLabel, leftMargin, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
			}
			g.drawString(rightLabel, screenWidth - rightMargin - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * A null value is stored as "", which getProperty reports as null, the same as an absent key.
	 * The listener runs before the value is stored.
	 */
	public static synchronized void setProperty(String key, String value, boolean notifyChange) {
		if (key == null) {
			return;
		}
		if (value == null) {
			value = "";
		}
		if (notifyChange) {
			instance.onPropertyChanged(key, value);
		}
		properties.put(key, value);
	}

	public static String getPropertyOrDefault(String key, String defaultValue) {
		String value = getProperty(key);
		if ((value == null) || (value.length() == 0)) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * A "url:" prefix is stripped and the result percent-encoded. Stored values are expanded for
	 * @@ references; unknown "dat:" keys go to DesignPanel.getString and "bm:" keys to
	 * DesignPanel.getInt. Example: "bm:score" splits to ["bm", "score"] and reads getInt("score",
	 * -1). Empty results become null.
	 */
	public static synchronized String getProperty(String key) {
		String value = null;
		boolean needUrlEncode = false;
		if (key.indexOf("url:") == 0) {
			needUrlEncode = true;
			key = key.substring(4, key.length());
		}
		if ((value = (String) properties.get(key)) != null) {
			value = expandAttributes(value);
		} else if (key.indexOf("dat:") == 0) {
			value = DesignPanel.getString(key);
		} else if (key.indexOf("bm:") == 0) {
			String[] parts = splitString(key, ':');
			if (parts.length >= 2) {
				value = new StringBuffer().append("").append(DesignPanel.getInt(parts[1], -1)).toString();
			}
		}
		if ((value != null) && (value.length() == 0)) {
			value = null;
		}
		if ((value != null) && (needUrlEncode)) {
			value = urlEncode(value);
		}
		return value;
	}

	public static synchronized int getIntProperty(String key, int defaultValue) {
		String value = getProperty(key);
		int result = defaultValue;
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			} catch (Exception e) {
				result = defaultValue;
			}
		}
		return result;
	}

	/**
	 * Writes uid, language, sound and vibration as UTF strings plus six empty ones, the layout
	 * read back in initSystemProps. If any of the four is empty or missing, getProperty returns
	 * null, writeUTF throws, and nothing is saved.
	 */
	protected static void saveSystemProps() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		try {
			os.writeUTF(getProperty("sys.uid"));
			os.writeUTF(getProperty("sys.lang"));
			os.writeUTF(getProperty("sys.sound"));
			os.writeUTF(getProperty("sys.vibration"));
			os.writeUTF("");
			os.writeUTF("");
			os.writeUTF("");
			os.writeUTF("");
			os.writeUTF("");
			os.writeUTF("");
			// createRecordStore replaces the whole store, so the data is always in record 1, where
			// readRecord looks.
			GameMidlet.createRecordStore(new StringBuffer().append(appId).append("_syspharo").toString(),
					baos.toByteArray());
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * View images are searched first, then resource images.
	 */
	public static Image getCachedImage(String path) {
		Image image = null;
		if ((image = (Image) imageCache.get(path)) == null) {
			image = (Image) resourceImageCache.get(path);
		}
		return image;
	}

	public static void cacheImage(String path, Image image, boolean isResource) {
		if (isResource) {
			resourceImageCache.put(path, image);
		} else {
			imageCache.put(path, image);
		}
	}

	/**
	 * Lookup order: the caches, then DataRegistry with type 1, then the file bytes decoded through
	 * decodeImage. A missing file or any exception gives null.
	 */
	public static Image loadImage(String path, boolean isResource) {
		Image image = null;
		try {
			if ((image = getCachedImage(path)) != null) {
				return image;
			}
			image = (Image) DataRegistry.load(path, 1);
			if (image != null) {
				cacheImage(path, image, isResource);
				return image;
			}
			byte[] data = GameMidlet.loadFileBytes(path);
			if (data == null) {
				return image;
			}
			return decodeImage(path, data, isResource);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * A cached image for path is returned and data is ignored; otherwise the bytes are decoded and
	 * cached under path.
	 */
	public static Image decodeImage(String path, byte[] data, boolean isResource) {
		Image image = null;
		try {
			if ((image = getCachedImage(path)) == null) {
				image = Image.createImage(data, 0, data.length);
				cacheImage(path, image, isResource);
			}
		} catch (Exception ex) {
			image = null;
		}
		return image;
	}

	/**
	 * Each line "key: value" is split at its first colon and both parts trimmed, so "k: a:b"
	 * stores "a:b" under k. Lines without a colon or starting with one are skipped. The text is
	 * re-read as UTF-8 when it contains "format: utf-8". Returns the first key stored, or null.
	 */
	public static String loadPropFile(String path) {
		String firstKey = null;
		byte[] data = null;
		if ((data = GameMidlet.loadFileBytes(path)) != null) {
			String text = new String(data);
			if (text.indexOf("format: utf-8") >= 0) {
				try {
					text = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					text = new String(data);
				}
			}
			int lineStart = 0;
			int lineEnd = text.indexOf("\n");
			if (lineEnd <= -1) {
				lineEnd = text.length();
			}
			String line = text.substring(lineStart, lineEnd);
			// Blank lines do not end the loop while text remains. Example: "a: 1\n\nb: 2" gives
			// line "a: 1", then "" at positions 4 to 5, then "b: 2" from 6 to 10, then stops at
			// length 10.
			while (line.length() > 0 || lineEnd < text.length()) {
				int separator = line.indexOf(":");
				if (separator >= 1) {
					String key = line.substring(0, separator).trim();
					String value = line.substring(separator + 1, line.length()).trim();
					setProperty(key, value, false);
					if (firstKey == null) {
						firstKey = key;
					}
				}
				lineStart = lineEnd;
				lineEnd = text.indexOf("\n", lineStart + 1);
				if (lineEnd <= -1) {
					lineEnd = text.length();
				}
				if (lineEnd <= lineStart + 1) {
					line = "";
				} else {
					line = text.substring(lineStart + 1, lineEnd);
				}
			}
		}
		return firstKey;
	}

	/**
	 * DataRegistry with type 0 is asked first; otherwise the jar resource is copied byte by byte.
	 * A read error returns null, and the stream is closed in every case.
	 */
	private static byte[] readResource(String path) {
		byte[] data = null;
		data = (byte[]) DataRegistry.load(path, 0);
		if (data == null) {
			InputStream is = null;
			is = instance.getClass().getResourceAsStream(path);
			if (is != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					int b;
					while ((b = is.read()) != -1) {
						bos.write(b);
					}
					data = bos.toByteArray();
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
					return null;
				} finally {
					try {
						is.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		return data;
	}

	/**
	 * Every load is logged with its length or "not found".
	 */
	public static byte[] loadFileBytes(String path) {
		byte[] result = null;
		result = readResource(path);
		System.out.println(new StringBuffer().append("FILE LOAD (").append(path).append("): ")
				.append(result == null ? "not found" : new StringBuffer().append("length=").append(result.length)
						.toString()).toString());
		return result;
	}

	public static XmlNode loadXml(String resourcePath) {
		byte[] data = loadFileBytes(resourcePath);
		if (data == null) {
			return null;
		}
		String xmlText = new String(data);
		XmlParser parser = new XmlParser();
		try {
			return parser.parse(xmlText);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		return null;
	}

	private static String expandAttributes(String text) {
		String marker = "@@";
		int pos = 0;
		if ((pos = text.indexOf(marker)) >= 0) {
			String result = "";
			while (pos >= 0) {
				int end = text.indexOf(marker, pos + 1);
				if (end <= -1) {
					System.out.println("WARNING: no end marker (@@) found in attribute");
					return new StringBuffer().append(result).append(text).toString();
				}
				String attrName = text.substring(pos + 2, end);
				String attrValue = GameMidlet.getProperty(attrName);
				if (attrValue == null) {
					attrValue = "";
				}
				result = new StringBuffer().append(result).append(text.substring(0, pos)).append(attrValue).toString();
				text = text.substring(end + 2);
				pos = text.indexOf(marker);
			}
			return new StringBuffer().append(result).append(text).toString();
		}
		return text;
	}

	/**
	 * The store must already exist, since it is opened without create, so a missing store throws
	 * to the caller; a failed add is logged and returns -1.
	 */
	public static int appendRecord(String recordStoreName, byte[] data, boolean unused) throws Exception {
		int recordId = -1;
		RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
		try {
			recordId = store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("DATA EXCEPTION OCCURED: ").append(ex.getMessage()).toString());
		}
		store.closeRecordStore();
		return recordId;
	}

	/**
	 * Deleting first means a fresh store, whose first record id is 1 in RMS.
	 */
	public static int createRecordStore(String recordStoreName, byte[] data) throws Exception {
		int recordId = -1;
		deleteRecordStore(recordStoreName);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			recordId = store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("CREATE RMS EXCEPTION: ").append(ex.toString()).toString());
		}
		if (store != null) {
			store.closeRecordStore();
		}
		return recordId;
	}

	// always writes record 2, regardless of the given record id
	public static int updateRecord(String recordStoreName, byte[] data, int recordId) throws Exception {
		int result = -1;
		RecordStore store = null;
		store = RecordStore.openRecordStore(recordStoreName, false);
		try {
			store.setRecord(2, data, 0, data.length);
			result = 2;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		store.closeRecordStore();
		return result;
	}

	/**
	 * A store that does not exist is ignored.
	 */
	public static void deleteRecordStore(String recordStoreName) {
		try {
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Any failure, including a missing store or record, returns null; initSystemProps treats null
	 * as a first run.
	 */
	public static byte[] readRecord(String recordStoreName, int recordId) {
		byte[] data = null;
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore(recordStoreName, false);
			if (store != null) {
				try {
					data = store.getRecord(recordId);
				} catch (Exception ex) {
					data = null;
					System.out.println(ex.getMessage());
				}
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			data = null;
			System.out.println(ex.getMessage());
		}
		return data;
	}

	/**
	 * The array is sized as delimiters + 1, and empty segments are skipped, so trailing slots can
	 * stay null. Example: "a,,b" with ',' gives ["a", "b", null]; text without the delimiter gives
	 * one trimmed element.
	 */
	public static String[] splitString(String text, char delimiter) {
		String[] parts = null;
		int count = 0;
		int start = 0;
		int index = 0;
		if ((index = text.indexOf(delimiter)) < 0) {
			parts = new String[1];
			parts[0] = text.trim();
		} else {
			int searchPos = index;
			count = 1;
			while ((searchPos = text.indexOf(delimiter, searchPos + 1)) >= 0) {
				count++;
			}
			count++;
			parts = new String[count];
			count = 0;
			while (index > 0) {
				String segment = text.substring(start, index);
				start = index + 1;
				index = text.indexOf(delimiter, start);
				if (segment.length() > 0) {
					parts[count] = segment.trim();
					count++;
				}
				if ((index < 0) && (start < text.length())) {
					parts[count] = text.substring(start, text.length()).trim();
				}
			}
		}
		return parts;
	}

	/**
	 * Only queues the music; run starts it after the next frame. Nothing is queued while paused or
	 * with sound off; resuming and turning sound on call this again.
	 */
	private static void playPendingSound() {
		if (currentMusic != null) {
			if (paused) {
				return;
			}
			if (!isSoundOn()) {
				return;
			}
			pendingSoundPath = currentMusic;
			pendingSoundLoop = true;
		}
	}

	// percent-encodes every character that is not an ASCII letter or digit
	public static String urlEncode(String text) {
		if (text != null) {
			StringBuffer result = new StringBuffer();
			int i = 0;
			try {
				while (true) {
					int ch = text.charAt(i++);
					if (((ch >= 48) && (ch <= 57)) || ((ch >= 65) && (ch <= 90)) || ((ch >= 97) && (ch <= 122))) {
						result.append((char) ch);
					} else {
						result.append("%");
						if (ch <= 15) {
							result.append("0");
						}
						result.append(Integer.toHexString(ch));
					}
				}
			} catch (Exception ex) {
				return result.toString();
			}
		}
		return "";
	}

	static Thread getGameThread(GameMidlet instance) {
		return instance.gameThread;
	}

	/**
	 * run keeps looping only while this thread is instance.gameThread.
	 */
	static void startThread(GameMidlet instance) {
		instance.gameThread = new Thread(instance);
		instance.gameThread.start();
	}

	static void checkPause(GameMidlet instance) {
		updatePause();
	}

	/**
	 * Intersects the request with the current clip and pushes the result. Example: clip
	 * 0,0,360,600 and request 300,-10,100,50 give x 300, y 0, width 60, height 40. A width or
	 * height of 0 becomes 1.
	 */
	public static void pushClip(Graphics g, int x, int y, int w, int h) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipRight = g.getClipX() + g.getClipWidth();
		int oldClipBottom = g.getClipY() + g.getClipHeight();
		int newClipRight = x + w;
		int newClipBottom = y + h;
		if (x < oldClipX) {
			x = oldClipX;
		}
		if (y < oldClipY) {
			y = oldClipY;
		}
		if (newClipRight > oldClipRight) {
			newClipRight = oldClipRight;
		}
		if (newClipBottom > oldClipBottom) {
			newClipBottom = oldClipBottom;
		}
		if (x > oldClipRight) {
			x = oldClipRight;
		}
		if (y > oldClipBottom) {
			y = oldClipBottom;
		}
		if (newClipRight < oldClipX) {
			newClipRight = oldClipX;
		}
		if (newClipBottom < oldClipY) {
			newClipBottom = oldClipY;
		}
		int finalWidth = newClipRight - x;
		int finalHeight = newClipBottom - y;
		if (finalWidth == 0) {
			finalWidth = 1;
		}
		if (finalHeight == 0) {
			finalHeight = 1;
		}
		clipXStack.addElement(new Integer(x));
		clipYStack.addElement(new Integer(y));
		clipWidthStack.addElement(new Integer(finalWidth));
		clipHeightStack.addElement(new Integer(finalHeight));
		g.setClip(x, y, finalWidth, finalHeight);
	}

	/**
	 * Restores the entry below the top, the clip from the previous push, and removes the top. With
	 * one entry or none, the clip returns to the full screen and the stacks are emptied, so the
	 * clip from before the first push is not kept.
	 */
	public static void popClip(Graphics g) {
		int top = clipXStack.size() - 2;
		if (top >= 0) {
			g.setClip(((Integer) clipXStack.elementAt(top)).intValue(), ((Integer) clipYStack.elementAt(top))
					.intValue(), ((Integer) clipWidthStack.elementAt(top)).intValue(), ((Integer) clipHeightStack
					.elementAt(top)).intValue());
			top = clipXStack.size() - 1;
			clipXStack.removeElementAt(top);
			clipYStack.removeElementAt(top);
			clipWidthStack.removeElementAt(top);
			clipHeightStack.removeElementAt(top);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			clipXStack.removeAllElements();
			clipYStack.removeAllElements();
			clipWidthStack.removeAllElements();
			clipHeightStack.removeAllElements();
		}
	}
}
