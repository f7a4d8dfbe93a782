/*
 * Covers save, audio, SMS, spread-it and phone-action links on one app started over GPRS/WiFi for
 * the class. open loads a page and waits until a different page object with that URL is current;
 * saved finds written files under the emulator filesystem in the test home; saveFrom serves one
 * raw HTTP response from a loopback socket to a bvsave: link. Other checks read what the app sent:
 * Connection.SENT for SMS, Servers.PUSHES and Servers.REQUESTS for spread-it posts, Phone.PLATFORM
 * for requests handed to the phone.
 */
package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.cldc.sms.Connection;

import gr.fire.core.b;
import gr.fire.core.k;
import gr.fire.ui.e;
import standin.Servers;

/** Jobs 9 (save), 10 (audio), 11 (SMS), 12 (spread it), 13 (phone actions) and the rules they rest on. */
class PageLinksTest {

	static final String SITE = "http://pages.example/";

	@BeforeAll
	static void startWithPolicy3() throws Exception {
		Phone.startGprs();
	}

	/** Loads url and waits until it replaces the current page. */
	static void open(String url) throws InterruptedException {
		// Taken first, so loading the URL that is already current still waits for the new page.
		Object before = k.b().a();
		Phone.app.browser.loadPage(url, "GET", null, null);
		at(url, before);
	}

	static void at(String url, Object notThis) throws InterruptedException {
		Phone.await(() -> k.b().a() != notThis && url.equals(k.b().a().w()));
	}

	static Path saved(String name) throws Exception {
		// Searches the emulator filesystem under the test home for a path ending in pririria/name;
		// orElseThrow fails the test if nothing was saved.
		try (var files = Files.walk(Phone.home.toPath().resolve(".microemulator/filesystem"))) {
			return files.filter(p -> p.endsWith("pririria/" + name)).findFirst().orElseThrow();
		}
	}

	@Test
	void savesBvsaveLinksFocusedLinksAndPages() throws Exception {
		open(SITE + "index.html");
		Phone.choose("Save notes");
		Phone.dialogSays("notes.txt was saved succesfully").answer(0);
		assertArrayEquals(Servers.class.getResourceAsStream("www/notes.txt").readAllBytes(),
				Files.readAllBytes(saved("notes.txt")));
		// Focuses the first component whose text contains "A business card", so the Save menu acts
		// on that link.
		Phone.await(() -> {
			Vector v = new Vector();
			k.b().root().list(v);
			v.removeIf(c -> !c.toString().contains("A business card"));
			k.b().d((b) v.get(0));
			return true;
		});
		Phone.menu("Save");
		Phone.dialogSays("card.vcf was saved succesfully").answer(0);
		open(SITE + "sms-ok.html");
		Phone.menu("Save");
		Phone.dialogSays("sms-ok.html was saved succesfully").answer(0);
		assertEquals(65, Files.size(saved("card.vcf")));
		assertTrue(Files.size(saved("sms-ok.html")) > 0);
	}

	/** Saves from a one-shot server on 127.0.0.1 that writes raw, then (trickle) a byte each 20 ms until hung up. */
	static void saveFrom(String raw, boolean trickle) throws Exception {
		Phone.await(() -> k.b().a(10) == null); // the last load or save has taken its bar down
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Server and socket close together after one accept, so a single response is served.
			try (server; Socket s = server.accept()) {
				OutputStream out = s.getOutputStream();
				out.write(raw.getBytes());
				// With trickle, up to 3000 more bytes follow, one each 20 ms and flushed, keeping
				// the save running for about a minute; a write after the client hangs up throws
				// and ends the thread.
				for (int i = 0; trickle && i < 3000; i++) {
					out.flush();
					Thread.sleep(20);
					out.write('x');
				}
			} catch (Exception ex) {
				// hung up
			}
		});
		t.setDaemon(true);
		t.start();
		Phone.app.a(new gr.fire.browser.util.b("", 4, 1, "bvsave:http://127.0.0.1:" + server.getLocalPort() + "/r"), new b());
	}

	@Test
	void saveNamesFileFromQuotedDispositionShowsProgressStopCancelsShortBodyFails() throws Exception {
		// 20000 of the 100000 announced bytes arrive at once, so progress reaches 20 percent; the
		// quoted filename has its space turned into an underscore.
		saveFrom("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 100000\r\n"
				+ "Content-Disposition: attachment; filename=\"my report.txt\"; size=100000\r\n\r\n" + "x".repeat(20000), true);
		e wait = Phone.dialogSays("Please wait while saving file: my_report.txt");
		Phone.await(() -> k.b().a(10) instanceof gr.fire.ui.g && (int) Phone.field(k.b().a(10), "pct") >= 20);
		// Answering the wait dialog stops the save: the bar goes and no error dialog follows.
		wait.answer(0);
		Phone.await(() -> k.b().a(10) == null);
		assertNull(Phone.dialog());
		// Only 10 of the 100 announced bytes arrive before the server hangs up, so the save fails.
		saveFrom("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nonly ten b", false);
		Phone.dialogSays("File could not be saved. There was an I/O error").answer(0);
	}

	static Player player() {
		// The page's player field holds an object whose own player field is the Player, as in
		// MultimediaSupport.
		Object support = Phone.field(k.b().a(), "player");
		return support == null ? null : (Player) Phone.field(support, "player");
	}

	@Test
	void audioLinkPlaysUntilBackAndBrokenFileFails() throws Exception {
		open(SITE + "index.html");
		Object page = k.b().a();
		Phone.choose("Play a tone");
		Phone.await(() -> player() != null && player().getState() == Player.STARTED);
		assertTrue(Phone.screen().contains(SITE + "audio/tone.mid"));
		Player p = player();
		Phone.leftSoft();
		// Back must return the same page object with focus still on the Second page link, and
		// close the player.
		Phone.await(() -> k.b().a() == page && String.valueOf(k.b().d()).contains("Second page")); // and its focus
		assertEquals(Player.CLOSED, p.getState());
		Phone.choose("Play a broken file");
		Phone.shows("Playback failed.");
		Phone.leftSoft();
		Phone.await(() -> k.b().a() == page);
	}

	@Test
	void smsLinkAsksSendsAndOpensOnsuccess() throws Exception {
		open(SITE + "index.html");
		Object page = k.b().a();
		int sent = Connection.SENT.size();
		Phone.choose("Send an SMS");
		// The dialog quotes the sms: URL; after sending, onsuccess loads sms-ok.html.
		Phone.dialogSays("Do you want to send an SMS message? sms:5551234?body=Hello").answer(0);
		at(SITE + "sms-ok.html", page);
		assertArrayEquals(new String[] { "5551234", "Hello from Pririria" }, Connection.SENT.get(sent));
	}

	@Test
	void smsUrlParsing() throws Exception {
		int sent = Connection.SENT.size();
		// The body is trimmed but not URL-decoded, so '+' stays, and onfailed goes unused when
		// sending works.
		Phone.app.sendSms("sms:+306912345678?onfailed=x&body= 2+2=4 ");
		assertArrayEquals(new String[] { "+306912345678", "2+2=4" }, Connection.SENT.get(sent));
		Phone.dialogSays("SMS Message sent succesfully").answer(0);
		Object page = k.b().a();
		// Without a body the URL is rejected and onfailed is loaded; a URL with no query is
		// rejected too, so only the first message is sent.
		Phone.app.sendSms("sms:5551234?onsuccess=" + SITE + "sms-ok.html&onfailed=" + SITE + "sms-failed.html");
		Phone.dialogSays("Cannot send SMS message. Bad URL format").answer(0);
		at(SITE + "sms-failed.html", page);
		Phone.app.sendSms("sms:5551234");
		Phone.dialogSays("Cannot send SMS message. Bad URL format").answer(0);
		assertEquals(sent + 1, Connection.SENT.size());
	}

	@Test
	void spreadItFormPostsToWapPush() throws Exception {
		open(SITE + "index.html");
		Phone.menu("Spread It!");
		Phone.await(() -> "file://pages/send-EN.html".equals(k.b().a().w()));
		String[][] values = { { "spreadFrom", "+306900000001" }, { "spreadTo", "+447700900123" }, { "message", "Join me & see" } };
		Vector inputs = new Vector();
		k.b().root().list(inputs);
		for (Object in : inputs) {
			for (String[] v : values) {
				// Fills each gr.fire.ui.c input whose name matches one of the form fields.
				if (in instanceof gr.fire.ui.c && v[0].equals(((gr.fire.ui.c) in).getName())) {
					((gr.fire.ui.c) in).setValue(v[1]);
				}
			}
		}
		Phone.choose("Send");
		// The dialog and the recorded push give the numbers without '+'.
		Phone.dialogSays("Pririria mobile was sent to 447700900123").answer(0);
		assertArrayEquals(new String[] { "306900000001", "447700900123", "Join me & see" },
				Servers.PUSHES.get(Servers.PUSHES.size() - 1));
	}

	static void spread(String from, String to, String text, String says) throws InterruptedException {
		Vector form = new Vector();
		form.add(new String[] { "spreadFrom", from });
		form.add(new String[] { "spreadTo", to });
		form.add(new String[] { "message", text });
		// spreadIt takes the name and value pairs directly, skipping the form page.
		Phone.app.uiHelper.spreadIt(form);
		Phone.dialogSays(says).answer(0);
	}

	@Test
	void spreadItChecks() throws Exception {
		int pushes = Servers.PUSHES.size();
		String sixteen = "1234567890123456";
		// Seventeen digits are too many for either number and 61 characters too long for the
		// message; none of these reach the server.
		spread("1", sixteen + "7", "hi", "Recipient phone number incorrect.");
		spread(sixteen + "7", "1", "hi", "Sender phone number incorrect.");
		spread("1", "2", "y".repeat(61), "You can't send more than 60 characters in message");
		assertEquals(pushes, Servers.PUSHES.size());
		// Sixteen digits after '+' and exactly 60 characters are accepted, and the '+' is dropped.
		spread("+" + sixteen, "+" + sixteen, "y".repeat(60), "Pririria mobile was sent to " + sixteen);
		assertArrayEquals(new String[] { sixteen, sixteen, "y".repeat(60) }, Servers.PUSHES.get(pushes));
		// The last WapPush request must be a POST whose URL ends in fixed parameters.
		Servers.Request push = Servers.REQUESTS.stream().filter(r -> r.url.contains("/WapPush")).reduce((a, b) -> b).get();
		assertEquals("POST", push.method);
		assertTrue(push.url.endsWith("&bookmark=false&app=bv&language=en"), push.url);
		// An empty message is refused and nothing is pushed.
		spread("1", "2", "", "Pririria mobile could not be sent to 2");
		assertEquals(pushes + 1, Servers.PUSHES.size());
	}

	@Test
	void phoneActions() throws Exception {
		open(SITE + "index.html");
		Phone.choose("Call us");
		Phone.repeat(k.b().getKeyCode(Canvas.FIRE), 5); // a held select key acts once
		Phone.await(() -> Phone.PLATFORM.contains("tel:5551234"));
		// a select press that comes as a repeat after another key (its release was lost) follows the link
		Phone.key(k.b().getKeyCode(Canvas.DOWN)); // scrolls the next link into view
		Phone.key(k.b().getKeyCode(Canvas.DOWN));
		Phone.await(() -> String.valueOf(k.b().d()).contains("Watch the stream"));
		Phone.repeat(k.b().getKeyCode(Canvas.FIRE), 1);
		// The rtsp URL reaches the platform only after the dialog is answered.
		e ask = Phone.dialogSays("Playback of video stream is only available over GPRS/3G or WiFi");
		assertFalse(Phone.PLATFORM.contains("rtsp://media.example/stream.3gp"));
		ask.answer(0);
		Phone.await(() -> Phone.PLATFORM.contains("rtsp://media.example/stream.3gp"));
		// a save without Content-Length offers the phone's browser (the platform save command)
		Phone.choose("Save a file without length");
		Phone.dialogSays("Save operation for requested file is not supported.").answer(0);
		// A second dialog offers the phone's browser, and the URL reaches the platform only once
		// it is answered.
		ask = Phone.dialogSays("Do you want to try and save the item using your phone's browser?");
		assertFalse(Phone.PLATFORM.contains(SITE + "chunked/notes.txt"));
		ask.answer(0);
		Phone.await(() -> Phone.PLATFORM.contains(SITE + "chunked/notes.txt"));
		Phone.choose("Push notes over the hotspot");
		// Over GPRS/WiFi the push link is refused with a dialog.
		Phone.dialogSays("OBEX Downloads are only available when you connect throught a Pririria Hotspot").answer(0);
		// The five held repeats at the start placed exactly one call.
		assertEquals(1, Phone.PLATFORM.stream().filter("tel:5551234"::equals).count());
	}
}
