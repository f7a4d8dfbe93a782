package gr.pririria.comm;

import gr.pririria.comm.bt.e;
import gr.fire.util.FireConnector;
import gr.fire.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * Multiplexes connections to internet or bluetooth modem based on Pririria
 * preferences or Bluetooth connection availability.
 */
public final class PriririaConnector extends FireConnector
{
    // Connection policy: 1 uses the Bluetooth Hotspot, 3 connects directly
    private byte     connectionPolicy   = 1;
    private boolean  httpsEnabled       = true;
    private boolean  secureRequest      = false;

    private String   proxyUrl           = null;
    // Bluetooth state: -1 unknown, 0 unavailable, 1 available
    private byte     bluetoothState     = -1;
    private boolean  bluetoothAllowed   = true;
    private boolean  directConnectionAllowed  = true;
    private Boolean  bluetoothSupported       = null;
    private Boolean  fileConnectionSupported  = null;
    private Boolean  multimediaSupported      = null;
    private Boolean  wirelessMessagingSupported = null;

    public PriririaConnector()
    {
        // Bluetooth Hotspot preference
        try
        {
            InputStream input = loadRecord("connectionPolicy");
            if (input != null)
            {
                int data = input.read();
                if (data != -1)
                {
                    data = data & 255;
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

    public final boolean isBluetoothSupported()
    {
        if (bluetoothSupported == null)
        {
            try
            {
                Class.forName("gr.pririria.comm.bt.a");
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
        gr.pririria.comm.bt.a scanner = null;
        try
        {
            scanner = (gr.pririria.comm.bt.a) Class.forName("gr.pririria.comm.bt.a")
                    .newInstance();
        }
        catch (Throwable t)
        {
            return null;
        }

        return scanner.getAddress();
    }

    public static String getBluetoothDeviceName() throws Exception
    {
        gr.pririria.comm.bt.a scanner = null;
        try
        {
            scanner = (gr.pririria.comm.bt.a) Class.forName("gr.pririria.comm.bt.a")
                    .newInstance();
        }
        catch (Throwable t)
        {
            return null;
        }

        return scanner.getDeviceName();
    }

    private Connection openBluetoothConnection2(String url,
            boolean secureRequest) throws ClassCastException, SecurityException,
        IllegalStateException, IOException
    {
        e bluetooth = null;
        try
        {
            bluetooth = (e) Class.forName(
                    "gr.pririria.comm.bt.e").newInstance();
        }
        catch (Throwable t)
        {
            throw new ClassCastException("Failed to connect over Bluetooth (Bt api not supported).");
        }

        try
        {
            bluetooth.connect(url, proxyUrl,
                    secureRequest);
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
                bluetooth.disconnect();
                throw (IOException) t;
            }

            Log.logError(
                    "Unknown exeption on openBluetoothConnection()", t);
            bluetoothState = 0;
            throw new IllegalStateException("Is Bluetooth on?");
        }
    }

    public final Vector scanBluetoothDevices(int cachedDevices, int maxDevices)
            throws ClassCastException, SecurityException, IllegalStateException
     {
        gr.pririria.comm.bt.a scanner = null;
        try
        {
            scanner = (gr.pririria.comm.bt.a) Class.forName("gr.pririria.comm.bt.a")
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
            devices = scanner.findDevices(cachedDevices, maxDevices);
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

    public final Connection openConnection(String url, int mode, boolean timeout)
            throws IllegalArgumentException, ConnectionNotFoundException,
        IOException, SecurityException
    {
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
                    con = openBluetoothConnection2(url, timeout);
                    bluetoothAllowed = true;
                }
                catch (SecurityException e)
                {
                    bluetoothAllowed = false;
                    throw e;
                }
            }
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
            directConnectionAllowed = false;
            throw se;
        }

        return con;
    }

    public final void setProxy(String url)
    {
        if (proxyUrl != null)
        {
            try
            {
                e bluetooth = (e) Class
                        .forName("gr.pririria.comm.bt.e")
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
    
    public final byte getConnectionPolicy()
    {
        return connectionPolicy;
    }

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

    public final boolean isFileConnectionSupported()
    {
        if (fileConnectionSupported == null)
        {
            getFileConnection();
        }
        return fileConnectionSupported;
    }

    public final gr.pririria.comm.file.b getFileConnection()
    {
        if ((fileConnectionSupported != null) && (!fileConnectionSupported))
        {
            return null;
        }

        try
        {
            gr.pririria.comm.file.b fileConnection = (gr.pririria.comm.file.b) Class.forName(
                    "gr.pririria.comm.file.b").newInstance();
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

    public final gr.pririria.comm.mmapi.a getMultimediaSupport()
    {
        if ((multimediaSupported != null) && (!multimediaSupported))
        {
            return null;
        }

        try
        {
            gr.pririria.comm.mmapi.a multimedia = (gr.pririria.comm.mmapi.a) Class.forName(
                    "gr.pririria.comm.mmapi.a").newInstance();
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

    public final gr.pririria.comm.wma.a getWirelessMessagingSupport()
    {
        if ((wirelessMessagingSupported != null)
                && (!wirelessMessagingSupported))
        {
            return null;
        }

        try
        {
            gr.pririria.comm.wma.a sender = (gr.pririria.comm.wma.a) Class
                    .forName("gr.pririria.comm.wma.a").newInstance();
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
}
