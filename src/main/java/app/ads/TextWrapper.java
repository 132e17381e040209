/*
 * Breaks text into lines no wider than width, first at each newline, then within a paragraph at
 * the last space before the overflow.
 */
package app.ads;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Word-wraps text to a width in a font.
 */
public final class TextWrapper {
	public static String[] wrap(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0;
		// Using <= makes empty text, or a trailing newline, yield one empty line.
		while (start <= text.length()) {
			int newline = text.indexOf('\n', start);
			if (newline < 0) {
				newline = text.length();
			}
			String paragraph = text.substring(start, newline).trim();
			do {
				int cut = paragraph.length();
				while (cut > 1 && font.stringWidth(paragraph.substring(0, cut)) > width) {
					int space = paragraph.lastIndexOf(' ', cut - 1);
					// With no usable space, one character is dropped at a time, stopping at one.
					cut = space > 0 ? space : cut - 1;
				}
				lines.addElement(paragraph.substring(0, cut).trim());
				paragraph = paragraph.substring(cut).trim();
			} while (paragraph.length() > 0);
			start = newline + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
