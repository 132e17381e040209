/*
 * Holds a column of editable text fields whose values live in the properties input.1, input.2 and
 * so on, up to the count in input.items. paint draws each field's label and value and frames the
 * selected one. A key or a tap picks a field, and edit opens a full-screen TextBox on its current
 * value. commandAction stores the text on OK only, then puts the game canvas back. start
 * suppresses pausing and stop lifts it, because the TextBox hides the canvas while it is open.
 */
package app.engine.ui.ads;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import lib.xml.XmlNode;
import app.ads.AdWidget;
import app.ads.GameMidlet;

/**
 * Fields input.1 .. input.<input.items>: one is picked with up/down or a tap,
 * fire or the tap types it through the phone's text entry.
 */
public final class TextInputWidget implements AdWidget, CommandListener {
	private int left, top, width, height;
	private int color;
	/**
	 * The selection is 1-based so that it matches the property suffixes. onKeyPressed keeps it
	 * between 1 and count().
	 */
	private int selected = 1;
	private TextBox box;

	public final void start(int viewId, int previousViewId, XmlNode node, boolean isView) {
		// the text entry hides the canvas: that is no pause
		GameMidlet.setPauseSuppressed(true);
		// The color attribute is read as a decimal integer. When the attribute is missing or is
		// not a number, the exception is swallowed and the text stays white.
		color = 0xffffff;
		try {
			color = Integer.parseInt(GameMidlet.getAttribute(node, "color"));
		} catch (Exception ex) {
		}
	}

	private int count() {
		return GameMidlet.getIntProperty("input.items", 1);
	}

	private int rowHeight() {
		// The rows share the widget's height equally. For example, a height of 200 with two items
		// gives rows 100 pixels tall.
		return height / count();
	}

	public final void paint(Graphics g) {
		Font font = GameMidlet.getFont("");
		g.setFont(font);
		for (int i = 1; i <= count(); i++) {
			int y = top + rowHeight() * (i - 1);
			g.setColor(color);
			g.drawString(GameMidlet.getPropertyOrDefault("str.input." + i, ""), left + 4, y, Graphics.TOP | Graphics.LEFT);
			// The value box starts one font height plus 2 pixels below the label. It is 6 pixels
			// taller than the font, so the value drawn at y + 3 fits inside it.
			y += font.getHeight() + 2;
			g.drawRect(left + 4, y, width - 9, font.getHeight() + 6);
			if (i == selected) {
				// The selected field gets a second frame, one pixel outside the box on every side.
				g.drawRect(left + 3, y - 1, width - 7, font.getHeight() + 8);
			}
			g.drawString(GameMidlet.getPropertyOrDefault("input." + i, ""), left + 8, y + 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void onKeyPressed(int keyCode, int keyAction) {
		if (keyAction == Canvas.UP && selected > 1) {
			selected--;
		}
		if (keyAction == Canvas.DOWN && selected < count()) {
			selected++;
		}
		if (keyAction == Canvas.FIRE) {
			edit();
		}
	}

	public final void onPointerPressed(int x, int y) {
		if (x >= left && x < left + width && y >= top && y < top + rowHeight() * count()) {
			// The row is found from the offset below top. For example, with top 100 and rows 100
			// high, a tap at y 230 gives (130 / 100) + 1 = field 2, which is then opened at once.
			selected = (y - top) / rowHeight() + 1;
			edit();
		}
	}

	private void edit() {
		box = new TextBox(GameMidlet.getPropertyOrDefault("str.input." + selected, ""),
				GameMidlet.getPropertyOrDefault("input." + selected, ""), 32, TextField.ANY);
		box.addCommand(new Command(GameMidlet.getProperty("sys.str.ok"), Command.OK, 1));
		box.addCommand(new Command(GameMidlet.getProperty("sys.str.cancel"), Command.BACK, 1));
		box.setCommandListener(this);
		Display.getDisplay(GameMidlet.instance).setCurrent(box);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Any other command, here the BACK one, leaves the property as it was, and both paths
		// return to the canvas.
		if (command.getCommandType() == Command.OK) {
			GameMidlet.setProperty("input." + selected, box.getString(), true);
		}
		Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.instance.getCanvas());
	}

	public final void stop(boolean leavingView) {
		GameMidlet.setPauseSuppressed(false);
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

	public final void tick() {
	}

	public final void onPointerReleased(int x, int y) {
	}

	public final void onKeyReleased(int keyCode, int keyAction) {
	}

	public final void onPointerDragged(int x, int y) {
	}
}
