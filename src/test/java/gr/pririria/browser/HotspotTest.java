package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Hotspot;

/** Job 5: with the default policy (1) the scanner finds the hotspot and pages load over L2CAP, until it goes away. */
class HotspotTest {

	@Test
	void scannerFindsHotspotAndPagesLoadThroughIt() throws Exception {
		PriririaMobile app = Phone.start();
		assertEquals(1, app.device.getConnectionPolicy());
		Phone.await(() -> app.device.getProxy() != null);
		assertEquals("btl2cap://" + Hotspot.ADDRESS + ":4097;authenticate=false;encrypt=false;master=false;"
				+ "transmitMTU=672;receiveMTU=672", app.device.getProxy());
		app.browser.loadPage("http://pages.example/page2.html", "GET", null, null);
		Phone.shows("Second page");
		assertTrue(Hotspot.REQUESTS.contains("GET http://pages.example/page2.html HTTP/1.1"), Hotspot.REQUESTS.toString());
		// the hotspot goes away: failed connections drop its proxy, and a page then says so
		Hotspot.stop();
		for (int i = 0; i < 5 && app.device.getProxy() != null; i++) {
			app.browser.loadPage("http://pages.example/page2.html", "GET", null, null);
			Phone.await(() -> Phone.dialog() != null);
			Phone.dialog().answer(0);
		}
		app.browser.loadPage("http://pages.example/page2.html", "GET", null, null);
		Phone.dialogSays("You are not connected to a Pririria hotspot.");
	}
}
