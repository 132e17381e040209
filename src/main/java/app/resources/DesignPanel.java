/*
 * A panel reads a design XML node, either inline or loaded from a file named by a src or design
 * attribute. It builds one child widget per item element, chosen by class name and placed relative
 * to the panel, then forwards painting, ticks, key and pointer events to the children in item
 * order. Static state shared by all panels handles data binding: a DataHolder binder picked from a
 * data node, named integer counters, and a repeat cursor (setupDesign, loadNext, clear). Paths of
 * the form dat:name.field#i1,i2 are resolved against the repeat document or the binder's document.
 */
package app.resources;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import lib.xml.XmlNode;
import lib.xml.XmlParser;
import app.ads.AdWidget;
import app.ads.GameMidlet;

/**
 * View Implementation for Design
 * 
 * A Design Panel contains other Visual Elements (images, text, lists, etc..)
 * to display. Elements are organized inside a frame.
 * 
 */
public final class DesignPanel implements AdWidget {
	// Geometry
	int left, top, width, height;

	// Items in the design
	private AdWidget[] items = null;

	// View ids passed on to the items
	private int viewId = -1, previousViewId = -1;

	//
	// Data binding
	//
	static DataHolder binder = null;

	/**
	 * Listeners occupy slots 0 to listenerCount-1; addListener grows the array before its last
	 * slot is used, so one slot always stays free.
	 */
	private static ChangeListener[] listeners = null;
	private static int listenerCount = 0;

	// Named integer values (counters used as indexes)
	private static Hashtable intValues = null;
	
	// Repeat
	private static XmlNode currentDocument = null;
	/**
	 * An empty dataPath means no repeat is running; clear tests it before removing the counter
	 * named by dataName.
	 */
	private static String dataName = "";
	private static String dataPath = "";

	/**
	 * Builds a panel holding one text item by generating design XML, parsing it and starting the
	 * panel like any other; any exception, such as a null text, yields null.
	 */
	public static AdWidget create(String text, int x, int y, int width, int height, boolean bold, boolean italic,
			String font, int color, String halign, String valign) {
		try {
			AdWidget item = new DesignPanel();
			// the text's markup characters as entities
			StringBuffer escaped = new StringBuffer();
			// Only the three markup characters become entities, so "a<b & c" becomes "a&lt;b &amp;
			// c".
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				escaped.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
			}
			// The italic flag picks vertical scrolling, otherwise horizontal, and the color goes
			// in as its decimal value.
			String xml = "<design>" + "<item class=\"text\" halign=\"" + halign + "\" valign=\"" + valign + "\""
					+ " scroll-mode=\"" + "auto" + "\" scroll-direction=\"" + (italic ? "vertical" : "horizontal") + "\""
					+ " font=\"" + font + "\" color=\"" + color + "\">" + escaped + "</item>" + "</design>";
			XmlNode design = new XmlParser().parse(xml);
			// Bounds are set before start because start reads them to place the text item.
			item.setBounds(x, y, width, height);
			item.start(GameMidlet.getCurrentViewId(), -1, design, false);
			return item;
		} catch (Exception ex) {
		}
		return null;
	}

	//
	// Data Binding interface
	//
	public static XmlNode setupDesign(String path, String field, XmlNode document) {
		// An empty path returns null before any repeat state is changed.
		if (path.length() == 0)
			return null;

		// Setup Design
		dataPath = path;
		dataName = field;
		currentDocument = document;
		
		// Setup Counter
		int index = getInt(dataName, -1);
		if (index == -1) {
			putInt(dataName, 1);
		}
		// If the path's '#' fragment names this counter, the counter selects which element is
		// returned.
		XmlNode design = getElement(dataPath);
		return design;
	}

	public static XmlNode loadNext() {
		int index = getInt(dataName, -1);
		if (index == -1)
			return null;
		
		// Steps the counter before the lookup, e.g. from 1 to 2, so the next matching element is
		// fetched.
		index++;
		putInt(dataName, index);
		
		XmlNode design = getElement(dataPath);
		// Running past the last element ends the repeat: clear removes the counter, so later
		// loadNext calls return null.
		if (design == null)
			clear();
		return design;
	}
	
	public static void clear() {
		if (dataPath.length() > 0) {
			// Reset Repeat Search
			removeInt(dataName);
			dataName = "";
			dataPath = "";			
		}
		currentDocument = null;
	}
	
	private static XmlNode getElement(String path) {
		// Resolution in design mode yields a node or null, which keeps this cast valid.
		return (XmlNode) resolve(path, true);
	}
	
	public static String getString(String path) {
		// Non-design resolution yields a String; a missing node, document or bad path becomes an
		// empty string.
		Object ret = resolve(path,false);
		if (ret != null) return (String)ret;
		return "";
	}
	
	private static Object resolve(String path, boolean designmode) {
		try {
			// Format is:
			//   dat:IDdoc.node-path#if1,if2,if3,...
			String s = path;
			
			// Check Data
			// If no data available return nothing
			if (s.indexOf("dat:")!=0) return null;
			// Strips the "dat:" prefix; s is then narrowed to the element name passed to getChild.
			s = s.substring(4,s.length());
			
			// Get Document Name
			String field = "";
			// For "dat:item.title#row", s becomes "item", field "title" and indexes "row"; for
			// "dat:item#2", s is "item" and field stays empty.
			int index = s.indexOf(".");
			if (index >= 0) {
				s = s.substring(0,index);
					
				// Find Field
				index = path.indexOf("#");
				if (index >= 0)
					field = path.substring(path.indexOf(".")+1,index);
				else
					field = path.substring(path.indexOf(".")+1, path.length());
					
			} else {
				index = s.indexOf("#");
				if (index >= 0)
					s = s.substring(0,index);
			}

			// Get Index Fragments (numeric positions)
			String indexes = "";
			index = path.indexOf("#");
			if (index >= 0)
				indexes = path.substring(index+1, path.length());
			
			// Get Document To Use
			XmlNode document = currentDocument;
			// A repeat document from setupDesign takes precedence over the binder's document.
			if (document == null) {
				document = (binder!=null)?binder.getDocument() :  null;
			}
			
			if (document == null) return null;			
							
			// Extract Indexing Info
			
			// Check if there are many indexes
			int count = 0;
			// Commas count the fragments: "a,b,c" has two commas, giving three positions.
			for (int i = 0; i < indexes.length(); i++) {
				if (indexes.charAt(i) == ',') count++;
			}
			int[] positions;
			if (count > 0) {
				count++;
				positions = new int[count];
				// Many values
				int pos = 0;
				int index1 =  indexes.indexOf(",");
				String countStr = null;
				// Each fragment goes through getInt: a literal number is used as is, a counter
				// name gives its value, anything else gives 1.
				while (index1 >= 0) {
					// Extract Index
					countStr = indexes.substring(0, index1);
					indexes = indexes.substring(index1+1, indexes.length());
					// Find next
					index1 = indexes.indexOf(",");
					// Store
					positions[pos] = getInt(countStr, 1);
					pos++;
				}
				// Store Last Index
				positions[count-1] = getInt(indexes, 1);				
			} else {
				// Single Value
				positions = new int[1];
				// With no '#', the position comes from getInt on an empty name, which gives 1
				// unless a counter is stored under that name.
				positions[0] = getInt(indexes, 1);				
			}
			
			// Get Location
			XmlNode node = document.getChild(s, positions);
			if (node == null) return null;
			
			// Design Mode is true, then the path must return a node
			if (designmode) return node;
						
			// Request Data Field
			String data = "";
			// A named field reads that attribute, otherwise the node text; a null result comes
			// back as an empty string.
			if (field.length() > 0)
				data = GameMidlet.getAttribute(node, field);
			else
				data = GameMidlet.getText(node);
			if (data == null) return "";
			return data;
						
		} catch (Exception ex) {
			// Any failure is logged and reported as null, which getString turns into an empty
			// string.
			System.out.println("ERROR: error binding data ("+ex.getMessage()+")");
		}
		return null;
	}

	public static boolean hasFragment(String path, String index) {
		// Matches by substring on everything after '#', so index "row" is also found in "rows" or
		// "arrow".
		int i = path.indexOf("#");
		if (i >= 0) {
			String frag = path.substring(i+1, path.length());
			if (frag.indexOf(index) >= 0) return true; 			
		}
		return false;
	}
	
	public static int getInt(String name, int defValue) {
		try {
			// Names that parse as integers are taken literally, so getInt("2", 1) gives 2 even if
			// a counter called "2" exists; otherwise the stored counter or defValue is returned.
			return Integer.parseInt(name);
		} catch (Exception ex) {
		}
		if (intValues != null) {
			Integer num = (Integer)intValues.get(name);
			if (num != null) return num.intValue();
		}
		return defValue;
	}

	public static void removeInt(String name) {
		if (intValues != null) {
			intValues.remove(name);
		}		
	}
	
	public static void putInt(String name, int value) {
		storeInt(name, value, false);
	}
	
	public static void putBookmark(String name, int value) {
		storeInt(name, value, true);
	}
	
	private static void storeInt(String name, int value, boolean bookmark) {
		// The table is created on first store; storing again under a name replaces its value.
		if (intValues == null) {
			intValues = new Hashtable();
		}
		intValues.put(name, new Integer(value));
		if (bookmark) {
			// Bookmarks notify every listener after the value is stored, passing only the name.
			notifyListeners(name, value);
		}
	}
	
	public static void addListener(ChangeListener listener) {
		if (listeners == null) {
			listeners = new ChangeListener[10];
			listeners[0] = listener;
			listenerCount = 1;
		} else {
			// Grows before the last slot is filled: with 10 slots the tenth add copies 9 listeners
			// into 20 slots, puts the new one at slot 9 and sets the count to 10.
			if (listenerCount == (listeners.length-1)) {
				ChangeListener[] tmp = new ChangeListener[listeners.length<<1];
				for (int i=0; i<listenerCount; i++) {
					tmp[i] = listeners[i];
				}
				tmp[listenerCount] = listener;
				clearListeners();
				// The old array's length equals the number of listeners now in tmp, so it becomes
				// the new count.
				listenerCount = listeners.length;
				listeners = tmp;				
			}else {
				listeners[listenerCount] = listener;
				listenerCount++;
			}
		}
	}

	private static void notifyListeners(String name, int value) {
		for (int i=0; i<listenerCount; i++) {
			listeners[i].onBindingChange(name);		
		}
	}
	/**
	 * Nulls the filled slots and resets the count but keeps the array, so later adds reuse it.
	 */
	private static void clearListeners() {
		for (int i=0; i<listenerCount; i++) {
			listeners[i] = null;
		}
		listenerCount = 0;
	}
	
	
	//
	// View Implementation
	//
	public final void start(int viewId, int previousViewId, XmlNode node, boolean isView) {
		this.viewId = viewId;
		this.previousViewId = previousViewId;

		// One-element array used as a mutable 1-based position for getChild, reset to 1 before
		// each pass over the items.
		int[] index = { 1 };
		// A binder is picked only when none is set; it stays shared by all panels until a stop
		// with leavingView clears it.
		if (binder == null) {
			// Request Data Keeper
			XmlNode dataNode = node.getChild("data", new int[] { 1 });
			if (dataNode != null) {
				// Create Data Keeper (if needed)
				String alias = GameMidlet.getAttribute(dataNode, "alias");
				
				DataHolder res = DataRegistry.find(alias);
				// If the alias has no holder, the alias is registered and the registry cleared
				// before a second lookup; binder takes whatever that returns, which may be null.
				if (res == null) {
					DataRegistry.register(alias, null);
					DataRegistry.clear();
					res = DataRegistry.find(alias);
				}
				binder = res;
			}
		}
		
		// Get Node Children
		XmlNode container = node.getChild("design", index);
		if (container != null) {
			// Check For External Design
			String src = GameMidlet.getAttribute(container, "src");
			if (src != null && src.length() > 0) {
				// External Design
				container = GameMidlet.loadXml(src).getChild("design", new int[] {1});
			}
		} else {
			// Use Self as Container
			// External Design
			String src = GameMidlet.getAttribute(node, "design");
			if (src != null)
				container = GameMidlet.loadXml(src).getChild("design", new int[] {1});
		}
		
		// Create Elements
		if (container != null) {
			// Counts consecutive item children from position 1 until getChild returns null; an
			// exception leaves count at 0, so no items are built.
			int count = 0;
			index[0] = 1;
			try {
				while (true) {
					if (container.getChild("item", index) != null) {
						index[0]++;
						count++;
					} else {
						break;
					}
				}
			} catch (Exception ex) {
				count = 0;
			}

			items = null;
			if (count > 0) {
				// Create Items
				items = new AdWidget[count];
				index[0] = 1;
				XmlNode item = null;
				for (int i = 0; i < count; i++) {
					item = container.getChild("item", index);
					if (item != null) {
						String cls = GameMidlet.getAttribute(item, "class");
						if (cls != null) {
							// Class names are matched after lowercasing, with or without the
							// "pharo." prefix; other names go to GameMidlet.getViewForClass, and a
							// null result leaves the slot empty.
							String type = cls.toLowerCase();
							if (type.compareTo("img") == 0 || type.compareTo("pharo.img") == 0) {
								// New Image element
								items[i] = new ImageElement();
							} else if (type.compareTo("list") == 0 || type.compareTo("pharo.list") == 0) {
								// New List element
								items[i] = new MenuList();
							} else if (type.compareTo("text") == 0 || type.compareTo("pharo.text") == 0) {
								// New Text element
								items[i] = new TextElement();
							} else if (type.compareTo("rect") == 0 || type.compareTo("pharo.rect") == 0) {
								// New Rect element
								items[i] = new RectItem();
							} else  if (type.compareTo("anim") == 0 || type.compareTo("pharo.anim") == 0) {
								// New Animation element
								items[i] = new AnimationPlayer(this);
							} else {
								// Custom class
								items[i] = GameMidlet.getViewForClass(type);
							}
							if (items[i] != null) {
								// Get item bounds
								int x = left, y = top;
								int w = width, h = height;
								String tx = GameMidlet.getAttribute(item, "x");
								if (tx != null) {
									try {
										x += Integer.parseInt(tx);
									} catch (Exception ex2) {
									}
								}
								tx = GameMidlet.getAttribute(item, "y");
								if (tx != null) {
									try {
										y += Integer.parseInt(tx);
									} catch (Exception ex2) {
									}
								}
								tx = GameMidlet.getAttribute(item, "width");
								if (tx != null) {
									try {
										w = Integer.parseInt(tx);
									} catch (Exception ex2) {
									}
								}
								tx = GameMidlet.getAttribute(item, "height");
								if (tx != null) {
									try {
										h = Integer.parseInt(tx);
									} catch (Exception ex2) {
									}
								}
								items[i].setBounds(x, y, w, h);
								items[i].start(viewId, previousViewId, item, false);
							}
						}
					}
					// Advances even for skipped items so slot i stays paired with XML position
					// i+1.
					index[0]++;
				}
				// leave out the items that no class was made for
				int made = 0;
				for (int i = 0; i < count; i++) {
					if (items[i] != null) {
						items[made++] = items[i];
					}
				}
				AdWidget[] kept = new AdWidget[made];
				System.arraycopy(items, 0, kept, 0, made);
				items = kept;
			}
		} else {
			System.out.println("ERROR: no design info found!");
		}
	}

	public final void setBounds(int x, int y, int width, int height) {
		// Only records bounds; children are placed from them in start, so call this before start
		// and use moveBy afterwards, which shifts the children too.
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
	}

	public final void paint(Graphics g) {
		if (items == null)
			return;
		// Clip Area
		GameMidlet.pushClip(g, left, top, width, height);

		for (int i = 0; i < items.length; i++) {
			items[i].paint(g);
		}

		// Restore Clip Area
		GameMidlet.popClip(g);
	}

	public final void onKeyPressed(int keyCode, int keyAction) {
		if (items == null)
			return;
		// Every key event reaches all children; nothing is consumed or filtered here.
		for (int i = 0; i < items.length; i++) {
			items[i].onKeyPressed(keyCode, keyAction);
		}
	}

	public final void onKeyReleased(int keyCode, int keyAction) {
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++) {
			items[i].onKeyReleased(keyCode, keyAction);
		}
	}

	public final void moveBy(int px, int py) {
		left += px;
		top += py;

		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i].moveBy(px, py);
			}
		}
	}

	public final void stop(boolean leavingView) {
		// Leaving the view clears the static listeners and binder shared by every panel; children
		// are always stopped with false, so nested panels leave that state alone.
		if (leavingView) {
			DesignPanel.clearListeners();			
			DesignPanel.binder = null;
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i].stop(false);
			}
		}
	}

	public final void tick() {
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++) {
			items[i].tick();
		}
	}

	public final void onPointerDragged(int x, int y) {
		if (items == null)
			return;
		// Pointer events reach every child with unchanged coordinates; hit testing is left to the
		// children.
		for (int i = 0; i < items.length; i++) {
			items[i].onPointerDragged(x, y);
		}
	}

	public final void onPointerPressed(int x, int y) {
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++) {
			items[i].onPointerPressed(x, y);
		}
	}

	public final void onPointerReleased(int x, int y) {
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++) {
			items[i].onPointerReleased(x, y);
		}
	}
}
