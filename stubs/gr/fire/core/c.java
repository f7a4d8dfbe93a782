// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// grid layout: rows x columns of cells (gaps and cell size given, or shared out of the container),
// each child aligned in its cell; more children than cells add rows.
package gr.fire.core;

public class c {

	private int rows, cols, hgap, vgap, cw, chh;

	public c(int rows, int cols) {
		this(rows, cols, 0, 0, 0, 0);
	}

	public c(int rows, int cols, int hgap, int vgap, int cellWidth, int cellHeight) {
		this.rows = rows;
		this.cols = cols > 0 ? cols : 1;
		this.hgap = hgap;
		this.vgap = vgap;
		cw = cellWidth;
		chh = cellHeight;
	}

	void a(d box) {
		int cnt = box.v.size(), mw = 0, mh = 0;
		int rw = Math.max(rows, (cnt + cols - 1) / cols);
		b ch;
		for (int i = 0; (ch = box.child(i)) != null; i++) {
			ch.a();
			mw = Math.max(mw, ch.n);
			mh = Math.max(mh, ch.o);
		}
		int w = cw > 0 ? cw : box.n > 0 ? (box.n - (cols - 1) * hgap) / cols : mw;
		int h = chh > 0 ? chh : box.o > 0 && rw > 0 ? (box.o - (rw - 1) * vgap) / rw : mh;
		int x0 = Math.max(0, (box.n - cols * (w + hgap) + hgap) / 2);
		for (int i = 0; (ch = box.child(i)) != null; i++) {
			ch.px = x0 + (i % cols) * (w + hgap) + d.off(ch.align, w, ch.n, true);
			ch.py = (i / cols) * (h + vgap) + d.off(ch.align, h, ch.o, false);
		}
		if (box.n <= 0) box.n = cols * (w + hgap) - hgap;
		if (box.o <= 0) box.o = rw * (h + vgap) - vgap;
	}
}
