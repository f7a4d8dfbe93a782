// Stand-in for the Pririria Bluetooth hotspot: a device on the BlueCove emulator (bluecove-emu, in-process) with
// class 0x810108 serving L2CAP "btl2cap://ADDR:4097" (JSR-82 reads the PSM as hex: 0x4097), MTU 672. It reads a
// request's segments (3-byte header: byte 0 nonzero on the final segment, bytes 1-2 the big-endian payload length),
// fetches the HTTP request through the servers stand-in and writes the response back in segments, the last one
// final, keeping the link for the next request. phone(boolean) gives the phone (every other thread) its own emulated
// device, or none at all to simulate Bluetooth powered off.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class Hotspot {

	/** The hotspot's Bluetooth address (its class is set for it in bluecove.emulator.properties). */
	public static final String ADDRESS = "0B1000000100";
	/** Request lines of the requests carried over the hotspot, in order. */
	public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

	private static volatile L2CAPConnectionNotifier notifier;
	private static volatile L2CAPConnection link;
	private static Thread thread;

	private Hotspot() {
	}

	private static void emulator() {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", "0"); // in-process emulator server
		System.setProperty("bluecove.emulator.properties", "standin/bluecove.emulator.properties");
	}

	/**
	 * Sets up the phone's Bluetooth for every thread that has no stack of its own: its own emulated device when
	 * on, none when off (LocalDevice.getLocalDevice() then throws BluetoothStateException).
	 */
	public static synchronized void phone(boolean on) throws BluetoothStateException {
		emulator();
		if (on) {
			EmulatorTestsHelper.useThreadLocalEmulator();
			BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		} else {
			BlueCoveImpl.useThreadLocalBluetoothStack();
			BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
			BlueCoveImpl.releaseThreadBluetoothStack();
		}
	}

	/** Starts the hotspot device; requests go to the servers stand-in at 127.0.0.1:serverPort. */
	public static synchronized void start(int serverPort) throws Exception {
		emulator();
		CountDownLatch ready = new CountDownLatch(1);
		Exception[] failure = new Exception[1];
		thread = new Thread(() -> {
			try {
				EmulatorTestsHelper.useThreadLocalEmulator(null, ADDRESS);
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				notifier = (L2CAPConnectionNotifier) MicroeditionConnector.open("btl2cap://localhost:"
						+ "5052495249524941484f5453504f5401;name=PriririaHotspot;bluecovepsm=4097;ReceiveMTU=672;TransmitMTU=672");
			} catch (Exception e) {
				failure[0] = e;
			}
			ready.countDown();
			try {
				while (notifier != null) {
					link = notifier.acceptAndOpen();
					serve(link, serverPort);
				}
			} catch (IOException e) {
				// notifier closed by stop()
			} finally {
				BlueCoveImpl.shutdownThreadBluetoothStack();
			}
		}, "standin-hotspot");
		thread.setDaemon(true);
		thread.start();
		ready.await();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	public static synchronized void stop() throws Exception {
		L2CAPConnectionNotifier n = notifier;
		notifier = null;
		if (n != null) {
			n.close();
		}
		if (link != null) {
			try {
				link.close();
			} catch (RuntimeException e) {
				// the hotspot's stack went down with its notifier first
			}
		}
		if (thread != null) {
			thread.join(5000);
			thread = null;
		}
	}

	/** Serves one link until the phone drops it. */
	private static void serve(L2CAPConnection conn, int serverPort) {
		try {
			byte[] packet = new byte[conn.getReceiveMTU()];
			while (true) {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				boolean done = false;
				while (!done) {
					int n = conn.receive(packet);
					int len = n < 3 ? 0 : Math.min(((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF), n - 3);
					request.write(packet, 3, len);
					done = request.size() > 0 && (packet[0] != 0 || complete(request.toByteArray()));
				}
				byte[] response = forward(request.toByteArray(), serverPort);
				int max = conn.getTransmitMTU() - 3;
				int off = 0;
				do {
					int len = Math.min(max, response.length - off);
					byte[] seg = new byte[len + 3];
					seg[0] = (byte) (off + len == response.length ? 0xFF : 0);
					seg[1] = (byte) (len >> 8);
					seg[2] = (byte) len;
					System.arraycopy(response, off, seg, 3, len);
					conn.send(seg);
					off += len;
				} while (off < response.length);
			}
		} catch (IOException e) {
			// the phone closed the link
		} finally {
			try {
				conn.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Whether the bytes hold a whole HTTP request: the headers and Content-Length bytes of body. */
	private static boolean complete(byte[] data) {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n\r\n");
		if (end < 0) {
			return false;
		}
		int length = 0;
		for (String line : text.substring(0, end).split("\r\n")) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		return data.length >= end + 4 + length;
	}

	/** "content-length" as "Content-Length". */
	private static String canonical(String name) {
		StringBuilder b = new StringBuilder(name.toLowerCase());
		for (int i = 0; i < b.length(); i++) {
			if (i == 0 || b.charAt(i - 1) == '-') {
				b.setCharAt(i, Character.toUpperCase(b.charAt(i)));
			}
		}
		return b.toString();
	}

	/** Sends the request to the servers stand-in and returns the whole HTTP response (status line, headers, body). */
	private static byte[] forward(byte[] data, int serverPort) throws IOException {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n\r\n");
		String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
		String[] first = lines[0].split(" ");
		REQUESTS.add(lines[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			String url = first[1];
			for (int i = 1; i < lines.length && url.startsWith("/"); i++) {
				if (lines[i].toLowerCase().startsWith("host:")) {
					url = "http://" + lines[i].substring(5).trim() + url;
				}
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url)
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", serverPort)));
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(first[0]);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				String name = colon > 0 ? lines[i].substring(0, colon).trim() : "";
				if (colon > 0 && !name.equalsIgnoreCase("host") && !name.equalsIgnoreCase("content-length")
						&& !name.equalsIgnoreCase("connection")) {
					c.addRequestProperty(name, lines[i].substring(colon + 1).trim());
				}
			}
			int bodyStart = end < 0 ? data.length : end + 4;
			if (bodyStart < data.length) {
				c.setDoOutput(true);
				try (OutputStream os = c.getOutputStream()) {
					os.write(data, bodyStart, data.length - bodyStart);
				}
			}
			int code = c.getResponseCode();
			StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + c.getResponseMessage() + "\r\n");
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				String name = h.getKey();
				if (name != null && !name.equalsIgnoreCase("transfer-encoding") && !name.equalsIgnoreCase("connection")) {
					for (String v : h.getValue()) {
						head.append(canonical(name)).append(": ").append(v).append("\r\n");
					}
				}
			}
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			InputStream body = code >= 400 ? c.getErrorStream() : c.getInputStream();
			if (body != null) {
				body.transferTo(out);
				body.close();
			}
		} catch (IOException e) {
			out.reset();
			String msg = "Hotspot could not reach " + first[first.length > 1 ? 1 : 0] + ": " + e;
			out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/plain\r\nContent-Length: " + msg.length()
					+ "\r\n\r\n" + msg).getBytes(StandardCharsets.ISO_8859_1));
		}
		return out.toByteArray();
	}
}
