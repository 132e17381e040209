/*
 * Builds and runs a scrollable menu of DesignPanel items described by an XML node, laid out as a
 * column or, with orientation="horizontal", a row. start reads the list's attributes and creates
 * one panel per list-item child, or one per record of a data binding, and keeps optional hover
 * templates as widgets drawn under and over the selected item. Key and pointer events move the
 * selection and a pixel scroll offset, which paint then consumes in steps each frame. Selecting an
 * item writes sys.* properties, a bookmark and global values, and may queue a view switch.
 * setBounds must come before start, because start takes the default item width from the current
 * width.
 */
package app.resources;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import lib.xml.XmlNode;
import app.ads.AdWidget;
import app.ads.GameMidlet;

/**
 * tick and stop reach every item panel and both hover widgets, pointer events reach every item
 * panel, and key events reach only the selected panel plus the hover widgets.
 */
final class MenuList implements AdWidget
{
	private int x;
	private int y;
	private int width;
	private int height;
	private int viewId;
	private int previousViewId;
	private XmlNode data;
	/**
	 * One DesignPanel per shown list entry, in display order; selectedIndex and hitIndex are
	 * 0-based positions in this vector.
	 */
	private Vector items;
	/**
	 * Per-item select-view numbers parallel to items, filled only by initItems; noValue means the
	 * item has no view of its own.
	 */
	private Vector selectViews;
	/**
	 * Parallel to items: the 1-based position of the list-item node each panel was built from,
	 * used by applyGlobals to find its select/global children.
	 */
	private Vector itemIndexes;
	// true unless the list has orientation="horizontal"
	private boolean vertical;
	private int selectView;
	/**
	 * 0 = no selection (keys only scroll), 1 = "auto" (select on every move), 2 = "manuel" (select
	 * on FIRE, left soft key or tap).
	 */
	private int selectMode;
	private String bookmark;
	/**
	 * Templates from list-item children with display="hover"; when several exist, the last one of
	 * each layer wins.
	 */
	private XmlNode hoverUnder;
	private XmlNode hoverOver;
	private AdWidget underWidget;
	private AdWidget overWidget;
	private boolean dataBound;
	/**
	 * Name handed to DesignPanel.putInt so hover templates see the selected record's 1-based
	 * number.
	 */
	private String iterate;
	private int arrowMargin;
	private int itemWidth;
	private int itemHeight;
	private int selectedIndex;
	/**
	 * Pixels of scrolling still to animate; positive moves items up or left, negative moves them
	 * down or right, and paint reduces it toward 0.
	 */
	private int scrollOffset;
	/**
	 * A value of -1 asks paint to derive the step from the remaining offset on each frame.
	 */
	private int scrollSpeed;
	/**
	 * paint treats this as the index of the last item in view, so the window starts
	 * visibleCount()-1 items before it.
	 */
	private int firstVisible;
	private int valign;
	private boolean dragging;
	/**
	 * -1 in both pressX and pressY means the last press landed outside the list, which disables
	 * dragging until the next press.
	 */
	private int pressX;
	private int pressY;
	/**
	 * -1 after a press, 0 once a drag on a one-item list has emulated its single key step, so each
	 * press-drag steps at most once.
	 */
	private int dragState;
	/**
	 * Total pixels the items were shifted by dragging; resetDrag moves them back by this amount.
	 */
	private int scrollY;
	private int scrollX;
	/**
	 * Item under the last press, or -1; onPointerReleased selects it in mode 2.
	 */
	private int hitIndex;
	
	/**
	 * Moves the frame and, through moveItems, every item panel and hover widget by the same delta.
	 */
	public final void moveBy(int dx, int dy)
	{
		x += dx; y += dy; moveItems(dx, dy);
	}
	
	/**
	 * Builds panels from static list-item children: hover templates are set aside, items whose
	 * "if" property is empty or unset are skipped, and the rest are stacked one slot apart.
	 */
	private void initItems()
	{
		XmlNode location = this.data;
		int[] startPattern = new int[] {1};
		XmlNode iterator;
		int index = 0;
		// Counts list-item children by probing positions 1, 2, 3... until the lookup fails; size
		// ends as that count.
		while (location.getChild("list-item", startPattern) != null)
		{
			startPattern[0]++;
		}
		int size = startPattern[0] - 1;
		// Starts over at the first child; startPattern[0] always equals index + 1 inside the loop.
		startPattern[0] = 1; iterator = null;
		int resultNum = 0;
		for (index = 0; index < size; index++)
		{
			iterator = location.getChild("list-item", startPattern);
			if (iterator != null)
			{
				boolean hover = false;
				String ifstr = 
					GameMidlet.getAttribute(iterator, "display");
				if (ifstr != null)
				{
					if (ifstr.toLowerCase().compareTo("hover") == 0)  hover = true;
					if (hover)
					{
						ifstr = GameMidlet.getAttribute(iterator, "layer");
						boolean under = false;
						if (ifstr != null)
						{
							if (ifstr.toLowerCase().compareTo("under") == 0) 
							{
								under = true;
							}
						}
						if (under)
						{
							this.hoverUnder = iterator;
						} else {
							this.hoverOver = iterator;
						}
					}
				}
				if (!hover)
				{
					boolean load = true;
					// A non-empty "if" attribute names a property; a null or empty value of that
					// property hides the item.
					ifstr = GameMidlet.getAttribute(iterator, "if");
					if (ifstr != null && ifstr.length() > 0)
					{
						String ifval = GameMidlet.getProperty(ifstr);
						if (ifval == null || ifval.length() == 0) load = false;
					}
					if (load)
					{
						String currentVal = Integer.toString(resultNum);
						// sys.list.init holds the 0-based slot of the panel being started, so its
						// template can read its own position.
						GameMidlet.setProperty("sys.list.init", currentVal, true);						
						DesignPanel panel = new DesignPanel();
						// Slots use resultNum, not index, so skipped and hover items leave no
						// gaps; e.g. with itemHeight 30 the third shown item goes to y + 60.
						if (this.vertical) {
							panel.setBounds(this.x, 
									this.y + this.itemHeight * resultNum,
									this.itemWidth, 
									this.itemHeight);
						} else {
							panel.setBounds(this.x + this.itemWidth * resultNum,
									this.y,
									this.itemWidth,
									this.itemHeight);	
						}
						panel.start(this.viewId, this.previousViewId, iterator, false);
						this.items.addElement(panel); 
						String selectAttr = GameMidlet.getAttribute(iterator, "select-view");
						// Missing or unparsable select-view leaves noValue, keeping selectViews
						// aligned with items.
						int selectView = GameMidlet.noValue;
						if (selectAttr != null)
						{
							try {
								selectView = Integer.parseInt(selectAttr);
							} catch (Exception ex) {
								selectView = GameMidlet.noValue;
							}
						}	
						this.selectViews.addElement(new Integer(selectView));
						this.itemIndexes.addElement(new Integer(index + 1));
						resultNum++;
					}
				}
			}
			// Advanced for every child, hover or skipped, so the probe stays on the node position.
			startPattern[0]++;				
		}
		String currentVal = "";
		// Cleared once all panels are started, so later reads see an empty value.
		GameMidlet.setProperty("sys.list.init", currentVal, true);		
	}
	
	/**
	 * Restarts the hover widgets at the selected panel's top-left corner, or at (0,0) when the
	 * selection is out of range, with the data cursor pointing at the selected record while they
	 * start.
	 */
	private void updateHighlights()
	{
		if (this.dataBound)
		{
			int newIdx = this.selectedIndex + 1;
			// 0-based selection becomes the 1-based record number, e.g. selectedIndex 2 gives 3.
			DesignPanel.putInt(this.iterate, newIdx);
		}		
		int atX = 0;
		int atY = 0;
		DesignPanel dp = null;
		if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size())
		{
			dp = (DesignPanel)this.items.elementAt(this.selectedIndex);
		}
		if (dp != null)
		{
			atX = dp.left;
			atY = dp.top;
		}
		if (this.hoverUnder != null)
		{
			if (this.underWidget == null)
			{
				this.underWidget = new DesignPanel();
			} else underWidget.stop(false);
			this.underWidget.setBounds(atX, atY, this.itemWidth, this.itemHeight);
			this.underWidget.start(this.viewId, this.previousViewId, this.hoverUnder, false);
		}
		if (this.hoverOver != null)
		{
			if (this.overWidget == null)
			{
				this.overWidget = new DesignPanel();
			} else overWidget.stop(false);
			this.overWidget.setBounds(atX, atY, this.itemWidth, this.itemHeight);
			this.overWidget.start(this.viewId, this.previousViewId, this.hoverOver, false);
		}		
		if (this.dataBound)
		{
			// Removed again so the value only applies while the hover templates start.
			DesignPanel.removeInt(this.iterate);
		}
		
	}
	
	/**
	 * Resets all state, reads the layout and selection attributes, rebuilds the items, applies
	 * vertical alignment, and publishes the initial hover and select properties.
	 */
	public final void start(int viewId, int previousViewId, XmlNode data, boolean isView)
	{
		this.viewId = viewId;
		this.previousViewId = previousViewId;
		this.data = data;
		this.dataBound = false;
		this.vertical = true;
		this.selectView = GameMidlet.noValue;
		this.bookmark = ""; 
		this.selectMode = 0;
		this.firstVisible = 0;
		// Default selection is the first item; item-select can override it below.
		this.selectedIndex = 0;
		this.hoverUnder = null;
		this.hoverOver = null;
		this.underWidget = null;
		this.overWidget = null;
		
		XmlNode location = data;
		this.arrowMargin = 1;
		// Defaults to the current width, so setBounds must have been called first.
		this.itemWidth = width;
		this.itemHeight = 30;
		this.scrollSpeed = -1;
		String temp = GameMidlet.getAttribute(location, "item-width");
		if (temp != null)
		{
			try {
				this.itemWidth = Integer.parseInt(temp);
			} catch (Exception ex) {}
		}
		temp = GameMidlet.getAttribute(location, "item-height");
		if (temp != null)
		{
			try {
				this.itemHeight = Integer.parseInt(temp);
			} catch (Exception ex) {}
		}
		temp = GameMidlet.getAttribute(location, "scroll-speed");
		if (temp != null)
		{
			try {
				this.scrollSpeed = Integer.parseInt(temp);
			} catch (Exception ex) {}
		}		
		temp = GameMidlet.getAttribute(location, "arrow-margin");
		if (temp != null)
		{
			try {
				this.arrowMargin = Integer.parseInt(temp);
			} catch (Exception ex) {}
		}		
		temp = GameMidlet.getAttribute(location, "item-select");
		if (temp != null)
		{
			try {
				// item-select is 1-based; "1" selects index 0.
				this.selectedIndex = Integer.parseInt(temp) - 1;
			} catch (Exception ex) {}
		}		
		temp = GameMidlet.getAttribute(location, "orientation");
		if (temp != null)
		{
			temp = temp.toLowerCase();
			if (temp.compareTo("horizontal") == 0) this.vertical = false;
		}
		temp = GameMidlet.getAttribute(location, "select-mode");
		if (temp != null)
		{
			temp = temp.toLowerCase();
			// Any other select-mode value keeps mode 0.
			if (temp.compareTo("manuel") == 0) this.selectMode = 2;
			else if (temp.compareTo("auto") == 0) this.selectMode = 1;
		}		
		temp = GameMidlet.getAttribute(location, "select-bookmark");
		if (temp != null)
		{
			temp = temp.toLowerCase();
			this.bookmark = temp;
		}		
	    temp = GameMidlet.getAttribute(location, "select-view");
		if (temp != null)
		{
			try {
				this.selectView = Integer.parseInt(temp);
			} catch (Exception ex) {}
		}		
		temp = GameMidlet.getAttribute(location, "valign");
		this.valign = Graphics.TOP;
		if (temp != null)
		{
			temp = temp.toLowerCase();
			if (temp.compareTo("center") == 0) this.valign = Graphics.VCENTER;
			else if (temp.compareTo("bottom") == 0) this.valign = Graphics.BOTTOM;
		}		
		// The vectors are reused across starts, so earlier items must be dropped before
		// rebuilding.
		this.items.removeAllElements();
		this.selectViews.removeAllElements();
		this.itemIndexes.removeAllElements();
		temp = GameMidlet.getAttribute(this.data, "data-binding");
		if (temp != null && temp.length() > 0)
		{
			this.dataBound = true;
			String databind = temp;
			temp = GameMidlet.getAttribute(this.data, "data-iterate");
			this.iterate = temp;
			XmlNode iterator;
			int index = 0;
			int[] startPattern = new int[]{1};
			// Counts list-item children the same way initItems does.
			while (this.data.getChild("list-item", startPattern) != null)
			{
				startPattern[0]++;
			}
			int size = startPattern[0] - 1;
			startPattern[0] = 1; iterator = null;
			// node position of each regular list item, -1 for hover templates
			int[] itemMap = new int[size];
			int resultNum = 0;
			for (index = 0; index < size; index++)
			{
				iterator = this.data.getChild("list-item", startPattern);
				if (iterator != null)
				{
					boolean hover = false;
					String ifstr = 
						GameMidlet.getAttribute(iterator, "display");
					if (ifstr != null)
					{
						if (ifstr.toLowerCase().compareTo("hover") == 0)  hover = true;
						if (hover)
						{
							ifstr = GameMidlet.getAttribute(iterator, "layer");
							boolean under = false;
							if (ifstr != null)
							{
								if (ifstr.toLowerCase().compareTo("under") == 0) 
								{
									under = true;
								}
							}
							if (under)
							{
								this.hoverUnder = iterator;
							} else {
								this.hoverOver = iterator;
							}
						}
					}
					if (hover)
					{
						itemMap[index] = -1;
					} else {
						// startPattern[0] here is the 1-based node position, so it can be used as
						// a lookup later.
						itemMap[index] = startPattern[0];						
						resultNum++;
					}
				}
				startPattern[0]++;				
			}
			// Without at least one non-hover entry, the skip loop below could never find an index
			// and would spin.
			if (resultNum != 0)
			{
				int mapidx = 0;
				int finalCount = 0;
				temp = this.iterate;
				XmlNode design = 
					DesignPanel.setupDesign(databind, temp, null);
				// setupDesign and loadNext return one node per bound record and null when the
				// records run out, giving one panel per record.
				while (design != null)
				{
					index = itemMap[mapidx];
					// mapidx moves only past hover entries, wrapping at the end, so every record
					// uses the first non-hover list-item as its template.
					while (index == -1)
					{
						mapidx++;
						if (mapidx >= itemMap.length) mapidx = 0;
						index = itemMap[mapidx];
					}
					startPattern[0] = index;
					iterator = this.data.getChild("list-item", startPattern);
					String currentVal = Integer.toString(finalCount);
					GameMidlet.setProperty("sys.list.init", currentVal, true);					
					DesignPanel panel = new DesignPanel();
					if (this.vertical) {
						panel.setBounds(this.x, 
								this.y + this.itemHeight * finalCount,
								this.itemWidth, 
								this.itemHeight);
					} else {
						panel.setBounds(this.x + this.itemWidth * finalCount,
								this.y,
								this.itemWidth,
								this.itemHeight);	
					}
					panel.start(this.viewId, this.previousViewId, iterator, false);
					this.items.addElement(panel); 
					// No selectViews entry is added here, so in data-bound lists only the
					// list-level select-view applies.
					this.itemIndexes.addElement(new Integer(index));
					finalCount++;
					design = DesignPanel.loadNext();
				}
				// In auto mode the bookmark points at record 1 up front, matching the initial auto
				// selection.
				if (this.selectMode == 1 && this.bookmark.length() > 0)
				{
					if (finalCount > 0) 
					{
						DesignPanel.putBookmark(this.bookmark, 1);						
					}
				}
				String currentVal = "";
				GameMidlet.setProperty("sys.list.init", currentVal, true);		
			}
		} else {
			initItems();
		}
		// Uses item count times itemHeight, e.g. height 200, 4 items of 30: margin 80, or 40 when
		// centred, added to every item's y.
		int fullHeight = this.items.size() * this.itemHeight;
		if (fullHeight < height && this.valign != Graphics.TOP)
		{
			int preMargin = height - fullHeight;
			if (this.valign == Graphics.VCENTER) preMargin >>= 1;			
			moveItems(0, preMargin);
		}
		updateHighlights();
		// sys.menu.hover is 0-based and sys.data.hover is 1-based; both select properties start
		// empty until an item is chosen.
		String currentVal = "" + this.selectedIndex;
		GameMidlet.setProperty("sys.menu.hover", currentVal, true);
		currentVal = "";
		GameMidlet.setProperty("sys.menu.select", currentVal, true);
		currentVal = "" + (this.selectedIndex + 1);
		GameMidlet.setProperty("sys.data.hover", currentVal, true);
		currentVal = "";
		GameMidlet.setProperty("sys.data.select", currentVal, true);		
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		this.x = x; this.y = y; this.width = width; this.height = height;
	}
	
	/**
	 * Shifts every panel and both hover widgets; used for alignment, scroll animation and dragging
	 * alike.
	 */
	private void moveItems(int dx, int dy)
	{
		int index = 0;
		DesignPanel panel = null;
		for (index = 0; index < this.items.size(); index++)
		{
			panel = (DesignPanel)this.items.elementAt(index);
			if (panel != null)
			{
				panel.moveBy(dx, dy);
			}
		}
		if (this.overWidget != null) this.overWidget.moveBy(dx, dy);
		if (this.underWidget != null) this.underWidget.moveBy(dx, dy);		
	}
	
	/**
	 * Inclusive on all four edges, so a point exactly on the right or bottom border counts as
	 * inside.
	 */
	private boolean contains(int x, int y)
	{
		if (x >= this.x && x <= this.x + this.width && 
				y >= this.y && y <= this.y + this.height)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True only when all four corners of the panel lie inside the list frame; paint and dragging
	 * use it to decide on arrows and drag limits.
	 */
	private boolean isItemFullyVisible(int index)
	{
		boolean result = false;
		DesignPanel itemPanel = (DesignPanel)this.items.elementAt(index);
		if (itemPanel != null)
		{
			if (contains(itemPanel.left, itemPanel.top) &&
				contains(itemPanel.left + itemPanel.width, itemPanel.top) &&
				contains(itemPanel.left, itemPanel.top + itemPanel.height) &&
				contains(itemPanel.left + itemPanel.width, itemPanel.top + itemPanel.height))
			{
				result = true;
			}
		}
		return result;		
	}
	
	/**
	 * Advances the scroll animation by one step, paints the visible window of items between the
	 * hover widgets, then draws blinking arrows outside the clip where more items lie beyond an
	 * edge.
	 */
	public final void paint(Graphics g)
	{
		GameMidlet.pushClip(g, this.x, this.y, this.width, this.height);		
		int sdx = 0;
		int sdy = 0;
		boolean setback = false;
		// scroll-speed -1: derive the step from the remaining offset
		if (this.scrollSpeed == -1) 
		{
			int ss = this.scrollOffset;
			if (ss < 0) ss = -ss;
			// E.g. offset 30 moves 10 this frame, leaving 20; the next step is 6, then 4,
			// shrinking to 1 per frame near the end.
			this.scrollSpeed = ss / 3;
			if (ss > 0 && this.scrollSpeed <= 0) this.scrollSpeed = 1;
			setback = true;
		}
		// The step is clamped to the remaining offset so items never overshoot their target.
		if (this.scrollOffset > 0)
		{
			if (this.vertical)
			{
				sdy = -this.scrollSpeed;
				if (this.scrollOffset < this.scrollSpeed) sdy = -this.scrollOffset;
			} else {
				sdx = -this.scrollSpeed;
				if (this.scrollOffset < this.scrollSpeed) sdx = -this.scrollOffset;
			}
			this.scrollOffset -= this.scrollSpeed;
			if (this.scrollOffset < 0) this.scrollOffset = 0;			
		}
		if (this.scrollOffset < 0)
		{
			if (this.vertical)
			{
				sdy = this.scrollSpeed;
				if (-this.scrollOffset < this.scrollSpeed) sdy = -this.scrollOffset;
			} else {
				sdx = this.scrollSpeed;
				if (-this.scrollOffset < this.scrollSpeed) sdx = -this.scrollOffset;
			}
			this.scrollOffset += this.scrollSpeed;
			if (this.scrollOffset > 0) this.scrollOffset = 0;			
		}
		// Restores the adaptive marker so the next frame recomputes its step.
		if (setback) this.scrollSpeed = -1;	
		moveItems(sdx, sdy);
		int index = 0;
		
		// E.g. visibleCount 4 and firstVisible 5: startIdx 2 and endIdx 6, covering items 2 to 5.
		int startIdx = this.firstVisible + 1 - visibleCount();
		if (startIdx < 0) startIdx = 0;
		int displayCount = this.items.size();
		if (displayCount > this.visibleCount()) displayCount = this.visibleCount();
		int endIdx = startIdx + displayCount;
		// While animating, one item before and two after are added, since partly scrolled items
		// show at both edges.
		if (this.scrollOffset != 0)
		{
			startIdx--; endIdx += 2;
			if (startIdx < 0) startIdx = 0;
			if (endIdx > this.items.size()) endIdx = this.items.size();
		}
		// Initial guesses for the arrows, corrected below when item 0 or the last item is actually
		// painted.
		boolean allFirstVisible = (startIdx == 0);
		boolean allLastVisible = (endIdx == this.items.size());
		// At rest one extra item after the window is painted, clamped to the item count.
		if (this.scrollOffset == 0 && endIdx < this.items.size()) endIdx++;
		
		// while dragged, paint every item
		if (this.scrollY != 0 || this.scrollX != 0)
		{
			startIdx = 0;
			endIdx = this.items.size();
		}
		// The under widget first, then items, then the over widget, giving the hover layers their
		// stacking order.
		if (this.underWidget != null) this.underWidget.paint(g);
		for (index = startIdx; index < endIdx; index++)
		{
			DesignPanel panel = (DesignPanel)this.items.elementAt(index);
			if (panel != null) 
			{	
				panel.paint(g);
				if (index == 0) {
					if (isItemFullyVisible(index)) allFirstVisible = true;
					else allFirstVisible = false;					
				} else {
					if (index == this.items.size() - 1)
					{
						if (isItemFullyVisible(index)) allLastVisible = true;
						else allLastVisible = false;	
					}
				}
			}
		}
		if (this.overWidget != null) this.overWidget.paint(g);
		g.setColor(0xffffff);
		// Clip is widened to the full screen because the arrows sit outside the list frame.
		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		if (this.vertical)
		{			
			int uy = this.y - GameMidlet.getArrowHeight() - this.arrowMargin;
			if (!allFirstVisible && GameMidlet.isBlinkOn()) 
				GameMidlet.drawUpArrow(g, this.x + this.width / 2, uy, Graphics.TOP | Graphics.HCENTER);
			uy = this.y + this.height + GameMidlet.getArrowHeight() + this.arrowMargin;
			if (!allLastVisible && GameMidlet.isBlinkOn()) 
				GameMidlet.drawDownArrow(g, this.x + this.width / 2, uy, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			int lx = this.x - GameMidlet.getArrowHeight() - this.arrowMargin;
			if (!allFirstVisible && GameMidlet.isBlinkOn()) 
				GameMidlet.drawLeftArrow(g, lx, this.y + this.height / 2, Graphics.LEFT | Graphics.VCENTER);
			lx = this.x + this.width + GameMidlet.getArrowHeight() + this.arrowMargin;
			if (!allLastVisible && GameMidlet.isBlinkOn()) 
				GameMidlet.drawRightArrow(g, lx, this.y + this.height / 2, Graphics.RIGHT | Graphics.VCENTER);
		}
		// In manual mode an empty left soft key label is filled so the user has a visible way to
		// select.
		if (this.items.size() > 0 && this.selectMode == 2 &&
			GameMidlet.getLeftLabel().length() == 0)
		{
			GameMidlet.setLeftLabel("$select", true);
		}
		GameMidlet.popClip(g);
	}
	
	/**
	 * Forwards a key event to the selected panel when selectedIndex is below the item count, then
	 * to the under and over widgets.
	 */
	private void dispatchEvent(int keyCode, int kind, boolean isPressed)
	{
		if (this.selectedIndex < this.items.size())
		{
			if (isPressed)
			{
				((AdWidget)this.items.elementAt(this.selectedIndex)).
						onKeyPressed(keyCode, kind);
			} else {
				((AdWidget)this.items.elementAt(this.selectedIndex)).
						onKeyReleased(keyCode, kind);
			}
		}
		if (this.underWidget != null)
		{
			if (isPressed)
			{
				this.underWidget.onKeyPressed(keyCode, kind);
			} else {
				this.underWidget.onKeyReleased(keyCode, kind);
			}
		}		
		if (this.overWidget != null)
		{
			if (isPressed)
			{
				this.overWidget.onKeyPressed(keyCode, kind);
			} else {
				this.overWidget.onKeyReleased(keyCode, kind);
			}
		}
	}
	
	/**
	 * Whole items that fit along the list axis, at least 1; e.g. height 100 with itemHeight 30
	 * gives 3.
	 */
	private int visibleCount()
	{
		int result = 0;
		if (this.vertical)
		{
			result = this.height / this.itemHeight;
			if (result == 0) result = 1;
		} else {
			result = this.width / this.itemWidth;
			if (result == 0) result = 1;			
		}
		return result;
	}
	
	/**
	 * Undoes any drag shift so key scrolling starts from the laid-out positions.
	 */
	private void resetDrag()
	{
		moveItems(-scrollX, -scrollY);
		scrollX = 0;
		scrollY = 0;
	}
	
	/**
	 * Moves the window (mode 0) or the selection (modes 1 and 2) by one item along the list axis,
	 * handles selection keys, then republishes the hover properties and forwards the event.
	 */
	public final void onKeyPressed(int keyCode, int kind)
	{		
		if ((kind == Canvas.UP && vertical) ||
		    (kind == Canvas.LEFT && !vertical))
		{
			resetDrag();
			if (this.selectMode == 0)
			{
				if (this.firstVisible > 0)
				{
					firstVisible--;
					// E.g. visibleCount 4, firstVisible 5 becomes 4; since 4 >= 3, the items
					// scroll back by one slot.
					if (firstVisible >= this.visibleCount() - 1)
					{
						scrollOffset += vertical ? -this.itemHeight : -this.itemWidth;	
					}
				}
			} else {
				if (this.selectedIndex > 0)
				{
					this.selectedIndex--;
					// Scrolls only once the selection moves above the first item of the window
					// that ends at firstVisible.
					if (this.selectedIndex + (this.visibleCount() - 1) < firstVisible)
					{
						firstVisible--;
						scrollOffset += vertical ? -this.itemHeight : -this.itemWidth;	
						if (firstVisible < 0) firstVisible = 0;
					}
					// selectItem takes a 1-based index, hence the + 1.
					if (this.selectMode == 1) selectItem(this.selectedIndex + 1);
					updateHighlights();
				}
			}
		}
		if ((kind == Canvas.DOWN && vertical) ||
			    (kind == Canvas.RIGHT && !vertical))
		{
			resetDrag();
			if (this.selectMode == 0)
			{
				// From the first page firstVisible jumps to visibleCount, e.g. 0 becomes 4 with
				// visibleCount 4; afterwards it grows by one per press.
				if (firstVisible < this.visibleCount() - 1)
				{
					firstVisible += (this.visibleCount() - firstVisible);
				} else {
					firstVisible++;
				}
				// Past the end it is clamped to the last index without scrolling; otherwise it
				// scrolls one slot once beyond the first page.
				if (firstVisible >= this.items.size())
				{
					firstVisible = this.items.size() - 1;						
				} else if (firstVisible > this.visibleCount() - 1)
				{
					scrollOffset += vertical ? this.itemHeight : this.itemWidth;	
				}				
			} else {
				if (this.selectedIndex < this.items.size() - 1)
				{
					this.selectedIndex++;
					// mark is the larger of firstVisible and the new selection; the list scrolls
					// only when the selection passes the current last visible item and lies beyond
					// the first page.
					int mark = this.firstVisible;
					if (this.firstVisible < this.selectedIndex) mark = this.selectedIndex;	
					if (this.firstVisible < this.items.size() - 1 && mark > this.visibleCount() - 1 &&
						mark != this.firstVisible)
					{
						scrollOffset += vertical ? this.itemHeight : this.itemWidth;	
					}
					this.firstVisible = mark;
					if (this.selectMode == 1) selectItem(this.selectedIndex + 1);
					updateHighlights();	
				}
			}
		}
		// Selection by key happens only in manual mode; in auto mode moving already selects.
		if (kind == Canvas.FIRE || keyCode == GameMidlet.leftSoftKey)
		{
			if (this.selectMode == 2) selectItem(this.selectedIndex + 1);
		}
		String currentVal = "" + this.selectedIndex;
		GameMidlet.setProperty("sys.menu.hover", currentVal, true);			
		currentVal = "" + (this.selectedIndex + 1);
		GameMidlet.setProperty("sys.data.hover", currentVal, true);			
		// Dispatched after the list's own handling, so the panel receives the key with the new
		// selection in place.
		dispatchEvent(keyCode, kind, true);
	}
	
	/**
	 * Copies the global name/value pairs under the chosen item's select element into properties;
	 * idx is the 1-based list position.
	 */
	private void applyGlobals(int idx)
	{
		if (this.itemIndexes.size() > 0)
		{
			Integer itemIndex = (Integer)this.itemIndexes.elementAt(idx - 1);
			idx = itemIndex.intValue();
		}
		// idx is now the list-item node position; the pattern walks global children 1, 2, 3... of
		// the first select of that item.
		int[] startPattern = new int[] {idx, 1, 1};
		XmlNode iterator;
		while ((iterator = data.getChild("list-item/select/global", startPattern)) != null)
		{
			String name = GameMidlet.getAttribute(iterator, "name");
			boolean valid = true;
			// An entry without a name, or without both value and bind, is reported and skipped
			// while the loop goes on.
			if (name == null)
			{
				valid = false;
				System.out.println("WARNING: no global name for parameter found!");
			}
			String value = GameMidlet.getAttribute(iterator, "value");
			if (value == null)
			{
				value = GameMidlet.getAttribute(iterator, "bind");
				if (value != null)
				{
					value = DesignPanel.getString(value);
				} else {
					valid = false;
					System.out.println("WARNING: no global value/bind for parameter found!");
				}
			}
			if (valid)
			{
				GameMidlet.setProperty(name, value, true);					
			}
			// Only the third level advances, so the loop ends at the first missing global.
			startPattern[2]++;
		}
	}
	
	/**
	 * Records a 1-based selection in properties and the bookmark, applies its globals, and queues
	 * a view switch from the item, the list, or in manual mode the soft key.
	 */
	private void selectItem(int index)
	{
		String currentVal = "" + (index - 1);
		GameMidlet.setProperty("sys.menu.select", currentVal, true);
		currentVal = "" + index;
		GameMidlet.setProperty("sys.data.select", currentVal, true);
		if (this.bookmark.length() > 0) DesignPanel.putBookmark(this.bookmark, index);
		applyGlobals(index);
		int view = this.selectView;
		// An item's own select-view overrides the list-level one; a view is queued only when the
		// result is greater than noValue.
		if (this.selectView > GameMidlet.noValue || this.selectViews.size() > 0)
		{
			int idx = (index - 1);
			if (idx < this.selectViews.size())
			{
				Integer itemView = (Integer)this.selectViews.elementAt(idx);
				if (itemView.intValue() != GameMidlet.noValue)
				{
					view = itemView.intValue();
				}
			}
			if (view > GameMidlet.noValue)
			{
				GameMidlet.queueViewSwitch(view);
			}
		}
		// The soft key action is read only when no view was found, because the && stops evaluation
		// first; 1 picks the left key's view and 2 the right key's.
		int type = 0;
		// no view of its own: follow the soft key's view
		if (view == GameMidlet.noValue && (type = GameMidlet.getSoftKeyAction()) > 0 && this.selectMode == 2)
		{
			if (type == 1) view = GameMidlet.getLeftSoftKeyView();						
			if (type == 2) view = GameMidlet.getRightSoftKeyView();			
			if (view > GameMidlet.noValue)
			{
				GameMidlet.queueViewSwitch(view);
			}
		}
	}
	
	/**
	 * Releases go only to the selected panel and hover widgets; the list keeps no state of its own
	 * for them.
	 */
	public final void onKeyReleased(int keyCode, int kind)
	{
		dispatchEvent(keyCode, kind, false);	
	}
	
	/**
	 * Stops every panel and both hover widgets; leavingView is not passed on, since each receives
	 * false.
	 */
	public final void stop(boolean leavingView)
	{
		int index = 0;
		for (index = 0; index < this.items.size(); index++)
		{
			((AdWidget)this.items.elementAt(index)).stop(false);			
		}
		if (this.overWidget != null) this.overWidget.stop(false);
		if (this.underWidget != null) this.underWidget.stop(false);
	}
	
	public final void tick()
	{
		int index = 0;
		for (index = 0; index < this.items.size(); index++)
		{
			((AdWidget)this.items.elementAt(index)).tick();			
		}		
		if (this.overWidget != null) this.overWidget.tick();
		if (this.underWidget != null) this.underWidget.tick();
	}
	
	/**
	 * Forwards the drag to every item, then, once motion along the list axis passes 22 pixels,
	 * either scrolls the items with the finger or, on a one-item list, emulates one key step.
	 */
	public final void onPointerDragged(int x, int y)
	{
		int index = 0;
		for (index = 0; index < this.items.size(); index++)
		{
			((AdWidget)this.items.elementAt(index)).onPointerDragged(x, y);			
		}			
		// A press outside the frame leaves no drag origin, so the list ignores the drag.
		if (this.pressX == -1 && this.pressY == -1) return;
		if (!this.dragging)
		{
			if (vertical)
			{
				int delta = y - this.pressY;
				if (delta < 0) delta = -delta;
				if (delta > 22) dragging = true;
			} else {
				int delta = x - this.pressX;
				if (delta < 0) delta = -delta;
				if (delta > 22) dragging = true;				
			}
		}
		// a list showing one item at a time turns a drag into a single key step
		if (this.dragging && this.vertical)
		{
			int delta = y - this.pressY;
			// The origin moves to the current point, so each later delta is only the motion since
			// the previous event.
			this.pressY = y;
			int dy = delta < 0 ? -delta : 0;
			int sy = delta > 0 ? delta : 0;
			if (dy > 0)
			{
				if (this.visibleCount() == 1)
				{
					// On a one-item list an upward drag acts like one Down key press and release,
					// once per press.
					if (this.dragState == -1)
					{
						onKeyPressed(Canvas.KEY_NUM8, Canvas.DOWN);
						dispatchEvent(Canvas.KEY_NUM8, Canvas.DOWN, false);
						this.dragState = 0;											
					}
				} else {
					// Items follow the finger only while the last item is not fully in view, which
					// stops dragging past the end.
					if (!isItemFullyVisible(this.items.size() - 1))
					{
						moveItems(0, -dy);
						this.scrollY -= dy;
					}
				}
			}
			if (sy > 0)
			{
				if (this.visibleCount() == 1)
				{
					if (this.dragState == -1)
					{
						onKeyPressed(Canvas.KEY_NUM2, Canvas.UP);
						dispatchEvent(Canvas.KEY_NUM2, Canvas.UP, false);
						this.dragState = 0;		
						// Returning ends handling for this event once the key step has been
						// emulated.
						return;
					}
				} else {
					if (!isItemFullyVisible(0))
					{
						moveItems(0, sy);
						this.scrollY += sy;
					}
				}
			}
		} else if (this.dragging && !this.vertical)
		{
			// Mirrors the vertical case along x, with Left and Right keys for the one-item case.
			int delta = x - this.pressX;
			this.pressX = x;
			int dy = delta < 0 ? -delta : 0;
			int sy = delta > 0 ? delta : 0;
			if (dy > 0)
			{
				if (this.visibleCount() == 1)
				{
					if (this.dragState == -1)
					{
						onKeyPressed(Canvas.KEY_NUM6, Canvas.RIGHT);
						dispatchEvent(Canvas.KEY_NUM6, Canvas.RIGHT, false);
						this.dragState = 0;											
					}
				} else {
					if (!isItemFullyVisible(this.items.size() - 1))
					{
						moveItems(-dy, 0);
						this.scrollX -= dy;
					}
				}
			}
			if (sy > 0)
			{
				if (this.visibleCount() == 1)
				{
					if (this.dragState == -1)
					{
						onKeyPressed(Canvas.KEY_NUM4, Canvas.LEFT);
						dispatchEvent(Canvas.KEY_NUM4, Canvas.LEFT, false);
						this.dragState = 0;		
						return;
					}
				} else {
					if (!isItemFullyVisible(0))
					{
						moveItems(sy, 0);
						this.scrollX += sy;
					}
				}
			}
		}
	}
	
	/**
	 * Forwards the press to every item, then, for a press strictly inside the frame, records the
	 * drag origin and hit-tests the items, moving the selection to the item hit.
	 */
	public final void onPointerPressed(int x, int y)
	{
		int index = 0;
		for (index = 0; index < this.items.size(); index++)
		{
			((AdWidget)this.items.elementAt(index)).onPointerPressed(x, y);			
		}	
		// Cleared first so a press outside the list leaves no drag origin and no hit.
		this.pressY = -1;
		this.pressX = -1;
		this.dragging = false;
		this.hitIndex = -1;
		if (x > this.x && x < this.x + this.width &&
			y > this.y && y < this.y + this.height)
		{
			this.pressX = x;
			this.pressY = y;
			this.dragState = -1;
			int result = -1;
			if (x < this.x) result = -1;
			else if (x > this.x + this.width) result = -1;
			else if (y < this.y) result = -1;
			else if (y > this.y + this.height) result = -1;
			else 
			{
				for (index = 0; index < this.items.size(); index++)
				{
					DesignPanel dp = (DesignPanel)this.items.elementAt(index);
					if (dp != null) {
						System.out.println("CHECK COL "+index+" - "+x+","+y);
						// Uses the list's itemWidth and itemHeight from each panel's top-left,
						// inclusive, and the first match wins.
						if (x >= dp.left && y >= dp.top && x <= dp.left + this.itemWidth &&
							y <= dp.top + this.itemHeight)
						{
							System.out.println("  ->CHECK HIT "+index+" - "+x+","+y);
							result = index;
							break;
						}
					}
				}
			}
			// A hit moves the selection and hover widgets right away; selecting is left to
			// release.
			this.hitIndex = result;
			if (this.hitIndex != -1)
			{
				this.selectedIndex = this.hitIndex;
				updateHighlights();
				String currentVal = "" + this.selectedIndex;
				GameMidlet.setProperty("sys.menu.hover", currentVal, true);
				currentVal = "" + (this.selectedIndex + 1);
				GameMidlet.setProperty("sys.data.hover", currentVal, true);					
			}
		}
	}
	
	/**
	 * Forwards the release, then selects the pressed item in manual mode, and on a one-item
	 * horizontal list steps left or right by the half tapped.
	 */
	public final void onPointerReleased(int x, int y)
	{
		int index = 0;
		for (index = 0; index < this.items.size(); index++)
		{
			((AdWidget)this.items.elementAt(index)).onPointerReleased(x, y);			
		}					
		// A drag since the press cancels the tap; vibration of 20 ms happens only when
		// sys.vibration is "on".
		if (this.selectMode == 2 && !this.dragging && this.hitIndex != -1)
		{
			if (GameMidlet.getPropertyOrDefault("sys.vibration", "").compareTo("on") == 0) Display.getDisplay(GameMidlet.instance).vibrate(20);					
			selectItem(this.hitIndex + 1);
		}
		// tapping the left or right half of a one-item horizontal list steps it
		if (!this.dragging && !this.vertical && this.visibleCount() <= 1 &&
			y >= this.y && y <= this.y + this.height &&
			x >= this.x - GameMidlet.getArrowHeight() &&
			x <= this.x + this.width + GameMidlet.getArrowHeight())
		{	
			// The tap band includes the arrow areas on both sides; the left half emulates Left and
			// the rest emulates Right.
			if (x < this.x + (this.width >> 1)) 
			{
				if (GameMidlet.getPropertyOrDefault("sys.vibration", "").compareTo("on") == 0) Display.getDisplay(GameMidlet.instance).vibrate(20);					
				onKeyPressed(Canvas.KEY_NUM4, Canvas.LEFT);	
			} else {
				if (GameMidlet.getPropertyOrDefault("sys.vibration", "").compareTo("on") == 0) Display.getDisplay(GameMidlet.instance).vibrate(20);					
				onKeyPressed(Canvas.KEY_NUM6, Canvas.RIGHT);				
			}
		}

	}	

	/**
	 * Creates the three vectors once; start clears and refills them on every run.
	 */
	MenuList()
	{
		this.items = new Vector();
		this.selectViews = new Vector();
		this.itemIndexes = new Vector();
		this.bookmark = "";
		// No selection until start sets one from item-select or the default of 0.
		this.selectedIndex = -1;
		this.scrollOffset = 0;
		this.dragging = false;
		this.scrollY = 0; this.scrollX = 0;
		this.hitIndex = -1;
	}
}
