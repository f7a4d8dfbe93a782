// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// the full-screen Canvas singleton: current component, focus, overlay layers, dialogs,
// soft keys, theme, animation timer.
package gr.fire.core;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import gr.fire.ui.e;

public class k extends FireScreen {

	/** MicroEmulator's left and right soft keys. */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static final AlertType[] SOUNDS = { AlertType.INFO, AlertType.INFO, AlertType.WARNING, AlertType.ERROR,
			AlertType.CONFIRMATION, AlertType.ALARM, AlertType.INFO };

	private static k screen;
	private static a theme;

	private Display display;
	private b current, focused;
	/** Overlays sorted by layer id (ids in lid, components or j animations in lay). */
	private Vector lid = new Vector(), lay = new Vector(), dialogs = new Vector();
	private boolean anims = true;
	private int bgColor = 0xFFFFFF, nextId = 1000, softLeftW, softRightW, lastPressed;
	private Timer timer = new Timer();

	protected k(Display d) {
		display = d;
		timer.schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, 100, 100);
	}

	/** Makes the screen for this Display (or returns the one there is). */
	public static synchronized k a(Display d) {
		if (screen == null || (d != null && screen.display != d)) {
			if (screen != null) {
				screen.e();
			}
			screen = new k(d);
		}
		return screen;
	}

	public static k b() {
		return screen;
	}

	public static a c() {
		return theme;
	}

	public static void a(a t) {
		theme = t;
		if (screen != null) {
			screen.redraw();
		}
	}

	public Display display() {
		return display;
	}

	/** Makes this screen the current Displayable. */
	public void showScreen() {
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
		redraw();
	}

	/** Repaints from the event thread: MicroEmulator's repaint() from another thread can race its dispatcher (NPE). */
	public void redraw() {
		if (display == null) {
			repaint();
		} else {
			display.callSerially(painter);
		}
	}

	private final Runnable painter = new Runnable() {
		public void run() {
			repaint();
		}
	};

	public int softH() {
		return Font.getDefaultFont().getHeight() + 2;
	}

	public b a() {
		return current;
	}

	/** Shows comp as the current component. */
	public void c(b comp) {
		synchronized (this) {
			current = comp;
		}
		if (comp != null) {
			comp.parent = null;
			focusFirst(comp);
		}
		showScreen();
	}

	/** Shows a console: a component or a Displayable. */
	public void a(Object console) {
		if (console instanceof b) {
			c((b) console);
		} else if (console instanceof Displayable && display != null) {
			display.setCurrent((Displayable) console);
		}
	}

	public b d() {
		return focused;
	}

	/** Moves the focus to comp: the last one is deselected, comp selected and scrolled into view. */
	public void d(b comp) {
		b old;
		synchronized (this) {
			old = focused;
			focused = comp;
		}
		if (old == comp) {
			return;
		}
		if (old != null) {
			old.f(false);
		}
		if (comp != null) {
			if (!comp.j()) {
				comp.f(true);
			}
			for (b p = comp.parent; p != null; p = p.parent) {
				if (p instanceof l) {
					((l) p).show(comp);
				}
			}
		}
		redraw();
	}

	private void focusFirst(b root) {
		root.a();
		Vector v = new Vector();
		root.list(v);
		b first = v.size() > 0 ? (b) v.elementAt(0) : null;
		d(first != null && first.ay() < root.ay() + root.o ? first : null);
	}

	public boolean f() {
		return anims;
	}

	public void a(boolean animations) {
		anims = animations;
	}

	/** Background colour behind everything. */
	public void c(int color) {
		bgColor = color;
		redraw();
	}

	/** Stops the animation timer. */
	public void e() {
		timer.cancel();
	}

	// ---- overlays ----

	public void a(b comp, int layer) {
		put(comp, layer);
		if (comp instanceof l) {
			focusFirst(comp);
		}
	}

	public void a(j anim, int layer) {
		put(anim, layer);
	}

	private void put(Object comp, int layer) {
		synchronized (this) {
			remove(layer);
			int i = 0;
			while (i < lid.size() && ((Integer) lid.elementAt(i)).intValue() < layer) {
				i++;
			}
			lid.insertElementAt(new Integer(layer), i);
			lay.insertElementAt(comp, i);
		}
		if (comp instanceof b) {
			((b) comp).parent = null;
		}
		redraw();
	}

	private Object remove(int layer) {
		int i = lid.indexOf(new Integer(layer));
		if (i < 0) {
			return null;
		}
		lid.removeElementAt(i);
		Object c = lay.elementAt(i);
		lay.removeElementAt(i);
		return c;
	}

	public synchronized b a(int layer) {
		int i = lid.indexOf(new Integer(layer));
		return i >= 0 && lay.elementAt(i) instanceof b ? (b) lay.elementAt(i) : null;
	}

	/** Removes the overlay of that layer, or the dialog of that id. */
	public void b(int id) {
		synchronized (this) {
			Object c = remove(id);
			for (int i = 0; c == null && i < dialogs.size(); i++) {
				if (((e) dialogs.elementAt(i)).id == id) {
					c = dialogs.elementAt(i);
					dialogs.removeElementAt(i);
				}
			}
			b f = focused;
			while (f != null && f != c) {
				f = f.parent;
			}
			if (f != null) {
				focused = null;
			}
		}
		redraw();
	}

	/** Pops menu up on layer: under anchor, or at the bottom right above the soft keys. */
	public void a(l menu, b anchor, int layer) {
		menu.a();
		int x = getWidth() - menu.n - 2, y = getHeight() - softH() - menu.o;
		if (anchor != null) {
			x = Math.min(anchor.ax(), x);
			y = Math.min(anchor.ay() + anchor.o, y);
		}
		menu.i(Math.max(0, x), Math.max(0, y));
		a((b) menu, layer);
	}

	// ---- dialogs ----

	public int a(String msg, byte type, byte buttons, Command cmd, o listener) {
		return a(msg, type, buttons, cmd, listener, true);
	}

	/**
	 * Shows a dialog in place of the one shown; returns its id for b(id). type 1 info, 2 warning, 3 error, 4 question, 6 wait;
	 * buttons 1 OK, 2 Yes/No, 3 OK/Cancel, 4 Cancel (labelled with cmd). sound: play the type's alert sound.
	 */
	public int a(String msg, byte type, byte buttons, Command cmd, o listener, boolean sound) {
		e dlg = new e(msg, type, buttons, cmd, listener);
		synchronized (this) {
			dlg.id = nextId++;
			dialogs.removeAllElements();
			dialogs.addElement(dlg);
		}
		if (sound && display != null && type >= 0 && type < SOUNDS.length) {
			SOUNDS[type].playSound(display);
		}
		showScreen();
		return dlg.id;
	}

	public synchronized e dialog() {
		return dialogs.size() > 0 ? (e) dialogs.lastElement() : null;
	}

	/** The component that takes the keys: the topmost page overlay (the menu) or the current one. */
	public synchronized b root() {
		for (int i = lay.size() - 1; i >= 0; i--) {
			if (lay.elementAt(i) instanceof l) {
				return (b) lay.elementAt(i);
			}
		}
		return current;
	}

	// ---- events ----

	protected void keyPressed(int code) {
		lastPressed = code;
		e dlg = dialog();
		if (dlg != null) {
			if (code == LEFT_SOFT) {
				dlg.answer(0);
			} else if (code == RIGHT_SOFT) {
				dlg.answer(-1);
			} else {
				((b) dlg).e(code);
			}
			redraw();
			return;
		}
		b root = root();
		if (root == null) {
			return;
		}
		if (code == LEFT_SOFT || code == RIGHT_SOFT) {
			Command c = code == LEFT_SOFT ? root.lc : root.rc;
			if (c != null && root.y != null) {
				root.y.a(c, root);
			}
			redraw();
			return;
		}
		int ga = gameAction(code);
		b f = focused;
		for (b p = f; p != null; p = p.parent) {
			if (p == root) {
				f.e(code);
				break;
			}
		}
		if (ga == UP || ga == DOWN || ga == LEFT || ga == RIGHT) {
			move(root, ga == DOWN || ga == RIGHT ? 1 : -1);
		}
		redraw();
	}

	/**
	 * A held key repeats only the direction keys (focus, scrolling); select and the soft keys act once per press. A repeat of
	 * another key than the last pressed one is a press whose release MicroEmulator lost (its Info window took it): it acts.
	 */
	protected void keyRepeated(int code) {
		int ga = gameAction(code);
		if (ga == UP || ga == DOWN || ga == LEFT || ga == RIGHT || code != lastPressed) {
			keyPressed(code);
		}
	}

	/** The key's game action, 0 for a key without one (the soft keys). */
	private int gameAction(int code) {
		try {
			return getGameAction(code);
		} catch (Exception ex) {
			return 0;
		}
	}

	/** Focus to the next (dir 1) or previous (dir -1) focusable component, scrolling the page first when it lies out of view. */
	private void move(b root, int dir) {
		Vector v = new Vector();
		root.list(v);
		int i = v.indexOf(focused), size = v.size();
		i = i < 0 ? (dir > 0 ? 0 : size - 1) : i + dir;
		l page = root instanceof l ? (l) root : null;
		int step = page == null ? 0 : Math.max(1, (page.o - page.th()) / 3);
		if (i < 0 || i >= size) {
			if ((page != null && page.scroll(dir * step)) || page == null || !page.cyclic || size == 0) {
				return;
			}
			i = (i + size) % size;
		} else if (page != null) {
			b next = (b) v.elementAt(i);
			int top = page.ay() + page.th(), bottom = page.ay() + page.o;
			if (((dir > 0 && next.ay() >= bottom) || (dir < 0 && next.ay() + next.o <= top)) && page.scroll(dir * step)) {
				return;
			}
		}
		d((b) v.elementAt(i));
	}

	protected void pointerPressed(int x, int y) {
		if (y >= getHeight() - softH() && (x < softLeftW || x >= getWidth() - softRightW)) {
			keyPressed(x < softLeftW ? LEFT_SOFT : RIGHT_SOFT);
			return;
		}
		e dlg = dialog();
		b root = dlg != null ? dlg : root();
		b hit = root == null ? null : root.at(x, y);
		if (hit == null && root instanceof l && ((l) root).closeOutside && root.rc != null && root.y != null) {
			root.y.a(root.rc, root);
		}
		while (hit != null && !hit.focusable() && hit != dlg) {
			hit = hit.parent;
		}
		if (hit != null) {
			hit.d(x - hit.ax(), y - hit.ay());
		}
		redraw();
	}

	private void tick() {
		Object[] ls;
		synchronized (this) {
			ls = new Object[lay.size()];
			lay.copyInto(ls);
		}
		boolean again = false;
		for (int i = 0; i < ls.length; i++) {
			if (ls[i] instanceof j && ((j) ls[i]).b() && ((j) ls[i]).c()) {
				again = true;
			}
		}
		if (again) {
			redraw();
		}
	}

	// ---- painting ----

	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		Object[] ls, ds;
		b cur, root = root();
		synchronized (this) {
			cur = current;
			ls = new Object[lay.size()];
			lay.copyInto(ls);
			ds = new Object[dialogs.size()];
			dialogs.copyInto(ds);
		}
		g.setColor(bgColor);
		g.fillRect(0, 0, w, h);
		if (cur != null) {
			cur.a();
			cur.draw(g);
		}
		for (int i = 0; i < ls.length; i++) {
			if (ls[i] instanceof b) {
				((b) ls[i]).a();
				((b) ls[i]).draw(g);
			} else if (((j) ls[i]).b()) {
				j an = (j) ls[i];
				int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
				g.translate(an.jx, an.jy);
				g.clipRect(0, 0, an.n_2, an.o);
				an.a(g);
				g.translate(-an.jx, -an.jy);
				g.setClip(cx, cy, cw, ch);
			}
		}
		String left = null, right = null;
		for (int i = 0; i < ds.length; i++) {
			((e) ds[i]).a();
			((e) ds[i]).draw(g);
		}
		if (ds.length > 0) {
			e dlg = (e) ds[ds.length - 1];
			left = dlg.label(0);
			right = dlg.count() > 1 ? dlg.label(dlg.count() - 1) : null;
		} else if (root != null) {
			left = root.lc != null ? root.lc.getLabel() : null;
			right = root.rc != null ? root.rc.getLabel() : null;
		}
		Font f = Font.getDefaultFont();
		g.setFont(f);
		softLeftW = soft(g, left, 0, h, f, Graphics.LEFT);
		softRightW = soft(g, right, w, h, f, Graphics.RIGHT);
	}

	private int soft(Graphics g, String label, int x, int h, Font f, int anchor) {
		if (label == null) {
			return 0;
		}
		int lw = f.stringWidth(label) + 8, sh = softH();
		g.setColor(theme != null ? theme.color("titlebar.bg.color", 0x395F79) : 0x395F79);
		g.fillRect(anchor == Graphics.LEFT ? x : x - lw, h - sh, lw, sh);
		g.setColor(theme != null ? theme.color("titlebar.fg.color", 0xFFFFFF) : 0xFFFFFF);
		g.drawString(label, anchor == Graphics.LEFT ? x + 4 : x - 4, h - 1, Graphics.BOTTOM | anchor);
		return lw;
	}
}
