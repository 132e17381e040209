/*
 * Parses XML text by recursive descent over one string, using the shared cursor pos. parse resets
 * the cursor and fills a nameless document node. parseContent collects text, CDATA sections and
 * elements until it reaches an end tag or the end of the text. parseElement reads a start tag with
 * its attributes, recurses into parseContent, and then checks the matching end tag. Every
 * malformed case throws an Exception whose message names the problem. Because of this shared
 * state, one instance must not parse two texts at once.
 */
package lib.xml;

/**
 * Parses XML text into XmlNode trees.
 */
public final class XmlParser {
	private String xml;
	private int pos;

	/**
	 * Returns a document node whose children are the top-level elements;
	 * throws on text that is not well-formed.
	 */
	public XmlNode parse(String text) throws Exception {
		xml = text;
		pos = 0;
		XmlNode document = new XmlNode();
		parseContent(document);
		// parseContent stops early only at a "</". An end tag left over at the top level, with no
		// open element, therefore shows up here as unread text.
		if (pos < xml.length()) {
			throw new Exception("XML: unexpected </ at " + pos);
		}
		if (document.children.size() == 0) {
			throw new Exception("XML: no element");
		}
		return document;
	}

	private void parseContent(XmlNode parent) throws Exception {
		while (pos < xml.length()) {
			int lt = xml.indexOf('<', pos);
			if (lt < 0) {
				lt = xml.length();
			}
			// Text is decoded and trimmed, so runs of whitespace alone between tags produce no
			// node.
			String text = decode(xml.substring(pos, lt)).trim();
			if (text.length() > 0) {
				// Only the document node has a null name, so this rejects non-blank text at the
				// top level.
				if (parent.name == null) {
					throw new Exception("XML: text outside an element at " + pos);
				}
				XmlNode node = new XmlNode();
				node.text = text;
				parent.children.addElement(node);
			}
			pos = lt;
			if (pos >= xml.length() || xml.startsWith("</", pos)) {
				return;
			}
			if (xml.startsWith("<!--", pos)) {
				pos = skipPast("-->");
			} else if (xml.startsWith("<![CDATA[", pos)) {
				int end = skipPast("]]>");
				XmlNode node = new XmlNode();
				// The 9 skipped characters are the "<![CDATA[" opener, and end - 3 drops the
				// "]]>". CDATA text is kept as it stands, with no decoding and no trimming.
				node.text = xml.substring(pos + 9, end - 3);
				parent.children.addElement(node);
				pos = end;
			} else if (xml.startsWith("<?", pos) || xml.startsWith("<!", pos)) {
				// Processing instructions and other "<!" declarations are skipped up to the first
				// ">".
				pos = skipPast(">");
			} else {
				parent.children.addElement(parseElement());
			}
		}
	}

	private XmlNode parseElement() throws Exception {
		XmlNode node = new XmlNode();
		pos++;
		node.name = readName();
		while (true) {
			skipSpaces();
			if (pos >= xml.length()) {
				throw new Exception("XML: unterminated <" + node.name + ">");
			}
			char c = xml.charAt(pos);
			// A self-closing tag returns the node with no content and no end tag.
			if (c == '/' && xml.startsWith("/>", pos)) {
				pos += 2;
				return node;
			}
			if (c == '>') {
				pos++;
				break;
			}
			String attr = readName();
			skipSpaces();
			if (!xml.startsWith("=", pos)) {
				throw new Exception("XML: attribute " + attr + " has no value");
			}
			pos++;
			skipSpaces();
			// The value must be quoted with " or '. The closing quote is the next occurrence of
			// the same character.
			char quote = pos < xml.length() ? xml.charAt(pos) : ' ';
			int end = xml.indexOf(quote, pos + 1);
			if ((quote != '"' && quote != '\'') || end < 0) {
				throw new Exception("XML: bad value of attribute " + attr);
			}
			node.attributes.put(attr, decode(xml.substring(pos + 1, end)));
			pos = end + 1;
		}
		parseContent(node);
		String close = "</" + node.name;
		// The end tag is matched as a prefix, so "</ab>" after <a> passes this check. It then
		// fails the ">" check below, because "b" follows.
		if (!xml.startsWith(close, pos)) {
			throw new Exception("XML: <" + node.name + "> not closed");
		}
		pos += close.length();
		skipSpaces();
		if (!xml.startsWith(">", pos)) {
			throw new Exception("XML: bad end tag of <" + node.name + ">");
		}
		pos++;
		return node;
	}

	private String readName() throws Exception {
		int start = pos;
		// A name runs until whitespace, "/", ">" or "=". An empty name, such as "< a>", throws.
		while (pos < xml.length() && " \t\r\n/>=".indexOf(xml.charAt(pos)) < 0) {
			pos++;
		}
		if (pos == start) {
			throw new Exception("XML: name expected at " + pos);
		}
		return xml.substring(start, pos);
	}

	private void skipSpaces() {
		while (pos < xml.length() && " \t\r\n".indexOf(xml.charAt(pos)) >= 0) {
			pos++;
		}
	}

	private int skipPast(String end) throws Exception {
		int i = xml.indexOf(end, pos);
		if (i < 0) {
			throw new Exception("XML: unterminated markup at " + pos);
		}
		return i + end.length();
	}

	private static String decode(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuffer out = new StringBuffer();
		String[] names = { "&lt;", "&gt;", "&quot;", "&apos;", "&amp;" };
		String chars = "<>\"'&";
		for (int i = 0; i < s.length(); i++) {
			// The entity names are tried from &amp; down to &lt;. Each position is decoded in a
			// single pass, so "&amp;lt;" gives the text "&lt;" and not "<".
			int k = names.length - 1;
			while (k >= 0 && !s.startsWith(names[k], i)) {
				k--;
			}
			if (k >= 0) {
				out.append(chars.charAt(k));
				i += names[k].length() - 1;
			} else if (s.startsWith("&#", i) && s.indexOf(';', i) > i) {
				int semi = s.indexOf(';', i);
				String code = s.substring(i + 2, semi);
				out.append((char) (code.startsWith("x") ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code)));
				i = semi;
			} else {
				out.append(s.charAt(i));
			}
		}
		return out.toString();
	}
}
