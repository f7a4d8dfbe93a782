package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gr.fire.core.k;
import gr.pririria.comm.PriririaConnector;
import standin.Servers;
import standin.Servers.Request;

/** Jobs 6 and 7 over GPRS/WiFi (policy 3): registration, theme sync and the upgrade offer; one phone, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegistrationTest {

	static final String APP = "http://pages.example/app.jar", PAGE = "http://pages.example/index.html";

	/** Loads url as a link would; returns the requests the servers got from then until the one for until. */
	static List<Request> browse(String url, String until) throws Exception {
		// The list size is taken before the load starts, so requests made by earlier loads or
		// earlier tests are left out of the result.
		int from = Servers.REQUESTS.size();
		Phone.app.browser.loadPage(url, "GET", null, null);
		// The test waits for a named URL rather than a count of requests, because registration and
		// theme requests come before the page and their number varies.
		Phone.await(() -> Servers.REQUESTS.stream().skip(from).anyMatch(r -> r.url.equals(until)));
		// A copy is returned so that requests still arriving afterwards do not shift the indexes
		// the tests assert on.
		return new ArrayList<>(Servers.REQUESTS.subList(from, Servers.REQUESTS.size()));
	}

	static String path(List<Request> rs, int i) {
		// Only the registry host is stripped, so requests to other hosts keep their full URL and
		// never match a bare path.
		return rs.get(i).url.replace("http://registry.example", "");
	}

	static String deviceId() throws Exception {
		return new String(gr.fire.util.b.e("/deviceid").readAllBytes());
	}

	static void restart() throws Exception {
		Phone.restart();
		// Phone.start only waits until the browser is up, so this extra wait makes sure the main
		// menu page has actually replaced the start page.
		Phone.await(() -> "go://main-menu".equals(k.b().a().w()));
	}

	@Test
	@Order(1)
	void firstRequestRegistersAndSavesAndAppliesNewTheme() throws Exception {
		Phone.startGprs();
		List<Request> rs = browse(PAGE, PAGE);
		// On the first web request the expected order is registration, then the theme update, and
		// only after those the page itself.
		assertEquals("/device/RegisterDevice", path(rs, 0));
		assertEquals("/device/UpdateTheme", path(rs, 1));
		String id = deviceId();
		assertTrue(Servers.DEVICES.containsKey(id));
		assertEquals(id, rs.get(1).headers.getFirst("pririria-id"));
		assertEquals("default", rs.get(1).headers.getFirst("theme-id"));
		assertEquals(id, rs.stream().filter(r -> r.url.equals(PAGE)).findFirst().get().headers.getFirst("pririria-id"));
		assertEquals("rms://hotspottheme", PriririaConnector.readStringRecord("theme"));
		assertTrue(PriririaConnector.recordExists("hotspottheme"));
		assertEquals("hotspot-demo-1", k.c().b("theme.id"));
		String icon = k.c().b("banner.icon");
		assertTrue(icon.startsWith("rms://themeItem") && PriririaConnector.recordExists(icon.substring(6)), icon);
	}

	@Test
	@Order(2)
	void rejectedIdRegistersAgainAndSameThemeChangesNothing() throws Exception {
		String oldId = deviceId();
		// Once the servers forget every device, the id still stored on the phone is rejected the
		// next time it is sent.
		Servers.DEVICES.clear();
		restart();
		// The current theme object is kept so the test can later show that it was not replaced.
		Object theme = k.c();
		// the page's request goes without id after the 401; its image's request registers again
		List<Request> rs = browse("http://pages.example/page2.html", "http://pages.example/img/48x48-cc3333.png");
		assertEquals("/device/UpdateTheme", path(rs, 0));
		assertNull(rs.get(1).headers.getFirst("pririria-id"));
		assertEquals("/device/RegisterDevice", path(rs, 2));
		assertEquals("/device/UpdateTheme", path(rs, 3));
		String id = deviceId();
		assertNotEquals(oldId, id);
		assertTrue(Servers.DEVICES.containsKey(id));
		// The phone sends the id of its saved theme, so the servers answer with the same theme and
		// nothing new is downloaded.
		assertEquals("hotspot-demo-1", rs.get(3).headers.getFirst("theme-id"));
		assertEquals(id, rs.get(4).headers.getFirst("pririria-id"));
		// Five requests in all: the theme update, the page, the registration, the second theme
		// update and the image.
		assertEquals(5, rs.size()); // no theme items fetched
		assertSame(theme, k.c());
	}

	@Test
	@Order(3)
	void differentVersionOffersUpgradeAndSameVersionIsUpToDate() throws Exception {
		Servers.setUpgrade("Skylane 9.9 r9999", APP);
		restart();
		browse(PAGE, PAGE);
		// Answer 0 accepts the upgrade. The jar URL then goes to platformRequest, which the Phone
		// proxy records instead of opening.
		Phone.dialogSays("There is a new version available. Do you want to upgrade").answer(0);
		Phone.await(() -> Phone.PLATFORM.contains(APP));

		// When the offered version equals the app's own version, no upgrade should be offered.
		Servers.setUpgrade(Phone.app.getVersion(), APP);
		restart();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The "up to date" outcome only shows in the log, so stdout is captured here and restored
		// in the finally block.
		System.setOut(new PrintStream(log, true));
		try {
			browse(PAGE, PAGE);
			Phone.await(() -> log.toString().contains("Application is up to date"));
		} finally {
			System.setOut(out);
		}
		assertNull(Phone.dialog());
		// PLATFORM was cleared by the restart, so it stays empty only if no upgrade was requested.
		assertTrue(Phone.PLATFORM.isEmpty());
	}
}
