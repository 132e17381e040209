/*
 * Shows a server-supplied ad, either as a full view with a countdown (timed mode) or as an
 * embedded box, and turns a tap or the left soft key into opening the ad.url link and exiting.
 * start reads the XML parameters, fetchAd requests the ad and copies the response's ad.* headers
 * into GameMidlet properties and then into fields, and startLoader chooses an image or a text ad.
 * Image ads download through run on a separate thread, which shares adImage, frames and the
 * loading flags with tick and paint under the object's own lock. When skipped, failed or empty,
 * start switches views and marks the banner closed, so later ticks, paints and input do nothing.
 */
package app.ads;

import lib.xml.XmlNode;

import app.resources.AnimationSource;
import app.resources.DataRegistry;
import app.resources.DesignPanel;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdBanner implements AnimationSource, AdWidget, Runnable
{
    protected static Image bannerImage, closeImage;

protected final void showButtons()
{
    // Soft keys are only reconfigured for the timed full view; embedded banners leave the host's
    // keys as they are.
    if(!timedMode) return;

    String rightLabel2;
    String label = leftLabel, label2 = rightLabel;
    if(label == null || label.length() == 0) label = GameMidlet.getProperty(("sys.str.select"));

    GameMidlet.setLeftSoftKeyView(leftView);
    GameMidlet.setLeftLabel(label, false);
    GameMidlet.setSoftKeyAction(1);

    // With forced click the right key gets no target view and an exit label; onKeyPressed turns
    // that key into exiting the app once the countdown has ended.
    if(forceClick)
    {
        GameMidlet.setRightSoftKeyView(GameMidlet.noValue);
        if((rightLabel2 = rightLabel) == null || rightLabel2.length() == 0) rightLabel2 = GameMidlet.getProperty(("sys.str.exit"));
        GameMidlet.setRightLabel(rightLabel2);
    }
    else
    {
        label2 = rightLabel;
        // Without forced click a right key is shown only when a target view is known.
        if(rightView != GameMidlet.noValue)
        {
            if(label2 == null || label2.length() == 0) label2 = GameMidlet.getProperty(("sys.str.continue"));
            GameMidlet.setRightSoftKeyView(rightView);
            GameMidlet.setRightLabel(label2);
        }
    }
}

    /**
     * Reflects only whether the last fetch succeeded, not whether it produced a displayable ad.
     */
    public static boolean isAdReady() {return adReady;}
    private static boolean adReady = false;

    /**
     * Builds one query pair from a property, sending an empty value when it is absent, e.g. "l"
     * with property value "en" gives "&l=en".
     */
    private static String buildParam(String p, String defaultKey)
    {
        String value = GameMidlet.getProperty(defaultKey);
        if(value == null) value = "";
        
        return "&" + p + "=" + GameMidlet.urlEncode(value);
    }

    protected final void fetchAd()
    {
        // failed is set again only when the download returns null or throws; a reply without a
        // colon leaves failed false and the ad fields unchanged.
        failed = false;

        // Clears the listed ad.* values before the request so headers from an earlier ad are not
        // read back as this one's.
        GameMidlet.setProperty(("ad.beacon"), "", true);
        GameMidlet.setProperty(("ad.img"), "", true);
        GameMidlet.setProperty(("ad.text"), "", true);
        GameMidlet.setProperty(("ad.url"), "", true);
        GameMidlet.setProperty(("ad.madi"), "", true);
        GameMidlet.setProperty(("ad.time"), "", true);
        GameMidlet.setProperty(("ad.lsk-label"), "", true);
        GameMidlet.setProperty(("ad.rsk-label"), "", true);
        GameMidlet.setProperty(("ad.lsk-view"), "", true);
        GameMidlet.setProperty(("ad.rsk-view"), "", true);
        GameMidlet.setProperty(("ad.bg-color"), "", true);
        GameMidlet.setProperty(("ad.box-color"), "", true);
        GameMidlet.setProperty(("ad.font-color"), "", true);
        GameMidlet.setProperty(("ad.force-click"), "", true);
        
    	// In stored-settings mode labels, views and colours come from the saved ad.* values, with
    	// the current soft keys and fixed colours as defaults.
    	if(useStoredSettings)
    	{
	            leftLabel = GameMidlet.getPropertyOrDefault(("ad.lsk-label"), GameMidlet.getLeftLabel());
	            rightLabel = GameMidlet.getPropertyOrDefault(("ad.rsk-label"), GameMidlet.getRightLabel());
	            leftView = GameMidlet.getIntProperty(("ad.lsk-view"), GameMidlet.getLeftSoftKeyView());
	            rightView = GameMidlet.getIntProperty(("ad.rsk-view"), GameMidlet.getRightSoftKeyView());
	            bgColor = GameMidlet.getIntProperty("ad.bg-color", 0xFFFFFFFF);
	            boxColor = GameMidlet.getIntProperty("ad.box-color", 0xFFFFFFFF);
	            fontColor = GameMidlet.getIntProperty("ad.font-color", 0x677696);
    	}

        // request advertisement from server.
        String serverUrl = GameMidlet.getPropertyOrDefault(("url.ad-server"), "http://adserver.example/mobi/ads/");
        // The query carries the app id, the running hit count and the mode flag: "f" for timed
        // views, "e" for embedded ones.
        String url = serverUrl + "?" +
                    "app=" + GameMidlet.appId + "&hit="+hitCount + "&adm=" + (timedMode ? "f" : "e");

        url = url + buildParam("uid", "sys.uid");
        url = url + buildParam("aid", "sys.aid");
        url = url + buildParam("mid", "sys.mid");
        url = url + buildParam("v", "sys.version");
        url = url + buildParam("bld", "sys.build");
        url = url + buildParam("l", "sys.lang");
        // build new url parameters.
        
        url = url + "&adt="+adType + "&w="+ areaWidth + "&h="+areaHeight;
        // noad is appended only when the view asked for a forced skip.
        url = url + "&cus=" + GameMidlet.urlEncode(customParams);
        if(skipForced) url = url+"&noad=true";

        if(url == null || url.length() <= 0) return;

        try
        {
            byte[] ad = null;

            // A null download counts as failure; start then moves to fallbackView.
            if((ad = DataRegistry.load(url, null)) == null)
            {
                failed = true;return;
            }

            // The counter is static, so it keeps growing across banners and feeds the next
            // request's hit value.
            ++hitCount;
            String str;
            // Only a reply containing a colon is treated as headers.
            if((str = new String(ad)).indexOf((":")) != -1)
            {
                // Header values land in GameMidlet properties first; the fields below are read
                // back from there.
                parseHeaders(str);

                imageUrl = GameMidlet.getProperty(("ad.img"));
                beaconUrl = GameMidlet.getProperty(("ad.beacon"));
                textAdContent = GameMidlet.getProperty(("ad.text"));
                clickUrl = GameMidlet.getProperty(("ad.url"));

                GameMidlet.getIntProperty(("ad.madi"), 0);
                // In milliseconds, matching the per-frame step tick adds; 0 ends the countdown on
                // the first tick.
                displayTime = GameMidlet.getIntProperty(("ad.time"), 0);
                waitLabel = GameMidlet.getPropertyOrDefault(("ad.wait-label"), "");

                leftLabel = GameMidlet.getPropertyOrDefault(("ad.lsk-label"), GameMidlet.getLeftLabel());
                rightLabel = GameMidlet.getPropertyOrDefault(("ad.rsk-label"), GameMidlet.getRightLabel());
                leftView = GameMidlet.getIntProperty(("ad.lsk-view"), GameMidlet.getLeftSoftKeyView());
                rightView = GameMidlet.getIntProperty(("ad.rsk-view"), GameMidlet.getRightSoftKeyView());

                bgColor = GameMidlet.getIntProperty("ad.bg-color", 0xFFFFFFFF);
    	        boxColor = GameMidlet.getIntProperty("ad.box-color", 0xFECC81);
    	        fontColor = GameMidlet.getIntProperty("ad.font-color", 0x677696);

                // Colours are written back as decimal strings, e.g. 0xFFFFFFFF becomes "-1".
                GameMidlet.setProperty("ad.bg-color", "" + bgColor, false);
                GameMidlet.setProperty("ad.box-color", "" + boxColor, false);
                GameMidlet.setProperty("ad.font-color", "" + fontColor, false);

                // Any value containing "on" enables forced click; only start resets it.
                if(GameMidlet.getPropertyOrDefault(("ad.force-click"), "").indexOf(("on")) != -1) forceClick = true;

            }

        }
        catch(Exception e) {failed = true;}
    }

    // Parses ad response headers.
    // e.g. "cnt:asd\n...\n"
    private static String parseHeaders(String str)
    {
        // Returns the first stored key or null, e.g. "ad.img: a.png\nx:1\n\nad.time:5000" stores
        // ad.img and ad.time, ignores x, and returns "ad.img".
        String firstKey = null, key = null;
        int begin, end;
        String val;

        str = str.trim();

        // get only first line into val
        if((end = str.indexOf(("\n"))) <= -1) end = str.length();
        // val holds the current line; end points at its newline or at the string end.
        val = str.substring(0, end);

        int pos;

        // up to the last line; blank lines between are skipped
        while(val.length() > 0 || end < str.length())
        {
            // A colon at index 0 is skipped, so keys are never empty; only the first colon splits,
            // so values may contain more colons.
            if((pos = val.indexOf((":")))  >= 1)
            {
                key =  val.substring(0, pos).trim();
                val = val.substring(pos+1, val.length()).trim();

                // Only keys with the ad. prefix are stored.
                if(key.startsWith("ad."))
                {
                    GameMidlet.setProperty(key, val, false);
                    if(firstKey == null) firstKey = key;
                }
            }

            // At the end of the text end stays at str.length() and val becomes empty, which ends
            // the loop.
            begin = end;
            if((end = str.indexOf("\n", begin+1)) <= -1) end = str.length();
            if(end > begin+1) val = str.substring(begin+1, end);
            else val = "";
        }

        return firstKey;
    }


    //Gets ad banner from server and loads image onto screen.
protected final void startLoader()
{
    // An ad exists only with a click URL plus either an image URL or text content.
    noAd = true;
    imageLoading = false;

    loadPercent = 0;
    textAdView = null;
    
    if(clickUrl != null && clickUrl.length() > 0)
    {
	    if(imageUrl != null && imageUrl.length() > 0)
	    {
	        imageLoading = true; noAd = false;
	
	        loaderThread = new Thread(this);
	        // With drawing disabled Thread.run executes the download on the calling thread, so
	        // start returns only after it finishes.
	        if(!drawEnabled) loaderThread.run();
	        else loaderThread.start();
	    }
	    else if(textAdContent != null && textAdContent.length() > 0)
	    {
	        noAd = false;
	
	        // Embedded text ads get a DesignPanel widget; timed text ads are wrapped and drawn by
	        // paint instead.
	        if(!timedMode)
	        	textAdView = DesignPanel.create(textAdContent, originX, originY, areaWidth, areaHeight, true,
	            false, (fontName == null? "": fontName), fontColor, "center", "center");
	    }
     }
}

    public final void start(int viewId, int previousViewId, XmlNode prms, boolean isView)
    {
    	// Pause stays suppressed until stop.
    	GameMidlet.setPauseSuppressed(true);
    	
        loadingText = GameMidlet.getProperty(("sys.str.loading-ad"));
        if(loadingText == null || loadingText.length() == 0) loadingText = GameMidlet.getProperty(("sys.str.loading"));
        skipForced = false;

        String prop;
        // force-skip matches case-insensitively anywhere in the value, e.g. "True" counts.
        if((prop = GameMidlet.getAttribute(prms, "force-skip")) != null)
        {
            prop = prop.toLowerCase();
            if(prop.indexOf(("true")) > -1) skipForced = true;
        }

        started = false;
    	// Reset so fetchAd takes the network path and no state from an earlier view remains.
    	useStoredSettings = hasAdData = false; noAd = true;
    	closed = framesReady = false;

        adImage = null;
        textLines = null;
        timedMode = isView;

        forceClick = false;
    	frames = null;
        loaderThread = null;
    	imageLoading = false; 

        // Defaults are "a" for a timed view and "t" for an embedded one; sent as adt.
        adType = GameMidlet.getAttribute(prms, "ad-type");
        if(adType == null || adType.length() == 0)
            adType = timedMode ? "a" : "t";

        // Only a value containing "false" disables painting, which also makes the image download
        // synchronous.
        drawEnabled = true;
        if((prop = GameMidlet.getAttribute(prms, "draw")) != null)
        {
            if(prop.toLowerCase().indexOf("false") >= 0)
                drawEnabled = false;
        }

        fontName = GameMidlet.getAttribute(prms, "font");
        if(fontName != null && fontName.length() == 0) fontName = null;

        fetchAd();
        startLoader();

        adReady = !failed;

        // A forced skip wins over failure, which wins over an empty result; each path marks the
        // banner closed.
        if(skipForced)
        {
        	GameMidlet.requestViewChange(GameMidlet.getRightSoftKeyView(), false);
        	closed = true;
        }
        else if(failed)
        {
        	if(!closed)
        	{
        		if(fallbackView != GameMidlet.noValue) GameMidlet.requestViewChange(fallbackView, false);
				closed = true;
        	}
        	
        	return;
        }
        else if(noAd)
        {
        	if(!closed)
        	{
				if(rightView != GameMidlet.noValue) GameMidlet.requestViewChange(rightView, false);
				closed = true;
        	}
            
            return;
        }

        // Only a displayable ad gets here; the countdown starts from zero.
        showButtons();
        elapsedTicks = 0;
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        originX = x; originY = y;
        areaWidth = width; areaHeight = height;
    }
    
    public final void moveBy(int x, int y)
    {
    	originX += x; originY += y;
    	// Keeps an embedded text widget aligned with the banner's origin.
    	if(textAdView != null) textAdView.moveBy(x, y);
    }
    
    public final void stop(boolean leavingView)
    {
    	GameMidlet.setPauseSuppressed(false);
    }
    
    public final void tick()
    {
    	if(closed) return;
    	
        // elapsedTicks of -1 marks a finished countdown; start and AdLoader reset it to 0.
        if(timedMode && elapsedTicks != -1)
        {
            if(elapsedTicks >= displayTime)
            {
                showButtons();
                elapsedTicks = -1;
            }
            else
            {
                // display wait label and set to wait time
                long secondsLeft = ((displayTime - elapsedTicks) / 1000) + 1;

                // E.g. displayTime 5000 shows 6 at elapsedTicks 0 and 1 at 4500, since
                // (5000-4500)/1000 is 0.
                GameMidlet.setRightLabel(waitLabel + (" [ ") + secondsLeft + (" ]"));
                // The right key's target is cleared during the wait; showButtons sets it again
                // once time runs out.
                GameMidlet.setRightSoftKeyView(GameMidlet.noValue);

                elapsedTicks += GameMidlet.defaultFrameDelay;
            }
        }

        if(textAdView != null) textAdView.tick();

    	// Frame state is shared with the loader thread in run.
    	synchronized(this)
        {
            if(framesReady && frames != null)
            {
                int delay = frames.delayAt(frameIndex);

                // Each frame stays for at least its own delay; the index wraps after the last
                // frame, e.g. with 3 frames 2 goes to 0.
                if(System.currentTimeMillis() > frameTime + delay)
                {
                    // move to next frame.
                    frameIndex++; if(frameIndex >= frames.frameCount()) frameIndex = 0;
                    frameTime = System.currentTimeMillis();

                    adImage = frames.frameAt(frameIndex);
                }
            }
        }
    }

    public final void onPointerPressed(int x, int y)
    {
    	if(closed) return;

        if(!failed && !noAd)
        {
	        // Bounds are exclusive, so taps on the edge pixels are ignored.
	        if(x > originX && y > originY && x < originX + areaWidth && y < originY + areaHeight)
	        {
	            if(GameMidlet.getPropertyOrDefault(("sys.vibration"), "").compareTo(("on")) == 0) Display.getDisplay(GameMidlet.instance).vibrate(20);
	            // A tap inside is handled like a left soft-key press with key action 53.
	            this.onKeyPressed(GameMidlet.leftSoftKey, 53);
	        }
        }
    }
    
    public final void onPointerReleased(int x, int y)
    {
	}
    
    public final void onPointerDragged(int x, int y)
    {
	}
    
    public final void onKeyReleased(int keyCode, int keyAction)
    {
	}
    
    public void onKeyPressed(int keyCode, int keyAction)
    {
    	if(closed) return;

    	if(timedMode && forceClick) // exit when pressed right
    	{
    		// The right key exits only after the countdown has finished.
    		if(elapsedTicks == -1 && keyCode == GameMidlet.rightSoftKey)
            {
                GameMidlet.exitApp();
            }
    	}

        if(!failed && !noAd)
        {
	        // Left soft key or FIRE opens the ad.url property, not the clickUrl field, then exits
	        // the app.
	        if(keyCode == GameMidlet.leftSoftKey || keyAction == Canvas.FIRE)
	        {
	            String url;
	            if((url = GameMidlet.getProperty(("ad.url"))) != null && url.length() > 0)
	            {
	                GameMidlet.openUrl(GameMidlet.getProperty(("ad.url")));
	                GameMidlet.exitApp();
	            }
	        }
        }
    }

public void paint(Graphics g)
{
	if(closed) return;
	
    if(!failed && !noAd)
    {
    	if(!drawEnabled) return;

        // Timed views fill with bgColor, embedded banners with boxColor.
        if(timedMode) g.setColor(bgColor);
        else g.setColor(boxColor);
        g.fillRect(originX, originY, areaWidth, areaHeight);

        g.setColor(fontColor);
        Font font = null;

        if(fontName == null) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		else font = GameMidlet.getFont(fontName);
		g.setFont(font);

        // Three quarters of the area, raised to 120 when the area is wider than 120, e.g. width
        // 140 gives 105 then 120, width 100 keeps 75.
        int maxWidth = areaWidth - (areaWidth>>2);
        if(maxWidth < 120 && areaWidth > 120) maxWidth = 120;

// Locked against run, which swaps adImage and the loading flags from another thread.
synchronized(this)
{
        // Stored-settings mode shows only the loading text; started is cleared before spawning the
        // AdLoader, so one thread is made per set.
        if(useStoredSettings)
        {
            g.drawString(loadingText, originX + (areaWidth>>1), originY + (areaHeight>>1) - (g.getFont().getHeight()>>1), Graphics.HCENTER | Graphics.TOP);
            if(started)
            {
            	started = false;

		        Thread t = new Thread(new AdLoader(this));
		        t.setPriority(Thread.MIN_PRIORITY);
		        t.start();
            }
        }
        else if(!imageLoading && adImage == null)
        {
            // draw text ad
            if(textAdContent != null && textAdContent.length() > 0)
            {
        	if(textAdView != null) textAdView.paint(g);
			else
			{
				// Wrapping is cached in textLines; start clears the cache.
				if(textLines == null) textLines = TextWrapper.wrap(GameMidlet.getProperty(("ad.text")), maxWidth, font);
        	    // Each line takes font height plus 1, e.g. 3 lines of a 14-pixel font start 22
        	    // pixels above the centre.
        	    int vPos = originY + (areaHeight / 2) - (textLines.length * (font.getHeight()+1) / 2);

                g.setColor(boxColor);
                // The box reaches 2 pixels past the text on each side and 4 above and below.
                g.fillRect(originX + (areaWidth - maxWidth) / 2 - 2, vPos - 4, maxWidth + 4, ((font.getHeight()+1) * textLines.length) +8);
                g.setColor(fontColor);
                g.drawRect(originX + (areaWidth - maxWidth) / 2 - 2, vPos - 4, maxWidth + 4, ((font.getHeight()+1) * textLines.length) +8);

                for(int i=0; i<textLines.length; ++i)
                {
                    // A null line draws nothing but still takes its line height.
                    if(textLines[i] != null)
                    {
                        g.setColor(fontColor);
                        g.drawString(textLines[i], originX + (areaWidth>>1), vPos, Graphics.HCENTER | Graphics.TOP);
                    }

                    vPos += font.getHeight() + 1;
                }
	        }
            }
        }
        else if(imageLoading)
        {
            // image download in progress
            if(loadPercent <= 0)
            	g.drawString(loadingText, originX + (areaWidth>>1), originY + (areaHeight>>1) - (g.getFont().getHeight()>>1), Graphics.HCENTER | Graphics.TOP);
            else
		        g.drawString(loadPercent + "%", originX + (areaWidth>>1), originY + (areaHeight>>1) - (g.getFont().getHeight()>>1), Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            // Canvas loaded ad image
            g.drawImage(adImage, originX + (areaWidth>>1), originY + (areaHeight>>1), Graphics.HCENTER | Graphics.VCENTER);
        }
}
    }
}

    public final void onLoadEnd(int status)
    {
    	// Ends the loading state whatever the status value.
    	imageLoading = false;
    }

    public final void setProgress(int percent)
    {
    	// Once above 0, paint shows this as "N%" instead of the loading text.
    	loadPercent = percent;
    }

    // Hits the beacon, then downloads the ad image (animated or still).
    public final void run()
    {
        try
        {
            // Beacon errors are swallowed so the image download still runs.
            if(beaconUrl != null && beaconUrl.length() > 0) DataRegistry.load(beaconUrl, null);
        }
        catch(Exception e) {}

        try
        {
            byte[] data;
            if((data = DataRegistry.load(imageUrl, this)) != null)
            {
                framesReady = false;
                frames = new ResultTitleScreen(this);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);

                // A result of 0 uses the decoded frames; otherwise the bytes become one still
                // image.
                if(frames.decode(stream) == 0)
                {
                    synchronized(this)
                    {
                        // Published together under the lock so tick never sees framesReady without
                        // a first frame.
                        adImage = frames.frameAt(0);
                        frameIndex = 0;
                        frameTime = System.currentTimeMillis();
                        framesReady = true;
                    }
                }
                else
                {
                    synchronized(this)
                    {
                        adImage = GameMidlet.decodeImage(imageUrl, data, false);
                        frames = null;
                    }
                }
            }
        }
        catch(Exception e) {}

        // Runs even after an exception, so loading always ends; without an image paint falls back
        // to the text branch.
        synchronized(this)
        {
            loadPercent = 100;
            imageLoading = false;
        }
    }

/**
 * Set while the banner reuses saved settings and shows only the loading text; AdLoader clears it
 * after fetching and restores it on failure.
 */
protected boolean useStoredSettings;
private boolean started;
protected boolean failed, noAd, timedMode;
/**
 * Milliseconds shown so far in timed mode, or -1 once the countdown is over.
 */
protected int elapsedTicks;
private String[] textLines;
private int originX, originY, areaWidth, areaHeight;
    Image adImage;
    boolean imageLoading;
    int loadPercent;
private boolean hasAdData;
    /**
     * Once set, tick, paint and input return early.
     */
    protected boolean closed;
private boolean forceClick, drawEnabled;

    private ResultTitleScreen frames;
    private int frameIndex;
    private long frameTime;
    private boolean framesReady;

    private AdWidget textAdView;
    private Thread loaderThread;
    private String adType = "";

    /**
     * Shared by all banners; starts at 1 and grows with each response.
     */
    private static int hitCount = 1;

    private String imageUrl, beaconUrl, textAdContent, clickUrl, loadingText;

    private int displayTime;
    private String waitLabel, leftLabel, rightLabel;
    private int leftView, bgColor, boxColor, fontColor;
    int rightView;
    /**
     * View switched to after a failed fetch, unless it is noValue.
     */
    private static int fallbackView = GameMidlet.exitViewId; 

    private String fontName;
    
    /**
     * Sent URL-encoded as cus in every request.
     */
    private static String customParams = "";
    private boolean skipForced = false;
}
