/*
 * Carries HTTP requests over one L2CAP link held in static fields and shared by every instance.
 * connect opens the link only when isConnected finds none. The first of openInputStream,
 * getResponseCode, getResponseMessage or a header getter runs send, which writes the whole request
 * and parses the status line and headers. The static owner, guarded by LOCK, lets one instance use
 * the link at a time: others wait in send until release, which runs at the end of the response
 * stream, on close or after a failed send. Method, properties and body must be set before that
 * first send, since later calls only read the cached response.
 */
package gr.pririria.comm.bt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;

/**
 * An HTTP connection carried to the Pririria Hotspot over one L2CAP link, which
 * every request reuses until disconnect. A request is sent as an HTTP/1.1 message
 * with the absolute URL; the hotspot answers with status line, headers and body,
 * the body ending with the final segment. One request uses the link at a time.
 */
public final class L2CapHttpConnection implements BtHttpConnection {

	/**
	 * Guards link and owner, and is the monitor that send waits on and release notifies.
	 */
	private static final Object LOCK = new Object();
	private static L2CAPConnection link;
	/**
	 * Written without LOCK: true after a failed open or request, false again once a response
	 * header is parsed.
	 */
	private static boolean lost = false;
	//the connection whose request is using the link
	private static L2CapHttpConnection owner;

	private String url;
	private String method = "GET";
	private Hashtable properties = new Hashtable();
	/**
	 * Stays null until openOutputStream; only then does send add Content-Length and the bytes, so
	 * an opened but empty body still sends "Content-Length: 0".
	 */
	private ByteArrayOutputStream body;
	/**
	 * Set only once the whole response header is parsed, so non-null means send has finished.
	 */
	private L2CapInputStream in;
	private int code;
	private String message;
	//String[]{key, value} in the order received
	private Vector headers = new Vector();

	/**
	 * Opens the link to the hotspot at proxyUrl, unless it is already open. A secure
	 * (https) request goes the same way: the hotspot fetches the absolute URL.
	 */
	public void connect(String url, String proxyUrl, boolean secure) throws IOException {
		this.url = url;
		synchronized (LOCK) {
			// isConnected also clears a link whose ready() throws, so a dead link is reopened here
			// instead of reused.
			if (!isConnected()) {
				try {
					link = (L2CAPConnection) Connector.open(proxyUrl, Connector.READ_WRITE);
				} catch (IOException ex) {
					lost = true;
					throw ex;
				}
			}
		}
	}

	/**
	 * Drops the link.
	 */
	public void disconnect() throws IOException {
		synchronized (LOCK) {
			// The field is cleared before close, so the link is gone even if close throws.
			L2CAPConnection c = link;
			link = null;
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Whether a link to the hotspot is up.
	 */
	public static boolean isConnected() {
		synchronized (LOCK) {
			if (link != null) {
				try {
					// throws once the link is closed
					link.ready();
				} catch (IOException ex) {
					link = null;
				}
			}
			return link != null;
		}
	}

	/**
	 * Whether the last link failed, opening it or during a request.
	 */
	public static boolean isConnectionLost() {
		return lost;
	}

	/**
	 * Sends the request, once, and reads the status line and headers.
	 */
	private void send() throws IOException {
		// Later calls return here and read the cached code, message and headers.
		if (in != null) {
			return;
		}
		L2CAPConnection con;
		synchronized (LOCK) {
			// A loop rather than one wait, because notifyAll wakes every waiter and only one can
			// take owner; an interrupt leaves owner untouched.
			while (owner != null) {
				try {
					LOCK.wait();
				} catch (InterruptedException ex) {
					throw new InterruptedIOException();
				}
			}
			// Checked after waiting, since disconnect or a failed request may have dropped the
			// link meanwhile.
			if (link == null) {
				throw new IOException("Not connected to the Hotspot.");
			}
			owner = this;
			con = link;
		}
		String line = null;
		try {
			Object monitor = new Object();
			OutputStream out = new L2CapOutputStream(con, monitor);
			StringBuffer request = new StringBuffer(method).append(' ').append(upTo(url, "#"))
					.append(" HTTP/1.1\r\nHost: ").append(getHost()).append("\r\n");
			// Properties come out in the Hashtable's enumeration order, not the order they were
			// set.
			for (Enumeration e = properties.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				request.append(key).append(": ").append(properties.get(key)).append("\r\n");
			}
			byte[] data = (body == null) ? null : body.toByteArray();
			if (data != null) {
				request.append("Content-Length: ").append(data.length).append("\r\n");
			}
			out.write(request.append("\r\n").toString().getBytes("UTF-8"));
			if (data != null) {
				out.write(data);
			}
			//sends the final segment; the link stays open
			out.close();

			L2CapInputStream input = new L2CapInputStream(con, monitor);
			line = readLine(input);
			try {
				// e.g. "HTTP/1.1 200 OK"
				String status = line.substring(line.indexOf(' ') + 1);
				// "HTTP/1.1 404 Not Found" gives status "404 Not Found", sp 3, code 404 and
				// message "Not Found"; "HTTP/1.1 200" has no second space, so code 200 and an
				// empty message.
				int sp = status.indexOf(' ');
				code = Integer.parseInt((sp < 0) ? status : status.substring(0, sp));
				message = (sp < 0) ? "" : status.substring(sp + 1);
				// Header lines run until the first empty line; a line without a colon makes
				// substring throw, and that, like a non-numeric code, becomes the IOException
				// below.
				while ((line = readLine(input)).length() > 0) {
					int c = line.indexOf(':');
					// Names and values are trimmed and kept in arrival order, repeats included.
					headers.addElement(new String[] { line.substring(0, c).trim(), line.substring(c + 1).trim() });
				}
			} catch (RuntimeException ex) {
				throw new IOException("Failed to parse response header: " + line);
			}
			in = input;
			lost = false;
		} catch (IOException ex) {
			lost = true;
			synchronized (LOCK) {
				// Clears the shared field only if it still holds this exchange's link, so a link
				// opened since is kept.
				if (link == con) {
					link = null;
				}
			}
			// Waiting requests wake, then find link null and fail unless connect has opened a new
			// one.
			release();
			con.close();
			throw ex;
		}
	}

	/**
	 * Reads up to each '\n', drops every '\r' and turns each byte into one char; the stream ending
	 * before '\n' is an error.
	 */
	private static String readLine(InputStream input) throws IOException {
		StringBuffer line = new StringBuffer();
		int b;
		while ((b = input.read()) != '\n') {
			if (b == -1) {
				throw new IOException("Hotspot closed the response.");
			}
			if (b != '\r') {
				line.append((char) b);
			}
		}
		return line.toString();
	}

	/**
	 * Lets the next request use the link.
	 */
	private void release() {
		synchronized (LOCK) {
			// Only the owning instance clears owner, so closing a connection that never sent does
			// not free another request's turn.
			if (owner == this) {
				owner = null;
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * -1 marks the end of the response, so the link is freed for the next request without waiting
	 * for close.
	 */
	private int end(int read) {
		if (read == -1) {
			release();
		}
		return read;
	}

	public InputStream openInputStream() throws IOException {
		send();
		return new InputStream() {
			public int read() throws IOException {
				return end(in.read());
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return end(in.read(b, off, len));
			}

			public int available() throws IOException {
				return in.available();
			}

			public void close() throws IOException {
				L2CapHttpConnection.this.close();
			}
		};
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	/**
	 * Bytes are buffered in memory until send; repeated calls return the same buffer, so writes
	 * add up.
	 */
	public OutputStream openOutputStream() throws IOException {
		if (body == null) {
			body = new ByteArrayOutputStream();
		}
		return body;
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Closes the response. The link stays open when the response was read to its
	 * final segment.
	 */
	public void close() throws IOException {
		try {
			if (in != null) {
				in.close();
			}
		} finally {
			// In finally so waiting requests wake even when closing the stream throws.
			release();
		}
	}

	public String getURL() {
		return url;
	}

	public String getProtocol() {
		return url.substring(0, url.indexOf(':'));
	}

	private String authority() {
		return upTo(url.substring(url.indexOf("://") + 3), "/?#");
	}

	private static String upTo(String s, String stops) {
		for (int i = 0; i < s.length(); i++) {
			if (stops.indexOf(s.charAt(i)) >= 0) {
				return s.substring(0, i);
			}
		}
		return s;
	}

	public String getHost() {
		return upTo(authority(), ":");
	}

	public int getPort() {
		String a = authority();
		int c = a.indexOf(':');
		if (c >= 0) {
			return Integer.parseInt(a.substring(c + 1));
		}
		return url.startsWith("https") ? 443 : 80;
	}

	public String getFile() {
		String file = upTo(url.substring(url.indexOf("://") + 3 + authority().length()), "?#");
		return (file.length() == 0) ? null : file;
	}

	public String getQuery() {
		String s = upTo(url, "#");
		int q = s.indexOf('?');
		return (q < 0) ? null : s.substring(q + 1);
	}

	public String getRef() {
		int r = url.indexOf('#');
		return (r < 0) ? null : url.substring(r + 1);
	}

	public String getRequestMethod() {
		return method;
	}

	public void setRequestMethod(String method) throws IOException {
		this.method = method;
	}

	public String getRequestProperty(String key) {
		return (String) properties.get(key);
	}

	public void setRequestProperty(String key, String value) throws IOException {
		properties.put(key, value);
	}

	public int getResponseCode() throws IOException {
		send();
		return code;
	}

	public String getResponseMessage() throws IOException {
		send();
		return message;
	}

	public String getHeaderField(String name) throws IOException {
		send();
		// Names match case-insensitively and the first match wins.
		for (int i = 0; i < headers.size(); i++) {
			String[] h = (String[]) headers.elementAt(i);
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return null;
	}

	public String getHeaderField(int n) throws IOException {
		send();
		return (n < headers.size()) ? ((String[]) headers.elementAt(n))[1] : null;
	}

	public String getHeaderFieldKey(int n) throws IOException {
		send();
		return (n < headers.size()) ? ((String[]) headers.elementAt(n))[0] : null;
	}

	public int getHeaderFieldInt(String name, int def) throws IOException {
		try {
			// A missing header reaches parseInt as null, which throws NumberFormatException, so
			// def is returned.
			return Integer.parseInt(getHeaderField(name));
		} catch (RuntimeException ex) {
			return def;
		}
	}

	/**
	 * Reads an RFC 1123 date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
	 */
	public long getHeaderFieldDate(String name, long def) throws IOException {
		String v = getHeaderField(name);
		try {
			// Reads fixed positions: for "Sun, 06 Nov 1994 08:49:37 GMT", [5,7) is "06", "Nov"
			// sits at 30 in the month string so 30 / 3 = 10, Calendar's zero-based November, then
			// year, hour, minute and second follow; a missing header or a shorter string throws
			// and yields def.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(v.substring(5, 7)));
			c.set(Calendar.MONTH, "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(v.substring(8, 11)) / 3);
			c.set(Calendar.YEAR, Integer.parseInt(v.substring(12, 16)));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(v.substring(17, 19)));
			c.set(Calendar.MINUTE, Integer.parseInt(v.substring(20, 22)));
			c.set(Calendar.SECOND, Integer.parseInt(v.substring(23, 25)));
			// getInstance starts from the current time, so without this its milliseconds would
			// remain.
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime().getTime();
		} catch (RuntimeException ex) {
			return def;
		}
	}

	public long getExpiration() throws IOException {
		return getHeaderFieldDate("expires", 0);
	}

	public long getDate() throws IOException {
		return getHeaderFieldDate("date", 0);
	}

	public long getLastModified() throws IOException {
		return getHeaderFieldDate("last-modified", 0);
	}

	/**
	 * Turns an IOException from send into null, since getType, getEncoding and getLength declare
	 * no exception.
	 */
	private String field(String name) {
		try {
			return getHeaderField(name);
		} catch (IOException ex) {
			return null;
		}
	}

	public String getType() {
		return field("content-type");
	}

	public String getEncoding() {
		return field("content-encoding");
	}

	public long getLength() {
		String length = field("content-length");
		return (length == null) ? -1 : Long.parseLong(length);
	}
}
