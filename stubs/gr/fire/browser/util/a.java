/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the response of a request: code, headers, content type, URL, body stream.
 */
package gr.fire.browser.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public class a
{
	/** File extension (lower case) to MIME type. */
	public static Hashtable a_2 = new Hashtable();

	static
	{
		String[] table = { "html", "text/html", "htm", "text/html", "txt", "text/plain",
				"png", "image/png", "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg",
				"wav", "audio/x-wav", "mid", "audio/midi", "midi", "audio/midi", "mp3", "audio/mpeg",
				"amr", "audio/amr", "3gp", "video/3gpp", "mp4", "video/mp4",
				"jar", "application/java-archive", "jad", "text/vnd.sun.j2me.app-descriptor" };
		for (int i = 0; i < table.length; i += 2)
		{
			a_2.put(table[i], table[i + 1]);
		}
	}

	String url;
	String finalUrl;
	int code;
	String type;
	Hashtable headers = new Hashtable();
	InputStream in;
	Connection connection;
	volatile boolean cancelled;
	f client;

	a(String url, f client)
	{
		this.url = url;
		this.finalUrl = url;
		this.client = client;
	}

	/** The MIME type for the URL's file extension, "application/octet-stream" when unknown. */
	static String typeOf(String url)
	{
		int end = url.indexOf('?') < 0 ? url.length() : url.indexOf('?');
		int dot = url.lastIndexOf('.', end);
		String t = dot > url.lastIndexOf('/', end) ? (String) a_2.get(url.substring(dot + 1, end).toLowerCase()) : null;
		return t != null ? t : "application/octet-stream";
	}

	/** A response header (name in any case), null when absent. */
	public String a(String name) throws IOException
	{
		return (String) headers.get(name.toLowerCase());
	}

	/** The requested URL. */
	public String b()
	{
		return url;
	}

	/** The final URL (after redirects). */
	public String c() throws IOException
	{
		return finalUrl;
	}

	public int f() throws IOException
	{
		return code;
	}

	/** The body; reads fail with InterruptedIOException once the request is cancelled. */
	public InputStream h() throws IOException
	{
		if (in == null && connection != null)
		{
			in = ((HttpConnection) connection).openInputStream();
		}
		final InputStream body = in;
		return new InputStream()
		{
			public int read() throws IOException
			{
				if (l())
				{
					throw new InterruptedIOException("Request cancelled");
				}
				try
				{
					return body.read();
				}
				catch (IOException e)
				{
					throw l() ? new InterruptedIOException("Request cancelled") : e;
				}
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				if (l())
				{
					throw new InterruptedIOException("Request cancelled");
				}
				try
				{
					return body.read(b, off, len);
				}
				catch (IOException e)
				{
					throw l() ? new InterruptedIOException("Request cancelled") : e;
				}
			}

			public int available() throws IOException
			{
				return body.available();
			}

			public void close() throws IOException
			{
				body.close();
			}
		};
	}

	/** Closes the body and the connection. */
	public void i() throws IOException
	{
		client.open.removeElement(this);
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.close();
			}
		}
	}

	/** The content type without parameters, lower case. */
	public String j()
	{
		return type;
	}

	/** True when the request was cancelled. */
	public boolean l()
	{
		return cancelled;
	}
}
