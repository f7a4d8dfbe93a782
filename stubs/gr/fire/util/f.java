/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the language bundle. A bundle is UTF-8 lines "key=value", split at the first '=' (nothing trimmed),
 * '#' lines skipped; the key is the exact English text the code translates. The line
 * "language=XX" names the bundle's code.
 */
package gr.fire.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class f
{
	private static Hashtable bundle = null;
	private static String language = "EN";

	/** The translation of s in the loaded bundle, s itself when absent. */
	public static String a(String s)
	{
		Hashtable current = bundle;
		String t = (current == null || s == null) ? null : (String) current.get(s);
		return t != null ? t : s;
	}

	/** The code of the loaded bundle ("EN" before any). */
	public static String a()
	{
		return language;
	}

	/** Loads (replaces) the bundle. */
	public static void a(InputStream in) throws IOException
	{
		Hashtable table = new Hashtable();
		String code = language;
		Vector lines = g.lines(in, "UTF-8");
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			int sep = line.indexOf('=');
			if (line.startsWith("#") || sep < 0)
			{
				continue;
			}
			String key = line.substring(0, sep);
			if (key.equals("language"))
			{
				code = line.substring(sep + 1).trim();
			}
			else
			{
				table.put(key, line.substring(sep + 1));
			}
		}
		bundle = table;
		language = code;
	}
}
