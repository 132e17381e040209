/*
 * Plays a frame animation described by an "animation" child of an XML node. start builds one
 * DesignPanel per "frame" child, each with its own display time, and tick steps through them by
 * wall-clock time, honouring an optional "loop" count. Only the current frame is painted and
 * ticked, while key events, moves and stop go to every frame. setBounds has to be called before
 * start, because start copies the stored bounds into each new frame and setBounds does not update
 * frames that already exist.
 */
package app.resources;

import lib.xml.XmlNode;
import app.ads.AdWidget;
import app.ads.GameMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Animation player.
 */
public final class AnimationPlayer implements AdWidget {

    /** Animation frames. */
    private Vector frames = new Vector();
    
    /** Frame sleep time list. */
    private int[] frameTimes = new int[0];
    
    /** Time to switch to next frame. */
    private long nextFrameTime;
    
    /** Current frame. */
    private AdWidget currentFrame;
    
    /**
     * Number of passes to play, from the "loop" attribute; -1, the default also kept when the
     * attribute does not parse, means loop forever.
     */
    private int loopCount;
    /**
     * Wraps back to frame 0 done so far; compared with loopCount in tick.
     */
    private int loopsDone;
    /**
     * Index into both frames and frameTimes, which start fills in parallel.
     */
    private int frameIndex;
    
    /** Frame X. */
    private int x;
    
    /** Frame Y. */
    private int y;
    
    /** Frame width. */
    private int width;
    
    /** Frame height. */
    private int height;
    /**
     * View ids handed on unchanged to each frame's start call.
     */
    private int viewId;
    private int previousViewId;

    /**
     * Creates player; the owner panel is not kept.
     * @param owner
     *            owner panel.
     */
    public AnimationPlayer(final DesignPanel owner) {
    }

    /**
     * Starts animation sheet.
     * @param viewId
     *            id of the view
     * @param previousViewId
     *            id of the view shown before
     * @param displayNode
     *            source node;
     * @param isView unused
     */
    public void start(final int viewId, final int previousViewId,
            final XmlNode displayNode, final boolean isView) {
        this.viewId = viewId;
        this.previousViewId = previousViewId;
        this.loopCount = -1;
        this.loopsDone = 0;
        this.frames.removeAllElements();
        this.frameTimes = null;
        // -1 tells tick to arm the first frame's timer on its next call, so timing starts at the
        // first tick rather than here.
        this.nextFrameTime = -1;
        this.frameIndex = 0;
        this.currentFrame = null;
        
        int[] childIndices = {1};
        int cells = 0;
        String attr;
        
        XmlNode animationNode = null;
        if ((animationNode = displayNode.getChild("animation", childIndices)) != null) {
            if ((attr = GameMidlet.getAttribute(animationNode, "loop")) != null) {
                try {
                    this.loopCount = Integer.parseInt(attr);
                } catch (Exception loopErr) {
                }
            }
        }
        // With no animation node the player has no frames, and tick returns at once.
        if (animationNode == null) {
            this.frameTimes = new int[0];
            return;
        }
        
        XmlNode child = null;
        // Counts frame children by probing indices 1, 2, ... until getChild returns null; the
        // count sizes frameTimes before any frame is built.
        for (child = animationNode.getChild("frame", childIndices); child 
        != null; child = animationNode.getChild("frame", childIndices)) {
            cells++;
            childIndices[0]++;
        }
        this.frameTimes = new int[cells];
        for (int i = 0; i < cells; i++) {
            childIndices[0] = i + 1;
            child = animationNode.getChild("frame", childIndices);
            int time = 0;
            // A missing or non-numeric time leaves 0 ms, so that frame is replaced on the first
            // tick after the clock passes its start.
            if ((attr = GameMidlet.getAttribute(child, "time")) != null) {
                try {
                    time = Integer.parseInt(attr);
                } catch (Exception timeErr) {
                }
            }
            this.frameTimes[i] = time;
            
            // Each frame is laid out at the player's bounds as stored at this moment; later
            // setBounds calls do not reach it.
            AdWidget widget = new DesignPanel();
            widget.setBounds(this.x, this.y, this.width, this.height);
            widget.start(this.viewId, this.previousViewId, child, false);
            this.frames.addElement(widget);
            
            // The first frame is shown straight away, so paint has something to draw before the
            // first tick.
            if (i == 0) {
                this.currentFrame = widget;
            }
        }
    }
    
    /**
     * Only stores the rectangle for frames built by a later start.
     */
    public void setBounds(int refX, int refY, int refW, int refH) {
        this.x = refX;
        this.y = refY;
        this.width = refW;
        this.height = refH;
    }
    
    /**
     * The stored position moves too, so frames built by a later start also land at the shifted
     * place.
     */
    public void moveBy(int refX, int refY) {
        this.x += refX;
        this.y += refY;
        for (int i = 0; i < frames.size(); i++) {
            ((AdWidget)frames.elementAt(i)).moveBy(refX, refY);
        }
    }

    /**
     * Paints current frame.
     * @param graphics
     *            reference to graphics.
     */
    public void paint(final Graphics graphics) {
        if (this.currentFrame != null) {
            this.currentFrame.paint(graphics);
        }
    }
    
    /**
     * Forwards keyPressed event to all frames.
     * @param key
     *            pressed key;
     * @param type
     *            event type.
     */
    public void onKeyPressed(final int key, final int type) {
        // Every frame gets key events, not just the one on screen.
        for (int i = 0; i < frames.size(); i++) {
            ((AdWidget)frames.elementAt(i)).onKeyPressed(key, type);
        }
    }
    
    /**
     * Forwards pointerMoved event to all frames.
     * @param x
     *            pointer X;
     * @param y
     *            pointer Y.
     */
    public void onKeyReleased(final int keyCode, final int keyAction) {
        // Key releases likewise go to every frame.
        for (int i = 0; i < frames.size(); i++) {
            ((AdWidget)frames.elementAt(i)).onKeyReleased(keyCode, keyAction);
        }
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }
    
    /**
     * Each frame is stopped with false whatever leavingView says.
     */
    public void stop(boolean leavingView) {
        for (int i = 0; i < frames.size(); i++) {
            ((AdWidget)frames.elementAt(i)).stop(false);
        }
    }    
    
    /**
     * Switches to next frame once the current frame time has elapsed.
     */
    public void tick() {
        if (frameTimes.length <= 0) {
            return;
        }
        if (nextFrameTime == -1) {
            frameIndex = 0;
            nextFrameTime = System.currentTimeMillis()
                    + frameTimes[frameIndex];
        }
        // Strict comparison: a frame stays up at least its time in ms, and the switch happens on
        // the first tick after that.
        if (System.currentTimeMillis() > nextFrameTime) {
            frameIndex++;
            // Past the last frame, the player stays there unless looping forever or passes remain.
            // With loop=2 the first end sees loopsDone 0 < 1 and wraps, making loopsDone 1; the
            // second end sees 1 < 1 false and holds the last frame. Loop values 1 and 0 both play
            // once.
            if (frameIndex >= frameTimes.length) {
                frameIndex = frameTimes.length - 1;
                if (loopCount == -1 || loopsDone < loopCount - 1) {
                    loopsDone++;
                    frameIndex = 0;
                }
            }
            // When held on the last frame, each expiry just re-arms its timer and re-selects the
            // same frame.
            nextFrameTime = System.currentTimeMillis()
                    + frameTimes[frameIndex];
            this.currentFrame = (AdWidget)frames.elementAt(frameIndex);
        }
        // Only the visible frame advances its own content.
        if (this.currentFrame != null) {
            this.currentFrame.tick();
        }
    }
}
