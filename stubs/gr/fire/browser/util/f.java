/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the HTTP client (one-letter face; the requests are made by HttpClient.sendRequest).
 */
package gr.fire.browser.util;

import gr.fire.util.FireConnector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class f
{
	protected FireConnector connector;

	/** URL of the last page request (a request made with the flag set). */
	String current;

	/** Responses not closed yet. */
	final Vector open = new Vector();

	protected f(FireConnector connector)
	{
		this.connector = connector;
	}

	/**
	 * Makes a request; page = true records url as the current URL (the browser sets it for the
	 * pages it loads). Null when the connector gives no connection.
	 */
	public a a(String url, String method, Hashtable headers, byte[] body, boolean page) throws Exception
	{
		return sendRequest(url, method, headers, body, page);
	}

	public abstract Response sendRequest(String url, String method, Hashtable headers, byte[] body, boolean page)
			throws Exception;

	public FireConnector g()
	{
		return connector;
	}

	/** The current URL. */
	public String d()
	{
		return current;
	}

	/** Cancels the open requests: closes their connections, so blocked reads fail. */
	public void b()
	{
		Vector all;
		synchronized (open)
		{
			all = (Vector) open.clone();
		}
		for (int i = 0; i < all.size(); i++)
		{
			a r = (a) all.elementAt(i);
			r.cancelled = true;
			try
			{
				r.i();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** Resolves url against base (absolute URLs and URLs with a scheme are returned as they are). */
	public static String a(String base, String url)
	{
		int colon = url.indexOf(':');
		if (base == null || (colon > 0 && url.substring(0, colon).indexOf('/') < 0
				&& url.substring(0, colon).indexOf('?') < 0 && url.substring(0, colon).indexOf('#') < 0))
		{
			return url;
		}
		int s = base.indexOf("://") + 3;
		boolean http = base.startsWith("http");
		int hostEnd = base.indexOf('/', s) < 0 ? base.length() : base.indexOf('/', s);
		int q = base.length();
		if (base.indexOf('#') >= 0)
		{
			q = base.indexOf('#');
		}
		if (url.startsWith("#"))
		{
			return base.substring(0, q) + url;
		}
		if (base.indexOf('?') >= 0 && base.indexOf('?') < q)
		{
			q = base.indexOf('?');
		}
		if (url.length() == 0 || url.startsWith("?"))
		{
			return base.substring(0, q) + url;
		}
		if (url.startsWith("//"))
		{
			return base.substring(0, s - 2) + url;
		}
		String root = http ? base.substring(0, hostEnd) + "/" : base.substring(0, s);
		String path;
		if (url.startsWith("/"))
		{
			path = url.substring(1);
		}
		else
		{
			int slash = base.lastIndexOf('/', q - 1);
			path = (slash >= root.length() ? base.substring(root.length(), slash + 1) : "") + url;
		}
		int i;
		while ((i = path.indexOf("./")) >= 0)
		{
			if (i > 0 && path.charAt(i - 1) == '.')
			{
				int prev = path.lastIndexOf('/', i - 3);
				path = (i < 3 ? "" : path.substring(0, prev + 1)) + path.substring(i + 2);
			}
			else if (i == 0 || path.charAt(i - 1) == '/')
			{
				path = path.substring(0, i) + path.substring(i + 2);
			}
			else
			{
				break;
			}
		}
		return root + path;
	}
}
