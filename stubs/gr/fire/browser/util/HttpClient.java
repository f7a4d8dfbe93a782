/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the HTTP client. http(s) through the connector's openConnection (an HttpConnection),
 * file:// and rms:// through the connector's d(url); default headers, per-request headers,
 * POST body, cookies, redirects followed.
 */
package gr.fire.browser.util;

import gr.fire.util.FireConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

public class HttpClient extends f
{
	/** Default headers, name and value; slot [0] is the User-Agent. */
	private String[][] headers = { { "User-Agent", "MIDP-2.0" },
			{ "Accept", "text/html, application/xhtml+xml, text/plain, */*" } };

	/** host -> (cookie name -> value) */
	private Hashtable cookies = new Hashtable();

	public HttpClient(FireConnector connector)
	{
		super(connector);
	}

	public Response sendRequest(String url, String method, Hashtable requestHeaders, byte[] body, boolean page)
			throws Exception
	{
		if (page)
		{
			current = url;
		}
		Response r = new Response(url, this);
		if (!url.startsWith("http"))
		{
			InputStream in = connector.d(url);
			byte[] data = gr.fire.util.g.readAll(in);
			in.close();
			r.in = new ByteArrayInputStream(data);
			r.code = 200;
			r.type = a.typeOf(url);
			r.headers.put("content-type", r.type);
			r.headers.put("content-length", "" + data.length);
			return r;
		}
		boolean post = body != null || "POST".equalsIgnoreCase(method);
		for (int redirects = 0;; redirects++)
		{
			HttpConnection c = (HttpConnection) connector.openConnection(url, Connector.READ_WRITE, true);
			if (c == null)
			{
				return null;
			}
			r.connection = c;
			open.addElement(r);
			try
			{
				c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
				for (int i = 0; i < headers.length; i++)
				{
					c.setRequestProperty(headers[i][0], headers[i][1]);
				}
				if (requestHeaders != null)
				{
					Enumeration keys = requestHeaders.keys();
					while (keys.hasMoreElements())
					{
						String key = (String) keys.nextElement();
						c.setRequestProperty(key, requestHeaders.get(key).toString());
					}
				}
				String cookie = cookieHeader(host(url));
				if (cookie != null)
				{
					c.setRequestProperty("Cookie", cookie);
				}
				if (post)
				{
					byte[] data = body != null ? body : new byte[0];
					c.setRequestProperty("Content-Length", "" + data.length);
					OutputStream out = c.openOutputStream();
					out.write(data);
					out.close();
				}
				r.code = c.getResponseCode();
				String key;
				for (int i = 0; (key = c.getHeaderFieldKey(i)) != null; i++)
				{
					String value = c.getHeaderField(i);
					if (key.equalsIgnoreCase("Set-Cookie"))
					{
						setCookie(host(url), value);
					}
					r.headers.put(key.toLowerCase(), value);
				}
			}
			catch (IOException e)
			{
				r.i();
				if (r.l())
				{
					throw new InterruptedIOException("Request cancelled: " + url);
				}
				throw e;
			}
			String location = r.a("Location");
			if (r.code >= 300 && r.code < 400 && location != null && redirects < 5)
			{
				r.i();
				url = a(url, location);
				if (r.code != 307)
				{
					post = false;
					body = null;
				}
				r = new Response(r.url, this);
				continue;
			}
			r.finalUrl = url;
			if (page)
			{
				current = url;
			}
			String type = r.a("Content-Type");
			r.type = type == null ? null
					: (type.indexOf(';') < 0 ? type : type.substring(0, type.indexOf(';'))).trim().toLowerCase();
			return r;
		}
	}

	private static String host(String url)
	{
		int s = url.indexOf("://") + 3;
		int e = s;
		while (e < url.length() && "/?#".indexOf(url.charAt(e)) < 0)
		{
			e++;
		}
		return url.substring(s, e).toLowerCase();
	}

	private synchronized void setCookie(String host, String header)
	{
		String pair = header.indexOf(';') < 0 ? header : header.substring(0, header.indexOf(';'));
		int eq = pair.indexOf('=');
		if (eq <= 0)
		{
			return;
		}
		Hashtable jar = (Hashtable) cookies.get(host);
		if (jar == null)
		{
			cookies.put(host, jar = new Hashtable());
		}
		jar.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
	}

	private synchronized String cookieHeader(String host)
	{
		Hashtable jar = (Hashtable) cookies.get(host);
		if (jar == null || jar.isEmpty())
		{
			return null;
		}
		StringBuffer s = new StringBuffer();
		Enumeration names = jar.keys();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			s.append(s.length() > 0 ? "; " : "").append(name).append('=').append(jar.get(name));
		}
		return s.toString();
	}

	public String[][] getHeaders()
	{
		return headers;
	}

	public void setHeaders(String[][] headers)
	{
		this.headers = headers;
	}

	public String getCurrentUrl()
	{
		return d();
	}

	public FireConnector getConnector()
	{
		return g();
	}

	public void cancelRequests()
	{
		b();
	}

	/** Forgets the cookies. */
	public synchronized void reset()
	{
		cookies = new Hashtable();
	}

	/** Writes the cookies (host, name, value triples) to the record. */
	public synchronized void storeCookies(String record) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Enumeration hosts = cookies.keys();
		while (hosts.hasMoreElements())
		{
			String host = (String) hosts.nextElement();
			Hashtable jar = (Hashtable) cookies.get(host);
			Enumeration names = jar.keys();
			while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				out.writeUTF(host);
				out.writeUTF(name);
				out.writeUTF((String) jar.get(name));
			}
		}
		try
		{
			gr.fire.util.b.a(record, bytes.toByteArray());
		}
		catch (RecordStoreException e)
		{
			throw new IOException(e.toString());
		}
	}

	/** Reads the cookies stored by storeCookies (none when the record is missing). */
	public synchronized void loadCookies(String record) throws IOException
	{
		InputStream stored = gr.fire.util.b.e(record);
		if (stored == null)
		{
			return;
		}
		DataInputStream in = new DataInputStream(stored);
		while (in.available() > 0)
		{
			String host = in.readUTF();
			String name = in.readUTF();
			setCookie(host, name + "=" + in.readUTF());
		}
	}
}
