/*
 * Timed interstitial view. start resets a tick counter and suppresses pausing, tick counts frames
 * and, once the count reaches 20, queues a switch to the view named by view.result, and stop lifts
 * the pause suppression. paint only fills the bounds with one mapped colour.
 */
import app.ads.AdWidget;
import app.ads.GameMidlet;
import lib.xml.XmlNode;

import javax.microedition.lcdui.Graphics;

public final class CountdownScreen implements AdWidget {
    private int width;
    private int height;
    private int viewTick;
    
    public final void start(int viewId, int previousViewId, XmlNode config, boolean isView) {
        viewTick = 0;
        GameMidlet.setPauseSuppressed(true);

    }
    
    public final void tick() {
        // This holds on every tick once viewTick reaches 20, so the switch request is queued again
        // on each later tick until the view stops.
        if (viewTick >= 20)
            GameMidlet.queueViewSwitch(GameMidlet.getIntProperty("view.result",0));
        viewTick++;
    }

    public final void setBounds(int x, int y, int w, int h) {
        width = w;
        height = h;
    }

    public final void moveBy(int dx, int dy) { }

    public final void paint(Graphics g) {
        g.setColor(GameMidlet.mapColor(16555555));
        g.fillRect(0,0,width,height);
    }

    public final void onKeyPressed(int keyCode, int keyAction) { }
    public final void onKeyReleased(int keyCode, int keyAction) { }

    public final void stop(boolean leavingView) {
        GameMidlet.setPauseSuppressed(false);
    }

    public final void onPointerDragged(int x, int y) {
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
    }
}
