package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import gr.fire.core.k;

/** Job 2: choosing a language loads its bundle (command labels) and its welcome page. */
class LanguageTest {

	@Test
	void welcomeLinksLoadTheirBundleAndPage() throws Exception {
		Phone.start("standin.hotspot=false");
		// keys reach the page only once the display has made it current (setCurrent is queued)
		Phone.await(() -> k.b().display().getCurrent() == k.b());
		Phone.choose("Ελληνικά");
		Phone.await(() -> "file://pages/welcome-GR.html".equals(k.b().a().w()));
		Phone.shows("Καλώς ήρθατε");
		Phone.rightSoft();
		Phone.shows("Έξοδος");
		Phone.rightSoft();
		Phone.await(() -> !Phone.screen().contains("Έξοδος"));
		Phone.leftSoft();
		Phone.choose("English");
		Phone.await(() -> "file://pages/welcome-EN.html".equals(k.b().a().w()));
		Phone.shows("Welcome to Pririria");
		Phone.rightSoft();
		Phone.shows("Exit");
		assertFalse(Phone.screen().contains("Έξοδος"));
	}
}
