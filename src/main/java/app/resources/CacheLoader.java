/*
 * Builds a named cache from an XML source and serves items from it. The load form of start parses
 * the source and collects names, sources and types from "item" nodes. It then either downloads
 * each http item into a record store (cache on) or keeps downloaded images in memory (cache off).
 * The attach form reopens a store built earlier: record 1 holds the source document, record 2 an
 * index of name, type and record number, and later records the item bytes. Progress and error
 * codes go to the UpdateView listener, and all work runs on the calling thread.
 */
package app.resources;

import lib.xml.XmlNode;
import lib.xml.XmlParser;
import app.ads.GameMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads remote document and populates cache store.
 */
public final class CacheLoader implements Runnable {
	/**
	 * Scale for reportProgress arithmetic; what reaches the listener is a percentage.
	 */
	private static final int MAX_PROGRESS = 10000;

	/** Cache state: attach remote file. */
	private static final int STATE_LOAD = 2;

	/** Cache state: attach cache store. */
	private static final int STATE_ATTACH = 3;

	/**
	 * STATE_LOAD or STATE_ATTACH; run acts only in STATE_LOAD.
	 */
	private int state;

	/** Store name. */
	private String cacheName;

	/** Initialization file. */
	private String source;
	/**
	 * Parsed source document; null after a failed attach or parse, which the fetch-local path
	 * checks.
	 */
	XmlNode document;

	private UpdateView listener;
	private XmlNode rootNode;
	/**
	 * True only when the node's cache attribute is exactly "true"; chooses record store versus the
	 * in-memory images table. Attach always sets it.
	 */
	private boolean cacheEnabled;

	/**
	 * An upper estimate from countItems at first, then the real count after parseItems, and after
	 * downloads drop failed items.
	 */
	private int itemCount;
	/**
	 * Record store names are this prefix plus the cache name.
	 */
	final private static String CACHE_PREFIX = "sys_cache_";

	/** Item type. */
	private int[] types;
	/**
	 * Maps item name to its cell in names and types while parsing, and to its record number once
	 * cacheRemoteItems or readCacheIndex has run.
	 */
	private Hashtable keyIndex;

	/** Item name. */
	private String[] names;

	/** URL resources cache (when cache is off). */
	private Hashtable images;

	/** Remote source of cache items. */
	private String[] sources;
	/**
	 * Progress steps: one for loading the source, one for parsing, one per item.
	 */
	private int progressTotal;

	/**
	 * Starts cache builder.
	 * @param cacheName
	 *            cache store name;
	 * @param cacheNode
	 *            item node;
	 * @param listener
	 *            caller listener.
	 */
	public void start(final String cacheName, final XmlNode cacheNode,
			final UpdateView listener) {
		this.listener = listener;
		this.state = STATE_LOAD;
		this.cacheName = cacheName;
		this.rootNode = cacheNode;
		String cacheAttr = GameMidlet.getAttribute(cacheNode, "cache");
		this.cacheEnabled = cacheAttr != null
				&& cacheAttr.compareTo("true") == 0;
		this.source = GameMidlet.getAttribute(cacheNode, "src");

		// run is called directly, so start returns only after loading and downloads finish.
		run();
	}

	private static String decodeString(final byte[] source) {
		String destination = null;
		// When set, the encoding picks the charset; an unsupported one falls back to the platform
		// default.
		String targetEncoding = DataRegistry.encoding;
		if (targetEncoding != null && targetEncoding.length() > 0) {
			try {
				destination = new String(source, targetEncoding);
			} catch (Exception e) {
				destination = new String(source);
			}
		} else {
			destination = new String(source);
		}
		return destination;
	}

	/**
	 * Attach cache store.
	 * @param cacheName
	 *            cache name;
	 * @param listener
	 *            callback listener.
	 */
	public void start(final String cacheName,
			final UpdateView listener) {
		this.listener = listener;
		this.state = STATE_ATTACH;
		this.cacheName = cacheName;
		this.rootNode = null;
		this.document = null;
		this.cacheEnabled = true;
		if (listener != null) {
			// Reports -1 before reading the store.
			listener.setProgress(-1);
		}

		String storeName = CACHE_PREFIX + this.cacheName;
		// Record 1 holds the source document saved by a load with caching on.
		final byte[] data = GameMidlet.readRecord(storeName, 1);
		if (data != null) {
			String s = decodeString(data);
			try {
				document = new XmlParser().parse(s);
				// The index in record 2 supplies the names, types and record numbers that getItem
				// needs.
				readCacheIndex();
				if (listener != null) {
					listener.setProgress(100);
				}
				return;
			} catch (Exception xmlErr) {
			}
		}
		// A missing record or a parse failure leaves no document and reports error -1.
		document = null;
		if (listener != null) {
			listener.setError(-1);
		}
	}

	/**
	 * Read record with cache index.
	 */
	private void readCacheIndex() {
		String storeName = CACHE_PREFIX + this.cacheName;
		final byte[] data = GameMidlet.readRecord(storeName, 2);
		if (data != null) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(inputStream);
			try {
				// Layout: an int count, then per item a UTF name, an int type and an int record
				// number, as writeCacheIndex writes it.
				int nrOfItems;
				// A count of zero or less leaves types and keyIndex as they were, though itemCount
				// still takes the count read.
				if ((nrOfItems = stream.readInt()) > 0) {
					types = new int[nrOfItems];
					keyIndex = new Hashtable();
					for (int i = 0; i < nrOfItems; i++) {
						String name = stream.readUTF();
						int type = stream.readInt();
						int cacheRef = stream.readInt();
						keyIndex.put(name, new Integer(cacheRef));
						types[i] = type;
					}
				}
				itemCount = nrOfItems;
			} catch (Exception ioErr) {
			}
		}
	}

	/**
	 * Get item type.
	 * @param name
	 *            item name;
	 * @return item type.
	 */
	public int getType(final String name) {
		int type = -1;
		if (cacheEnabled) {
			Integer record;
			// Unknown names, and record numbers mapping outside types, give -1.
			if ((types != null) && (keyIndex != null)
					&& ((record = (Integer) keyIndex.get(name)) != null)) {
				// item records follow the document and index records
				int cell = record.intValue() - 3;
				if (cell >= 0 && cell < types.length) {
					type = types[cell];
				}
			}
		} else {
			// With caching off only downloaded images are kept, so any name present is type 1
			// (img).
			if ((images != null) && (images.get(name) != null)) {
				type = 1;
			}
		}
		return type;
	}

	/**
	 * Get cached item.
	 * @param name
	 *            item key;
	 * @return item value.
	 */
	public Object getItem(final String name) {
		Object item = null;
		if (cacheEnabled) {
			if (types != null && keyIndex != null) {
				Integer record = (Integer) keyIndex.get(name);
				if (record != null) {
					int key = record.intValue();
					String storeName = CACHE_PREFIX + cacheName;
					byte[] data = GameMidlet.readRecord(storeName, key);
					// Type 1 (img) bytes are decoded into an Image; other types come back as raw
					// bytes.
					if (getType(name) == 1) {
						item = Image.createImage(data, 0, data.length);
					} else {
						item = data;
					}
				}
			}
		} else {
			if (images != null) {
				// Only images that downloaded are found here; other names give null.
				item = images.get(name);
			}
		}

		return item;
	}

	/**
	 * Start build cycle.
	 */
	public void run() {
		if (state == STATE_LOAD) {
			loadDocument();
		}
	}

	private void reportProgress(final int taskIndex, final int taskProgress) {
		/** Set progress. */
		if (listener != null) {
			// Each step is worth unit = 10000/progressTotal. Finished steps give
			// unit*(taskIndex-1)/100 percent, and the current step adds its share. With 2 items,
			// progressTotal is 4 and unit 2500: task 2 at 100 gives 25 + 25 = 50, task 3 at 50
			// gives 50 + 12 = 62.
			int i = taskIndex - 1;
			int unit = MAX_PROGRESS / progressTotal;
			int amount = ((unit * i) / 100 + (unit * taskProgress)
					/ MAX_PROGRESS);

			// Clamped to 1..99 so only the caller's final setProgress(100) reports completion.
			if (amount <= 0) {
				amount = 1;
			}
			if (amount >= 100) {
				amount = 99;
			}

			listener.setProgress(amount);
		}
	}

	/**
	 * Load document and store.
	 */
	private void loadDocument() {
		itemCount = countItems();
		progressTotal = itemCount + 1 + 1;
		byte[] sourceBytes = null;

		/** Load source. */
		String src = source;
		if (src != null && src.length() > 0) {
			// A leading slash loads a bundled file; anything else goes through DataRegistry. No
			// src parses as an empty "<no-xml/>" document, so items come only from named entries
			// of the cache node.
			if (src.indexOf("/") == 0) {
				sourceBytes = GameMidlet.loadFileBytes(src);

			} else {
				sourceBytes = DataRegistry.load(src, null);
			}
		} else {
			sourceBytes = "<no-xml/>".getBytes();
		}
		reportProgress(1, 100);

		/** Parse source. */
		if (sourceBytes != null) {
			String str = decodeString(sourceBytes);

			// A short reply containing "<fetch-local" means reuse the store from an earlier load.
			// Attach runs without a listener so it reports nothing, then the listener is restored
			// and told 100 or error -3.
			if (str.length() < 100 && str.indexOf("<fetch-local") > -1) {
				UpdateView caller = listener;
				this.start(this.cacheName, null);
				listener = caller;
				if (listener != null) {
					if (this.document != null) {
						listener.setProgress(100);
						return;
					} else {
						listener.setError(-3);
					}
				}
				return;
			}

			if (cacheEnabled) {
				// The raw source bytes become the store's first record, read back by attach. A
				// failure puts the message in the sys.error property and reports -2.
				try {
					GameMidlet.createRecordStore(CACHE_PREFIX + cacheName,
							sourceBytes);
				} catch (Exception e) {
					String c = "cache error: " + e.getMessage();
					GameMidlet.setProperty("sys.error", c, true);
					if (listener != null) {
						listener.setError(-2);
					}
					return;
				}
			}

			document = null;
			try {
				document = new XmlParser().parse(str);

				reportProgress(2, 100);
				if (cacheEnabled) {
					if (itemCount > 0) {
						names = new String[itemCount];
						keyIndex = new Hashtable();
						sources = new String[itemCount];
						types = new int[itemCount];
						// parseItems shrinks itemCount to the real number, so the progress scale
						// is recomputed before downloading.
						parseItems();

						this.progressTotal = itemCount + 1 + 1;

						cacheRemoteItems();
					} else {
						// With no items, an index record with count 0 is still written, so a later
						// attach reads an empty index.
						writeEmptyCache();
					}
				} else {
					if (itemCount > 0) {
						names = new String[itemCount];
						keyIndex = new Hashtable();
						sources = new String[itemCount];
						types = new int[itemCount];
						parseItems();

						this.progressTotal = itemCount + 1 + 1;
						loadRemoteImages();
					}
				}

			} catch (Exception xmlErr) {
				if (listener != null) {
					// Parse failures are reported as 404.
					listener.setError(404);
				}
				return;
			}
		} else {
			if (listener != null) {
				// No bytes from the source reports -3.
				listener.setError(-3);
			}
			return;
		}
		if (listener != null) {
			listener.setProgress(100);
		}
	}

	/**
	 * "img" maps to 1 and "fileset" to 4; anything else, or null, maps to 0.
	 */
	private static int parseType(final String type) {
		int result = 0;
		if (type != null) {
			if (type.compareTo("img") == 0) {
				result = 1;
			} else {
				if (type.compareTo("fileset") == 0) {
					result = 4;
				}
			}
		}
		return result;
	}

	/**
	 * Parse document items.
	 */
	private void parseItems() {
		int cell = 0;
		int[] childIndices = { 1 };
		XmlNode child = null;
		// Walks "item" children of the cache node; for duplicate names the first entry wins.
		for (child = rootNode.getChild("item", childIndices); child != null; child = rootNode
				.getChild("item", childIndices)) {
			String name = GameMidlet.getAttribute(child, "name");
			if (name != null) {
				if (!keyIndex.containsKey(name)) {
					keyIndex.put(name, new Integer(cell));
					names[cell] = name;
					sources[cell] = GameMidlet.getAttribute(child, "src");
					types[cell] = parseType(GameMidlet
							.getAttribute(child, "type"));
					cell++;
				}
			} else {
				// Unnamed items expand into several entries, at most max: 10 by default, 0 when it
				// is not a number.
				String maxAttr = GameMidlet.getAttribute(child, "max");
				int max = 10;
				int type = parseType(GameMidlet.getAttribute(
						child, "type"));
				if (maxAttr != null) {
					try {
						max = Integer.parseInt(maxAttr);
					} catch (Exception numErr) {
						max = 0;
					}
				}
				if (type == 4) {
					String rootPath = GameMidlet.getAttribute(child, "root");
					if (rootPath != null && rootPath.length() > 0) {
						// Example: root "a/b" gives "a/b/item" with two slashes, so dirs is 3 and
						// the indices start as {1,1,1}. Only the last index is stepped, walking
						// sibling item nodes in the source document.
						String findPath = rootPath + "/item";
						int dirs = 1;

						for (int j = 0; j < findPath.length(); j++) {
							if (findPath.charAt(j) == '/') {
								dirs++;
							}
						}
						int[] itemIndices = new int[dirs];
						for (int j = 0; j < itemIndices.length; j++) {
							itemIndices[j] = 1;
						}

						XmlNode itemNode = null;
						for (itemNode = document.getChild(findPath,
								itemIndices); itemNode != null; itemNode = document
								.getChild(findPath, itemIndices)) {
							String itemName = GameMidlet.getAttribute(itemNode,
									"name");
							if ((max > 0)
									&& (itemName != null)
									&& (!keyIndex.containsKey(itemName))) {
								keyIndex.put(itemName, new Integer(cell));
								names[cell] = itemName;
								sources[cell] = GameMidlet.getAttribute(
										itemNode, "src");
								types[cell] = parseType(GameMidlet
										.getAttribute(itemNode, "type"));
								cell++;
								max--;
							}
							itemIndices[itemIndices.length - 1]++;
						}
					}
				} else {
					// Other types draw keys from a data binding over the source document. Each new
					// key serves as both name and src and takes this node's type.
					String binding = GameMidlet.getAttribute(child, "data-binding");
					String iterate = GameMidlet.getAttribute(child,
							"data-iterate");
					if (binding != null) {
						XmlNode found = DesignPanel
								.setupDesign(binding, iterate, document);
						while ((max > 0) && (found != null)) {
							String key = DesignPanel.getString(binding);
							if (!keyIndex.containsKey(key)) {
								keyIndex.put(key, new Integer(cell));
								names[cell] = key;
								sources[cell] = key;
								types[cell] = type;
								cell++;
								max--;
							}
							found = DesignPanel.loadNext();
						}
						// DesignPanel holds the iteration state, so it is cleared after each
						// binding.
						DesignPanel.clear();
					}
				}
			}
			childIndices[0]++;
		}
		this.itemCount = cell;
	}

	/**
	 * Count document items.
	 * @return number of items in document.
	 */
	private int countItems() {
		// Gives an upper bound to size the arrays: 1 per named item, max for other items, 10 when
		// max is absent. Duplicates count too, and any exception yields 0.
		int nrOfItems = 0;
		int[] childIndices = { 1 };
		try {
			XmlNode child = null;
			for (child = rootNode.getChild("item", childIndices); child != 
			null; child = rootNode.getChild("item", childIndices)) {
				String name = GameMidlet.getAttribute(child, "name");
				if (name != null) {
					nrOfItems++;
				} else {
					String maxAttr = GameMidlet.getAttribute(child, "max");
					if (maxAttr == null) {
						nrOfItems += 10;
					} else {
						int max = 0;
						if (maxAttr != null) {
							try {
								max = Integer.parseInt(maxAttr);
							} catch (Exception numErr) {
								max = 0;
							}
						}
						nrOfItems += max;
					}
				}
				childIndices[0]++;
			}
		} catch (Exception e) {
			nrOfItems = 0;
		}
		return nrOfItems;
	}

	/**
	 * Rewrites record 2 with the count, then each item's name, type and record number, the layout
	 * readCacheIndex expects.
	 */
	private void writeCacheIndex() {
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(bufStream);
		try {
			outputStream.writeInt(itemCount);
			for (int i = 0; i < itemCount; i++) {
				outputStream.writeUTF(names[i]);
				outputStream.writeInt(types[i]);
				outputStream.writeInt(((Integer) keyIndex.get(names[i]))
						.intValue());
			}
			String storeName = CACHE_PREFIX + cacheName;
			GameMidlet.updateRecord(storeName, bufStream.toByteArray(), 2);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Appends a record holding only a zero count.
	 */
	private void writeEmptyCache() {
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(bufStream);
		try {
			outputStream.writeInt(0);
			String storeName = CACHE_PREFIX + cacheName;
			GameMidlet.appendRecord(storeName, bufStream.toByteArray(), true);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Cache off: downloads only http sources of type 1 and keeps the decoded images by name. Other
	 * items are skipped but still advance progress.
	 */
	private void loadRemoteImages() {
		images = new Hashtable();
		for (int i = 0; i < itemCount; i++) {
			if ((sources[i] != null) && (sources[i].indexOf("http://") >= 0)) {
				if (types[i] == 1) {
					byte[] image;
					if ((image = DataRegistry.load(sources[i], null)) != null) {
						Image imOut;
						reportProgress(3 + i, 50);
						if ((imOut = Image
								.createImage(image, 0, image.length)) != null) {
							images.put(names[i], imOut);
						}
					}
				}

			}

			reportProgress(3 + i, 100);
		}
		// names and sources are needed only during loading.
		names = null;
		sources = null;
	}

	/**
	 * Load cache items and populate file store.
	 */
	private void cacheRemoteItems() {
		Hashtable tempIndex = new Hashtable();
		int cell = 0;
		// The empty index is appended before any item, so the index record precedes every item
		// record, as the record-minus-3 mapping in getType assumes.
		writeEmptyCache();

		for (int i = 0; i < itemCount; i++) {
			// Only http sources are downloaded; a failed download or append drops the item.
			if (sources[i] != null && sources[i].indexOf("http://") >= 0) {
				byte[] data;
				if ((data = DataRegistry.load(sources[i], null)) != null) {
					reportProgress(3 + i, 50);
					try {
						int nextRecord;
						if ((nextRecord = GameMidlet.appendRecord(CACHE_PREFIX
								+ cacheName, data, true)) > -1) {
							tempIndex.put(names[i], new Integer(nextRecord));
							// Kept items are packed to the front of names and types in order. cell
							// never passes i, so no entry is overwritten before it is read.
							names[cell] = names[i];
							types[cell] = types[i];
							cell++;
						}
					} catch (Exception cacheErr) {
						System.out.println(cacheErr.getMessage());
					}
				}
			}
			reportProgress(3 + i, 100);
		}
		// keyIndex now maps each kept name to its record number, the same mapping readCacheIndex
		// rebuilds.
		keyIndex = tempIndex;
		itemCount = cell;
		writeCacheIndex();
		names = null;
		sources = null;
	}
}
