/*
 * Routes the browser's connections either through a Bluetooth L2CAP hotspot proxy or directly
 * through Connector.open. The choice depends on a stored connection policy, an https preference
 * and whether a proxy address is set. The constructor reads both preferences from the record
 * store, and the setters write them back. Optional device APIs are probed once by loading their
 * classes reflectively, and each result is cached in a tri-state Boolean field. openConnection
 * stores whether the current URL is https, and callers read it afterwards through isSecureRequest;
 * static helpers list, size, read and write record stores, one store per name.
 */
package gr.pririria.comm;

import gr.pririria.comm.bt.L2CapHttpConnection;
import gr.fire.util.FireConnector;
import gr.fire.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Multiplexes connections to internet or bluetooth modem based on Pririria
 * preferences or Bluetooth connection availability.
 */
public final class PriririaConnector extends FireConnector
{
    // Connection policy: 1 uses the Bluetooth Hotspot, 3 connects directly
    private byte     connectionPolicy   = 1;
    /**
     * Defaults to true when no httpsPolicy record exists; any stored byte other than 1 turns it
     * off.
     */
    private boolean  httpsEnabled       = true;
    /**
     * Overwritten by every openConnection call, so isSecureRequest reflects only the most recent
     * URL passed in.
     */
    private boolean  secureRequest      = false;

    /**
     * Holds a btl2cap URL or null; setProxy stores no other scheme, and openConnection treats null
     * as having no hotspot.
     */
    private String   proxyUrl           = null;
    // Bluetooth state: -1 unknown, 0 unavailable, 1 available
    private byte     bluetoothState     = -1;
    /**
     * Set false whenever a Bluetooth connect or scan throws SecurityException, and true again
     * after a Bluetooth connect succeeds.
     */
    private boolean  bluetoothAllowed   = true;
    /**
     * Tracks whether the most recent direct Connector.open was refused with SecurityException.
     */
    private boolean  directConnectionAllowed  = true;
    /**
     * Null means the API has not been probed yet; the three Boolean fields below follow the same
     * tri-state pattern.
     */
    private Boolean  bluetoothSupported       = null;
    private Boolean  fileConnectionSupported  = null;
    private Boolean  multimediaSupported      = null;
    private Boolean  wirelessMessagingSupported = null;

    public PriririaConnector()
    {
        // Bluetooth Hotspot preference
        try
        {
            // A missing record gives null, which leaves the default policy of 1 in place.
            InputStream input = loadRecord("connectionPolicy");
            if (input != null)
            {
                int data = input.read();
                if (data != -1)
                {
                    data = data & 255;
                    // Only the two known policy values are accepted; any other stored byte is
                    // ignored, so the field keeps its default.
                    if ((data == 1)
                            || (data == 3))
                    {
                        connectionPolicy = (byte) data;
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.logError("Failed to load setting from recordstore.", e);
        }

        // Https preference
        try
        {
            InputStream input = loadRecord("httpsPolicy");
            if (input != null)
            {
                int data = input.read();
                if (data != -1)
                {
                    data = data & 255;
                    // Example: a stored byte of 0 or of 2 disables https; only 1 enables it.
                    if (data == 1)
                    {
                        httpsEnabled = true;
                    }
                    else
                    {
                        httpsEnabled = false;
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.logError("Failed to load setting from recordstore.", e);
        }
    }

    /**
     * Probes once by loading the scanner class; any Throwable, such as a missing Bluetooth API
     * class, caches false so later calls skip the probe.
     */
    public final boolean isBluetoothSupported()
    {
        if (bluetoothSupported == null)
        {
            try
            {
                Class.forName("gr.pririria.comm.bt.DeviceScanner");
                bluetoothSupported = new Boolean(true);
            }
            catch (Throwable e)
            {
                bluetoothSupported = new Boolean(false);
            }
        }

        return bluetoothSupported;
    }

    public final byte getBluetoothState()
    {
        return bluetoothState;
    }

    // ---------- Bluetooth API dependent methods ---------- //

    public static String getBluetoothAddress() throws Exception
    {
        gr.pririria.comm.bt.DeviceScanner scanner = null;
        // Loading the class reflectively lets this method run on devices without the Bluetooth
        // API: a load failure returns null instead of throwing, while errors from getLocalAddress
        // itself still propagate.
        try
        {
            scanner = (gr.pririria.comm.bt.DeviceScanner) Class.forName("gr.pririria.comm.bt.DeviceScanner")
                    .newInstance();
        }
        catch (Throwable t)
        {
            return null;
        }

        return scanner.getLocalAddress();
    }

    public static String getBluetoothDeviceName() throws Exception
    {
        gr.pririria.comm.bt.DeviceScanner scanner = null;
        // Same reflective load as getBluetoothAddress; returns null when the class cannot be
        // created.
        try
        {
            scanner = (gr.pririria.comm.bt.DeviceScanner) Class.forName("gr.pririria.comm.bt.DeviceScanner")
                    .newInstance();
        }
        catch (Throwable t)
        {
            return null;
        }

        return scanner.getLocalName();
    }

    /**
     * Creates a fresh L2CapHttpConnection and maps each failure to an exception the caller can act
     * on. A class loading failure becomes ClassCastException, and a SecurityException marks
     * Bluetooth as not allowed and is rethrown. An IOException disconnects and becomes
     * ConnectionNotFoundException; anything else marks Bluetooth unavailable and raises
     * IllegalStateException.
     */
    private Connection openBluetoothConnection(String url,
            boolean secureRequest) throws ClassCastException, SecurityException,
        IllegalStateException, IOException
    {
        L2CapHttpConnection bluetooth = null;
        try
        {
            bluetooth = (L2CapHttpConnection) Class.forName(
                    "gr.pririria.comm.bt.L2CapHttpConnection").newInstance();
        }
        catch (Throwable t)
        {
            throw new ClassCastException("Failed to connect over Bluetooth (Bt api not supported).");
        }

        try
        {
            bluetooth.connect(url, proxyUrl,
                    secureRequest);
            // A successful connect re-enables Bluetooth and marks it available, undoing the flags
            // set by earlier failures.
            bluetoothAllowed = true;
            bluetoothState = 1;
            return bluetooth;
        }
        catch (Throwable t)
        {
            if (t instanceof SecurityException)
            {
                bluetoothAllowed = false;
                throw (SecurityException) t;
            }
            else if (t instanceof IOException)
            {
                // The failed link is dropped before rethrowing; PriririaHttpClient.sendRequest
                // counts the ConnectionNotFoundException type toward its hotspot failure limit.
                bluetooth.disconnect();
                throw new ConnectionNotFoundException(t.getMessage());
            }

            Log.logError(
                    "Unknown exeption on openBluetoothConnection()", t);
            // Only unexpected errors mark Bluetooth as unavailable; I/O and security failures
            // leave bluetoothState unchanged.
            bluetoothState = 0;
            throw new IllegalStateException("Is Bluetooth on?");
        }
    }

    /**
     * Returns null on any failure after the class loads. A SecurityException clears
     * bluetoothAllowed, and any other error sets bluetoothState to 0; a successful inquiry sets it
     * to 1. Both int arguments are passed straight to the scanner.
     */
    public final Vector scanBluetoothDevices(int cachedDevices, int maxDevices)
            throws ClassCastException, SecurityException, IllegalStateException
     {
        gr.pririria.comm.bt.DeviceScanner scanner = null;
        try
        {
            scanner = (gr.pririria.comm.bt.DeviceScanner) Class.forName("gr.pririria.comm.bt.DeviceScanner")
                    .newInstance();
        }
        catch (Throwable t)
        {
            throw new ClassCastException(
                    "Failed to perform Bluetooth scan (Bt api not supported).");
        }

        Vector devices = null;
        try
        {
            devices = scanner.inquire(cachedDevices, maxDevices);
            bluetoothState = 1;
        }
        catch (SecurityException e)
        {
            bluetoothAllowed = false;
        }
        catch (Throwable t)
        {
            bluetoothState = 0;
        }

        return devices;
    }

    // ---------- Bluetooth API independent methods ---------- //

    public final boolean isBluetoothAllowed()
    {
        return bluetoothAllowed;
    }

    public final boolean isDirectConnectionAllowed()
    {
        return directConnectionAllowed;
    }

    /**
     * Chooses the route from the policy. Under policy 1, a plain request, or any request while
     * https is enabled, goes only over Bluetooth, and the method returns null when no proxy is
     * set. Every other case, policy 3 included, opens directly. Example: policy 1 with https
     * disabled and an https URL skips Bluetooth and opens directly.
     */
    public final Connection openConnection(String url, int mode, boolean timeout)
            throws IllegalArgumentException, ConnectionNotFoundException,
        IOException, SecurityException
    {
        // Stored before routing so the client can later ask which kind of request just failed.
        secureRequest = url.startsWith("https://");

        Log.logDebug("PriririaConnector.open(" + url + ")");

        Connection con = null;

        // If policy is Bluetooth Hotspot and the request may use it,
        // connect only through the Hotspot proxy when one is set.
        if ((connectionPolicy == 1)
                && ((httpsEnabled == true) || !secureRequest))
        {
            if (proxyUrl != null)
            {
                try
                {
                    con = openBluetoothConnection(url, secureRequest);
                    bluetoothAllowed = true;
                }
                catch (SecurityException e)
                {
                    bluetoothAllowed = false;
                    throw e;
                }
            }
            // Under policy 1 there is no fallback to a direct connection, even when con is still
            // null.
            return con;
        }

        // Open a direct connection.
        try
        {
            con = Connector.open(url, mode, timeout);
            directConnectionAllowed = true;
        }
        catch (SecurityException se)
        {
            // Remembered so isDirectConnectionAllowed can report the refusal; the exception is
            // still rethrown to the caller.
            directConnectionAllowed = false;
            throw se;
        }

        return con;
    }

    /**
     * Clears the current proxy first, then stores url only when it uses the btl2cap scheme, so
     * null or any other scheme leaves no proxy. The disconnect goes through a freshly created
     * instance, and failures there are only logged so the proxy is still replaced.
     */
    public final void setProxy(String url)
    {
        if (proxyUrl != null)
        {
            try
            {
                L2CapHttpConnection bluetooth = (L2CapHttpConnection) Class
                        .forName("gr.pririria.comm.bt.L2CapHttpConnection")
                        .newInstance();
                bluetooth.disconnect();
            }
            catch (Throwable t)
            {
                Log.logWarn(
                        "Error while setting proxy.", t);
            }
        }
        proxyUrl = null;
        
        if (url != null && url.startsWith("btl2cap"))
        {
            proxyUrl = url;
        }
    }
    
    public final String getProxy()
    {
        return proxyUrl;
    }

    // The hotspot link is kept by L2CapHttpConnection
    public final boolean isConnected()
    {
        // Connection state is read from static members of L2CapHttpConnection; checking
        // isBluetoothSupported first avoids touching that class when the Bluetooth API is absent.
        return isBluetoothSupported() && L2CapHttpConnection.isConnected();
    }

    public final boolean isConnectionLost()
    {
        return isBluetoothSupported()
                && L2CapHttpConnection.isConnectionLost();
    }
    
    public final byte getConnectionPolicy()
    {
        return connectionPolicy;
    }

    /**
     * The field is set before storing, so a failed save only loses persistence and the new policy
     * stays in effect for this session. Unlike the constructor, any byte value is accepted here.
     */
    public final void setConnectionPolicy(byte policy)
    {
        connectionPolicy = policy;
        try
        {
            storeRecord("connectionPolicy",
                    new byte[] { policy });
        }
        catch (Exception e)
        {
            Log.logError("Failed to save connection policy.", e);
        }
    }

    /**
     * Runs the probe in getFileConnection when the state is unknown; the instance it creates is
     * discarded.
     */
    public final boolean isFileConnectionSupported()
    {
        if (fileConnectionSupported == null)
        {
            getFileConnection();
        }
        return fileConnectionSupported;
    }

    /**
     * Once a probe has failed, returns null without trying again; after a successful probe it
     * creates a new FileSaver on every call.
     */
    public final gr.pririria.comm.file.FileSaver getFileConnection()
    {
        if ((fileConnectionSupported != null) && (!fileConnectionSupported))
        {
            return null;
        }

        try
        {
            gr.pririria.comm.file.FileSaver fileConnection = (gr.pririria.comm.file.FileSaver) Class.forName(
                    "gr.pririria.comm.file.FileSaver").newInstance();
            fileConnectionSupported = new Boolean(true);
            return fileConnection;
        }
        catch (Throwable e)
        {
            Log.logInfo("FileConnection API (JSR-75) is not supported");
            fileConnectionSupported = new Boolean(false);
            return null;
        }
    }

    public final boolean isMultimediaSupported()
    {
        if (multimediaSupported == null)
        {
            getMultimediaSupport();
        }
        return multimediaSupported;
    }

    /**
     * Same cached probe pattern as getFileConnection, with a new instance on each successful call.
     */
    public final gr.pririria.comm.mmapi.MultimediaSupport getMultimediaSupport()
    {
        if ((multimediaSupported != null) && (!multimediaSupported))
        {
            return null;
        }

        try
        {
            gr.pririria.comm.mmapi.MultimediaSupport multimedia = (gr.pririria.comm.mmapi.MultimediaSupport) Class.forName(
                    "gr.pririria.comm.mmapi.MultimediaSupport").newInstance();
            multimediaSupported = new Boolean(true);
            return multimedia;
        }
        catch (Throwable e)
        {
            Log.logInfo("MultiMedia API (JSR-135) is not supported");
            multimediaSupported = new Boolean(false);
            return null;
        }
    }

    /**
     * Same cached probe pattern for SmsSender; a failed load is logged once and then remembered.
     */
    public final gr.pririria.comm.wma.SmsSender getWirelessMessagingSupport()
    {
        if ((wirelessMessagingSupported != null)
                && (!wirelessMessagingSupported))
        {
            return null;
        }

        try
        {
            gr.pririria.comm.wma.SmsSender sender = (gr.pririria.comm.wma.SmsSender) Class
                    .forName("gr.pririria.comm.wma.SmsSender").newInstance();
            wirelessMessagingSupported = new Boolean(true);
            return sender;
        }
        catch (Throwable e)
        {
            Log.logInfo(
                    "Wireless Messanging API (JSR-120) is not supported");
            wirelessMessagingSupported = new Boolean(false);
            return null;
        }
    }

    public final boolean isHttpsEnabled()
    {
        return httpsEnabled;
    }

    /**
     * Skips the record write when the value is unchanged; otherwise it stores 1 for enabled and 0
     * for disabled, the encoding the constructor reads.
     */
    public final void setHttpsEnabled(boolean enabled)
    {
        if (httpsEnabled == enabled)
        {
            return;
        }

        httpsEnabled = enabled;
        byte https = 0;
        if (enabled)
        {
            https = 1;
        }

        try
        {
            storeRecord("httpsPolicy",
                    new byte[] { https });
        }
        catch (Exception e)
        {
            Log.logError("Failed to save https policy.", e);
        }
    }

    public final boolean isSecureRequest()
    {
        return secureRequest;
    }

    public final InputStream openResource(String url) throws IOException
    {
        return d(url);
    }

    public final int getStorageUsed() throws IOException
    {
        return getStorageSize(false);
    }

    public final int getStorageAvailable() throws IOException
    {
        return getStorageSize(true);
    }

    /**
     * Opens each named store without creating it (false) and closes it before the next one; for
     * used space it adds getSize over every store. Any RecordStoreException is rethrown as
     * IOException.
     */
    private static int getStorageSize(boolean available) throws IOException
    {
        int size = 0;
        Vector names = listRecords();
        try
        {
            for (int i = 0; i < names.size(); i++)
            {
                RecordStore store = RecordStore.openRecordStore(
                        (String) names.elementAt(i), false);
                size = available ? store.getSizeAvailable()
                        : size + store.getSize();
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.getMessage());
        }
        return size;
    }

    // ---------- Record store helpers (one record store per name) ---------- //

    public static Vector listRecords()
    {
        Vector names = new Vector();
        // listRecordStores returns null when the MIDlet owns no stores, and the loop guard turns
        // that into an empty Vector.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; (stores != null) && (i < stores.length); i++)
        {
            names.addElement(stores[i]);
        }
        return names;
    }

    public static boolean recordExists(String name)
    {
        // Matches store names, because each record here is its own record store.
        return listRecords().contains(name);
    }

    public static void deleteRecord(String name) throws RecordStoreException
    {
        RecordStore.deleteRecordStore(name);
    }

    public static void writeRecord(String name, byte[] data)
            throws RecordStoreException
    {
        storeRecord(name, data);
    }

    public static int writeRecord(String name, InputStream input, int length)
            throws IOException, RecordStoreException
    {
        // Reads to the end of the stream; length (-1 when unknown) sizes the buffer
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(length, 32));
        byte[] buf = new byte[1024];
        int numRead;
        // length only sizes the initial buffer; data is always read to the end of the stream.
        // Example: a 3000-byte stream with length -1 starts with a 32-byte buffer, reads in
        // 1024-byte chunks and returns 3000.
        while ((numRead = input.read(buf)) != -1)
        {
            output.write(buf, 0, numRead);
        }
        writeRecord(name, output.toByteArray());
        return output.size();
    }

    public static void writeStringRecord(String name, String value)
            throws IOException, RecordStoreException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // writeUTF writes a two-byte length prefix followed by modified UTF-8, so strings longer
        // than 65535 encoded bytes throw UTFDataFormatException; readStringRecord decodes this
        // same format.
        new DataOutputStream(output).writeUTF(value);
        writeRecord(name, output.toByteArray());
    }

    public static String readStringRecord(String name) throws IOException
    {
        InputStream input = gr.fire.util.b.e(name);
        // A null stream yields null rather than an exception; otherwise the writeUTF format is
        // decoded.
        if (input == null)
        {
            return null;
        }
        return new DataInputStream(input).readUTF();
    }
}
