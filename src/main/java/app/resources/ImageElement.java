/*
 * Draws one image inside a rectangle, optionally blinking and aligned to the rectangle's edges or
 * centre. The image comes from a data binding resolved through DesignPanel, or from the node's src
 * attribute when the binding gives nothing. start reads the attributes and loads the image, and
 * registers the element with DesignPanel only when it has a binding, so onBindingChange can reload
 * it later. paint draws whatever image the latest load left.
 */
package app.resources;

import lib.xml.XmlNode;
import app.ads.AdWidget;
import app.ads.GameMidlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageElement implements ChangeListener, AdWidget{ private int x, y, width, height;
	private Image image=null;
	private XmlNode attributes;
    private boolean flash;
    private int valign,halign;
    public void moveBy(int dx,int dy){x+=dx;y+=dy;}	
    /**
     * A bound string starting with "/" is loaded as a file. Any other bound string is a binder
     * key, used only when the binder reports type 1, and it is looked up in the image cache before
     * the binder. Every other case leaves image null, so paint draws nothing. Returns whether a
     * binding attribute exists, not whether loading worked.
     */
    private boolean loadImage()
    {
    	String binding=GameMidlet.getAttribute(attributes,"data-binding");
    	String imgPath="";
    	image=null;
    	if(binding!=null) imgPath=DesignPanel.getString(binding);
    	if(imgPath.length()==0)
    	{
    		try {
    			String rawPath=GameMidlet.getAttribute(attributes,"src");
    			image=GameMidlet.loadImage(rawPath,false);
    		}catch(Exception e){ image=null;}
    	}else if(DesignPanel.binder!=null)
    	{
    		DataHolder binder=DesignPanel.binder;
    		if(imgPath.indexOf("/")==0)
    			image=GameMidlet.loadImage(imgPath,false);
    		else{
    		int dataType=binder.getType(imgPath);
    		if(dataType==1)
    		{
        		image=GameMidlet.getCachedImage(imgPath);
        		if(image==null)
        			image=(Image)binder.getResource(imgPath);
    		}
    		}
    	}
    	if(binding!=null) return true;
    	return false;
    }    
    ImageElement()
    {
    	image=null;
    }
    public void start(int viewId, int previousViewId, XmlNode attributes, boolean isView) 
    {
    	this.attributes=attributes;
        // Both settings are reset on each start, so only an exact "true", "bottom", "right" or
        // "center" changes them; any other value keeps top, left and no blinking.
        flash = false;
        valign=Graphics.TOP;
        halign=Graphics.LEFT;
        String flash = GameMidlet.getAttribute(attributes, "flash");
        if (flash != null) {
            if (flash.compareTo("true") == 0) {
                this.flash = true;
            }
        }
        String valign = GameMidlet.getAttribute(attributes,"valign");
        if(valign!=null)
        {
        	if(valign.compareTo("bottom")==0)
        		this.valign=Graphics.BOTTOM;
        	else if(valign.compareTo("center")==0)
        		this.valign=Graphics.VCENTER;
        }
        String halign = GameMidlet.getAttribute(attributes,"halign");
        if(halign!=null)
        {
        	if(halign.compareTo("right")==0)
        		this.halign=Graphics.RIGHT;
        	else if(halign.compareTo("center")==0)
        		this.halign=Graphics.HCENTER;
        }
        if(loadImage())
        	DesignPanel.addListener(this);       
    }

    public void stop(boolean leavingView) {
        image = null;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void tick() {
    }

    public void paint(Graphics g) {
        if (image==null) return;
        // A flashing image is drawn only during the blink-on phase.
        if (!flash || GameMidlet.isBlinkOn()) {
            int x = this.x;
            int y = this.y;

            GameMidlet.pushClip(g, this.x, this.y, this.width, this.height);
            // Offsets are measured from the box's top-left corner: a 40 px image centred in a 100
            // px box gives x+50-20 = x+30, and right-aligned gives x+60. An image larger than the
            // box gets a negative offset and is cut by the clip.
            if(halign==Graphics.RIGHT)
            	x=this.x+width-image.getWidth();
            else if(halign==Graphics.HCENTER)
            	x=this.x+(width>>1)-(image.getWidth()>>1);
            if(valign==Graphics.BOTTOM)
            	y=this.y+height-image.getHeight();
            else if(valign==Graphics.VCENTER)
            	y=this.y+(height>>1)-(image.getHeight()>>1);
            g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
            GameMidlet.popClip(g);
        }
    }

    public void onKeyPressed(int keyCode, int action) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }
    public void onKeyReleased(int keyCode,int keyAction){}
	@Override
	public void onBindingChange(String fragment) {
		String binding = GameMidlet.getAttribute(attributes, "data-binding");
	    if(binding!=null&&DesignPanel.hasFragment(binding, fragment))
	    {
	    	loadImage();
	    }
	}
}
