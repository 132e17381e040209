/*
 * Result view header that, on the view named by view.result-all, also lets the user step through
 * every result of the current group. Left/right keys or a tap on either half change the shared
 * item number, reload the result properties via MIDletEntry and queue the same view again, so
 * start rebuilds the header. currentItem and lastGroup are static, so the position survives new
 * instances and resets to 1 when result.group changes.
 */
import app.ads.AdWidget;
import app.ads.GameMidlet;
import app.resources.DesignPanel;
import lib.xml.XmlNode;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ResultTitleScreen implements AdWidget {

	private static String lastGroup = "";
	private static int currentItem = 1;

	private boolean allResults;
	private int width;
	private int height;
	private int viewId;
	private AdWidget headerView;
	
	public final void paint(Graphics g) {
		if (headerView != null)
			headerView.paint(g);
		// The arrows are drawn only while the blink flag is on, so they flash.
		if (allResults) {
			if (GameMidlet.isBlinkOn()) {
				GameMidlet.drawLeftArrow(g, left, height/2, Graphics.LEFT | Graphics.VCENTER);
				GameMidlet.drawRightArrow(g, width, height/2, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
	}
	
	public final void onKeyPressed(int keyCode, int keyAction) {
		if (keyAction == Canvas.LEFT)
			previousItem();
		if (keyAction == Canvas.RIGHT)
			nextItem();
	}
	
	private void previousItem() {
		if (!allResults)
			return;

		int max,current;
		String group = GameMidlet.getPropertyOrDefault("result.group","");
		if (group.length() > 0)
			group += ".";
		max = GameMidlet.getIntProperty(group+"result.items",0);
		current = currentItem;
		// Steps back with wrap-around, so item 1 of 12 becomes 12.
		current--;
		if (current <= 0)
			current = max;
		currentItem = current;
		refreshResult();
		GameMidlet.queueViewSwitch(viewId);		
	}
	
	private void nextItem() {
		if (!allResults)
			return;
		int max,current;
		String group = GameMidlet.getPropertyOrDefault("result.group","");
		if (group.length() > 0)
			group += ".";
		max = GameMidlet.getIntProperty(group+"result.items",0);
		current = currentItem;
		// Steps forward and wraps past max to 1, so item 12 of 12 becomes 1.
		current++;
		if (current > max)
			current = 1;
		currentItem = current;
		refreshResult();
		GameMidlet.queueViewSwitch(viewId);		
	}
	
	private static void refreshResult() {
		MIDletEntry.clearResult();
		MIDletEntry.saveResultNumber(currentItem);
	}
	
	private int left;
	
	public final void onPointerReleased(int x, int y) {
	}

	public final void onPointerPressed(int x, int y) {
		if (y < height) {
			// The right half moves forward and the left half back: with width 240, x 121 is next
			// and x 120 previous. The device vibrates for 20 ms when sys.vibration is on.
			if (x > width >> 1) {
				nextItem();
            	if (GameMidlet.getPropertyOrDefault("sys.vibration","").compareTo("on") == 0)
            		Display.getDisplay(GameMidlet.instance).vibrate(20);
			} else {
				previousItem();
            	if (GameMidlet.getPropertyOrDefault("sys.vibration","").compareTo("on") == 0)
            		Display.getDisplay(GameMidlet.instance).vibrate(20);
				
			}
		}
	}

	public final void stop(boolean leavingView) {
	}

	public final void setBounds(int x, int y, int w, int h) {
		left = x;
		width = w;
		height = h;
	}

	public final void start(int id, int previousViewId, XmlNode config, boolean isView) {
		String group = GameMidlet.getPropertyOrDefault("result.group","");
		// While lastGroup is empty, only a non-empty group resets the item. Once lastGroup is set,
		// any different group, including empty, resets the item to 1.
		if (lastGroup.length() == 0) {
			if (group.length() > 0) {
				currentItem = 1;
				lastGroup = group;
			}
		} else
			if (lastGroup.compareTo(group) != 0) {
				currentItem = 1;
				lastGroup = group;
			}
		
		allResults = false;
		if (id == GameMidlet.getIntProperty("view.result-all",0)) {
			allResults = true;		
			refreshResult();
		}
		viewId = id;
		String strHeader = GameMidlet.getProperty("result.header");
		if (allResults) {
			String group2 = GameMidlet.getPropertyOrDefault("result.group","");
			if (group2.length() > 0)
				group2 += ".";		
			// In the all-results view the header shows the position, for example 3/12, instead of
			// result.header.
			strHeader = currentItem+"/"+GameMidlet.getProperty(group2+"result.items");
		}		
		// The header panel spans the width minus spacing on both sides and is sz-header-h tall.
		headerView = DesignPanel.create(
    			strHeader, 
    			GameMidlet.getSpacing(), 0,
    			width-(GameMidlet.getSpacing() << 1), 
    			GameMidlet.getIntProperty("sz-header-h",0), 
    			true,false,
    			"$header",GameMidlet.getIntProperty("color.font-header",0),
    			"center","center");
	}
	
	public final void tick() {
		if (headerView != null)
			headerView.tick();
	}

	public final void moveBy(int wdx, int hdx) {
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onKeyReleased(int keyCode, int keyAction) {
	}

}
