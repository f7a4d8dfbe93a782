package gr.pririria.browser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import gr.fire.core.b;
import gr.fire.core.k;
import gr.fire.ui.e;
import standin.Launcher;

/**
 * Test helper: the phone as a user has it. Starts the stand-ins and MicroEmulator headless with the
 * MIDlet (file-backed RMS and JSR-75 root in a fresh home), reads the screen, presses keys.
 */
final class Phone {

	static final String[] ARGS = { "--appclassloader", "system", "--rms", "file", "--impl",
			"org.microemu.cldc.file.FileSystem", "gr.pririria.browser.PriririaMobile" };
	/** URLs handed to the phone's platformRequest. */
	static final List<String> PLATFORM = new CopyOnWriteArrayList<>();
	static File home;
	static int port;
	static PriririaMobile app;

	private Phone() {
	}

	/** Starts the MIDlet; the stand-ins and the home are made on the first call, with these properties. */
	static PriririaMobile start(String... properties) throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("phone").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.awt.headless", "true");
			System.setProperty("standin.port", "0");
			for (String p : properties) {
				System.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
			}
			port = Launcher.start();
		}
		PLATFORM.clear();
		MIDletBridge.setCurrentMIDlet(null);
		org.microemu.app.Headless.main(ARGS);
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof PriririaMobile
				&& ((PriririaMobile) MIDletBridge.getCurrentMIDlet()).browser != null && k.b().a() != null && k.b().isShown());
		app = (PriririaMobile) MIDletBridge.getCurrentMIDlet();
		MicroEmulator real = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, m, a) -> {
					if (m.getName().equals("platformRequest")) {
						PLATFORM.add((String) a[0]);
						return Boolean.FALSE;
					}
					return m.invoke(real, a);
				}));
		return app;
	}

	/** Starts the MIDlet without a hotspot in reach and with policy 3 (GPRS/WiFi). */
	static PriririaMobile startGprs() throws Exception {
		start("standin.hotspot=false").device.setConnectionPolicy((byte) 3);
		return app;
	}

	/** A private field, read through the class hierarchy (what a component draws but does not print). */
	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException ex) {
				// superclass
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	/** Ends the running MIDlet as the phone does (destroyApp, notifyDestroyed) and starts it again. */
	static PriririaMobile restart() throws Exception {
		app.destroyApp(true);
		app.notifyDestroyed();
		return start();
	}

	/** Waits up to 20 s for the condition; fails the test if it never holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			try {
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException ex) {
				// not there yet
			}
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met in time; screen:\n" + screen() + "\ndialog: " + dialog());
	}

	/** Waits until the screen's text contains s. */
	static void shows(String s) throws InterruptedException {
		await(() -> screen().contains(s));
	}

	/** Waits until a dialog with s in its message is up. */
	static e dialogSays(String s) throws InterruptedException {
		await(() -> dialog() != null && dialog().toString().contains(s));
		return k.b().dialog();
	}

	/** The text of the current page and its overlays. */
	static String screen() {
		k s = k.b();
		String t = String.valueOf(s.a());
		for (int layer = 0; layer <= 10; layer++) {
			if (s.a(layer) != null) {
				t += "\n" + s.a(layer);
			}
		}
		return t;
	}

	static e dialog() {
		return k.b().dialog();
	}

	static void key(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	/** Repeats of a held key, as the phone sends them after its press; returns once they are handled. */
	static void repeat(int code, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(code);
		}
		CountDownLatch handled = new CountDownLatch(1);
		k.b().display().callSerially(handled::countDown);
		handled.await();
	}

	static void leftSoft() {
		key(k.LEFT_SOFT);
	}

	/** Right soft key: "Menu" on a page. */
	static void rightSoft() {
		key(k.RIGHT_SOFT);
	}

	/** Focuses the component of the topmost layer whose text contains label and presses FIRE on it. */
	static void choose(String label) throws InterruptedException {
		b[] found = new b[1];
		await(() -> {
			Vector v = new Vector();
			k.b().root().list(v);
			for (Object c : v) {
				if (c.toString() != null && c.toString().contains(label)) {
					found[0] = (b) c;
					return true;
				}
			}
			return false;
		});
		k.b().d(found[0]);
		key(k.b().getKeyCode(Canvas.FIRE));
	}

	/** Opens the Menu popup (once no load is running), waits for it, then chooses the entry. */
	static void menu(String entry) throws InterruptedException {
		await(() -> k.b().a(10) == null);
		rightSoft();
		await(() -> k.b().a(2) != null);
		choose(entry);
	}
}
