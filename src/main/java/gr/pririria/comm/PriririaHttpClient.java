/*
 * Extends the browser's HTTP client with hotspot discovery, device registration and theme
 * synchronisation. A background run loop scans for a Bluetooth hotspot, at most once every ten
 * seconds, while policy 1 has no proxy. It installs the first device found as the connector's
 * proxy and then registers the device and syncs the theme over it. sendRequest also registers and
 * syncs before http requests, adds the stored device id as a header, and retries failed hotspot
 * requests. recordFailure is the shared counter: after three failures it clears the proxy and
 * wakes the loop through the lock so it rescans, and stop ends the loop the same way.
 */
package gr.pririria.comm;

import gr.pririria.browser.PriririaMobile;
import gr.pririria.browser.ui.ThemeManager;
import gr.fire.browser.util.HttpClient;
import gr.fire.browser.util.Response;
import gr.fire.core.FireScreen;
import gr.fire.util.FireConnector;
import gr.fire.util.Log;
import gr.fire.util.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

/**
 * This class is responsible for Pririria specific communication
 * such as Pririria device registration, theme update,
 * and Bluetooth Hotspot detection and connection.
 */
public final class PriririaHttpClient extends HttpClient implements Runnable
{
    /**
     * Loaded from the /deviceid record in the constructor and set by registerDevice; it is cleared
     * when the server answers 401 so the device registers again.
     */
    private String    priririaId          = null;
    private boolean   stopped             = false;
    /**
     * Zero forces an immediate scan, which is why recordFailure resets it to zero.
     */
    private long      lastInquiryTime     = 0;
    private boolean   inquiryInProgress   = false;
    private PriririaMobile mobile         = null;
    /**
     * True means the theme still has to be checked with the server; it is set again whenever the
     * hotspot is lost or the id is rejected.
     */
    private boolean   themeSyncPending    = true;
    /**
     * Counts hotspot failures; it is reset at each discovery and after each successful http
     * response under policy 1.
     */
    private int       failureCount        = 0;
    /**
     * Used only for wait/notify between the run loop and stop or recordFailure.
     */
    private final Object lock             = new Object();

    public PriririaHttpClient()
    {
        this(new PriririaConnector());
    }

    public PriririaHttpClient(PriririaConnector connector)
    {
        super(connector);

        // load priririaId from the recordstore

        try
        {
            FireConnector util = new FireConnector();
            InputStream info = util.loadRecord("/deviceid");
            if (info != null)
            {
                // Rejects empty data and a read that fills all 100 bytes, because a full buffer
                // may mean the id was cut off; ids of 1 to 99 bytes are accepted.
                int maxLength = 100;
                byte[] buf = new byte[maxLength];

                int numRead = info.read(buf);
                if ((numRead >= maxLength) || (numRead <= 0))
                {
                    throw new Exception("Bad pririria-Id data in recordstore.");
                }

                // Decodes with the platform default encoding, the same one registerDevice uses
                // when it calls getBytes to store the id.
                priririaId = new String(buf, 0, numRead);
            }
        }
        catch (Exception e)
        {
            Log.logError("Failed to read device id from record store.", e);
        }
    }

    public final void run()
    {
        PriririaConnector connector = (PriririaConnector) this.connector;
        try
        {
            // Without the Bluetooth API the policy is forced to direct (3) and persisted, and the
            // loop body never runs.
            if (!connector.isBluetoothSupported())
            {
                connector.setConnectionPolicy((byte) 3);
                stopped = true;
            }

            Vector devices = null;

            while (!stopped)
            {
                long currentTime = System.currentTimeMillis();
                byte policy = connector.getConnectionPolicy();

                // Start Bt Hotspot discovery
                if ((policy == 1)
                        && (connector.getProxy() == null)
                        && ((currentTime - lastInquiryTime) > 10000L))
                {
                    failureCount = 0;
                    themeSyncPending = true;
                    try
                    {
                        // The flag lets callers see that a scan is running, and finally clears it
                        // even if the scan throws.
                        inquiryInProgress = true;

                        devices = connector.scanBluetoothDevices(
                                8454408, 1);

                    }
                    finally
                    {
                        inquiryInProgress = false;
                    }

                    // scanBluetoothDevices returns null on failure, so null and an empty Vector
                    // both count as no hotspot found.
                    if ((devices != null) && (devices.size() >= 1))
                    {
                        // Get first Bluetooth device address
                        String address = (String) devices.elementAt(0);

                        Log.logInfo("Connecting to device: " + address);
                        Log.logInfo(
                                "Inquiry completed. Found Pririria Hotspot: " +
                                address);

                        // Set proxy. Authorization is not required.
                        connector.setProxy("btl2cap://" + address
                                + ":4097;authenticate=false"
                                + ";encrypt=false;master=false;transmitMTU="
                                + "672;receiveMTU="
                                + "672");
                    }
                    else
                    {
                        Log.logInfo("Inquiry completed. No Pririria Hotspots found.");
                    }

                    // currentTime was taken before the scan, so the ten second gap is counted from
                    // when scanning started. Example: a scan started at T cannot repeat until a
                    // wake-up after T plus 10000 ms.
                    lastInquiryTime = currentTime;
                }

                // Register to Pririria server
                if ((connector.getProxy() != null)
                        && (connector.isBluetoothAllowed()))
                {
                    // Reached only while a proxy is set and Bluetooth is allowed; a
                    // SecurityException here is logged and the loop carries on.
                    if (priririaId == null)
                    {
                        try
                        {
                            registerDevice();
                        }
                        catch (SecurityException e)
                        {
                            Log.logWarn("SecurityException while trying to register device.",
                                    e);
                        }
                    }

                    // Sync theme with Pririria
                    if ((themeSyncPending) && (priririaId != null))
                    {
                        try
                        {
                            syncTheme();
                        }
                        catch (SecurityException e)
                        {
                            // Clearing the flag stops the loop from retrying a refused sync on
                            // every five second pass.
                            themeSyncPending = false;
                            Log.logWarn("SecurityException while trying to sync theme.",
                                    e);
                        }
                    }
                }

                synchronized (lock)
                {
                    try
                    {
                        // Wakes after five seconds, or earlier when stop or recordFailure notifies
                        // the lock.
                        lock.wait(5000L);
                    }
                    catch (InterruptedException e)
                    {
                        Log.logError("Deamon interrupted. ", e);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Log.logError(
                    "Error in PriririaHttpClient scanner thread.", t);
            // Any unexpected error ends the loop for good; nothing here restarts the thread.
            stopped = true;
        }
        Log.logInfo(
                "PriririaHttpClient scanner thread exiting.");
    }

    /**
     * stopped is set before notifying, so the woken loop sees it at the while check and exits;
     * clearing the proxy also drops the hotspot connection.
     */
    public final void stop()
    {
        stopped = true;
        ((PriririaConnector) connector).setProxy(null);
        synchronized (lock)
        {
            lock.notify();
        }
    }

    /**
     * For http URLs it first registers and syncs if needed, then adds the pririria-id header. For
     * other URLs it adds the header only when the current page is http and the target is not a
     * file URL. A null response under policy 1 counts a failure and retries recursively until
     * recordFailure clears the proxy, which ends the recursion with ConnectionNotFoundException.
     */
    public final Response sendRequest(String url,
            String method, Hashtable headers, byte[] data, boolean cache)
            throws InterruptedIOException, SecurityException, IllegalStateException,
            Exception
    {
        // Read before the request so the header decision uses the page that issues the request.
        String anchor = getCurrentUrl();

        if (url.startsWith("http"))
        {
            if (priririaId == null)
            {
                if (registerDevice() == null)
                {
                    Log.logWarn("Failed to register to Pririria server. Some services may not be available.");
                }
            }

            if (themeSyncPending)
            {
                syncTheme();
            }

            if (priririaId != null)
            {
                if (headers == null)
                {
                    headers = new Hashtable();
                }
                // A table is created only when the caller passed none; a table the caller supplied
                // is modified in place.
                headers.put("pririria-id", priririaId);
            }
        }
        else if ((anchor != null) && (anchor.startsWith("http"))
                && (!url.startsWith("file")))
        {
            if (priririaId != null)
            {
                if (headers == null)
                {
                    headers = new Hashtable();
                }
                headers.put("pririria-id", priririaId);
            }
        }

        Response response = null;
        try
        {
            response = super.sendRequest(url, method, headers, data, cache);
        }
        catch (IOException e)
        {
            String msg = null;
            if (e instanceof ConnectionNotFoundException)
            {
                Log.logWarn(
                        "Failed Bluetooth connection attempt number "
                        + failureCount);
                // Only ConnectionNotFoundException, which openBluetoothConnection raises for
                // Bluetooth I/O failures, advances the failure count here.
                recordFailure();
            }

            msg = e.getMessage();
            // Errors whose message mentions a number parse failure or a header parse failure are
            // swallowed, leaving response null so the retry branch below handles them; every other
            // I/O error is rethrown.
            if ((msg != null)
                    && ((msg.indexOf("NumberFormatException") != -1) 
                    || (msg.indexOf("Failed to parse response header") != -1)))
            {
                Log.logWarn(
                        "Malformed data bug detected. Trying to recover silently.");
            }
            else
            {
                throw e;
            }
        }

        PriririaConnector connector = (PriririaConnector) this.connector;
        if (response != null)
        {
            // Connection was successful and policy is Bluetooth Hotspot
            if ((connector.getConnectionPolicy() == 1)
                    && (response.getUrl().startsWith("http")))
            {
                // The count is cleared only for http responses under policy 1.
                failureCount = 0;
                Log.logInfo("Request was successful via bluetooth");
            }
        }
        else if ((connector.getConnectionPolicy() == 1)
                && ((connector.isHttpsEnabled() == true) || (!connector
                        .isSecureRequest())))
        {
            // Connection failed and policy is Bluetooth Hotspot
            // Retry and then set proxy to null
            recordFailure();
            // Example with failureCount 0 and every attempt returning null: the first null makes
            // the count 1 and retries, and the second makes it 2 and retries. The third makes it
            // 3, recordFailure then clears the proxy and resets the count, and this check throws.
            String proxyUrl = connector.getProxy();
            if (proxyUrl == null)
            {
                throw new ConnectionNotFoundException("Disconnected from Hotspot");
            }

            Log.logWarn("Request failed. Trying again...");
            // The retry reuses the headers table, which may already carry the id header.
            response = sendRequest(url, method, headers, data, cache);
        }
        return response;
    }


    /**
     * Shared by sendRequest, syncTheme and registerDevice. The third failure clears the proxy,
     * marks the theme for resync and wakes the run loop. Because lastInquiryTime is zeroed, the
     * loop scans immediately.
     */
    private void recordFailure()
    {
        failureCount++;
        if (failureCount > 2)
        {
            // Set proxy to null and notify the scanner to scan for hotspots
            failureCount = 0;
            lastInquiryTime = 0;

            ((PriririaConnector) connector).setProxy(null);
            themeSyncPending = true;

            synchronized (lock)
            {
                lock.notify();
            }

            Log.logWarn("Disconnected from Bluetooth Hotspot.");
        }
    }


    /**
     * Synchronized so the run loop and sendRequest cannot sync at the same time. Returns at once
     * when there is no id or no sync is pending. A theme without a theme.id property turns syncing
     * off until something sets the flag again.
     */
    private synchronized void syncTheme() throws SecurityException
    {
        if ((priririaId == null) || (!themeSyncPending))
        {
            return;
        }

        ThemeManager themeManager = (ThemeManager) FireScreen.getTheme();
        String themeId = null;
        if (themeManager != null)
        {
            themeId = themeManager.getProperty("theme.id");
        }
        if (themeId == null)
        {
            Log.logInfo("Theme update is disabled.");
            themeSyncPending = false;
            return;
        }
        else
        {
            themeId = themeId.trim();
        }

        String url = "http://registry.example/device/UpdateTheme";
        Log.logInfo("Sending update theme request: " + url);
        // These values go out as the request's headers table; the base sendRequest receives null
        // for the data argument.
        Hashtable requestData = new Hashtable();
        requestData.put("pririria-id", priririaId);
        requestData.put("theme-id", themeId);
        if (mobile != null)
        {
            requestData.put("pririria-build", mobile.getVersion());
        }

        Response response = null;
        try
        {
            // Calls the base sendRequest directly; this class's override would call syncTheme
            // again while the flag is still true.
            response = super.sendRequest(url, "POST", requestData,
                    null, false);
            int responseCode = response.getResponseCode();
            Log.logDebug("Update theme returned code " + responseCode);
            if (responseCode == 200)
            {
                // parse received names/values
                InputStream info = response.getInputStream();
                // The body is parsed as name:value properties in UTF-8, holding the theme entries
                // and optional upgrade entries.
                Hashtable nameValues = StringUtil.parseProperties(info, ':',
                        "UTF-8");

                String receivedThemeId = (String) nameValues.get("theme.id");
                Log.logDebug("Received theme Id: " + receivedThemeId);
                // Cleared as soon as a 200 arrives, so a failed theme save is not retried until
                // the flag is set again.
                themeSyncPending = false;
                // A theme is applied only when the server's theme.id differs from the trimmed
                // local one and the reply holds more than that single entry.
                if ((receivedThemeId != null)
                        && (!receivedThemeId.trim().equals(themeId)))
                {
                    // Update theme
                    if (nameValues.size() > 1)
                    {
                        try
                        {
                            // Save new theme in recordstore
                            ThemeManager newTheme = null;
                            // The screen changes only if saving succeeds and reloading from the
                            // record store returns a theme. The screen then gets a ThemeManager
                            // built from the received values, and the commands are rebuilt.
                            boolean saved = ThemeManager.saveTheme(
                                    nameValues, this);
                            if (saved)
                            {
                                newTheme = ThemeManager.load((PriririaConnector) connector);
                            }
                            if (newTheme != null)
                            {
                                themeManager = new ThemeManager(nameValues);
                                FireScreen.setTheme(themeManager);
                                if (mobile != null)
                                {
                                    mobile.buildCommands();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Current theme remains unchanged.
                            Log.logWarn("Failed to save theme to record store. Theme unchanged.",
                                    e);
                        }
                    }
                }
                else
                {
                    // Theme is unchanged
                    Log.logInfo("Theme unchanged.");
                }

                if (mobile != null)
                {
                    String version = (String) nameValues.get("upgrade.version");
                    String upgradeUrl = (String) nameValues.get("upgrade.url");
                    // Either upgrade value may be null when the server sends none; both are passed
                    // on as they are.
                    mobile.checkUpgrade(version, upgradeUrl);
                }
            }
            else if (responseCode == 401)
            {
                // Pririria ID not accepted. Need to re-register
                priririaId = null;
                // Leaving the flag true lets the next pass register again and then resync; other
                // error codes also leave it true, so the sync is retried.
                themeSyncPending = true;
            }
            else
            {
                // Received an error from the server
                Log.logWarn("Failed to update theme. Response "
                        + responseCode);
            }
        }
        catch (Exception e)
        {
            // Any exception abandons the sync and counts a hotspot failure; only SecurityException
            // is rethrown, so the run loop can log it.
            themeSyncPending = false;
            Log.logWarn(
                    "Failed to update theme.", e);
            recordFailure();
            if (e instanceof SecurityException)
            {
                throw (SecurityException) e;
            }
        }
        finally
        {
            try
            {
                if (response != null)
                {
                    Log.logDebug(
                            "Closing connection after syncTheme.");
                    // Closed in finally so the connection is released on every path; a failure to
                    // close is only logged.
                    response.close();
                }
            }
            catch (Exception e)
            {
                Log.logWarn(
                        "Failed to close the connection after syncTheme.", e);
            }
        }
    }

    /**
     * Returns the cached id without any request when one exists. Otherwise it posts the device
     * properties, reads the id as a writeUTF-encoded string from a 200 reply and stores its bytes
     * under /deviceid for the constructor. Any other status or an exception leaves the id null;
     * exceptions also count a hotspot failure, and SecurityException is rethrown.
     */
    private synchronized String registerDevice() throws SecurityException
    {
        if (priririaId != null)
        {
            // device already registered
            return priririaId;
        }

        String url = "http://registry.example/device/RegisterDevice";
        Log.logInfo("Sending register request: " + url);

        // Read phone properties
        String platform = System.getProperty("microedition.platform");

        // Bluetooth address
        String btAddr = null;
        String devName = null;
        boolean btapi = false;
        // Both lookups return null when the Bluetooth classes cannot be loaded; btapi stays false
        // only when one of them throws.
        try
        {
            btAddr = PriririaConnector.getBluetoothAddress();
            devName = PriririaConnector.getBluetoothDeviceName();
            btapi = true;
        }
        catch (Exception e)
        {
        }

        String cldc = System.getProperty("microedition.configuration");

        String profiles = System.getProperty("microedition.profiles");

        String jtwi = System.getProperty("microedition.jtwi.version");

        String mmapi = System.getProperty("microedition.media.version");

        String pim = System.getProperty("microedition.pim.version");

        String file_conn = System
            .getProperty("microedition.io.file.FileConnection.version");

        // Two vendor-specific system properties are tried in turn, and both may be absent.
        String imei = System.getProperty("com.nokia.mid.imei");
        if (imei == null)
        {
            // Sony Ericsson check
            imei = System.getProperty("com.sonyericsson.IMEI");
        }

        // Screen size
        FireScreen screen = FireScreen.getScreen((Display) null);
        int width = screen.getWidth();
        int height = screen.getHeight();

        Hashtable requestData = new Hashtable();
        // Optional values are added only when present, because Hashtable rejects null values.
        if (btAddr != null)
        {
            requestData.put("btaddr", btAddr);
        }
        if (devName != null)
        {
            requestData.put("dev_name", devName);
        }
        if (jtwi != null)
        {
            requestData.put("jtwi", jtwi);
        }
        if (pim != null)
        {
            requestData.put("pim", pim);
        }
        if (file_conn != null)
        {
            requestData.put("file_conn", file_conn);
        }
        if (imei != null)
        {
            requestData.put("imei", imei);
        }
        if (mmapi != null)
        {
            requestData.put("mmapi", mmapi);
        }
        // Concatenating with an empty string turns a missing property into the text null, so these
        // keys are always sent.
        requestData.put("btapi", "" + btapi);
        requestData.put("cldc", "" + cldc);
        requestData.put("profiles", "" + profiles);
        requestData.put("platform", "" + platform);
        requestData.put("width", "" + width);
        requestData.put("height", "" + height);

        Response response = null;
        try
        {
            response = super.sendRequest(url, "POST", requestData,
                    null, false);
            int responseCode = response.getResponseCode();
            Log.logDebug("Register request returned code "
                    + responseCode);
            if (responseCode == 200)
            {
                try
                {
                    DataInputStream dataStream = new DataInputStream(response.getInputStream());
                    // readUTF expects a two-byte length followed by modified UTF-8; a malformed
                    // body is logged and leaves the id null.
                    priririaId = dataStream.readUTF();
                    Log.logDebug("PriririaId: "
                        + priririaId);
                }
                catch (IOException e)
                {
                    Log.logWarn("Failed to parse priririaId", e);
                }

                try
                {
                    FireConnector.storeRecord("/deviceid", priririaId.getBytes());
                }
                catch (Exception e)
                {
                    Log.logError("Failed to write deviceId to recordstore. ", e);
                }
            }
            else
            {
                // Received an error from the server
                Log.logWarn("Failed to register device. Response "
                        + responseCode);
                priririaId = null;
            }
        }
        catch (Exception e)
        {
            Log.logWarn(
                    "Failed to register device.", e);
            recordFailure();
            priririaId = null;
            if (e instanceof SecurityException)
            {
                throw (SecurityException) e;
            }
        }
        finally
        {
            try
            {
                if (response != null)
                {
                    Log.logDebug(
                            "Closing connection after registerDevice.");
                    response.close();
                }
            }
            catch (Exception e)
            {
                Log.logWarn(
                        "Failed to close the connection after register.", e);
            }
        }

        return priririaId;
    }

    public final void setMobile(PriririaMobile mobile)
    {
        this.mobile = mobile;
    }

    /**
     * Read by other threads while run sets and clears the flag around each scan.
     */
    public final boolean isInquiryInProgress()
    {
        return inquiryInProgress;
    }
}
