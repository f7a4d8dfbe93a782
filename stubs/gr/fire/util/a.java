/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the log. Prints each message with its level to standard output.
 */
package gr.fire.util;

public class a
{
	static void log(String level, String msg, Throwable t)
	{
		System.out.println("[" + level + "] " + msg + (t != null ? " (" + t + ")" : ""));
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	public static void a(String msg)
	{
		log("INFO", msg, null);
	}

	public static void a(String msg, Throwable t)
	{
		log("ERROR", msg, t);
	}

	public static void b(String msg)
	{
		log("WARN", msg, null);
	}

	public static void b(String msg, Throwable t)
	{
		log("WARN", msg, t);
	}
}
