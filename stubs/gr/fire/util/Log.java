/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the log under its full names (twin of gr.fire.util.a).
 */
package gr.fire.util;

public class Log
{
	public static void logDebug(String msg)
	{
		a.log("DEBUG", msg, null);
	}

	public static void logInfo(String msg)
	{
		a.log("INFO", msg, null);
	}

	public static void info(String msg)
	{
		a.log("INFO", msg, null);
	}

	public static void logWarn(String msg)
	{
		a.log("WARN", msg, null);
	}

	public static void logWarn(String msg, Throwable t)
	{
		a.log("WARN", msg, t);
	}

	public static void warn(String msg, Throwable t)
	{
		a.log("WARN", msg, t);
	}

	public static void logError(String msg, Throwable t)
	{
		a.log("ERROR", msg, t);
	}

	public static void error(String msg, Throwable t)
	{
		a.log("ERROR", msg, t);
	}
}
