// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// the base component (position, size, colours, font, alignment, commands, listener, selection).
package gr.fire.core;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class b {

	/** Width and height. */
	public int n, o;
	/** Position inside the parent. */
	public int px, py;
	public Font p;
	/** The command activated by FIRE and its listener. */
	public Command B;
	public o y;
	/** Left and right soft-key commands. */
	public Command lc, rc;
	/** Foreground and background colours; a value with alpha bits set means "not set". */
	public int fg = -1, bg = -1;
	public int align;
	public b parent;
	public gr.fire.ui.i transition;
	protected String url;
	protected boolean sel;

	public b() {
		a theme = k.c();
		p = theme != null ? theme.a("font") : Font.getDefaultFont();
	}

	/** Validate: lay out / compute the size. */
	public void a() {
	}

	public void a(Command c) {
		B = c;
	}

	public void a(o listener) {
		y = listener;
	}

	public void a(gr.fire.ui.i t) {
		transition = t;
	}

	public void a(Font f) {
		p = f;
	}

	public void b(Command c) {
		lc = c;
	}

	public void c(Command c) {
		rc = c;
	}

	public Command s() {
		return rc;
	}

	public Command z() {
		return B;
	}

	public void b(String u) {
		url = u;
	}

	public String w() {
		return url;
	}

	/** Pointer pressed at (x, y) relative to this component: focus it. */
	protected void d(int x, int y) {
		k s = k.b();
		if (s != null && focusable()) {
			s.d(this);
		}
	}

	/** A key pressed while this component has the focus. */
	protected void e(int keyCode) {
	}

	/** Select or deselect. */
	public void f(boolean selected) {
		sel = selected;
		n();
	}

	public boolean j() {
		return sel;
	}

	public int[] g() {
		return new int[] { n, o };
	}

	public int[] q() {
		return g();
	}

	public int m() {
		return n;
	}

	public void g(int h) {
		o = h;
	}

	public void h(int w) {
		n = w;
	}

	public void h(int w, int h) {
		n = w;
		o = h;
	}

	public void i(int x, int y) {
		px = x;
		py = y;
	}

	/** Alignment, Graphics anchor bits (HCENTER|BOTTOM ...). */
	public void m(int a) {
		align = a;
	}

	public void k(int color) {
		fg = color;
	}

	public void l(int color) {
		bg = color;
	}

	/** Repaint. */
	public void n() {
		k s = k.b();
		if (s != null) {
			s.redraw();
		}
	}

	/** Paint the content, at (0,0), clipped to the size. */
	public void a(Graphics g) {
	}

	// ---- helpers of the stand-in ----

	public boolean focusable() {
		return B != null;
	}

	/** Fire the command to the listener. */
	protected void fire() {
		if (B != null && y != null) {
			y.a(B, this);
		}
	}

	/** Paint with background at the position, clipped. */
	public void draw(Graphics g) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.translate(px, py);
		g.clipRect(0, 0, n, o);
		if ((bg >>> 24) == 0) {
			g.setColor(bg);
			g.fillRect(0, 0, n, o);
		}
		g.setFont(p);
		a(g);
		g.translate(-px, -py);
		g.setClip(cx, cy, cw, ch);
	}

	/** Foreground colour, or the theme's fg.color. */
	protected int fgColor() {
		a t = k.c();
		return (fg >>> 24) == 0 ? fg : (t != null ? t.color("fg.color", 0) : 0);
	}

	/** Offset of the children's area (scrolling pages move it). */
	protected int ox() {
		return 0;
	}

	protected int oy() {
		return 0;
	}

	public int ax() {
		return parent == null ? px : parent.ax() + parent.ox() + px;
	}

	public int ay() {
		return parent == null ? py : parent.ay() + parent.oy() + py;
	}

	/** Adds the focusable components of this tree, in order. */
	public void list(Vector out) {
		if (focusable()) {
			out.addElement(this);
		}
	}

	/** The deepest component at the absolute point, or null. */
	public b at(int x, int y) {
		int ax = ax(), ay = ay();
		return x >= ax && y >= ay && x < ax + n && y < ay + o ? this : null;
	}

	/** The text the component shows (for a reader of the screen). */
	public String toString() {
		return "";
	}
}
