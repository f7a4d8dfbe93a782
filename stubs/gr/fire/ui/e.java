// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// a dialog shown by the screen (k.a(msg, type, buttons, cmd, listener)). Answering it removes it,
// sets c() (2 for OK/Yes, 3 for No/Cancel) and calls listener.a(cmd, this) when both are set.
package gr.fire.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import gr.fire.core.k;
import gr.fire.core.o;

public class e extends gr.fire.core.b {

	/** Button sets: 1 OK, 2 Yes/No, 3 OK/Cancel, 4 Cancel. */
	private static final String[][] LABELS = { { "OK" }, { "OK" }, { "Yes", "No" }, { "OK", "Cancel" }, { "Cancel" } };
	private static final int[][] ANSWERS = { { 2 }, { 2 }, { 2, 3 }, { 2, 3 }, { 3 } };

	public int id;
	private String msg;
	private byte type;
	private String[] labels;
	private int[] answers;
	private Command cmd;
	private o listener;
	private int result, chosen;
	private Vector lines;

	public e(String msg, byte type, byte buttons, Command cmd, o listener) {
		this.msg = msg == null ? "" : msg;
		this.type = type;
		int set = buttons >= 0 && buttons < LABELS.length ? buttons : 1;
		labels = LABELS[set];
		answers = ANSWERS[set];
		if (set == 4 && cmd != null) {
			labels = new String[] { cmd.getLabel() };
		}
		this.cmd = cmd;
		this.listener = listener;
	}

	/** The answer: 2 positive (OK/Yes), 3 negative, 0 before any. */
	public int c() {
		return result;
	}

	public int count() {
		return labels.length;
	}

	public String label(int i) {
		return labels[i];
	}

	/** Answers with button i (-1: the last one). */
	public void answer(int i) {
		i = i < 0 || i >= labels.length ? labels.length - 1 : i;
		result = answers[i];
		k.b().b(id);
		if (cmd != null && listener != null) {
			listener.a(cmd, this);
		}
	}

	/** Centred on the screen, the message wrapped to its width, a row of buttons under it. */
	public void a() {
		k s = k.b();
		n = s.getWidth() - 16;
		lines = b.wrap(msg, p, n - 8);
		o = (lines.size() + 1) * p.getHeight() + 14;
		i(8, Math.max(0, (s.getHeight() - s.softH() - o) / 2));
	}

	protected void e(int keyCode) {
		int ga = k.b().getGameAction(keyCode);
		if (ga == Canvas.LEFT || ga == Canvas.UP) {
			chosen = Math.max(0, chosen - 1);
		} else if (ga == Canvas.RIGHT || ga == Canvas.DOWN) {
			chosen = Math.min(labels.length - 1, chosen + 1);
		} else if (ga == Canvas.FIRE) {
			answer(chosen);
		}
	}

	protected void d(int x, int y) {
		if (y >= o - p.getHeight() - 8) {
			answer(x * labels.length / n);
		}
	}

	public void a(Graphics g) {
		int fh = p.getHeight(), bw = n / labels.length, by = o - fh - 6;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, n, o);
		g.setColor(type == 3 ? 0xCC0000 : type == 2 ? 0xCC8800 : 0x395F79);
		g.drawRect(0, 0, n - 1, o - 1);
		g.drawRect(1, 1, n - 3, o - 3);
		g.setColor(fgColor());
		g.setFont(p);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 4, 4 + i * fh, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < labels.length; i++) {
			g.setColor(i == chosen ? 0x6699CC : 0xDDDDDD);
			g.fillRect(i * bw + 4, by, bw - 8, fh + 2);
			g.setColor(fgColor());
			g.drawString(labels[i], i * bw + bw / 2, by + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public String toString() {
		return msg;
	}
}
