// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// an image component (its alt text when there is no image); with a command FIRE or a tap fires it.
package gr.fire.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import gr.fire.core.d;
import gr.fire.core.k;

public class j extends gr.fire.core.b {

	private Image img;
	private String alt;

	public j(Image img, String alt) {
		this.img = img;
		this.alt = alt == null ? "" : alt;
		if (img != null) {
			h(img.getWidth(), img.getHeight());
		} else {
			h(p.stringWidth(this.alt) + 2, p.getHeight());
		}
	}

	public j(Image img, int width, int height, Font font, String alt) {
		this(img, alt);
		h(width, height);
		if (font != null) {
			p = font;
		}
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
		if (img != null) {
			g.drawImage(img, d.off(align, n, img.getWidth(), true), d.off(align, o, img.getHeight(), false),
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(fgColor());
			g.drawString(alt, 1, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (sel) {
			g.setColor(0x6699CC);
			g.drawRect(0, 0, n - 1, o - 1);
		}
	}

	public String toString() {
		return alt == null ? "" : alt;
	}
}
