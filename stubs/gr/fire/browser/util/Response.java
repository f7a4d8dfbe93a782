/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the response under its full names (twin of gr.fire.browser.util.a).
 */
package gr.fire.browser.util;

import java.io.IOException;
import java.io.InputStream;

public class Response extends a
{
	Response(String url, f client)
	{
		super(url, client);
	}

	public int getResponseCode() throws IOException
	{
		return f();
	}

	public InputStream getInputStream() throws IOException
	{
		return h();
	}

	public void close() throws IOException
	{
		i();
	}

	public String getUrl()
	{
		return b();
	}
}
