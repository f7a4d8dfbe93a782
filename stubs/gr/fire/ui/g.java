// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// a status bar: a text and a progress percentage (d(): no percentage).
package gr.fire.ui;

import javax.microedition.lcdui.Graphics;

import gr.fire.core.a;
import gr.fire.core.k;

public class g extends gr.fire.core.b {

	private String text;
	private int pct = -1;

	public g(String text) {
		a(text);
	}

	public void a(String t) {
		text = t == null ? "" : t;
		n();
	}

	public void a(int percent) {
		pct = percent;
		n();
	}

	public void d() {
		pct = -1;
		n();
	}

	public void a(Graphics gr) {
		a t = k.c();
		gr.setColor(t != null ? t.color("titlebar.bg.color", 0x395F79) : 0x395F79);
		gr.fillRect(0, 0, n, o);
		if (pct >= 0) {
			gr.setColor(0x6699CC);
			gr.fillRect(0, 0, n * Math.min(100, pct) / 100, o);
		}
		gr.setColor(t != null ? t.color("titlebar.fg.color", 0xFFFFFF) : 0xFFFFFF);
		gr.setFont(p);
		gr.drawString(pct >= 0 ? text + " " + pct + "%" : text, 2, (o - p.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}
}
