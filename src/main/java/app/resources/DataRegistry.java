package app.resources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Registered data sets (by alias) and the HTTP download.
 */
public final class DataRegistry {
	/** Encoding of downloaded documents. */
	public static String encoding = null;

	private static Hashtable holders = new Hashtable();

	public static void init() {
		holders.clear();
		encoding = "UTF-8";
	}

	/** Registers a data set; with no loader, the one cached under the alias. */
	public static void register(String alias, CacheLoader loader) {
		if (loader == null) {
			loader = new CacheLoader();
			loader.start(alias, null);
		}
		DataHolder holder = new DataHolder();
		holder.setSource(loader);
		holders.put(alias, holder);
	}

	public static DataHolder find(String alias) {
		return alias == null ? null : (DataHolder) holders.get(alias);
	}

	/** Drops the data sets that hold no document. */
	public static void clear() {
		Enumeration aliases = holders.keys();
		while (aliases.hasMoreElements()) {
			Object alias = aliases.nextElement();
			if (((DataHolder) holders.get(alias)).getDocument() == null) {
				holders.remove(alias);
			}
		}
	}

	/** An item of a registered data set: type 1 an Image, type 0 bytes; else null. */
	public static Object load(String name, int type) {
		Enumeration e = holders.elements();
		while (e.hasMoreElements()) {
			DataHolder holder = (DataHolder) e.nextElement();
			if (holder.getType(name) == type) {
				return holder.getResource(name);
			}
		}
		return null;
	}

	/** Downloads a URL, telling the listener the progress; null on failure. */
	public static byte[] load(String url, AnimationSource listener) {
		HttpConnection connection = null;
		InputStream in = null;
		int status = -1;
		byte[] data = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			status = connection.getResponseCode();
			if (status == HttpConnection.HTTP_OK) {
				long length = connection.getLength();
				in = connection.openInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					if (listener != null && length > 0) {
						listener.setProgress((int) (out.size() * 100 / length));
					}
				}
				data = out.toByteArray();
			}
		} catch (Exception ex) {
			System.out.println("DOWNLOAD FAILED (" + url + "): " + ex);
		}
		try {
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
		}
		if (listener != null) {
			listener.onLoadEnd(status);
		}
		return data;
	}
}
