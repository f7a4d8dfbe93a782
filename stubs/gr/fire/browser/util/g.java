/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * a loaded page: URL, title, body, or an error message with its type.
 */
package gr.fire.browser.util;

public class g
{
	private final String url;
	private String title;
	private gr.fire.core.d body;
	private String message;
	private byte type;
	private boolean cancelled;

	public g(String url)
	{
		this.url = url;
	}

	/** Marks the load as cancelled (nothing to show). */
	public void a(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	public boolean k()
	{
		return cancelled;
	}

	/** The type of the error message (shown as the dialog type). */
	public void a(byte type)
	{
		this.type = type;
	}

	public void a(gr.fire.core.d body)
	{
		this.body = body;
	}

	public void b(String title)
	{
		this.title = title;
	}

	public String c()
	{
		return title;
	}

	/** Sets the error message. */
	public void c(String message)
	{
		this.message = message;
	}

	public String d()
	{
		return url;
	}

	public gr.fire.core.d e()
	{
		return body;
	}

	public String i()
	{
		return message;
	}

	public byte j()
	{
		return type;
	}
}
