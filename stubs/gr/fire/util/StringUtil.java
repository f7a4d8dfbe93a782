/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * string utilities under their full names (twin of gr.fire.util.g).
 */
package gr.fire.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class StringUtil
{
	public static Hashtable parseProperties(InputStream in, char separator, String encoding) throws IOException
	{
		return g.a(in, separator, encoding);
	}
}
