/*
 * Drives browsing over GPRS/WiFi on one app started for the whole class, so every test shares its
 * pages and history. Helpers follow links through the app's a method, wait on the URL read through
 * k.b().a().w() with no dialog up, and count logged requests by path suffix. Tests cover loads,
 * back and reload, a load stopped against a loopback socket that never answers, error dialogs, the
 * history's repeat rule, and how media responses are shown, described or refused.
 */
package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gr.fire.browser.util.g;
import gr.fire.core.b;
import gr.fire.core.k;
import standin.Servers;

/** Jobs 4 (browse over GPRS/WiFi) and 8 (media responses), the history rule and the media handler's type choice. */
class BrowseTest {

	static final String SITE = "http://pages.example/";

	@BeforeAll
	static void startWithPolicy3() throws Exception {
		Phone.startGprs();
	}

	/** Opens url as a followed link does (the MIDlet's command handler). */
	static void open(String url) {
		Phone.app.a(new gr.fire.browser.util.b("", 4, 1, url), new b());
	}

	static void at(String url) throws InterruptedException {
		// Also waits for no dialog, so a load that ends in an error dialog keeps this waiting.
		Phone.await(() -> url.equals(k.b().a().w()) && Phone.dialog() == null);
	}

	static String rightLabel() {
		return k.b().a().s().getLabel();
	}

	static long gets(String path) {
		// Counts every logged request whose URL ends with path, so tests compare with a count
		// taken earlier.
		return Servers.REQUESTS.stream().filter(r -> r.url.endsWith(path)).count();
	}

	/** The component under root (pages and containers walked) whose text is text. */
	static b find(b root, String text) throws Exception {
		// Depth-first by toString; children are the Vector in field v of a gr.fire.core.d plus,
		// for a gr.fire.core.l, its body field read by reflection.
		if (text.equals(root.toString())) {
			return root;
		}
		Vector children = root instanceof gr.fire.core.d ? ((gr.fire.core.d) root).v : new Vector();
		if (root instanceof gr.fire.core.l && Phone.field(root, "body") != null) {
			children.addElement(Phone.field(root, "body"));
		}
		for (Object c : children) {
			b hit = find((b) c, text);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	@Test
	void browsesPagesOverGprs() throws Exception {
		long loads = gets("/index.html");
		open(SITE + "index.html");
		at(SITE + "index.html");
		String page = Phone.screen();
		assertTrue(page.startsWith("Pririria test site\n"), page);
		assertTrue(page.contains("This text comes from the servers stand-in.") && page.contains("Second page"), page);
		assertEquals(64, ((javax.microedition.lcdui.Image) Phone.field(find(k.b().a(), "Blue picture"), "img")).getWidth());
		Phone.choose("Second page");
		at(SITE + "page2.html");
		Phone.shows("This is the second page.");
		Phone.leftSoft(); // Back
		at(SITE + "index.html");
		Phone.menu("Reload");
		// Opening index, going back to it and Reload each fetch index.html, hence three more than
		// before.
		Phone.await(() -> gets("/index.html") == loads + 3);
		at(SITE + "index.html");

		// a page that never answers: status bar and Stop while loading, Stop cancels it
		List<Socket> held = new CopyOnWriteArrayList<>();
		// Port 0 picks a free loopback port; the accept thread keeps every socket open and never
		// answers, so the load hangs until Stop.
		try (ServerSocket slow = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						held.add(slow.accept());
					}
				} catch (Exception ex) {
					// closed
				}
			});
			// Daemon so it cannot keep the JVM alive; accept throws and ends the loop once slow is
			// closed.
			accept.setDaemon(true);
			accept.start();
			open("http://127.0.0.1:" + slow.getLocalPort() + "/slow.html");
			// Waits until k.b().a(10) is a gr.fire.ui.g, the right soft key reads Stop and the
			// server has accepted the request.
			Phone.await(() -> k.b().a(10) instanceof gr.fire.ui.g && "Stop".equals(rightLabel()) && !held.isEmpty());
			Phone.rightSoft();
			// After Stop the right soft key reads Menu again, no error dialog appears and
			// index.html stays current.
			Phone.await(() -> k.b().a(10) == null && "Menu".equals(rightLabel()));
			assertNull(Phone.dialog());
			assertEquals(SITE + "index.html", k.b().a().w());
			for (Socket s : held) {
				s.close();
			}
		}

		// The reserved .invalid domain never resolves, so the load fails with a connection error.
		open("http://nohost.invalid/");
		Phone.dialogSays("Page load stopped. Connection Error").answer(0);
		open(SITE + "missing.html");
		Phone.dialogSays("Cannot load page. 404").answer(0);
		assertEquals(SITE + "index.html", k.b().a().w());
	}

	@Test
	void historyDropsOnlyConsecutiveRepeats() throws Exception {
		// Builds the history page2, index, page2 before Reload asks for the same URL again.
		open(SITE + "page2.html");
		at(SITE + "page2.html");
		Phone.choose("Back to the start");
		at(SITE + "index.html");
		Phone.choose("Second page");
		at(SITE + "page2.html");
		long before = gets("/page2.html");
		Phone.menu("Reload"); // the same page again: no second entry
		Phone.await(() -> gets("/page2.html") == before + 1);
		at(SITE + "page2.html");
		Phone.leftSoft();
		at(SITE + "index.html");
		Phone.leftSoft(); // page2, index, page2 keeps all three
		at(SITE + "page2.html");
	}

	@Test
	void mediaResponsesShowImageOrMediaPage() throws Exception {
		String img = SITE + "img/120x90-cc3333.png";
		open(img);
		at(img);
		// The 120x90 image is shown by a component whose text is its URL; its img field must be 90
		// pixels high.
		assertEquals(90, ((javax.microedition.lcdui.Image) Phone.field(find(k.b().a(), img), "img")).getHeight());
		String hint = "You may choose to save it to your phone's memory";
		open(SITE + "audio/tone.wav");
		at(SITE + "audio/tone.wav");
		Phone.shows("You selected an audio file. Audio Playback is not enabled for this site.\n" + hint);
		open(SITE + "clip.3gp");
		at(SITE + "clip.3gp");
		Phone.shows("You selected an video file.");
		assertTrue(Phone.screen().contains(hint));
		open(SITE + "app.jar");
		at(SITE + "app.jar");
		Phone.shows("You selected an application file. Application type:  application/java-archive\n" + hint);
		open(SITE + "card.vcf");
		Phone.dialogSays("Cannot handle response").answer(0);
	}

	@Test
	void mediaHandlerChoosesByType() throws Exception {
		MediaResponseHandler handler = new MediaResponseHandler();
		// Calls the handler directly on a fresh request; for card.vcf the result's i() names type
		// and URL, and e() is null.
		g other = handler.a(Phone.app.communicator.a(SITE + "card.vcf", "GET", null, null, true), Phone.app.browser);
		assertEquals("Cannot handle response: text/x-vcard. Requested URL: " + SITE + "card.vcf", other.i());
		assertNull(other.e());
		// Turns fileConnectionSupported off by reflection so the video page comes without the save
		// hint; finally restores it for the other tests sharing the app.
		java.lang.reflect.Field files = Phone.app.device.getClass().getDeclaredField("fileConnectionSupported");
		files.setAccessible(true);
		files.set(Phone.app.device, Boolean.FALSE);
		try {
			g media = handler.a(Phone.app.communicator.a(SITE + "clip.3gp", "GET", null, null, true), Phone.app.browser);
			assertEquals("Media file\nYou selected an video file. Video Playback is not enabled for this site.\n",
					media.e().toString());
		} finally {
			files.set(Phone.app.device, Boolean.TRUE);
		}
	}
}
