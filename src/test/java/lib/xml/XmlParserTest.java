/*
 * Tests the app's XML parser on one sample document. Parse builds XmlNode trees with name,
 * attributes, children and text, and getChild follows a slash path, choosing among same-named
 * children by position.
 */
package lib.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XmlParserTest {
	private static final String VIEWS = "<?xml version=\"1.0\"?>\n<!-- views -->\n<config start=\"2\">\n"
			+ " <view number=\"1\"><design><item class=\"text\" color='255'>Tom &amp; Jerry &lt;3</item></design></view>\n"
			+ " <view number=\"2\"/>\n <other/>\n <view number=\"3\"><design><item/><item x=\"7\"/></design></view>\n</config>";

	@Test
	public void parsesNestedElementsAttributesTextAndSelfClosingTags() throws Exception {
		XmlNode document = new XmlParser().parse(VIEWS);
		assertEquals(1, document.children.size());
		XmlNode config = (XmlNode) document.children.elementAt(0);
		assertEquals("config", config.name);
		assertEquals("2", config.attributes.get("start"));
		// Four children, namely three views and other: the declaration, the comment and the
		// whitespace between tags add no nodes.
		assertEquals(4, config.children.size());
		// Positions {1,1,1} pick the first view, design and item; the entities in its text come
		// back decoded.
		XmlNode item = config.getChild("view/design/item", new int[] { 1, 1, 1 });
		assertEquals("255", item.attributes.get("color"));
		assertEquals("Tom & Jerry <3", ((XmlNode) item.children.get(0)).text);
		XmlNode cdata = new XmlParser().parse("<a><![CDATA[if a > b && <c>]]></a>");
		assertEquals("if a > b && <c>", ((XmlNode) cdata.getChild("a", null).children.get(0)).text);
		XmlNode empty = config.getChild("view", new int[] { 2 });
		assertEquals("2", empty.attributes.get("number"));
		assertEquals(0, empty.children.size());
	}

	@Test
	public void looksUpPathsByThePositionAmongSameNamedChildren() throws Exception {
		XmlNode document = new XmlParser().parse(VIEWS);
		// Positions count only children of that name, so 3 is the third view although other sits
		// before it.
		assertEquals("3", document.getChild("config/view", new int[] { 1, 3 }).attributes.get("number"));
		assertEquals("7", document.getChild("config/view/design/item", new int[] { 1, 3, 1, 2 }).attributes.get("x"));
		// segments without an index take the first
		assertEquals("1", document.getChild("config/view", new int[] { 1 }).attributes.get("number"));
		// Positions start at 1: 4 is past the three views, and 0 also finds nothing.
		assertNull(document.getChild("config/view", new int[] { 1, 4 }));
		assertNull(document.getChild("config/view", new int[] { 1, 0 }));
		assertNull(document.getChild("config/missing", new int[] { 1, 1 }));
	}

	@Test
	public void rejectsMalformedText() {
		// The empty string and an unclosed comment must throw as well.
		String[] malformed = { "<a><b></a>", "<a>", "<a x=\"1></a>", "<a x=1/>", "text", "<a/></b>", "", "<a><!-- open</a>" };
		for (String xml : malformed) {
			try {
				new XmlParser().parse(xml);
				fail("parsed: " + xml);
			} catch (Exception expected) {
			}
		}
	}
}
