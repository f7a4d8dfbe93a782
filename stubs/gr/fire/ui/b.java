// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// a text component, wrapped to its width; with a command it is a link (FIRE or a tap fires it).
package gr.fire.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import gr.fire.core.a;
import gr.fire.core.d;
import gr.fire.core.k;

public class b extends gr.fire.core.b {

	private String text;
	private Vector lines;
	/** 2: a menu item (a selected one is filled); else a selected one is outlined. */
	private byte style;

	public b(String text, int width) {
		a(text);
		n = width;
	}

	public b(String text, int width, int align) {
		this(text, width);
		m(align);
	}

	public void a(String t) {
		text = t == null ? "" : t;
		lines = null;
	}

	public void a(byte s) {
		style = s;
	}

	public void a(Font f) {
		super.a(f);
		lines = null;
	}

	/** Wraps the text to the width (one line per paragraph when there is none); the height grows to fit. */
	public void a() {
		lines = wrap(text, p, n > 0 ? n : Integer.MAX_VALUE);
		if (n <= 0) {
			for (int i = 0; i < lines.size(); i++) {
				n = Math.max(n, p.stringWidth((String) lines.elementAt(i)) + 1);
			}
		}
		o = Math.max(o, lines.size() * p.getHeight());
	}

	/** Splits s into lines of at most width pixels, at spaces and newlines. */
	public static Vector wrap(String s, Font f, int width) {
		Vector out = new Vector();
		int start = 0;
		while (start <= s.length()) {
			int nl = s.indexOf('\n', start);
			String para = s.substring(start, nl < 0 ? s.length() : nl);
			String line = "";
			int i = 0;
			while (i < para.length()) {
				int sp = para.indexOf(' ', i);
				String word = para.substring(i, sp < 0 ? para.length() : sp + 1);
				if (line.length() > 0 && f.stringWidth(line + word.trim()) > width) {
					out.addElement(line.trim());
					line = "";
				}
				line += word;
				i += word.length();
			}
			out.addElement(line.trim());
			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}
		return out;
	}

	protected void e(int keyCode) {
		if (k.b().getGameAction(keyCode) == Canvas.FIRE) {
			fire();
		}
	}

	protected void d(int x, int y) {
		super.d(x, y);
		fire();
	}

	public void a(Graphics g) {
		if (lines == null) {
			a();
		}
		a t = k.c();
		if (sel) {
			g.setColor(t != null ? t.color("focus.color", 0x6699CC) : 0x6699CC);
			if (style == 2) {
				g.fillRect(0, 0, n, o);
			} else {
				g.drawRect(0, 0, n - 1, o - 1);
			}
		}
		boolean link = B != null && style != 2 && (fg >>> 24) != 0;
		g.setColor(link ? (t != null ? t.color("link.color", 0x0000CC) : 0x0000CC) : fgColor());
		g.setFont(p);
		int fh = p.getHeight(), y = d.off(align, o, lines.size() * fh, false);
		for (int i = 0; i < lines.size(); i++, y += fh) {
			String line = (String) lines.elementAt(i);
			int lw = p.stringWidth(line), x = d.off(align, n, lw, true);
			g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			if (link) {
				g.drawLine(x, y + fh - 1, x + lw, y + fh - 1);
			}
		}
	}

	public String toString() {
		return text;
	}
}
