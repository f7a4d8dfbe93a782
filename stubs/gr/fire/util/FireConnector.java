/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * the connector under its full names (records of gr.fire.util.b).
 */
package gr.fire.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStoreException;

public class FireConnector extends b
{
	public FireConnector()
	{
	}

	public static void storeRecord(String name, byte[] data) throws RecordStoreException
	{
		a(name, data);
	}

	public InputStream loadRecord(String name) throws IOException
	{
		return e(name);
	}
}
