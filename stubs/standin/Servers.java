// Stand-in for the Pririria servers (device registry, theme updates, WAP push, downloads) and for the web sites the
// phone browses. One HTTP server on 127.0.0.1; the JVM's http.proxyHost/http.proxyPort point at it, so every host the
// code names arrives here with an absolute URI and is routed by path only.
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves every HTTP request on one loopback server, routing by path alone, and records each
 * request in REQUESTS before handling it. RegisterDevice hands out sequential ids starting at
 * PR1001 and stores the request headers under lower-case names in DEVICES. UpdateTheme answers
 * only ids found there: it sends just the theme id line when the phone's theme-id header matches
 * the bundled theme, and otherwise the whole theme. It appends the upgrade lines whenever
 * setUpgrade or the system properties gave a version. WapPush stores valid pushes in PUSHES,
 * reading "to" undecoded. Other paths serve classpath files under www, or generate gradient PNGs
 * and a fixed tone as WAV or MIDI; a /chunked/ prefix sends the same file without a length.
 */
public final class Servers {

	/** One request as it arrived. */
	public static final class Request {
		public final String method, url;
		public final Headers headers;

		Request(String method, String url, Headers headers) {
			this.method = method;
			this.url = url;
			this.headers = headers;
		}

		public String toString() {
			return method + " " + url + " " + headers.entrySet();
		}
	}

	/** Every request, in order. */
	public static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();
	/** Registered devices: pririria-id to the device properties sent as headers. */
	public static final Map<String, Map<String, String>> DEVICES = new ConcurrentHashMap<>();
	/** Accepted WAP pushes, each {from, to, text}. */
	public static final List<String[]> PUSHES = new CopyOnWriteArrayList<>();

	private static volatile String upgradeVersion = System.getProperty("standin.upgrade.version");
	private static volatile String upgradeUrl = System.getProperty("standin.upgrade.url");
	private static HttpServer server;
	private static int nextId = 1;

	private Servers() {
	}

	/** Makes UpdateTheme offer an upgrade (null version: offer none). */
	public static void setUpgrade(String version, String url) {
		upgradeVersion = version;
		upgradeUrl = url;
	}

	/** Starts the server on 127.0.0.1 (port 0: any free port) and returns its port. */
	public static synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				REQUESTS.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders()));
				handle(ex);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				ex.close();
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath() == null || uri.getPath().isEmpty() || uri.getPath().equals("/") ? "/index.html" : uri.getPath();
		Map<String, String> query = query(uri.getRawQuery(), true);
		Headers in = ex.getRequestHeaders();
		byte[] body = ex.getRequestBody().readAllBytes();
		if (path.equals("/device/RegisterDevice")) {
			String id;
			synchronized (Servers.class) {
				id = "PR" + (1000 + nextId++);
			}
			Map<String, String> props = new HashMap<>();
			in.forEach((k, v) -> props.put(k.toLowerCase(), v.get(0)));
			DEVICES.put(id, props);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new DataOutputStream(out).writeUTF(id);
			send(ex, 200, "application/octet-stream", out.toByteArray(), true);
		} else if (path.equals("/device/UpdateTheme")) {
			String id = in.getFirst("pririria-id");
			if (id == null || !DEVICES.containsKey(id)) {
				send(ex, 401, "text/plain", "Unknown device".getBytes(), true);
				return;
			}
			String theme = new String(resource("hotspot-theme.properties"), StandardCharsets.UTF_8);
			String themeId = null;
			for (String line : theme.split("\n")) {
				if (line.trim().startsWith("theme.id")) {
					themeId = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			String sent = in.getFirst("theme-id");
			String answer = sent != null && sent.trim().equals(themeId) ? "theme.id: " + themeId + "\n" : theme;
			if (upgradeVersion != null) {
				answer += "upgrade.version: " + upgradeVersion + "\nupgrade.url: " + upgradeUrl + "\n";
			}
			send(ex, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8), true);
		} else if (path.equals("/LumoraCore/WapPush")) {
			String from = query.get("from"), to = query(uri.getRawQuery(), false).get("to"), text = query.get("text");
			if (from == null || from.isEmpty() || to == null || !to.matches("\\+?[0-9]{1,16}") || text == null || text.isEmpty()) {
				send(ex, 400, "text/plain", "Bad push".getBytes(), true);
				return;
			}
			PUSHES.add(new String[] { from, to, text });
			send(ex, 200, "text/plain", "OK".getBytes(), true);
		} else if (path.equals("/Core/Downloads")) {
			String name = query.get("file");
			byte[] data = name == null ? null : file("/" + name);
			if (data == null) {
				send(ex, 404, "text/html", "<html><body>No such download</body></html>".getBytes(), true);
				return;
			}
			if ("true".equals(query.get("save"))) {
				ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
			}
			send(ex, 200, type(name), data, true);
		} else if (path.equals("/cookie")) {
			ex.getResponseHeaders().set("Set-Cookie", uri.getRawQuery() + "; Path=/");
			send(ex, 200, "text/html", "<html><head><title>Cookie set</title></head><body>Cookie set</body></html>".getBytes(), true);
		} else if (path.equals("/echo")) {
			String page = "<html><head><title>Form received</title></head><body><p>Method: " + ex.getRequestMethod()
					+ "</p><p>Query: " + uri.getRawQuery() + "</p><p>Body: " + new String(body, StandardCharsets.UTF_8)
					+ "</p></body></html>";
			send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8), true);
		} else {
			boolean chunked = path.startsWith("/chunked/");
			String name = chunked ? path.substring("/chunked".length()) : path;
			byte[] data = file(name);
			if (data == null) {
				send(ex, 404, "text/html", ("<html><head><title>Not found</title></head><body>404 Not Found: " + path
						+ "</body></html>").getBytes(), true);
			} else {
				send(ex, 200, type(name), data, !chunked);
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data, boolean withLength) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, withLength ? (data.length == 0 ? -1 : data.length) : 0);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** A file of www/, or a generated one: /img/WxH-RRGGBB.png (a gradient image), /audio/tone.wav or /audio/tone.mid. */
	private static byte[] file(String name) throws IOException {
		if (name.matches("/img/\\d+x\\d+-[0-9a-fA-F]{6}\\.png")) {
			String[] p = name.substring(5, name.length() - 4).split("[x-]");
			int w = Integer.parseInt(p[0]), h = Integer.parseInt(p[1]);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			Color c = new Color(Integer.parseInt(p[2], 16));
			g.setPaint(new GradientPaint(0, 0, c.brighter(), w, h, c.darker()));
			g.fillRect(0, 0, w, h);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		}
		if (name.equals("/audio/tone.mid")) { // a Standard MIDI File (format 0): one quarter note A4
			return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
					0, (byte) 0x90, 69, 100, 96, (byte) 0x80, 69, 64, 0, (byte) 0xFF, 0x2F, 0 };
		}
		if (name.equals("/audio/tone.wav")) {
			int n = 4000; // half a second of 440 Hz, 8 kHz, 8-bit mono PCM
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write("RIFF".getBytes());
			le(b, 36 + n, 4);
			b.write("WAVEfmt ".getBytes());
			le(b, 16, 4);
			le(b, 1, 2);
			le(b, 1, 2);
			le(b, 8000, 4);
			le(b, 8000, 4);
			le(b, 1, 2);
			le(b, 8, 2);
			b.write("data".getBytes());
			le(b, n, 4);
			for (int i = 0; i < n; i++) {
				b.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
			}
			return b.toByteArray();
		}
		return resource("www" + name);
	}

	private static void le(ByteArrayOutputStream b, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			b.write(v >> (8 * i));
		}
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = Servers.class.getResourceAsStream(name)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "html": return "text/html; charset=UTF-8";
		case "txt": return "text/plain; charset=UTF-8";
		case "png": return "image/png";
		case "wav": return "audio/x-wav";
		case "mid": return "audio/midi";
		case "3gp": return "video/3gpp";
		case "jar": return "application/java-archive";
		case "vcf": return "text/x-vcard";
		default: return "application/octet-stream";
		}
	}

	/** The query's parameters, URL-decoded or as sent (the phone sends WapPush's "to" unencoded). */
	private static Map<String, String> query(String raw, boolean decode) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					String v = pair.substring(eq + 1);
					m.put(pair.substring(0, eq), decode ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
				}
			}
		}
		return m;
	}
}
