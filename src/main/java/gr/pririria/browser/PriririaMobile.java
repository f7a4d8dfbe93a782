/*
 * Runs the application as a MIDlet: startApp builds the HTTP client and its thread, the menu
 * helper, the display, the theme, the browser and the command set, then opens either a first-run
 * page or the main menu. The fields device, communicator, browser, display and uiHelper are filled
 * in that order and are used by every later method, so the setup order matters: MainMenu, the
 * browser and SettingsScreen all take the communicator, and buildCommands needs both browser and
 * device. Commands come back through a(Command, component). It matches them by object identity
 * against the command fields. Confirmations and a few page loads are handled inline; every other
 * command runs on a new thread that dispatches on the command's URL scheme.
 */
package gr.pririria.browser;

import gr.pririria.browser.ui.DebugConsole;
import gr.pririria.browser.ui.SettingsScreen;
import gr.pririria.browser.ui.ThemeManager;
import gr.pririria.browser.ui.util.MainMenu;
import gr.pririria.comm.PriririaConnector;
import gr.pririria.comm.PriririaHttpClient;
import gr.pririria.comm.wma.SmsSender;
import gr.fire.browser.util.b;
import gr.fire.core.k;
import gr.fire.core.o;
import gr.fire.core.p;
import gr.fire.ui.i;
import gr.fire.util.a;
import gr.fire.util.f;
import gr.fire.util.g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PriririaMobile extends MIDlet implements o {

    protected DebugConsole console;
    protected k display;
    protected HotspotBrowser browser;
    protected PriririaConnector device;
    protected PriririaHttpClient communicator;
    protected MainMenu uiHelper;
    /**
     * Cleared to null in startApp when no matching ".lang" resource can be opened. Null then
     * selects the English welcome page on first run and makes handleInternalUrl skip loading any
     * language bundle.
     */
    public static String languageCode = "GR";
    /**
     * Matched by identity in a(). The application exits only when the answering component's c()
     * returns 2.
     */
    private b exitConfirmCommand = new b("", Command.OK, 1);
    private b helpCommand;
    private b settingsCommand;
    private b homeCommand;
    private b exitCommand;
    private b spreadCommand;
    private b platformSaveCommand = new b("Platform Req Save");
    /**
     * Holds the URL for the pending confirmation, set by the platform-save and rtsp branches and
     * read back in a(). The two paths share this one object, so the most recent setter decides
     * what is opened.
     */
    private b platformSaveConfirmCommand = new b("Platform Req Save confirm");
    private b smsConfirmCommand = new b("SMS Send confirm");
    private b gprsSwitchCommand = new b("Switch to GPRS/WiFi");
    private b upgradeCommand = new b("Upgrade");
    /**
     * Set to true in pauseApp and at the end of the first startApp, and never set back to false in
     * this class. After one full startup, each later startApp call only repaints.
     */
    private boolean paused = false;

    public PriririaMobile() {
    }

    /**
     * The communicator is stopped even when storing the cookies fails. The cookie record name must
     * match the one loaded in startCommunication.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            // A runtime exception from any of these three calls skips the rest and propagates, but
            // the finally block still stops the communicator.
            this.browser.shutdown();
            this.display.e();
            this.communicator.storeCookies("pririria-cookies");
        } catch (IOException ex) {
            a.b("Failed to store cookies.", ex);
        } finally {
            this.communicator.stop();
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    /**
     * Creates the connector and HTTP client, rewrites the first header's value, restores cookies
     * and starts the client thread. It must run before MainMenu, createBrowser and SettingsScreen,
     * since each of them is handed this.communicator.
     */
    protected final void startCommunication() {
        this.device = new PriririaConnector();
        this.communicator = new PriririaHttpClient(this.device);
        this.communicator.setMobile(this);
        String[][] client_headers = this.communicator.getHeaders();
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "";
        }
        // Example: with the property missing, platform becomes "" and is extended to "
        // Profile/MIDP-2.0 Configuration/CLDC-1.0". A value already containing "CLDC" is kept as
        // is.
        if (platform.indexOf("CLDC") == -1) {
            platform += " Profile/MIDP-2.0 Configuration/CLDC-1.0";
        }
        // Writes into row 0, column 1 of the array returned by getHeaders, so that array needs at
        // least one row with two entries. The value is getVersion(), then "Mozilla/4.0
        // (compatible; MSIE 6.0; ", then the platform text and ")".
        client_headers[0][1] = this.getVersion() + " Mozilla/4.0 (compatible; MSIE 6.0; " + platform + ")";
        a.a("Setting user-agent: " + client_headers[0][1]);
        this.communicator.setHeaders(client_headers);
        try {
            // On failure the error is logged and startup continues with no stored cookies. The
            // record name is the same one written in destroyApp.
            this.communicator.loadCookies("pririria-cookies");
        } catch (IOException ex) {
            a.b("Failed to load cookies.", ex);
        }
        // Started only after the headers and cookies are set, so the client thread begins with
        // both in place.
        Thread communicatorThread = new Thread(this.communicator);
        communicatorThread.start();
    }

    protected final void createBrowser() {
        // Registering this object as the command handler routes the browser's commands into
        // a(Command, component). It requires startCommunication to have run first.
        this.browser = new HotspotBrowser(this.communicator);
        this.browser.setCommandHandler(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        // display is assigned later in this method, so the early return depends on a previous full
        // run having set it.
        if (paused) {
            this.display.repaint();
            return;
        }
        // The splash is shown before the slow setup, and the splash.c calls with 40, 60, 80, 90
        // and 95 are placed between the setup steps.
        p splash = MainMenu.createResourceForm("/icon.png");
        Display.getDisplay(this).setCurrent(splash);
        //must be done first
        this.startCommunication();
        splash.c(40);
        this.uiHelper = new MainMenu(this.communicator, this);
        this.display = k.a(Display.getDisplay(this));
        this.initTheme();
        splash.c(60);
        this.createBrowser();
        splash.c(80);
        this.buildCommands();
        splash.c(90);
        // Only the presence of the "firstrun" record is checked, not its single zero byte. If
        // writing it fails, the next start is treated as a first run again.
        byte[] firstRunFlag = new byte[]{0};
        boolean firstRun = false;
        if (!PriririaConnector.recordExists("firstrun")) {
            firstRun = true;
            try {
                PriririaConnector.writeRecord("firstrun", firstRunFlag);
            } catch (Exception ex) {
                a.a("Failed to write to rms.", ex);
            }
        }
        if (languageCode != null) {
            try {
                // Probes for a resource such as "/GR.lang" and closes it at once. A missing
                // resource or any exception sets languageCode to null.
                InputStream jis = this.getClass().getResourceAsStream("/" + languageCode + ".lang");
                if (jis == null) {
                    languageCode = null;
                } else {
                    jis.close();
                }
            } catch (Exception ex) {
                languageCode = null;
            }
        }
        splash.c(95);
        // First run opens lang.html when a language resource was found and welcome-EN.html
        // otherwise. Later runs go to the main menu with transition 513.
        if (firstRun) {
            if (languageCode != null) {
                this.browser.loadPage("file://pages/lang.html", "GET", null, null);
            } else {
                this.browser.loadPage("file://pages/welcome-EN.html", "GET", null, null);
            }
        } else {
            this.showMainMenu(513);
        }
        // Here only a message is shown; the connection policy is left unchanged.
        if (!this.device.isBluetoothSupported() && this.device.getConnectionPolicy() == 1) {
            this.display.a(f.a("Your device does not support communication over Bluetooth. Switching to GPRS/WiFi mode."), (byte) 1, (byte) 1, null, null);
        }
        // The answer comes back to a() through gprsSwitchCommand, which sets the policy to 3, the
        // value this check excludes.
        if (this.device.isBluetoothSupported() && this.device.getConnectionPolicy() != 3) {
            if (this.device.getBluetoothState() == 0) {
                this.display.a(f.a("Your bluetooth is powered off. Do you want to switch to GPRS/WiFi?"), (byte) 4, (byte) 3, this.gprsSwitchCommand, this);
            }
        }
        this.paused = true;
    }

    protected final void initTheme() {
        ThemeManager appTheme = null;
        try {
            appTheme = ThemeManager.load(this.device);
        } catch (Exception ex) {
            a.a("Failed to load stored theme.", ex);
        }
        if (appTheme != null) {
            k.a(appTheme);
        } else {
            a.b("Failed to load theme file.");
            try {
                k.a(new ThemeManager("file://theme.properties"));
            } catch (Exception ex) {
                a.a("Failed to load default theme on startup", ex);
            }
        }
        final k screen = k.b();
        screen.setFullScreenMode(true);
        screen.c(0);
        try {
            InputStream anims = gr.fire.util.b.e("animations");
            // A null stream leaves the screen as it is, so screen.a(false) is called only when the
            // flag exists and its first byte is not 1.
            if (anims != null) {
                // Only a first byte of exactly 1 avoids the screen.a(false) call. Any other byte,
                // including -1 from an empty stream, takes that call.
                int use = anims.read();
                anims.close();
                if (use != 1) {
                    screen.a(false);
                }
            }
        } catch (IOException ex) {
            a.b("Failed to read animation flag.", ex);
        }
    }

    protected final void showSettings() {
        SettingsScreen settings = new SettingsScreen(this.communicator, this);
        gr.fire.core.b current = this.display.a();
        if (current != null) {
            // The transition i(settings, 513) is attached only when a component is already current
            // and display.f() is true; otherwise the settings screen is shown without it.
            if (this.display.f()) {
                settings.setAnimation(new i(settings, 513));
            }
        }
        this.display.c(settings);
    }

    protected final void sendSms(String smsBaseUrl) {
        SmsSender sender = this.device.getWirelessMessagingSupport();
        if (sender == null) {
            this.display.a(f.a("SMS Send function is not supported by your phone."), (byte) 3, (byte) 1, null, null);
            return;
        }
        boolean success = false;
        String okCommand = null;
        String failCommand = null;
        try {
            int querysep = smsBaseUrl.indexOf('?');
            String toNumber = null;
            String smsbody = null;
            // Without a '?' there is no number or body, and the IllegalArgumentException leads to
            // the bad-format message.
            if (querysep != -1) {
                // the number follows the "sms:" prefix
                toNumber = smsBaseUrl.substring(4, querysep);
                String query = smsBaseUrl.substring(querysep + 1);
                Vector vars = g.a(query, "&");
                for (int i = 0; i < vars.size(); i++) {
                    String pair = ((String) vars.elementAt(i)).trim();
                    if (pair.startsWith("body")) {
                        // A pair with no '=' gives indexOf -1, so the whole pair is kept. A
                        // repeated key keeps its last value.
                        smsbody = pair.substring(pair.indexOf('=') + 1).trim();
                    }
                    if (pair.startsWith("onsuccess")) {
                        okCommand = pair.substring(pair.indexOf('=') + 1).trim();
                    }
                    if (pair.startsWith("onfailed")) {
                        failCommand = pair.substring(pair.indexOf('=') + 1).trim();
                    }
                }
            } else {
                throw new IllegalArgumentException("WMA URI is malformed: " + smsBaseUrl);
            }
            // The query is parsed before this check, so a URL with no body still loads its
            // onfailed page, if one was given, after the error message.
            if (smsbody != null) {
                sender.open("sms://" + toNumber);
                sender.send(smsbody);
            } else {
                throw new IllegalArgumentException("WMA URI is malformed. No body: " + smsBaseUrl);
            }
            success = true;
        } catch (SecurityException ex) {
            this.display.a(f.a("Permission denied. Cannot send SMS message."), (byte) 3, (byte) 1, null, null);
            a.a("Security exception while sending sms:" + smsBaseUrl, ex);
        } catch (IllegalArgumentException ex) {
            this.display.a(f.a("Cannot send SMS message. Bad URL format"), (byte) 3, (byte) 1, null, null);
            a.a("Bad sms url format: " + smsBaseUrl, ex);
        } catch (IOException ex) {
            this.display.a(f.a("Failed to send sms message."), (byte) 3, (byte) 1, null, null);
            a.a("IOException while sending sms: " + smsBaseUrl, ex);
        }

        // On failure the user sees both the error dialog from the catch block and, if onfailed was
        // given, that page.
        if (success) {
            if (okCommand != null) {
                this.browser.loadPage(okCommand, "GET", null, null);
            } else {
                this.display.a(f.a("SMS Message sent succesfully"), (byte) 1, (byte) 1, null, null);
            }
        } else if (failCommand != null) {
            this.browser.loadPage(failCommand, "GET", null, null);
        }
    }

    protected final void openPlatformRequest(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the platform can
            // handle the request, which is why the exit notice is shown only then.
            boolean success = super.platformRequest(url);
            if (success) {
                this.display.a(f.a("You must exit the application before your phone can open the requested item."), (byte) 1, (byte) 1, null, null);
            }
        } catch (ConnectionNotFoundException ex) {
            a.a("Platform Request Failed.", ex);
            this.display.a(f.a("Failed to open requested item"), (byte) 1, (byte) 1, null, null);
        }
    }

    protected final void showMainMenu(int transition) {
        try {
            String page = k.c().b("main");
            if (page == null || "go://main-menu".equals(page.trim())) {
                this.browser.openPage(this.uiHelper.buildMainMenu(), transition);
            } else {
                this.browser.loadPage(page.trim(), "GET", null, null);
            }
        } catch (Exception ex) {
            a.a("Failed to create and show main menu.", ex);
            String theme = null;
            try {
                theme = PriririaConnector.readStringRecord("theme");
            } catch (IOException ex2) {
                a.a("Failed to read selected theme from record store.", ex2);
            }
            if (theme == null || theme.equals("rms://hotspottheme")) {
                a.b("Switching to default theme to try again.");
                try {
                    PriririaConnector.writeStringRecord("theme", "file://theme.properties");
                    ThemeManager defaultTheme = ThemeManager.load(this.device);
                    if (defaultTheme != null) {
                        k.a(defaultTheme);
                        this.showMainMenu(transition);
                        return;
                    }
                } catch (Exception ex3) {
                    a.a("Failed to restore default theme.", ex3);
                }
            } else {
                // A theme record with any other value ends here without showing a message.
                return;
            }
            // Reached only when restoring the default theme threw or load returned null. The exit
            // dialog's answer is handled in a() through exitConfirmCommand.
            this.display.a(f.a("Bad or missing theme file. Please restart the application or contact support@pririria.net"), (byte) 3, (byte) 1, this.exitConfirmCommand, this);
        }
    }

    protected final void handleInternalUrl(b command, gr.fire.core.b component) {
        String url = command.a();
        a.a("Got Internal URL: " + url);
        if (url.equals("go://main-menu")) {
            int transition = 513;
            // Commands of type BACK get the alternate transition 514. All others use 513.
            if (command.getCommandType() == Command.BACK) {
                transition = 514;
            }
            this.showMainMenu(transition);
        } else if (url.equals("go://back")) {
            if (this.browser.backCommand != null) {
                // Replays the browser's own back command through browser.a, with a new empty
                // component. When backCommand is null, nothing happens.
                this.browser.a(this.browser.backCommand, new gr.fire.core.b());
            }
        } else if (url.equals("go://google")) {
            // The page file name is built from the value returned by f.a().
            this.browser.loadPage("file://pages/google-" + f.a() + ".html", "GET", null, null);
        } else if (url.startsWith("go://welcome-")) {
            String page = "file://pages/welcome-EN.html";
            if (languageCode != null) {
                try {
                    if (url.equals("go://welcome-" + languageCode)) {
                        f.a(this.device.openResource("file://" + languageCode + ".lang"));
                        page = "file://pages/welcome-" + languageCode + ".html";
                    } else {
                        f.a(this.device.openResource("file://EN.lang"));
                    }
                } catch (Exception ex) {
                    a.a("Failed to load language bundle (" + url + ")", ex);
                }
            }
            // Rerun so the command labels are rebuilt through f.a after the bundle change. This
            // also replaces every command object that a() matches by identity.
            this.buildCommands();
            this.browser.loadPage(page, "GET", null, null);
        } else if (url.equals("go://spread-it")) {
            this.uiHelper.spreadIt(command.b().b((gr.fire.ui.c) component));
        } else if (url.equals("go://exit")) {
            a.a("User exit. Goodbye!");
            // Exceptions from destroyApp are ignored so that notifyDestroyed is always reached.
            try {
                this.destroyApp(false);
            } catch (Exception ex) {
            }
            this.notifyDestroyed();
        } else if (url.equals("go://console")) {
            if (this.console != null) {
                this.display.a(this.console);
            } else {
                this.display.a("Console is disabled. Please contact skylane.example.", (byte) 1, (byte) 1, null, null);
            }
        }
    }

    /**
     * Empty; commands are handled in a(Command, component) instead.
     */
    public void commandAction(Command command, Displayable disp) {
    }

    public final void onThemeChanged() {
        a.a("Theme Changed to " + k.c().b("theme.id"));
        this.buildCommands();
        this.browser.a(new b("main", Command.BACK, 1, "go://main-menu"), new gr.fire.core.b());
    }

    /**
     * Each call creates new command objects, so only the latest set matches the identity checks in
     * a() and createCommandThread. Save is passed as null when file connections are unsupported.
     */
    public final void buildCommands() {
        this.helpCommand = new b(f.a("Help"), Command.OK, 1);
        this.settingsCommand = new b(f.a("Settings"), Command.OK, 1);
        this.homeCommand = new b(f.a("Home"), Command.OK, 1);
        this.exitCommand = new b(f.a("Exit"), Command.EXIT, 1);
        b saveCommand = null;
        if (this.device.isFileConnectionSupported()) {
            saveCommand = new b(f.a("Save"), Command.OK, 1);
        }
        this.spreadCommand = new b(f.a("Spread It!"), Command.OK, 1);

        b closeButtonCommand = new b(f.a("Close"), Command.BACK, 1);
        b menuButtonCommand = new b(f.a("Menu"), Command.OK, 1);
        b backButtonCommand = new b(f.a("Back"), Command.BACK, 1);
        b stopButtonCommand = new b(f.a("Stop"), Command.OK, 1);
        this.browser.setCommands(menuButtonCommand, backButtonCommand, stopButtonCommand, closeButtonCommand, this.homeCommand, saveCommand, this.platformSaveCommand);
        Vector extraCommands = new Vector();
        extraCommands.addElement(this.settingsCommand);
        extraCommands.addElement(this.helpCommand);
        extraCommands.addElement(this.spreadCommand);
        extraCommands.addElement(this.exitCommand);
        this.browser.setExtraCommands(extraCommands);
    }

    /**
     * For the five confirmation commands, the component is cast to gr.fire.ui.e and the action
     * runs only when its c() returns 2. Help and Spread load pages inline, and everything else
     * goes to a new thread.
     */
    public final void a(Command command, final gr.fire.core.b component) {
        if (command == this.exitConfirmCommand) {
            if (((gr.fire.ui.e) component).c() == 2) {
                a.a("User exit. Goodbye!");
                try {
                    this.destroyApp(false);
                } catch (Exception ex) {
                }
                this.notifyDestroyed();
            }
            return;
        } else if (command == this.platformSaveConfirmCommand) {
            if (((gr.fire.ui.e) component).c() == 2) {
                // The URL was stored earlier by the platform-save or rtsp branch of
                // createCommandThread.
                this.openPlatformRequest(this.platformSaveConfirmCommand.a());
            }
            return;
        } else if (command == this.gprsSwitchCommand) {
            if (((gr.fire.ui.e) component).c() == 2) {
                this.device.setConnectionPolicy((byte) 3);
            }
            return;
        } else if (command == this.smsConfirmCommand) {
            if (((gr.fire.ui.e) component).c() == 2) {
                final String smsUrl = this.smsConfirmCommand.a();
                // The SMS is sent on its own thread, so a() returns without waiting for sendSms.
                new Thread() {

                    public final void run() {
                        PriririaMobile.this.sendSms(smsUrl);
                    }
                }.start();
            }
            return;
        } else if (command == this.upgradeCommand) {
            if (((gr.fire.ui.e) component).c() == 2) {
                this.openPlatformRequest(this.upgradeCommand.a());
            }
            return;
        } else if (command == this.helpCommand) {
            this.browser.closeMenu();
            this.browser.loadPage("file://pages/help-" + f.a() + ".html", "GET", null, null);
            return;
        } else if (command == this.spreadCommand) {
            this.browser.closeMenu();
            this.browser.loadPage("file://pages/send-" + f.a() + ".html", "GET", null, null);
            return;
        }
        // Each of these commands, including Settings, Home and Exit, gets its own new thread per
        // invocation.
        Thread commandHandlerThread = createCommandThread(command, component);
        commandHandlerThread.start();
    }

    /**
     * The identity checks come first because those command fields are b instances too and would
     * otherwise reach the URL dispatch. Any exception is reported in a dialog that includes its
     * class name and message.
     */
    private Thread createCommandThread(final Command command, final gr.fire.core.b component) {
        return new Thread() {

            public final void run() {
                try {
                    if (command == settingsCommand) {
                        browser.closeMenu();
                        showSettings();
                    } else if (command == homeCommand) {
                        browser.closeMenu();
                        showMainMenu(513);
                    } else if (command == exitCommand) {
                        browser.closeMenu();
                        display.a(f.a("Are you sure you wish to exit?"), (byte) 4, (byte) 2, exitConfirmCommand, PriririaMobile.this);
                    } else if (command == platformSaveCommand) {
                        platformSaveConfirmCommand.a(platformSaveCommand.a());
                        display.a(f.a("Do you want to try and save the item using your phone's browser?"), (byte) 4, (byte) 2, platformSaveConfirmCommand, PriririaMobile.this);
                    } else if (command instanceof b) {
                        b dcmd = (b) command;
                        final String url = dcmd.a();
                        if (url != null) {
                            a.a("MAIN handling URL: " + url);
                            if (url.startsWith("go://")) {
                                handleInternalUrl(dcmd, component);
                            } else if (url.startsWith("tel:")) {
                                openPlatformRequest(url);
                            } else if (url.startsWith("bvsave:")) {
                                // "bvsave:" and "bvpush:" are both 7 characters, so substring(7)
                                // strips the prefix: "bvsave:x" gives "x".
                                String item = url.substring(7);
                                browser.saveItem(item);
                            } else if (url.startsWith("bvpush:")) {
                                // Blocked when there is no proxy or the policy is 3, the value set
                                // by the GPRS/WiFi switch in a().
                                if (device.getProxy() == null || device.getConnectionPolicy() == 3) {
                                    display.a(f.a("OBEX Downloads are only available when you connect throught a Pririria Hotspot"), (byte) 3, (byte) 1, null, null);
                                } else {
                                    String actualUrl = url.substring(7);
                                    browser.loadPage(actualUrl, "GET", null, null);
                                }
                            } else if (url.startsWith("bvaudio:")) {
                                uiHelper.startPlayback(url);
                            } else if (url.startsWith("rtsp:")) {
                                platformSaveConfirmCommand.a(url);
                                display.a(f.a("Playback of video stream is only available over GPRS/3G or WiFi. Open it using your phone's player?"),
                                        (byte) 4, (byte) 2, platformSaveConfirmCommand, PriririaMobile.this);
                            } else if (url.startsWith("sms:")) {
                                smsConfirmCommand.a(url.trim());
                                display.a(f.a("Do you want to send an SMS message?") + " " + url.trim(),
                                        (byte) 4, (byte) 2, smsConfirmCommand, PriririaMobile.this);
                            } else if (component instanceof gr.fire.ui.c && ((gr.fire.ui.c) component).c() == 6) {
                                dcmd.b().c((gr.fire.ui.c) component);
                            } else {
                                // Pending requests are cancelled and loading is stopped before the
                                // new page starts. A failed cancel is logged and the load still
                                // goes ahead.
                                try {
                                    communicator.cancelRequests();
                                } catch (Exception ex) {
                                    a.b("Cancel previous requests failed.", ex);
                                }
                                browser.stopLoading();
                                browser.loadPage(url, "GET", null, null);
                            }
                        } else {
                            a.b("PriririaMobile: Do not know how to handle command: " + command.getLabel() + " " + command + " of Component " + component);
                        }
                    } else {
                        a.b("PriririaMobile: Do not know how to handle command: " + command.getLabel() + " " + command + " of Component " + component);
                    }
                } catch (OutOfMemoryError ex) {
                    display.a(false);
                    a.a("Out of memory.", ex);
                    display.a(f.a("Failed to perform action. Not enough memory."), (byte) 3, (byte) 1, null, null);
                } catch (Exception ex) {
                    a.a("CommandHandlerThread: Unexpected exception", ex);
                    display.a(f.a("Failed to perform action. Unexpected error.") + " " + ex.getClass().getName() + ": " + ex.getMessage(), (byte) 3, (byte) 1, null, null);
                }
            }
        };
    }

    public final String getVersion() {
        String makeVersionString = "Skylane 2.4";
        String build = "$LastChangedRevision: 3684 $";
        // extracts the revision number
        build = build.substring(22, 26);
        // With the fixed keyword text, indices 22 to 26 give "3684", so " r3684" is appended. This
        // holds only while the revision has exactly four digits.
        makeVersionString += " r" + build;

        return makeVersionString;
    }

    public final void checkUpgrade(String latestVersion, String upgradeUrl) {
        String currentVersion = this.getVersion();
        a.a("Checking for upgrades (current: " + currentVersion + ")");
        // Any difference from getVersion() after trimming, older or newer, counts as a new
        // version. A null latestVersion counts as up to date.
        if ((latestVersion != null) && !currentVersion.equals(latestVersion.trim())) {
            a.a("New application version is available: " + latestVersion.trim());
            a.a("Upgrade URL is: " + upgradeUrl);
            if (upgradeUrl != null) {
                // The trimmed URL is stored in upgradeCommand; a confirming answer in a() passes
                // it to openPlatformRequest.
                this.upgradeCommand.a(upgradeUrl.trim());
                this.display.a(f.a("There is a new version available. Do you want to upgrade to the latest version now?"), (byte) 4, (byte) 3, this.upgradeCommand, this, false);
            } else {
                this.display.a(f.a("There is a new version available. Contact your application vendor in order to upgrade to the latest version."), (byte) 1, (byte) 1, null, null, false);
            }
        } else {
            a.a("Application is up to date.");
        }
    }
}
