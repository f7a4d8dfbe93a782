/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * a command carrying a URL (links, menu items) and, for a form's submit, the form.
 */
package gr.fire.browser.util;

import javax.microedition.lcdui.Command;

public class b extends Command
{
	private String url;
	private c form;

	public b(String label)
	{
		super(label, Command.SCREEN, 1);
	}

	public b(String label, int type, int priority)
	{
		super(label, type, priority);
	}

	public b(String label, int type, int priority, String url)
	{
		super(label, type, priority);
		this.url = url;
	}

	public String a()
	{
		return url;
	}

	public void a(String url)
	{
		this.url = url;
	}

	/** The form this (submit) command belongs to, null for others. */
	public c b()
	{
		return form;
	}

	public void a(c form)
	{
		this.form = form;
	}
}
