package gr.pririria.browser;

import org.junit.jupiter.api.Test;

/** Job 5 without a hotspot in reach: a web page says so. */
class NoHotspotTest {

	@Test
	void pageSaysNotConnected() throws Exception {
		PriririaMobile app = Phone.start("standin.hotspot=false");
		app.browser.loadPage("http://pages.example/page2.html", "GET", null, null);
		Phone.dialogSays("You are not connected to a Pririria hotspot.");
	}
}
