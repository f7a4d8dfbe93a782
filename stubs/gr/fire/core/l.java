// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// a scrolling page: optional title bar, one body container, background, scroll bar, border.
package gr.fire.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class l extends b {

	protected d body;
	protected String title;
	protected Image bgImage;
	/** full: sized to the screen; bar: scroll bar; cyclic: focus wraps; border; centred title; closeOutside: a press outside fires the right command. */
	protected boolean full, bar = true, cyclic, border, centred, closeOutside;
	protected int sy;

	public l(int flags) {
		full = true;
	}

	public l(d body, int flags, boolean full) {
		this.full = full;
		a(body);
	}

	public void a(d content) {
		body = content;
		if (content != null) {
			content.parent = this;
		}
	}

	public void a(String t) {
		title = t;
	}

	public void a(Image img) {
		bgImage = img;
	}

	public void setAnimation(gr.fire.ui.i t) {
		a(t);
	}

	public void b(boolean v) {
		bar = v;
	}

	public void c(boolean v) {
		cyclic = v;
	}

	public void d(boolean v) {
		border = v;
	}

	public void e(boolean v) {
		centred = v;
	}

	public void h(boolean v) {
		closeOutside = v;
	}

	private Font titleFont() {
		a t = k.c();
		return t != null ? t.a("titlebar.font") : Font.getDefaultFont();
	}

	/** Title bar height. */
	public int th() {
		return title == null ? 0 : titleFont().getHeight() + 4;
	}

	protected int oy() {
		return th() - sy;
	}

	public void a() {
		k s = k.b();
		if (full && s != null) {
			n = s.getWidth();
			o = s.getHeight() - s.softH();
		}
		if (body != null) {
			if (body.n <= 0) body.n = n;
			if (body.o <= 0) body.o = o - th();
			body.a();
			if (n <= 0) n = body.n;
			if (o <= 0) o = body.o + th();
		}
		scroll(0);
	}

	/** Scrolls by dy (clamped); true when it moved. */
	public boolean scroll(int dy) {
		int old = sy, max = body == null ? 0 : Math.max(0, body.o - (o - th()));
		sy = Math.max(0, Math.min(max, sy + dy));
		return sy != old;
	}

	/** Scrolls so that comp (inside this page) is visible. */
	public void show(b comp) {
		int vh = o - th(), r = comp.ay() - (ay() + th());
		if (r + comp.o > vh) {
			sy += r + comp.o - vh;
			r -= r + comp.o - vh;
		}
		if (r < 0) {
			sy += r;
		}
		scroll(0);
	}

	public void a(Graphics g) {
		a t = k.c();
		int th = th();
		if ((bg >>> 24) != 0) {
			g.setColor(t != null ? t.color("bg.color", 0xFFFFFF) : 0xFFFFFF);
			g.fillRect(0, 0, n, o);
		}
		if (bgImage != null) {
			g.drawImage(bgImage, 0, th, Graphics.TOP | Graphics.LEFT);
		}
		if (body != null) {
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.clipRect(0, th, n, o - th);
			g.translate(0, th - sy);
			body.draw(g);
			g.translate(0, sy - th);
			g.setClip(cx, cy, cw, ch);
			if (bar && body.o > o - th) {
				g.setColor(0x808080);
				g.fillRect(n - 3, th + sy * (o - th) / body.o, 3, (o - th) * (o - th) / body.o);
			}
		}
		if (title != null) {
			Font f = titleFont();
			g.setColor(t != null ? t.color("titlebar.bg.color", 0x395F79) : 0x395F79);
			g.fillRect(0, 0, n, th);
			g.setColor(t != null ? t.color("titlebar.fg.color", 0xFFFFFF) : 0xFFFFFF);
			g.setFont(f);
			g.drawString(title, centred ? n / 2 : 2, 2, Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
		}
		if (border) {
			g.setColor(fgColor());
			g.drawRect(0, 0, n - 1, o - 1);
		}
	}

	public boolean focusable() {
		return false;
	}

	public void list(Vector out) {
		if (body != null) {
			body.list(out);
		}
	}

	public b at(int x, int y) {
		if (super.at(x, y) == null) {
			return null;
		}
		b r = body != null && y >= ay() + th() ? body.at(x, y) : null;
		return r != null ? r : this;
	}

	public String toString() {
		return (title == null ? "" : title + "\n") + (body == null ? "" : body.toString());
	}
}
