/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * string utilities: "key<sep>value" line files (read and write), split, URL-encode.
 */
package gr.fire.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class g
{
	/** The rest of a stream. */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) > 0)
		{
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}

	/** The lines of a text stream in the given encoding (line ends removed, a leading BOM dropped). */
	static Vector lines(InputStream in, String encoding) throws IOException
	{
		String text = new String(readAll(in), encoding);
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
		{
			text = text.substring(1);
		}
		Vector lines = a(text, "\n");
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			if (line.endsWith("\r"))
			{
				lines.setElementAt(line.substring(0, line.length() - 1), i);
			}
		}
		return lines;
	}

	/** Reads "key<sep>value" lines: split at the first separator, both sides trimmed; blank and '#' lines skipped. */
	public static Hashtable a(InputStream in, char separator, String encoding) throws IOException
	{
		Hashtable result = new Hashtable();
		Vector lines = lines(in, encoding);
		for (int i = 0; i < lines.size(); i++)
		{
			String line = ((String) lines.elementAt(i)).trim();
			int sep = line.indexOf(separator);
			if (line.length() == 0 || line.startsWith("#") || sep < 0)
			{
				continue;
			}
			result.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
		}
		return result;
	}

	/** Writes the table as "key<sep> value" lines. */
	public static byte[] a(Hashtable table, char separator, String encoding) throws IOException
	{
		StringBuffer out = new StringBuffer();
		Enumeration keys = table.keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			out.append(key).append(separator).append(' ').append(table.get(key)).append('\n');
		}
		return out.toString().getBytes(encoding);
	}

	/** Splits at every occurrence of the delimiter; empty pieces are kept. */
	public static Vector a(String s, String delimiter)
	{
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(delimiter, start)) >= 0)
		{
			parts.addElement(s.substring(start, at));
			start = at + delimiter.length();
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	/** URL-encodes (UTF-8, form style: space becomes '+'). */
	public static String b(String s)
	{
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = s.getBytes();
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*')
			{
				out.append((char) c);
			}
			else if (c == ' ')
			{
				out.append('+');
			}
			else
			{
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return out.toString();
	}
}
