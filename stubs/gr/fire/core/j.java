// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// an animated overlay painted by the screen over the page; the screen's timer calls c() to
// advance it and repaints when c() says so.
package gr.fire.core;

import javax.microedition.lcdui.Graphics;

public class j {

	/** Width and height. */
	public int n_2, o;
	/** Position on the screen. */
	public int jx, jy;

	public j() {
	}

	public void i(int x, int y) {
		jx = x;
		jy = y;
	}

	/** Visible? */
	public boolean b() {
		return true;
	}

	/** Paint at (0,0). */
	public void a(Graphics g) {
	}

	/** Advance one frame; true when a repaint is needed. */
	public boolean c() {
		return false;
	}
}
