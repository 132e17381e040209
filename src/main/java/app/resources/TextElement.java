/*
 * Shows text inside a rectangle, either wrapped into lines that scroll vertically or kept as one
 * line that scrolls horizontally. start reads the styling attributes and calls loadText, which
 * fills lines and textLength from a binding, a file or the node's own text. tick moves
 * scrollOffset, by a timed forward-and-back cycle in auto mode or by key flags in manual mode.
 * paint draws the text shifted by that offset and recomputes atStart and atEnd. tick and
 * onPointerDragged read those flags to stop at either end, so they reflect the offset as of the
 * last paint.
 */
package app.resources;

import lib.xml.XmlNode;
import app.ads.AdWidget;
import app.ads.GameMidlet;
import app.ads.TextWrapper;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextElement implements ChangeListener,
    AdWidget {
	private XmlNode attributes = null;
    private int x, y, width, height;
    private String[] lines = null;
    // the text's size in the scroll direction
    private int textLength;
    private Font font=null;
    private int color = 0xffffff;
    
    /**
     * SCROLL_INTENT is the default when scroll-mode is missing or unknown, and tick never moves
     * the text in it.
     */
    private static final int SCROLL_INTENT=0;
    private static final int SCROLL_AUTO=1;
    private static final int SCROLL_MANUAL=2;
    
    private static final int SCROLL_VERTICAL=1;
    private static final int SCROLL_HORIZONTAL=2;
    
    private int scrollDirection = 1;
    private int scrollMode = SCROLL_INTENT;
    private int valign,halign;
    private int lineSpacing = 0;
    private boolean arrowInside = true;
    /**
     * Auto-scroll phase: 0 waits 1.5 s, 1 scrolls forward, 2 waits 1.5 s at the end, and 3 scrolls
     * back to 0 and returns to phase 0.
     */
    private int scrollState = 0;
    private int scrollSpeed=-1;
    private long stateTime=0l;
    private boolean shadow;
    public void moveBy(int dx,int dy){x+=dx;y+=dy;}
    
    private int scrollOffset = 0;
    /**
     * paint sets these in vertical mode only: atEnd once the last line is drawn in full, atStart
     * while the offset is 0.
     */
    private boolean atEnd = false;
    private boolean atStart = true;
    /**
     * A key flag stays set until the first tick after a key or pointer release, so even a short
     * press moves the text on one tick.
     */
    private boolean scrollUpWanted = false;
    private boolean scrollDownWanted = false;
    private boolean released=false;
    /**
     * Vertical text is wrapped to this.width, so it uses whatever width setBounds last gave. Empty
     * or null text becomes one empty line, which keeps lines[0] valid. textLength is the line's
     * pixel width, or the line count times the line pitch: 3 lines of a 12 px font with spacing 2
     * give 42. Returns whether a binding attribute exists.
     */
    private boolean loadText()
    {
    	String binding=GameMidlet.getAttribute(attributes,"data-binding");
    	String text="";   	
    	if(binding!=null)
    		text=DesignPanel.getString(binding);
    	if(text.length()==0)
    	{
    		String path=GameMidlet.getAttribute(attributes, "src");
    		if(path!=null&&path.length()>0)
    		{
    			// the path itself is shown when the file can't be read
    			text=path;
    			byte[] textData=GameMidlet.loadFileBytes(path);
    			if(textData!=null)
    				text=new String(textData);
    		}else
    			text = GameMidlet.getText(attributes);
    	}
    	if (text != null && text.length() > 0) {
            if (scrollDirection != SCROLL_HORIZONTAL) {
                lines = TextWrapper.wrap(text, this.width, font);
            } else {
                lines = new String[1];
                lines[0] = text;
            }
            
        } else {
            lines = new String[1];
            lines[0] = "";
        }
        if (scrollDirection == SCROLL_HORIZONTAL) {
            textLength = font.stringWidth(lines[0]);
        } else {
            textLength = (lines.length) * (font.getHeight() + lineSpacing);
        }
        // Reloaded text starts again from offset 0, and the current timed wait of the auto cycle
        // restarts.
        stateTime=System.currentTimeMillis();
        scrollOffset=0;
        if(binding!=null)
        	return true;
        return false;
    }
    TextElement()
    {
    	attributes=null;
    }
    public void start(int viewId, int previousViewId, XmlNode attributes, boolean isView)
    {
    	this.attributes=attributes;
        // Settings are reset before attributes are read, and an unrecognised attribute value keeps
        // the default; color is not reset here.
        scrollDirection = SCROLL_VERTICAL;
        scrollMode = SCROLL_INTENT;
        lineSpacing = 0;
        arrowInside = true;
        scrollState = 0;
        valign=Graphics.TOP;
        halign=Graphics.LEFT;
        
        font = GameMidlet.getFont("");
        String fontId = GameMidlet.getAttribute(attributes, "font");
        if (fontId != null) {
            font = GameMidlet.getFont(fontId);
        }
        
        String scrollDirection = GameMidlet.getAttribute(attributes, "scroll-direction");
        if (scrollDirection != null) {
            if (scrollDirection.compareTo("vertical") == 0) {
                this.scrollDirection = SCROLL_VERTICAL;
            } else if (scrollDirection.compareTo("horizontal") == 0) {
                this.scrollDirection = SCROLL_HORIZONTAL;
            }
        }
        
        String scrollMode = GameMidlet.getAttribute(attributes, "scroll-mode");
        if (scrollMode != null) {
            if (scrollMode.compareTo("auto") == 0) {
                this.scrollMode = SCROLL_AUTO;
            } else if (scrollMode.compareTo("manual") == 0) {
                this.scrollMode = SCROLL_MANUAL;
            }
        }
        
        String halign = GameMidlet.getAttribute(attributes, "halign");
        if (halign != null) {
            if (halign.compareTo("right") == 0) {
                this.halign = Graphics.RIGHT;
            } else if (halign.compareTo("center") == 0) {
                this.halign = Graphics.HCENTER;
            }
        }
        
        String valign = GameMidlet.getAttribute(attributes, "valign");
        if (valign != null) {
            if (valign.compareTo("bottom") == 0) {
                this.valign = Graphics.BOTTOM;
            } else if (valign.compareTo("center") == 0) {
                this.valign = Graphics.VCENTER;
            }
        }
        
        String lineSpacing = GameMidlet.getAttribute(attributes, "line-spacing");
        if (lineSpacing != null) {
            try {
                this.lineSpacing = Integer.parseInt(lineSpacing);
            } catch (Exception ex) {
            }
        }
        
        String arrowPos = GameMidlet.getAttribute(attributes, "arrow-pos");
        if (arrowPos != null) {
            if (arrowPos.compareTo("outside") == 0) {
                this.arrowInside = false;
            }
        }
        
        // the mode's speed, unless the attribute gives one
        if(this.scrollMode==SCROLL_MANUAL)
        {
        	this.scrollSpeed=10;
        }else
        {
        	this.scrollSpeed=2;
        }
        // scroll-speed is in pixels per tick, and a non-numeric value keeps the mode's default.
        String scrollSpeed=GameMidlet.getAttribute(attributes,"scroll-speed");
        if(scrollSpeed!=null)
        {
        	try{
        		this.scrollSpeed=Integer.parseInt(scrollSpeed);
        	}catch(Exception e){}
        }
        
        String colr=GameMidlet.getAttribute(attributes,"color");
        if(colr!=null)
        {
        	// color is parsed as a plain decimal integer; a value that fails to parse keeps the
        	// current color, which is white for a new element.
        	try{
        		this.color=Integer.parseInt(colr);
        	}catch(Exception e){}
        }
        
        String style=GameMidlet.getAttribute(attributes,"style");
        shadow=false;
        // Any style containing "shadow" as a substring turns on the one-pixel black shadow.
        if(style!=null&&style.indexOf("shadow")>-1)
        {
        	shadow=true;
        }
        		
        if(loadText())
        	DesignPanel.addListener(this);        
    }
    
    public void stop(boolean leavingView)
    {       
        // start sets the speed again, so -1 holds only until the next start.
        scrollSpeed = -1;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void tick() {
        if (scrollDirection == SCROLL_HORIZONTAL) {
            if (scrollMode == SCROLL_AUTO) {
            	// The offset grows in phase 1 only while the line is wider than the box, so a line
            	// that fits stays at 0.
            	if(scrollState==0)
            	{
            		if(stateTime+1500<System.currentTimeMillis())
            		{
            			scrollState=1;
            		}
            	}else if(scrollState==1)
            	{
            		int textWidth=font.stringWidth(lines[0]);
            		if(textWidth>this.width)
            		{
	            		scrollOffset+=scrollSpeed;
	            		// With 350 px of text in a 100 px box, phase 1 ends once the offset
	            		// exceeds 250.
	            		if(scrollOffset>(textWidth-this.width))
	            		{
	            			scrollState=2;
	            			stateTime=System.currentTimeMillis();
	            		}
            		}
            	}else if(scrollState==2)
            	{
            		if(stateTime+1500<System.currentTimeMillis())
            		{
            			scrollState=3;
            		}
            	}else if(scrollState==3)
            	{
            		if(scrollOffset>0)
            		{
            			int textWidth=font.stringWidth(lines[0]);
            			// The return speed grows with how many box widths the text spans, using
            			// integer division: 350/100 = 3 gives 30 px per tick, and a quotient of 0
            			// falls back to 5.
            			int scrollSpeed=(textWidth/width)*10;
            			if(scrollSpeed<=0)scrollSpeed=5;
            			scrollOffset-=scrollSpeed;
            			if(scrollOffset<=0)
            			{
            				scrollOffset=0;
            				scrollState=0;
            				stateTime=System.currentTimeMillis();
            			}
            		}
            	}
            }
        } else {
            // Manual mode moves by scrollSpeed on each tick a flag is set; movement down stops
            // once paint reports atEnd, and movement up is clamped at 0.
            if (scrollMode == SCROLL_MANUAL) {
                if (scrollDownWanted && !atEnd) {
                    scrollOffset += scrollSpeed;
                }
                if (scrollUpWanted && !atStart) {
                    scrollOffset -= scrollSpeed;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            } else if (scrollMode == SCROLL_AUTO) {
            	if(scrollState==0)
            	{
            		if(stateTime+1500<System.currentTimeMillis())
            		{
            			scrollState=1;
            		}
            	}else if(scrollState==1)
            	{
            		if(!atEnd)
            		{            			
            			scrollOffset+=scrollSpeed;
            		}else
            		{
            			scrollState=2;
            			stateTime=System.currentTimeMillis();
            		}
            	}else if(scrollState==2)
            	{
            		if(stateTime+1500<System.currentTimeMillis())
            		{
            			scrollState=3;
            		}
            	}else if(scrollState==3)
            	{
            		if(scrollOffset>0)
            		{
            			// This uses the same rule with height: 10 lines at a 14 px pitch in a 60
            			// px box give 140/60 = 2, so 20 px per tick.
            			int scrollSpeed=(lines.length*(font.getHeight()+lineSpacing)/height)*10;
            			if(scrollSpeed<=0)scrollSpeed=5;
            			scrollOffset-=scrollSpeed;
            			if(scrollOffset<=0)
            			{
            				scrollOffset=0;
            				scrollState=0;
            				stateTime=System.currentTimeMillis();
            			}
            		}
            	}
            }
            
        }
        // The flags are cleared only after this tick's movement, so the released key still counts
        // once.
        if(released){scrollUpWanted=false;
        	scrollDownWanted=false;
        }
    }

    public void paint(Graphics g) {
    	GameMidlet.pushClip(g, this.x, this.y, this.width, this.height);
        g.setColor(color);
        g.setFont(font);
        if (scrollDirection == SCROLL_HORIZONTAL) {
            // Alignment applies only when the line is narrower than the box; a wider line starts
            // at the left edge and scrolls.
            int x = this.x - scrollOffset;
            int y = this.y;
            
            if (halign == Graphics.HCENTER) {
                if (textLength < this.width) {
                    x += (this.width - textLength) / 2;
                }
            } else if (halign == Graphics.RIGHT) {
                if (textLength < this.width) {
                    x += this.width - textLength;
                }
            }
            
            if (valign == Graphics.VCENTER) {
                y += this.height / 2 - font.getHeight() / 2;
            } else if (valign == Graphics.BOTTOM) {
                y += this.height - font.getHeight();
            }
            
            g.drawString(lines[0], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // atEnd starts false on each frame and becomes true only if the loop reaches the last
            // line.
            atEnd = false;
            atStart = (scrollOffset == 0);
            int yStart = this.y;
            int yEnd = this.y + this.height;
            
            int arrowHeight = GameMidlet.getArrowHeight();
            int firstLine = 0;
            // In manual mode, arrows drawn inside the box take arrowHeight + 2 px from the top and
            // bottom of the text area.
            if (arrowInside && scrollMode == SCROLL_MANUAL) {
                yStart += arrowHeight + 2;
                yEnd -= arrowHeight + 2;
            }
            int yt = yStart;
            
            GameMidlet.pushClip(g, this.x, yStart, this.width, yEnd - yStart);
            if (scrollMode == SCROLL_MANUAL) {
                // One line above the first visible line is also drawn, so a line partly scrolled
                // past the top still shows: offset 30 at a 14 px pitch gives 30/14 - 1 = 1.
                firstLine = (scrollOffset / (font.getHeight() + lineSpacing)) - 1;

                if (firstLine < 0) {
                    firstLine = 0;
                }
                // skipped lines still take up their height
                yt += firstLine * (font.getHeight() + lineSpacing);
            }

            // The loop stops at the first line whose bottom would reach yEnd, so a line that
            // doesn't fully fit is not drawn, and atEnd stays false until the last line fits.
            for (int m = firstLine; m < lines.length && (yt + font.getHeight()) - scrollOffset < yEnd;
                    m++, yt += font.getHeight() + lineSpacing) {
                int x = this.x;
                int y = yt - scrollOffset;
                int anchor = 0;
                
                if (halign == Graphics.HCENTER) {
                    anchor = Graphics.HCENTER;
                    x += this.width / 2;
                } else if (halign == Graphics.RIGHT) {
                    anchor = Graphics.RIGHT;
                    x += this.width;
                } else {
                    anchor = Graphics.LEFT;
                }
                if (valign == Graphics.VCENTER) {
                    anchor |= Graphics.TOP;
                    // Lines shift only when the whole text is shorter than the full box height;
                    // longer text stays top-aligned so it can scroll.
                    if (textLength < height) {
                        y += (height - textLength) / 2;
                    }
                } else if (valign == Graphics.BOTTOM) {
                    anchor |= Graphics.TOP;
                    if (textLength < height) {
                        y += height - textLength;
                    }
                } else {
                    anchor |= Graphics.TOP;
                }
                
                if (lines[m] != null) {
                	if(shadow)
                	{
                		// The shadow is a black copy one pixel down and right, drawn first so the
                		// text lies over it, and the text color is restored afterwards.
                		int color=g.getColor();
                		g.setColor(0);
                		g.drawString(lines[m], x+1, y+1, anchor);
                		g.setColor(color);
                	}
                    g.drawString(lines[m], x, y, anchor);
                }

                if (m == lines.length - 1) {
                    atEnd = true;
                }
            }
            if (scrollMode == SCROLL_MANUAL) {
                // The clip is widened to the whole screen so arrows placed outside the box are not
                // cut off.
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

                // Arrows drawn outside the box sit arrowHeight + 1 px beyond its edges. Both
                // arrows blink and appear only while there is more text in their direction.
                int curY = arrowInside ? this.y : this.y - arrowHeight - 1;
                if (!atStart) {
                    if (GameMidlet.isBlinkOn()) {
                        GameMidlet.drawUpArrow(g, this.x + this.width / 2, curY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                curY = arrowInside ? this.y + this.height : this.y + this.height + arrowHeight + 1;
                if (!atEnd) {
                    if (GameMidlet.isBlinkOn()) {
                        GameMidlet.drawDownArrow(g, this.x + this.width / 2, curY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            
            GameMidlet.popClip(g);
        }
        GameMidlet.popClip(g);
    }

    public void onKeyPressed(int keyCode, int action) {
    	released=false;
        scrollDownWanted = false;
        scrollUpWanted = false;
        // game action DOWN
        if (action == Canvas.DOWN) {
            scrollDownWanted = true;
        }
        // game action UP
        if (action == Canvas.UP) {
            scrollUpWanted = true;
        }
    }
    public void onKeyReleased(int keyCode,int keyAction)
    {
    	released=true;
    }
    public void onPointerDragged(int x, int y) {
    	// A drag counts only when its press started inside the box; otherwise onPointerPressed
    	// stored -1.
    	if(pressX==-1&&pressY==-1)return;
    if (scrollMode == SCROLL_MANUAL&&scrollDirection!=SCROLL_HORIZONTAL) {
        // Moving the pointer up gives a positive delta that scrolls toward the end: a press at 200
        // followed by a drag to 190 adds 10. pressY is updated so each event adds only the
        // movement since the previous one.
        int i = pressY - y;
           pressY = y;
           if (i > 0 && !atEnd)
        { scrollOffset += i;
        }
        if (i < 0 && !atStart)
        { scrollOffset += i;
            if (scrollOffset < 0)
            {
                scrollOffset = 0;
            }
        }
       }
    }
    private int pressX,pressY;
    public void onPointerPressed(int x,int y)
    {
        pressX=-1;
        pressY=-1;
        // The comparisons are strict, so a press exactly on the box edge doesn't start a drag.
        if(x>this.x&&x<this.x+this.width&&y>this.y&&y<this.y+this.height)
        {
         	   pressX=x;
         	   pressY=y;
        }
    }
    public void onPointerReleased(int x, int y) {
        released=true;
    }
	@Override
	public void onBindingChange(String fragment) {
		String binding = GameMidlet.getAttribute(attributes, "data-binding");
	    if(binding!=null&&DesignPanel.hasFragment(binding, fragment))
	    {
	    	loadText();
	    }
	}
}
