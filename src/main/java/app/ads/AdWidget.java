package app.ads;

import javax.microedition.lcdui.Graphics;

import lib.xml.XmlNode;

public interface AdWidget
{
	public void start(int x, int y, XmlNode prms, boolean adTimedMode);
	public void setBounds(int x, int y, int width, int height);
	public void moveBy(int x, int y);
	public void setActive(boolean b);
	public void tick();
	public void paintAd(Graphics g);
	public void onPointerPressed(int x, int y);
	public void onPointerReleased(int x, int y);
	public void onPointerMoved(int x, int y);
	public void onPointerDragged(int x, int y);
	public void onKeyPressed(int keyCode, int keyAction);
}
