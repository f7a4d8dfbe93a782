// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// an input: type 2 radio, 3 checkbox, 5 button, 6 submit, anything else text (edited in a TextBox).
// A radio or checkbox with a command and a listener fires it (the listener sets the state);
// without them it sets (radio) or flips (checkbox) its own state.
package gr.fire.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import gr.fire.core.k;

public class c extends gr.fire.core.b implements CommandListener {

	private byte type;
	private boolean checked;
	private String name, value = "";
	private TextBox box;

	public c(byte type) {
		this.type = type;
	}

	public int c() {
		return type;
	}

	public boolean A() {
		return checked;
	}

	public void b(boolean v) {
		checked = v;
	}

	/** The value (the label of a button). */
	public void c(String v) {
		value = v == null ? "" : v;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String v) {
		c(v);
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	public boolean focusable() {
		return true;
	}

	/** Default size when none was set. */
	public void a() {
		if (n <= 0) n = type == 2 || type == 3 ? 14 : type == 5 || type == 6 ? p.stringWidth(value) + 10 : 120;
		if (o <= 0) o = type == 2 || type == 3 ? 14 : p.getHeight() + 4;
	}

	protected void e(int keyCode) {
		if (k.b().getGameAction(keyCode) == Canvas.FIRE) {
			act();
		}
	}

	protected void d(int x, int y) {
		super.d(x, y);
		act();
	}

	private void act() {
		if (type == 5 || type == 6 || ((type == 2 || type == 3) && B != null && y != null)) {
			fire();
		} else if (type == 2 || type == 3) {
			checked = type == 2 || !checked;
			n();
		} else {
			box = new TextBox(name == null ? "" : name, value, Math.max(1000, value.length()), TextField.ANY);
			box.addCommand(new Command("OK", Command.OK, 1));
			box.addCommand(new Command("Cancel", Command.CANCEL, 1));
			box.setCommandListener(this);
			k.b().display().setCurrent(box);
		}
	}

	/** The TextBox's OK keeps the text; both go back to the screen. */
	public void commandAction(Command cmd, Displayable d) {
		if (cmd.getCommandType() == Command.OK) {
			value = box.getString();
		}
		k.b().showScreen();
	}

	public void a(Graphics g) {
		int fgc = fgColor();
		if (type == 2) {
			g.setColor(0xFFFFFF);
			g.fillArc(0, 0, n - 1, o - 1, 0, 360);
			g.setColor(fgc);
			g.drawArc(0, 0, n - 1, o - 1, 0, 360);
			if (checked) {
				g.fillArc(3, 3, n - 7, o - 7, 0, 360);
			}
		} else if (type == 3) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, n - 1, o - 1);
			g.setColor(fgc);
			g.drawRect(0, 0, n - 1, o - 1);
			if (checked) {
				g.fillRect(3, 3, n - 6, o - 6);
			}
		} else {
			boolean button = type == 5 || type == 6;
			g.setColor(button ? 0xDDDDDD : 0xFFFFFF);
			g.fillRect(0, 0, n - 1, o - 1);
			g.setColor(fgc);
			g.drawRect(0, 0, n - 1, o - 1);
			g.setFont(p);
			g.drawString(value, button ? n / 2 : 3, 2, Graphics.TOP | (button ? Graphics.HCENTER : Graphics.LEFT));
		}
		if (sel) {
			g.setColor(0x6699CC);
			g.drawRect(0, 0, n - 1, o - 1);
			g.drawRect(1, 1, n - 3, o - 3);
		}
	}

	public String toString() {
		return value;
	}
}
