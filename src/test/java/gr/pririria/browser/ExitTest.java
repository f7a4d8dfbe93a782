package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import gr.fire.browser.util.b;
import gr.pririria.comm.PriririaHttpClient;
import standin.Servers;

/** Job 16: Exit asks, stores the cookies, stops the communicator, ends the MIDlet; go://exit ends at once. */
class ExitTest {

	/** The MIDlet is destroyed and its communicator stopped. */
	static boolean ended(PriririaMobile app) {
		try {
			Field stopped = PriririaHttpClient.class.getDeclaredField("stopped");
			stopped.setAccessible(true);
			return MIDletBridge.getMIDletContext(app) == null && stopped.getBoolean(app.communicator);
		} catch (ReflectiveOperationException ex) {
			// A reflection failure is rethrown unchecked so the waiting predicate fails loudly
			// instead of returning false.
			throw new IllegalStateException(ex);
		}
	}

	@Test
	void exitStoresCookiesForTheNextStart() throws Exception {
		PriririaMobile app = Phone.startGprs();
		app.browser.loadPage("http://pages.example/cookie?visit=42", "GET", null, null);
		Phone.shows("Cookie set");
		Phone.menu("Exit");
		Phone.dialogSays("Are you sure you wish to exit?").answer(0);
		Phone.await(() -> ended(app));
		assertNotNull(gr.fire.util.b.e("pririria-cookies"));

		PriririaMobile next = Phone.start();
		next.browser.loadPage("http://pages.example/index.html", "GET", null, null);
		// The next start must send the stored cookie back with its page request.
		Phone.await(() -> Servers.REQUESTS.stream().anyMatch(r -> "visit=42".equals(r.headers.getFirst("Cookie"))));
		next.a(new b("", 4, 1, "go://exit"), new gr.fire.core.b());
		Phone.await(() -> ended(next));
	}
}
