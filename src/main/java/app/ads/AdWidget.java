/*
 * Contract for an embeddable view component: start with XML parameters, positioning, per-frame
 * tick and paint, and pointer and key input; AdBanner implements it and holds text ads as one.
 */
package app.ads;

import javax.microedition.lcdui.Graphics;

import lib.xml.XmlNode;

public interface AdWidget
{
	public void start(int viewId, int previousViewId, XmlNode node, boolean isView);
	public void setBounds(int x, int y, int width, int height);
	public void moveBy(int x, int y);
	public void stop(boolean leavingView);
	public void tick();
	public void paint(Graphics g);
	public void onPointerPressed(int x, int y);
	public void onPointerReleased(int x, int y);
	public void onKeyReleased(int keyCode, int keyAction);
	public void onPointerDragged(int x, int y);
	public void onKeyPressed(int keyCode, int keyAction);
}
