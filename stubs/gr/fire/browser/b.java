/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the browser. Loads a page on its own thread, reporting status to itself
 * (a(url, message, phase, percent): 16 connecting, 32 loading, 48 rendering, 112 done), then
 * hands the page to a(url, page) or the failure to a(url, error). Responses go to the handler
 * registered for their content type, else HTML/text is rendered by the built-in renderer.
 */
package gr.fire.browser;

import gr.fire.browser.util.f;
import gr.fire.browser.util.g;
import gr.fire.core.o;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class b implements o
{
	private final f client;

	/** Listener of the commands of rendered links and submits. */
	o listener = this;

	private final Hashtable handlers = new Hashtable();
	private volatile Thread worker;
	private String loading;

	public b(f client)
	{
		this.client = client;
	}

	/** Sets the listener of the links and submits of rendered pages. */
	public void a(o listener)
	{
		this.listener = listener;
	}

	/** Registers the handler for a content type. */
	public void a(String type, a handler)
	{
		handlers.put(type, handler);
	}

	public f d()
	{
		return client;
	}

	public f getRequester()
	{
		return d();
	}

	/** Whether load status is shown. */
	public boolean e()
	{
		return true;
	}

	public void loadPage(String url, String method, Hashtable headers, byte[] body)
	{
		b(url, method, headers, body);
	}

	/** Loads url on a new thread; a load still running is superseded (its outcome is dropped). */
	public void b(final String url, final String method, final Hashtable headers, final byte[] body)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				load(url, method, headers, body);
			}
		};
		synchronized (this)
		{
			worker = t;
			loading = url;
		}
		t.start();
	}

	private void load(String url, String method, Hashtable headers, byte[] body)
	{
		g page = null;
		Throwable error = null;
		try
		{
			status(url, gr.fire.util.f.a("Connecting"), (byte) 16, 0);
			page = a(url, method, headers, body);
			if (page != null && page.k())
			{
				error = new InterruptedIOException("Cancelled");
			}
		}
		catch (Throwable t)
		{
			error = t;
		}
		synchronized (this)
		{
			if (worker != Thread.currentThread())
			{
				return;
			}
			worker = null;
		}
		if (error != null)
		{
			a(url, error);
		}
		else
		{
			a(url, page);
		}
		a(url, "", (byte) 112, 100);
	}

	private void status(String url, String message, byte phase, int percent)
	{
		if (worker == Thread.currentThread())
		{
			a(url, message, phase, percent);
		}
	}

	/** Stops the current load and cancels the client's requests. */
	public void f()
	{
		Thread stopped;
		String url;
		synchronized (this)
		{
			stopped = worker;
			url = loading;
			worker = null;
		}
		client.b();
		if (stopped != null)
		{
			a(url, new InterruptedIOException("Stopped"));
			a(url, "", (byte) 112, 0);
		}
	}

	public void stopLoading()
	{
		f();
	}

	public void cancelRequest()
	{
		f();
	}

	public void shutdown()
	{
		f();
	}

	/** Requests url and makes its page (through the type's handler or the renderer). */
	public g a(String url, String method, Hashtable headers, byte[] body) throws Exception
	{
		gr.fire.browser.util.a r = client.a(url, method, headers, body, true);
		if (r == null)
		{
			throw new IOException("No connection for " + url);
		}
		try
		{
			String type = r.j();
			a handler = type == null ? null : (a) handlers.get(type);
			if (handler != null)
			{
				return handler.a(r, this);
			}
			boolean html = type == null || type.indexOf("html") >= 0;
			if (r.f() >= 400 || !(html || type.equals("text/plain")))
			{
				g error = new g(url);
				error.c(r.f() >= 400 ? gr.fire.util.f.a("Cannot load page. ") + r.f()
						: gr.fire.util.f.a("Cannot handle response") + ": " + type);
				error.a((byte) 3);
				return error;
			}
			String length = r.a("Content-Length");
			int total = length == null ? -1 : Integer.parseInt(length.trim());
			InputStream in = r.h();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] chunk = new byte[2048];
			int n;
			while ((n = in.read(chunk)) > 0)
			{
				data.write(chunk, 0, n);
				status(url, gr.fire.util.f.a("Loading"), (byte) 32, total > 0 ? data.size() * 100 / total : -1);
			}
			status(url, gr.fire.util.f.a("Rendering"), (byte) 48, 0);
			String contentType = r.a("Content-Type");
			int cs = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
			String charset = cs < 0 ? "UTF-8" : contentType.substring(cs + 8).replace('"', ' ').trim();
			String text;
			try
			{
				text = new String(data.toByteArray(), charset);
			}
			catch (UnsupportedEncodingException e)
			{
				text = new String(data.toByteArray(), "UTF-8");
			}
			return new c(this, r.c()).render(text, html);
		}
		finally
		{
			r.i();
		}
	}

	/** Loads an image, null when it cannot be had. */
	public Image a(String url) throws InterruptedIOException
	{
		gr.fire.browser.util.a r = null;
		try
		{
			r = client.a(url, "GET", null, null, false);
			if (r != null && r.f() == 200)
			{
				return Image.createImage(r.h());
			}
		}
		catch (InterruptedIOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			gr.fire.util.a.b("Failed to load image " + url, e);
		}
		finally
		{
			try
			{
				if (r != null)
				{
					r.i();
				}
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}

	/** A page was loaded (subclasses show it). */
	public void a(String url, g page)
	{
		gr.fire.util.a.a("Loaded " + url);
	}

	/** A load failed (subclasses report it). */
	public void a(String url, Throwable error)
	{
		gr.fire.util.a.a("Failed to load " + url, error);
	}

	/** Load status (subclasses show it). */
	public void a(String url, String message, byte phase, int percent)
	{
	}

	/** Default listener: a command with a URL loads it. */
	public void a(Command command, gr.fire.core.b component)
	{
		if (command instanceof gr.fire.browser.util.b && ((gr.fire.browser.util.b) command).a() != null)
		{
			b(((gr.fire.browser.util.b) command).a(), "GET", null, null);
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
	}
}
