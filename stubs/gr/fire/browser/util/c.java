/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * an HTML form: its inputs, their values, and the submit through the browser.
 */
package gr.fire.browser.util;

import java.util.Hashtable;
import java.util.Vector;

public class c
{
	private final gr.fire.browser.b browser;
	private final String action;
	private final String method;
	private final Vector inputs = new Vector();

	public c(gr.fire.browser.b browser, String action, String method)
	{
		this.browser = browser;
		this.action = action;
		this.method = method;
	}

	public void a(gr.fire.ui.c input)
	{
		inputs.addElement(input);
	}

	/**
	 * The form's data as String[]{name, value}: every named input, the submit inputs only when it
	 * is the one pressed.
	 */
	public Vector b(gr.fire.ui.c submit)
	{
		Vector data = new Vector();
		for (int i = 0; i < inputs.size(); i++)
		{
			gr.fire.ui.c in = (gr.fire.ui.c) inputs.elementAt(i);
			if (in.getName() != null && (in.c() != 6 || in == submit))
			{
				data.addElement(new String[] { in.getName(), in.getValue() == null ? "" : in.getValue() });
			}
		}
		return data;
	}

	/** Submits the form through the browser: GET with the data as query, or POST url-encoded. */
	public void c(gr.fire.ui.c submit)
	{
		Vector data = b(submit);
		StringBuffer query = new StringBuffer();
		for (int i = 0; i < data.size(); i++)
		{
			String[] pair = (String[]) data.elementAt(i);
			query.append(i > 0 ? "&" : "").append(gr.fire.util.g.b(pair[0])).append('=')
					.append(gr.fire.util.g.b(pair[1]));
		}
		if ("POST".equalsIgnoreCase(method))
		{
			Hashtable headers = new Hashtable();
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			browser.loadPage(action, "POST", headers, query.toString().getBytes());
		}
		else
		{
			browser.loadPage(action + (action.indexOf('?') < 0 ? "?" : "&") + query, "GET", null, null);
		}
	}
}
