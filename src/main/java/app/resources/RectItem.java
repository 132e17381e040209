/*
 * Draws one rectangle over its bounds in a single colour, solid or outlined, with optional rounded
 * corners and blinking, all read from design attributes in start. Key, pointer, tick and stop
 * callbacks do nothing.
 */
package app.resources;

import javax.microedition.lcdui.Graphics;

import lib.xml.XmlNode;
import app.ads.AdWidget;
import app.ads.GameMidlet;

//
// Rectangle View Implementation
//
final class RectItem implements AdWidget {
	// settings
	private int left, top, width, height;
	private int color;
	private boolean filled;
	private int roundRadius;
	private boolean flashing;
	
	public final void start(int viewId, int previousViewId, XmlNode design, boolean isView) {
		// Settings are reset first, so a restart with fewer attributes keeps no earlier values.
		this.color = 0;
		this.filled = true;
		this.roundRadius = -1;
		this.flashing = false;
		
		String act = GameMidlet.getAttribute(design, "color");
		if (act != null) {
			try {
				// Parsed as a decimal number such as "16711680"; an unparsable value leaves 0.
				this.color = Integer.parseInt(act);
			} catch (Exception exc) {
			}
		}
		act = GameMidlet.getAttribute(design, "round");
		if (act != null) {
			try {
				roundRadius = Integer.parseInt(act);
			} catch (Exception exc) {
			}
		}
		act = GameMidlet.getAttribute(design, "fill");
		// Only the exact strings "false" and "true" change fill and flash.
		if (act != null && act.compareTo("false")==0) {
			filled = false;
		}
		act = GameMidlet.getAttribute(design, "flash");
		if (act != null && act.compareTo("true")==0) {
			flashing = true;
		}
		
	}
		
	public final void setBounds(int x, int y, int width, int height) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;		
	}

	public final void moveBy(int x, int y) {
		this.left += x;
		this.top += y;		
	}

	public final void paint(Graphics g) {
		// Clip Area
		GameMidlet.pushClip(g, left, top, width, height);		
		g.setColor(color);
		// A flashing rectangle is drawn only while GameMidlet.isBlinkOn() is true.
		if (flashing == false || GameMidlet.isBlinkOn()) {
			if (filled) {
				// A roundRadius of -1 means square corners; otherwise it serves as both arc width
				// and arc height.
				if (roundRadius != -1)
					g.fillRoundRect(left, top, width, height, roundRadius, roundRadius);
				else
					g.fillRect(left, top, width, height);
			} else {
				// Outlines use width-1 and height-1 because drawRect covers one pixel more than
				// its size, keeping the border inside the bounds.
				if (roundRadius != -1)
					g.drawRoundRect(left, top, width-1, height-1, roundRadius, roundRadius);
				else
					g.drawRect(left, top, width-1, height-1);				
			}
		}
		// Restore Clip Area
		GameMidlet.popClip(g);		
	}

	public final void onKeyPressed(int keyCode, int keyAction) {
	}
	
	public final void onKeyReleased(int keyCode, int keyAction) {
	}
	
	public final void stop(boolean leavingView) {
	}

	public final void tick() {
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onPointerPressed(int x, int y) {
	}

	public final void onPointerReleased(int x, int y) {
	}

}
