package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import gr.fire.core.k;

/** Job 1: start-up, first run and later runs. */
class StartTest {

	@Test
	void firstRunShowsLanguagePageAndLaterRunsTheMainMenu() throws Exception {
		Phone.start("standin.hotspot=false");
		Phone.shows("English");
		assertEquals("file://pages/lang.html", k.b().a().w());
		Phone.restart();
		Phone.await(() -> "go://main-menu".equals(k.b().a().w()));
	}
}
