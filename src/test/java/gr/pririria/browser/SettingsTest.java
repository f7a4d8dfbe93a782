/*
 * Checks the Settings page on one phone that is started once, with no hotspot in reach, and shared
 * by two ordered tests. The radios are private fields of the shown SettingsScreen, read by
 * reflection. The tap helper focuses a radio, presses FIRE and waits until it is checked. The
 * first test changes settings and saves them through their confirmation prompts, then switches the
 * theme and checks that Back discards changes. The second test starts in the Greek language left
 * by the first one, which is why its labels go through the translator f.a.
 */
package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import gr.fire.core.k;
import gr.fire.ui.c;
import gr.fire.util.f;
import gr.pririria.browser.ui.SettingsScreen;
import gr.pririria.comm.PriririaConnector;
import standin.Servers;

/** Job 14: Settings shows the stored values, Save applies them (with its prompts), Back drops them, Clear all. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {

	@BeforeAll
	static void start() throws Exception {
		Phone.start("standin.hotspot=false");
	}

	static void settings() throws InterruptedException {
		// The label is passed through f.a, so the menu entry is still found after the language has
		// been switched to Greek.
		Phone.menu(f.a("Settings"));
		Phone.await(() -> k.b().a() instanceof SettingsScreen);
	}

	static c radio(String field) {
		// The field is read from whatever page is currently shown, so this only works while
		// SettingsScreen is on screen.
		return (c) Phone.field(k.b().a(), field);
	}

	/** Focuses the radio, presses FIRE and waits until it is checked. */
	static void tap(String field) throws InterruptedException {
		k.b().d(radio(field));
		Phone.key(k.b().getKeyCode(Canvas.FIRE));
		// The field is looked up again on each poll rather than holding the first instance.
		Phone.await(() -> radio(field).A());
	}

	static void atMainMenu() throws InterruptedException {
		Phone.await(() -> "go://main-menu".equals(k.b().a().w()));
	}

	static String record(String name) throws Exception {
		return PriririaConnector.readStringRecord(name);
	}

	@Test
	@Order(1)
	void showsStoredValuesSaveAppliesWithPromptsBackDrops() throws Exception {
		settings();
		// These labels are English because the language is still the stored default at this point.
		for (String s : new String[] { "Bluetooth only", "GPRS/WiFi only", "Allow Https connections over Bluetooth",
				"English", "Default theme", "Enabled", "Disabled", "Total space used: ", "Total space available: " }) {
			assertTrue(Phone.screen().contains(s), s);
		}
		// Stored defaults: Bluetooth-only policy, HTTPS allowed over Bluetooth, English, and
		// animations on.
		assertTrue(radio("bluetoothPolicyRadio").A() && radio("httpsRadio").A() && radio("englishLanguageRadio").A()
				&& radio("animationsOnRadio").A());
		tap("gprsPolicyRadio");
		tap("greekLanguageRadio");
		tap("animationsOffRadio");
		// Checking one radio unchecks the other radio of its group.
		assertFalse(radio("bluetoothPolicyRadio").A() || radio("englishLanguageRadio").A() || radio("animationsOnRadio").A());
		Phone.rightSoft();
		gr.fire.ui.e ask = Phone.dialogSays("You are about to change to a connection policy that might result in charges.");
		// Until the prompt is answered, neither the policy nor the language has been applied yet.
		assertEquals(1, Phone.app.device.getConnectionPolicy());
		assertEquals("EN", f.a());
		ask.answer(0);
		atMainMenu();
		assertEquals(3, Phone.app.device.getConnectionPolicy());
		assertEquals("GR", f.a());
		assertFalse(k.b().f());
		// The animations record holds a single byte, with 0 for off and 1 for on.
		assertEquals(0, gr.fire.util.b.e("animations").read());

		// the hotspot theme arrives with the first web request; then choose the default theme and animations on
		PageLinksTest.open("http://pages.example/page2.html");
		Phone.await(() -> "hotspot-demo-1".equals(k.c().b("theme.id")) && PriririaConnector.recordExists("hotspottheme"));
		settings();
		// Settings now shows the stored hotspot theme together with the choices saved earlier.
		assertTrue(radio("hotspotThemeRadio").A() && radio("gprsPolicyRadio").A() && radio("greekLanguageRadio").A()
				&& radio("animationsOffRadio").A());
		tap("defaultThemeRadio");
		tap("animationsOnRadio");
		Phone.rightSoft();
		// The prompt text has to be translated, because the screen is now in Greek.
		Phone.dialogSays(f.a("Enabling animations may cause the application to crash or responde slowly. Are you sure?"))
				.answer(0);
		atMainMenu();
		assertNull(Phone.dialog());
		assertTrue(k.b().f());
		assertEquals(1, gr.fire.util.b.e("animations").read());
		assertEquals("default", k.c().b("theme.id"));
		// Choosing the default theme points the theme preference back at the bundled file.
		assertEquals("file://theme.properties", record("theme"));

		// Back drops the changes
		settings();
		tap("englishLanguageRadio");
		tap("bluetoothPolicyRadio");
		// The left soft key is Back here, so the language and policy picked above are dropped.
		Phone.leftSoft();
		atMainMenu();
		assertEquals("GR", f.a());
		assertEquals(3, Phone.app.device.getConnectionPolicy());
	}

	@Test
	@Order(2)
	void clearAllAsksThenDeletesRecordsAndCookiesAndReappliesDefaults() throws Exception {
		// The policy is set to 3 so that the echo loads below go over GPRS/WiFi.
		Phone.app.device.setConnectionPolicy((byte) 3);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(jar);
		out.writeUTF("pages.example");
		out.writeUTF("session");
		out.writeUTF("42");
		// One cookie is written as three UTF strings (domain, name, value), then loaded into the
		// communicator so the next request to that host carries it.
		PriririaConnector.writeRecord("pririria-cookies", jar.toByteArray());
		Phone.app.communicator.loadCookies("pririria-cookies");
		assertEquals("session=42", echoCookie());
		// These records exist before Clear all, and each one must be gone after it.
		String[] cleared = { "firstrun", "pririria-cookies", "hotspottheme", "/deviceid" };
		for (String name : cleared) {
			assertTrue(PriririaConnector.recordExists(name), name);
		}
		settings();
		Phone.choose(f.a("Clear all"));
		Phone.dialogSays(f.a("This will erase all cookies, hotspot theme and settings. Are you sure?")).answer(0);
		atMainMenu();
		for (String gone : cleared) {
			assertFalse(PriririaConnector.recordExists(gone), gone);
		}
		assertEquals("file://theme.properties", record("theme"));
		assertEquals("default", k.c().b("theme.id"));
		// With the cookie jar erased, the echo request arrives with no Cookie header.
		assertNull(echoCookie());
	}

	/** Loads /echo and returns the Cookie header the servers received. */
	static String echoCookie() throws InterruptedException {
		int before = Servers.REQUESTS.size();
		// The request goes through the browser so that it carries the cookies the communicator
		// holds.
		Phone.app.browser.loadPage("http://pages.example/echo", "GET", null, null);
		Phone.await(() -> Servers.REQUESTS.stream().skip(before).anyMatch(r -> r.url.endsWith("/echo")));
		// Only the first /echo request made after the load started is read.
		return Servers.REQUESTS.stream().skip(before).filter(r -> r.url.endsWith("/echo")).findFirst().get().headers
				.getFirst("Cookie");
	}
}
