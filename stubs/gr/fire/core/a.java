// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// the theme, a table of "key: value" properties with typed readers.
package gr.fire.core;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class a {

	protected Hashtable g_2;

	/** Margins (margin.left/right/top/bottom.size), 0 when absent. */
	public int c, d, e_2, f;

	public a(Hashtable props) {
		g_2 = props != null ? props : new Hashtable();
		c = c("margin.left.size");
		d = c("margin.right.size");
		e_2 = c("margin.top.size");
		f = c("margin.bottom.size");
	}

	/** The property as a String, null when absent. */
	public String b(String key) {
		Object v = g_2.get(key);
		return v == null ? null : v.toString();
	}

	public String getProperty(String key) {
		return b(key);
	}

	/** The property as an int: Integer as is, else 0xRRGGBB, #RRGGBB or decimal; 0 when absent or bad. */
	public int c(String key) {
		Object v = g_2.get(key);
		if (v instanceof Integer) {
			return ((Integer) v).intValue();
		}
		if (v == null) {
			return 0;
		}
		String s = v.toString().trim();
		try {
			if (s.startsWith("0x") || s.startsWith("0X")) {
				return (int) Long.parseLong(s.substring(2), 16);
			}
			if (s.startsWith("#")) {
				return (int) Long.parseLong(s.substring(1), 16);
			}
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getIntProperty(String key) {
		return c(key);
	}

	/** A colour of the theme, or def when the key is absent. */
	public int color(String key, int def) {
		return g_2.get(key) == null ? def : c(key);
	}

	/** A Font from words: system|monospace|proportional, plain|bold|italic|underlined, small|medium|large. */
	public Font a(String key) {
		String s = b(key);
		if (s == null) {
			return Font.getDefaultFont();
		}
		s = s.toLowerCase();
		int face = Font.FACE_SYSTEM, style = Font.STYLE_PLAIN, size = Font.SIZE_MEDIUM;
		if (s.indexOf("monospace") != -1) face = Font.FACE_MONOSPACE;
		if (s.indexOf("proportional") != -1) face = Font.FACE_PROPORTIONAL;
		if (s.indexOf("bold") != -1) style |= Font.STYLE_BOLD;
		if (s.indexOf("italic") != -1) style |= Font.STYLE_ITALIC;
		if (s.indexOf("underlined") != -1) style |= Font.STYLE_UNDERLINED;
		if (s.indexOf("small") != -1) size = Font.SIZE_SMALL;
		if (s.indexOf("large") != -1) size = Font.SIZE_LARGE;
		return Font.getFont(face, style, size);
	}
}
