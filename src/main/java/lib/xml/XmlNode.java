package lib.xml;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Node of a parsed XML text: an element (name, attributes, children) or a
 * text node (text).
 */
public final class XmlNode {
	public String name;
	public Hashtable attributes = new Hashtable();
	public Vector children = new Vector();
	public String text;

	/**
	 * Finds a descendant by path. Segments are separated by '/', index[k] is
	 * the 1-based position among the same-named children at segment k (1
	 * where the array is shorter than the path).
	 */
	public XmlNode getChild(String path, int[] index) {
		XmlNode node = this;
		int start = 0;
		for (int k = 0; node != null && start <= path.length(); k++) {
			int end = path.indexOf('/', start);
			if (end < 0) {
				end = path.length();
			}
			String segment = path.substring(start, end);
			int wanted = (index != null && k < index.length) ? index[k] : 1;
			XmlNode found = null;
			for (int i = 0; i < node.children.size() && wanted > 0; i++) {
				XmlNode child = (XmlNode) node.children.elementAt(i);
				if (segment.equals(child.name) && --wanted == 0) {
					found = child;
				}
			}
			node = found;
			start = end + 1;
		}
		return node;
	}
}
