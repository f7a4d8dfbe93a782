package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gr.fire.core.k;
import gr.pririria.browser.ui.ThemeManager;
import gr.pririria.comm.PriririaConnector;

/** Job 1: start-up, first run and later runs; job 19: start-up falls back to the default theme. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

	/** The stored "theme" preference (null when there is none). */
	static String themePref() {
		try {
			return PriririaConnector.readStringRecord("theme");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Test
	@Order(1)
	void firstRunShowsLanguagePageAndLaterRunsTheMainMenu() throws Exception {
		Phone.start("standin.hotspot=false");
		Phone.shows("English");
		assertEquals("file://pages/lang.html", k.b().a().w());
		Phone.restart();
		Phone.await(() -> "go://main-menu".equals(k.b().a().w()));
	}

	@Test
	@Order(2)
	void themesThatFailAtStartUpAreReplacedByTheDefault() throws Exception {
		if (Phone.app == null) {
			Phone.start("standin.hotspot=false");
		}
		// a stored theme that cannot be loaded: dropped, the default theme is used
		PriririaConnector.writeStringRecord("theme", "rms://nosuchtheme");
		Phone.restart();
		Phone.await(() -> "go://main-menu".equals(k.b().a().w()));
		assertEquals("default", k.c().b("theme.id"));
		assertFalse(PriririaConnector.recordExists("theme"));

		// a hotspot theme that loads but cannot build the main menu (widgets of size 0)
		Hashtable theme = new Hashtable();
		theme.put("theme.id", "broken-1");
		theme.put("widget.gradient.type", "vertical");
		assertTrue(ThemeManager.saveTheme(theme, Phone.app.communicator));
		assertEquals("rms://hotspottheme", themePref());
		Phone.restart();
		Phone.await(() -> "file://theme.properties".equals(themePref()));
		Phone.await(() -> "go://main-menu".equals(k.b().a().w()));
		assertEquals("default", k.c().b("theme.id"));
	}
}
