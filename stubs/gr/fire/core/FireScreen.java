// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// the full-screen Canvas under its full name; the operations live in k (its subclass).
package gr.fire.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public abstract class FireScreen extends Canvas {

	public static FireScreen getScreen(Display display) {
		return k.a(display);
	}

	public static a getTheme() {
		return k.c();
	}

	public static void setTheme(a theme) {
		k.a(theme);
	}
}
