/*
 * Starts one app without a hotspot and waits for the language page, then checks the main menu
 * against the theme properties, that a theme whose "main" names a page opens that page instead,
 * and that help, Google and console links follow the chosen language. Both tests share that app,
 * so each restores the theme or language it changes.
 */
package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gr.fire.core.b;
import gr.fire.core.k;
import gr.pririria.browser.ui.ThemeManager;
import gr.pririria.browser.ui.ToggleIcon;

/** Jobs 3 (main menu), 15 (Help and Google) and 17 (debug console). */
class MainMenuTest {

	@BeforeAll
	static void start() throws Exception {
		Phone.start("standin.hotspot=false");
		Phone.shows("English");
	}

	static void home() throws InterruptedException {
		Phone.menu("Home");
		Phone.await(() -> "go://main-menu".equals(k.b().a().w()));
	}

	@Test
	void mainMenuIsBuiltFromTheTheme() throws Exception {
		home();
		Vector items = new Vector();
		k.b().root().list(items);
		// A banner then four service icons, each checked against the theme's services.N.url and
		// services.N.text.
		assertEquals(5, items.size());
		b banner = (b) items.elementAt(0);
		assertEquals("http://www.pririria.example/index.html", ((gr.fire.browser.util.b) banner.z()).a());
		assertNotNull(Phone.field(banner, "img"));
		ThemeManager theme = (ThemeManager) k.c();
		for (int i = 0; i < 4; i++) {
			ToggleIcon service = (ToggleIcon) items.elementAt(i + 1);
			assertEquals(theme.b("services." + i + ".url"), ((gr.fire.browser.util.b) service.z()).a());
			assertEquals(theme.b("services." + i + ".text"), Phone.field(service, "label"));
			assertNotNull(Phone.field(service, "centerImage"));
		}
		// Focuses the last icon and presses FIRE, which must open the send page.
		k.b().d((b) items.elementAt(4)); // Spread It!
		Phone.key(k.b().getKeyCode(Canvas.FIRE));
		Phone.await(() -> "file://pages/send-EN.html".equals(k.b().a().w()));

		// a theme whose "main" names a page opens that page as the main menu
		Hashtable props = gr.fire.util.g.a(getClass().getResourceAsStream("/theme.properties"), ':', "UTF-8");
		props.put("main", "file://pages/help-EN.html");
		k.a(new ThemeManager(props));
		try {
			Phone.menu("Home");
			Phone.await(() -> "file://pages/help-EN.html".equals(k.b().a().w()));
		} finally {
			k.a(theme);
		}
	}

	@Test
	void helpAndGoogleFollowTheLanguageAndConsoleIsDisabled() throws Exception {
		open("go://welcome-GR");
		Phone.await(() -> "file://pages/welcome-GR.html".equals(k.b().a().w()));
		try {
			Phone.menu("Βοήθεια");
			Phone.await(() -> "file://pages/help-GR.html".equals(k.b().a().w()));
			open("go://google");
			Phone.await(() -> "file://pages/google-GR.html".equals(k.b().a().w()));
			open("go://console");
			Phone.dialogSays("Console is disabled.").answer(0);
		} finally {
			// Switches back to English even on failure, since later tests share the app.
			open("go://welcome-EN");
			Phone.await(() -> "file://pages/welcome-EN.html".equals(k.b().a().w()));
		}
	}

	static void open(String url) {
		BrowseTest.open(url);
	}
}
