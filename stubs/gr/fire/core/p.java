// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// the splash screen: a logo (or the title) and a progress bar.
package gr.fire.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class p extends Canvas {

	private int fg = 0xFFFFFF, bg, pct;
	private Image logo;

	public p() {
	}

	/** Foreground (text and progress) colour. */
	public void a(int color) {
		fg = color;
	}

	/** Background colour. */
	public void b(int color) {
		bg = color;
	}

	public void a(Image img) {
		logo = img;
		repaint();
	}

	/** Progress, percent. */
	public void c(int percent) {
		pct = percent;
		repaint();
	}

	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(fg);
		if (logo != null) {
			g.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else if (getTitle() != null) {
			g.drawString(getTitle(), w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
		}
		g.drawRect(10, h - 20, w - 21, 8);
		g.fillRect(10, h - 20, (w - 20) * Math.min(100, pct) / 100, 8);
	}
}
