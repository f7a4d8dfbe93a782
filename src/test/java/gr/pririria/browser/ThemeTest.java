/*
 * Checks that ThemeManager.saveTheme stores a theme's image items as RMS records and that
 * ThemeManager.load reads the same values back. Other URLs are kept unchanged. It then switches
 * from the hotspot theme to the default theme through Settings. Starting over GPRS/WiFi first lets
 * the servers' theme be saved, so the hotspot radio starts out checked.
 */
package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import gr.fire.core.k;
import gr.fire.ui.c;
import gr.pririria.browser.ui.SettingsScreen;
import gr.pririria.browser.ui.ThemeManager;
import gr.pririria.comm.PriririaConnector;

/** Theme save and the "theme" preference, as ThemeManager and SettingsScreen write and read them. */
class ThemeTest {

	static c radio(Object screen, String name) throws Exception {
		Field f = SettingsScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return (c) f.get(screen);
	}

	@Test
	void savedThemeIsReadBackAndSettingsSwitchesToTheDefault() throws Exception {
		PriririaMobile app = Phone.startGprs();
		// the first web request saves the servers' theme (six items) before its page loads
		app.browser.loadPage("http://pages.example/index.html", "GET", null, null);
		Phone.shows("Pririria test site");

		Hashtable theme = new Hashtable();
		theme.put("theme.id", "saved-1");
		// The URL has a leading space, yet it is still fetched and stored.
		theme.put("banner.icon", " http://registry.example/img/20x10-ff0000.png");
		theme.put("banner.url", "http://pages.example/index.html");
		theme.put("services.0.icon", "http://pages.example/missing.png");
		assertTrue(ThemeManager.saveTheme(theme, app.communicator));
		ThemeManager back = ThemeManager.load(app.device);
		assertEquals("saved-1", back.b("theme.id"));
		// The fetched image is replaced by its record URL, while the missing image keeps its
		// original web URL.
		assertEquals("rms://themeItem0", back.b("banner.icon"));
		assertEquals("http://pages.example/index.html", back.b("banner.url"));
		assertEquals("http://pages.example/missing.png", back.b("services.0.icon"));
		assertEquals("[themeItem0]", PriririaConnector.listRecords().stream()
				.filter(r -> ((String) r).startsWith("themeItem")).collect(Collectors.toList()).toString());
		// The stored record holds the 20-pixel-wide image named in the URL.
		assertEquals(20, ImageIO.read(app.device.openResource("rms://themeItem0")).getWidth());

		Phone.menu("Settings");
		Phone.shows("Hotspot theme");
		c hotspot = radio(k.b().a(), "hotspotThemeRadio");
		assertTrue(hotspot.A());
		k.b().d(radio(k.b().a(), "defaultThemeRadio"));
		Phone.key(k.b().getKeyCode(Canvas.FIRE));
		// The hotspot radio unchecks itself once the default radio in its group is chosen.
		Phone.await(() -> !hotspot.A());
		Phone.rightSoft();
		// Save writes the preference first, and the theme is then applied, which is why there are
		// two waits.
		Phone.await(() -> "file://theme.properties".equals(StartTest.themePref()));
		Phone.await(() -> "default".equals(k.c().b("theme.id")));
	}
}
