/*
 * Forwards document, type and item lookups to a CacheLoader set through setSource, answering null
 * or -1 while none is set. Items of type 1 are treated as images and are handed to the GameMidlet
 * image cache when no image is yet cached under that path.
 */
package app.resources;

import javax.microedition.lcdui.Image;

import lib.xml.XmlNode;
import app.ads.GameMidlet;

/**
 * Implementation of resource access and caching support
 * 
 */
public final class DataHolder {
	private CacheLoader source;

	public final void setSource(CacheLoader loader) {
		source = loader;
	}

	public final XmlNode getDocument() {
		if (source != null) {
			return source.document;
		}
		return null;
	}

	
	public final int getType(String path) {
		if (source != null) {
			return source.getType(path);
		}
		return -1;
	}
	
	public final Object getResource(String path) {
		if (source != null) {
			if (getType(path) == 1) {
				// Resource Type is Image, check for cached instance
				Image img = (Image)source.getItem(path);
				Image cached = GameMidlet.getCachedImage(path);
				if (cached == null) {
					GameMidlet.cacheImage(path, img,false);
				}
				return img;
			}
			return source.getItem(path);
		}
		return null;
	}
}
