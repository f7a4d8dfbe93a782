/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the minimal page renderer: title, text, links, images and forms (text, hidden and submit
 * inputs, textareas), laid out one below the other in a vertical box.
 */
package gr.fire.browser;

import gr.fire.browser.util.f;
import gr.fire.browser.util.g;
import gr.fire.core.d;
import gr.fire.core.k;

import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class c
{
	private static final String[] ENTITIES = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " " };

	private static final String BLOCKS = " p br div h1 h2 h3 h4 h5 h6 li tr td th hr table ul ol dl dt dd center pre blockquote ";

	private final b browser;
	private final String url;
	private final g page;
	private final d body = new d(new gr.fire.core.f(2));
	private final int width = k.b().getWidth() - 8;
	private final Font font = k.c().a("font");
	private final StringBuffer text = new StringBuffer();
	private gr.fire.browser.util.b link;
	private gr.fire.browser.util.c form;
	private String action;

	c(b browser, String url)
	{
		this.browser = browser;
		this.url = url;
		this.page = new g(url);
		page.a(body);
	}

	g render(String source, boolean html) throws InterruptedIOException
	{
		if (!html)
		{
			Vector lines = gr.fire.util.g.a(source, "\n");
			for (int i = 0; i < lines.size(); i++)
			{
				text.append((String) lines.elementAt(i));
				flush();
			}
			return page;
		}
		String lower = source.toLowerCase();
		StringBuffer title = null;
		StringBuffer area = null;
		String areaName = null;
		int pos = 0;
		while (pos < source.length())
		{
			int lt = source.indexOf('<', pos);
			lt = lt < 0 ? source.length() : lt;
			(title != null ? title : area != null ? area : text).append(decode(source.substring(pos, lt)));
			if (lower.startsWith("<!--", lt))
			{
				int end = source.indexOf("-->", lt);
				pos = end < 0 ? source.length() : end + 3;
				continue;
			}
			int gt = source.indexOf('>', lt);
			gt = gt < 0 ? source.length() : gt;
			if (lt >= gt)
			{
				break;
			}
			String tag = source.substring(lt + 1, gt);
			pos = gt + 1;
			boolean close = tag.startsWith("/");
			int e = close ? 1 : 0;
			while (e < tag.length() && tag.charAt(e) > ' ' && tag.charAt(e) != '/')
			{
				e++;
			}
			String name = tag.substring(close ? 1 : 0, e).toLowerCase();
			Hashtable at = attributes(tag.substring(e));
			if (!close && (name.equals("script") || name.equals("style")))
			{
				int end = lower.indexOf("</" + name, pos);
				pos = end < 0 ? source.length() : end;
			}
			else if (name.equals("title"))
			{
				if (!close)
				{
					title = new StringBuffer();
				}
				else if (title != null)
				{
					page.b(title.toString().trim());
					title = null;
				}
			}
			else if (name.equals("textarea"))
			{
				flush();
				if (!close)
				{
					area = new StringBuffer();
					areaName = (String) at.get("name");
				}
				else if (area != null)
				{
					input("text", areaName, area.toString().trim());
					area = null;
				}
			}
			else if (name.equals("a"))
			{
				flush();
				String href = (String) at.get("href");
				link = close || href == null ? null
						: new gr.fire.browser.util.b(href, Command.OK, 1, f.a(url, href));
			}
			else if (name.equals("img") && at.get("src") != null)
			{
				image(f.a(url, (String) at.get("src")), (String) at.get("alt"));
			}
			else if (name.equals("form"))
			{
				flush();
				String method = (String) at.get("method");
				action = f.a(url, at.get("action") == null ? "" : (String) at.get("action"));
				form = close ? null : new gr.fire.browser.util.c(browser, action, method == null ? "GET" : method);
			}
			else if (name.equals("input"))
			{
				flush();
				String type = (String) at.get("type");
				input(type == null ? "text" : type.toLowerCase(), (String) at.get("name"), (String) at.get("value"));
			}
			else if (BLOCKS.indexOf(" " + name + " ") >= 0)
			{
				flush();
			}
		}
		flush();
		return page;
	}

	/** Adds the pending text as one text block (a link when inside one). */
	private void flush()
	{
		String s = text.toString().trim();
		text.setLength(0);
		if (s.length() == 0)
		{
			return;
		}
		gr.fire.ui.b t = new gr.fire.ui.b(s, width, 4);
		if (link != null)
		{
			t.a(link);
			t.a(browser.listener);
			t.a(Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize()));
		}
		body.b(t);
	}

	private void image(String src, String alt) throws InterruptedIOException
	{
		Image image = browser.a(src);
		if (image == null)
		{
			text.append(alt == null ? "" : alt);
			return;
		}
		flush();
		gr.fire.ui.j j = new gr.fire.ui.j(image, alt);
		if (link != null)
		{
			j.a(link);
			j.a(browser.listener);
		}
		body.b(j);
	}

	private void input(String type, String name, String value)
	{
		boolean submit = type.equals("submit");
		if (!submit && !type.equals("text") && !type.equals("password") && !type.equals("hidden"))
		{
			return;
		}
		gr.fire.ui.c in = new gr.fire.ui.c((byte) (submit ? 6 : 1));
		in.setName(name);
		if (submit)
		{
			String label = value == null ? gr.fire.util.f.a("Submit") : value;
			in.c(label);
			in.h(font.stringWidth(label) + 12, font.getHeight() + 6);
			if (form != null)
			{
				gr.fire.browser.util.b command = new gr.fire.browser.util.b(label, Command.OK, 1, action);
				command.a(form);
				in.a(command);
				in.a(browser.listener);
			}
		}
		else
		{
			in.setValue(value == null ? "" : value);
			in.h(width, font.getHeight() + 6);
		}
		if (form != null)
		{
			form.a(in);
		}
		if (!type.equals("hidden"))
		{
			body.b(in);
		}
	}

	private static Hashtable attributes(String tag)
	{
		Hashtable at = new Hashtable();
		int n = tag.length();
		int i = 0;
		while (i < n)
		{
			while (i < n && (tag.charAt(i) <= ' ' || tag.charAt(i) == '/'))
			{
				i++;
			}
			int s = i;
			while (i < n && tag.charAt(i) > ' ' && tag.charAt(i) != '=')
			{
				i++;
			}
			String key = tag.substring(s, i).toLowerCase();
			while (i < n && tag.charAt(i) <= ' ')
			{
				i++;
			}
			String value = "";
			if (i < n && tag.charAt(i) == '=')
			{
				i++;
				while (i < n && tag.charAt(i) <= ' ')
				{
					i++;
				}
				char q = i < n ? tag.charAt(i) : ' ';
				if (q == '"' || q == '\'')
				{
					int end = tag.indexOf(q, i + 1);
					end = end < 0 ? n : end;
					value = tag.substring(i + 1, end);
					i = end + 1;
				}
				else
				{
					s = i;
					while (i < n && tag.charAt(i) > ' ')
					{
						i++;
					}
					value = tag.substring(s, i);
				}
			}
			if (key.length() > 0)
			{
				at.put(key, decode(value).trim());
			}
		}
		return at;
	}

	/** Decodes character references and collapses white space to single spaces. */
	private static String decode(String s)
	{
		StringBuffer out = new StringBuffer();
		boolean space = false;
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			int semi = ch == '&' ? s.indexOf(';', i) : -1;
			if (semi > i + 1 && semi < i + 10)
			{
				String name = s.substring(i + 1, semi);
				char decoded = 0;
				for (int e = 0; e < ENTITIES.length; e += 2)
				{
					if (ENTITIES[e].equals(name))
					{
						decoded = ENTITIES[e + 1].charAt(0);
					}
				}
				try
				{
					if (name.startsWith("#"))
					{
						decoded = (char) (name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16)
								: Integer.parseInt(name.substring(1)));
					}
				}
				catch (NumberFormatException e)
				{
				}
				if (decoded != 0)
				{
					ch = decoded;
					i = semi;
				}
			}
			if (ch <= ' ')
			{
				if (!space)
				{
					out.append(' ');
				}
				space = true;
			}
			else
			{
				out.append(ch);
				space = false;
			}
		}
		return out.toString();
	}
}
