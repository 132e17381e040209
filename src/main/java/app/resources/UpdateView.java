/*
 * Downloads a data set on its own thread and shows either a progress bar or a failure message.
 * start finds the first data child and its alias, creates a loader and starts the thread, and run
 * hands the loader this view so that it reports back. Reaching 100 percent registers the loader
 * under the alias. Both success and failure set a tick countdown, and when it runs out tick queues
 * the left soft key's view.
 */
package app.resources;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.xml.XmlNode;
import app.ads.AdWidget;
import app.ads.GameMidlet;

/**
 * View that downloads its data set into the cache, paints the progress and
 * moves on to the view of its left soft key when done or failed.
 */
public final class UpdateView implements AdWidget, Runnable {
	private int left, top, width, height;
	private XmlNode dataNode;
	private String alias;
	private CacheLoader loader;
	private int progress;
	private int error;
	private int ticksLeft;

	public final void start(int viewId, int previousViewId, XmlNode node, boolean isView) {
		progress = 0;
		error = 0;
		ticksLeft = -1;
		// Only the first data child is used; the index array {1} selects the first same-named
		// child.
		dataNode = node.getChild("data", new int[] { 1 });
		alias = GameMidlet.getAttribute(dataNode, "alias");
		loader = GameMidlet.createDataSource("pharo.data");
		// The download runs on a separate thread, so setProgress and setError are called from it
		// and not from the tick loop.
		new Thread(this).start();
	}

	public final void run() {
		loader.start(alias, dataNode, this);
	}

	public final void setProgress(int percent) {
		progress = percent;
		if (percent >= 100) {
			// At 100 percent the loader's data is registered under the alias, replacing any holder
			// already stored there. A count of one tick moves on at the next tick.
			DataRegistry.register(alias, loader);
			System.out.println("UPDATE DONE");
			ticksLeft = 1;
		}
	}

	public final void setError(int code) {
		error = code;
		System.out.println("UPDATE FAILED: " + code);
		// Twenty ticks leave the failure message on screen before the view switches.
		ticksLeft = 20;
	}

	public final void tick() {
		// A value of -1 means nothing has ended yet. The pre-decrement fires the switch exactly
		// once, when the count reaches 0, because afterwards 0 is no longer above 0.
		if (ticksLeft > 0 && --ticksLeft == 0) {
			GameMidlet.queueViewSwitch(GameMidlet.getLeftSoftKeyView());
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(left, top, width, height);
		Font font = GameMidlet.getFont("");
		g.setFont(font);
		g.setColor(0xffffff);
		String text = GameMidlet.getProperty("sys.str.loading") + " " + progress + "%";
		if (error != 0) {
			text = GameMidlet.getProperty("sys.str.update-failed") + " (" + error + ")";
		} else {
			g.drawRect(left + 20, top + height / 2 + font.getHeight(), width - 41, 10);
			// The filled part grows with the progress. For example, a width of 240 at 50 percent
			// fills (200 * 50) / 100 = 100 pixels inside the outline.
			g.fillRect(left + 20, top + height / 2 + font.getHeight(), (width - 40) * progress / 100, 10);
		}
		g.drawString(text, left + width / 2, top + height / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public final void setBounds(int x, int y, int w, int h) {
		left = x;
		top = y;
		width = w;
		height = h;
	}

	public final void moveBy(int x, int y) {
		left += x;
		top += y;
	}

	public final void stop(boolean leavingView) {
	}

	public final void onPointerPressed(int x, int y) {
	}

	public final void onPointerReleased(int x, int y) {
	}

	public final void onKeyReleased(int keyCode, int keyAction) {
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onKeyPressed(int keyCode, int keyAction) {
	}
}
