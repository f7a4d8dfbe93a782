/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * records, resources and connections. A record name is one RecordStore holding one record;
 * "file://x" is the jar resource "/x", "rms://name" the record "name", any other URL is opened
 * through the overridable openConnection.
 */
package gr.fire.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class b
{
	public b()
	{
	}

	/** Writes data as the one record of the record store name (created when missing). */
	public static void a(String name, byte[] data) throws RecordStoreException
	{
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try
		{
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			if (records.hasNextElement())
			{
				rs.setRecord(records.nextRecordId(), data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
			records.destroy();
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/** The record of the record store name as a stream (empty when it holds none), null when there is no such store. */
	public static InputStream e(String name) throws IOException
	{
		RecordStore rs;
		try
		{
			rs = RecordStore.openRecordStore(name, false);
		}
		catch (RecordStoreNotFoundException e)
		{
			return null;
		}
		catch (RecordStoreException e)
		{
			throw new IOException(e.toString());
		}
		try
		{
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			byte[] data = records.hasNextElement() ? records.nextRecord() : null;
			records.destroy();
			return new ByteArrayInputStream(data != null ? data : new byte[0]);
		}
		catch (RecordStoreException e)
		{
			throw new IOException(e.toString());
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (RecordStoreException e)
			{
			}
		}
	}

	/** Opens url for reading: file:// jar resource, rms:// record, anything else through openConnection. */
	public InputStream d(String url) throws IOException
	{
		InputStream in;
		if (url.startsWith("file://"))
		{
			in = getClass().getResourceAsStream("/" + url.substring(7));
		}
		else if (url.startsWith("rms://"))
		{
			in = e(url.substring(6));
		}
		else
		{
			final Connection c = openConnection(url, Connector.READ, false);
			if (c == null)
			{
				throw new IOException("No connection for " + url);
			}
			in = new FilterInputStream(((InputConnection) c).openInputStream())
			{
				public void close() throws IOException
				{
					super.close();
					c.close();
				}
			};
		}
		if (in == null)
		{
			throw new IOException("Not found: " + url);
		}
		return in;
	}

	/** The hook every non-file, non-rms connection goes through. */
	public Connection openConnection(String url, int mode, boolean timeouts) throws IOException
	{
		return Connector.open(url, mode, timeouts);
	}
}
