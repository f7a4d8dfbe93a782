// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// a container; children keep their own positions, or are placed by a vertical box (f) or a grid (c).
package gr.fire.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class d extends b {

	public Vector v = new Vector();
	protected Object lay;

	public d() {
	}

	public d(f layout) {
		lay = layout;
	}

	public d(c layout) {
		lay = layout;
	}

	public void a(c layout) {
		lay = layout;
	}

	/** Adds a child. */
	public void b(b child) {
		child.parent = this;
		v.addElement(child);
	}

	public b child(int i) {
		return i < v.size() ? (b) v.elementAt(i) : null;
	}

	public void a() {
		if (lay instanceof f) {
			((f) lay).a(this);
		} else if (lay instanceof c) {
			((c) lay).a(this);
		} else {
			int w = 0, h = 0;
			b ch;
			for (int i = 0; (ch = child(i)) != null; i++) {
				ch.a();
				w = Math.max(w, ch.px + ch.n);
				h = Math.max(h, ch.py + ch.o);
			}
			if (n <= 0) n = w;
			if (o <= 0) o = h;
		}
	}

	/** Offset of a child of the given size inside space, after the alignment bits. */
	public static int off(int align, int space, int size, boolean horizontal) {
		if ((align & (horizontal ? Graphics.HCENTER : Graphics.VCENTER)) != 0) return (space - size) / 2;
		if ((align & (horizontal ? Graphics.RIGHT : Graphics.BOTTOM)) != 0) return space - size;
		return 0;
	}

	public void a(Graphics g) {
		b ch;
		for (int i = 0; (ch = child(i)) != null; i++) {
			ch.draw(g);
		}
	}

	public boolean focusable() {
		return false;
	}

	public void list(Vector out) {
		b ch;
		for (int i = 0; (ch = child(i)) != null; i++) {
			ch.list(out);
		}
	}

	public b at(int x, int y) {
		if (super.at(x, y) == null) {
			return null;
		}
		for (int i = v.size() - 1; i >= 0; i--) {
			b r = child(i) == null ? null : child(i).at(x, y);
			if (r != null) {
				return r;
			}
		}
		return this;
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			s.append(v.elementAt(i)).append('\n');
		}
		return s.toString();
	}
}
