// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// vertical box layout: children one under the other with a gap.
package gr.fire.core;

public class f {

	private int gap;

	public f(int gap) {
		this.gap = gap;
	}

	void a(d box) {
		int y = 0, w = 0;
		b ch;
		for (int i = 0; (ch = box.child(i)) != null; i++) {
			if (ch.n <= 0) ch.n = box.n;
			ch.a();
			ch.px = box.n > 0 ? d.off(ch.align, box.n, ch.n, true) : 0;
			ch.py = y;
			y += ch.o + gap;
			w = Math.max(w, ch.n);
		}
		if (box.n <= 0) box.n = w;
		if (box.o < y - gap) box.o = y - gap;
	}
}
