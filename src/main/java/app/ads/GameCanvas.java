/*
 * Full-screen canvas that feeds key, pointer and paint events into GameMidlet and its current
 * view. Input handlers and paint take the midlet's drawLock, so input is not handled in the middle
 * of drawing a frame. Input is dropped while the device orientation differs from the design
 * screen, before the view is ready or loaded, and, for keys and soft-key taps, while a view change
 * is pending. The constructor creates the lock objects and the time-seeded random generator on the
 * midlet that these handlers use.
 */
package app.ads;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas
{
	public GameCanvas(GameMidlet instance) {
		super();
		this.game = instance;
		game.monitor = new Object();
		game.drawLock = new Object();
		game.random = new Random();
		game.random.setSeed(System.currentTimeMillis());
	}

    public final void showNotify() {
        // The game thread is started only when none exists yet; later shows just return.
        if(GameMidlet.getGameThread(game) == null) {
            setFullScreenMode(true);
            GameMidlet.startThread(game);
            System.out.println("PHARO DISPLAY: " + GameMidlet.screenWidth + "x" + GameMidlet.screenHeight);
            System.out.println("  device size: " + getWidth() + "x" + getHeight());

            System.out.println("PHARO BUILD: " + game.buildName);
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Checked before taking the lock, so a key during a wrong orientation or a queued view
        // change is simply lost.
        if(GameMidlet.viewNeedsUpdate) return;
if(!GameMidlet.viewReady) return;
if(GameMidlet.pendingViewId != GameMidlet.noValue) return;
if(GameMidlet.isViewChangePending()) return;

synchronized(game.drawLock)
{
game.handleKey(true, keyCode);
}
}

    public final void keyReleased(int keyCode)
    {
        if(GameMidlet.viewNeedsUpdate) return;
if(!GameMidlet.viewReady) return;
if(GameMidlet.pendingViewId != GameMidlet.noValue) return;
if(GameMidlet.isViewChangePending()) return;

synchronized(game.drawLock)
{
game.handleKey(false, keyCode);
}
}

	public final void flushRepaint()
	{
		// Requests a repaint, then blocks on the monitor lock until the pending paint has been
		// serviced.
		repaint();
		synchronized(game.monitor) {
			serviceRepaints();
		}
	}

    public final void paint(Graphics g)
    {
    	synchronized(game.drawLock)
        {
    		// Cleared on each paint and set again only on a mismatch, so input resumes after the
    		// first correctly oriented paint.
    		GameMidlet.viewNeedsUpdate = false;

            // Square design screens skip the check; otherwise a portrait design on a wider
            // display, or the reverse, shows /wv.png on black and nothing else.
            if(GameMidlet.screenHeight != GameMidlet.screenWidth)
            {
                if(GameMidlet.screenHeight > GameMidlet.screenWidth)
                {
                    if(getWidth() > getHeight()) GameMidlet.viewNeedsUpdate = true;
                }
                else
                {
                    if(getWidth() < getHeight()) GameMidlet.viewNeedsUpdate = true;
                }

                if(GameMidlet.viewNeedsUpdate)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());

                    Image image;
                    if((image = GameMidlet.loadImage("/wv.png", false)) != null) g.drawImage(image, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
            }

            // The loading background is drawn once and dropped, so later paints fall through to
            // the normal view.
            if(GameMidlet.loadingBg != null)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());

                g.setColor(0);
                g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

                g.drawImage(GameMidlet.loadingBg, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if(GameMidlet.loadingImage != null) g.drawImage(GameMidlet.loadingImage, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                GameMidlet.loadingBg = null;
                GameMidlet.loadingImage = null;
            }
            else if(GameMidlet.loaded)
            {
                // Clip and clip stacks are reset so each frame starts without nested clips left
                // from the last one.
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                
                GameMidlet.clipXStack.removeAllElements();
                GameMidlet.clipYStack.removeAllElements();
                GameMidlet.clipWidthStack.removeAllElements();
                GameMidlet.clipHeightStack.removeAllElements();

                game.paintView(g);

                // Overlays go over the view in order: pause screen, loading text, then soft keys
                // once the view is ready.
                if(GameMidlet.paused == true) GameMidlet.drawPauseScreen(g);
                if(GameMidlet.initializing == true)
                {
                	GameMidlet.drawLoadingText(g)
;
                }

                if(GameMidlet.viewReady) GameMidlet.drawSoftKeys(g);
            }

    	 }

    }

    protected final void hideNotify()
    {
		// The pause check runs before the platform's own hide handling.
		GameMidlet.checkPause(game);
        super.hideNotify();
    }

    protected final void pointerDragged(int x, int y)
    {
synchronized(game.drawLock)
{
if(GameMidlet.viewNeedsUpdate) return;
if(!GameMidlet.viewReady) return;
if(!GameMidlet.loaded) return;

if(game.currentView != null) game.currentView.onPointerDragged(x, y);
}

        super.pointerDragged(x, y);
    }

    protected final void pointerPressed(int x, int y)
    {
synchronized(game.drawLock)
{
if(GameMidlet.viewNeedsUpdate) return;
if(!GameMidlet.viewReady) return;
if(!GameMidlet.loaded) return;

// While paused, a tap only resumes and is not passed to the view.
if(GameMidlet.paused == true) {GameMidlet.paused = false; return;}

// The soft-key band starts one font height above the bottom when softKeyHeight is smaller than the
// font, else at viewHeight; the press position is kept for the release.
if(GameMidlet.softKeyHeight < GameMidlet.font.getHeight()) pointerInSoftKeyArea = (y >= GameMidlet.screenHeight - GameMidlet.font.getHeight());
    else pointerInSoftKeyArea = (y >= GameMidlet.viewHeight);

if(game.currentView != null) game.currentView.onPointerPressed(x, y);
}

        super.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
synchronized(game.drawLock)
{
if(GameMidlet.viewNeedsUpdate) return;
if(!GameMidlet.viewReady) return;
if(!GameMidlet.loaded) return;

// The view gets the release before soft-key handling, even when a view change is pending.
if(game.currentView != null) game.currentView.onPointerReleased(x, y);

if(GameMidlet.pendingViewId != GameMidlet.noValue) return;
if(GameMidlet.isViewChangePending()) return;

// A soft key fires only when both press and release are in the band; the release picks the half,
// e.g. on a 240-wide screen x below 120 is left, above 120 right, exactly 120 neither.
if(pointerInSoftKeyArea)
{
if(GameMidlet.leftLabel.length() > 0)
{
    int softKeyY = (GameMidlet.softKeyHeight < GameMidlet.font.getHeight() ?
    	GameMidlet.screenHeight - GameMidlet.font.getHeight() : GameMidlet.viewHeight);

// An empty left label skips the key entirely, and a hidden one blocks the tap.
if(!GameMidlet.leftLabelHidden && x < GameMidlet.screenWidth / 2 && y >= softKeyY)
{
    if(GameMidlet.getPropertyOrDefault(("sys.vibration"), "").compareTo(("on")) == 0) Display.getDisplay(GameMidlet.instance).vibrate(20);
    game.handleKey(true, GameMidlet.leftSoftKey);
}
}

if(GameMidlet.rightLabel.length() > 0)
{
    int softKeyY = (GameMidlet.softKeyHeight < GameMidlet.font.getHeight() ?
        GameMidlet.screenHeight - GameMidlet.font.getHeight() : GameMidlet.viewHeight);

if(x > GameMidlet.screenWidth / 2 && y >= softKeyY)
{
    if(GameMidlet.getPropertyOrDefault(("sys.vibration"), "").compareTo(("on")) == 0) Display.getDisplay(GameMidlet.instance).vibrate(20);
    game.handleKey(true, GameMidlet.rightSoftKey);
}
}
}
}

        super.pointerReleased(x, y);
    }

    private final GameMidlet game;
    private boolean pointerInSoftKeyArea;
}
