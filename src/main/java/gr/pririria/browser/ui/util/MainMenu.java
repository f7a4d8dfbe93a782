/*
 * Builds the home screen: an optional banner image fetched over HTTP, stacked above a grid of
 * service widgets defined by numbered `services.N.*` entries in the theme config. `buildMainMenu`
 * measures the free area and adds the banner panel, then shrinks the remaining height by the
 * banner's height. It then calls `buildServicesPanel`, which loads the shared normal and focused
 * widget icons before scanning the service entries. The `client` field carries every network
 * request, and `commandListener` is attached to the banner and to each widget, so selecting either
 * sends its URL-carrying command to that listener. `spreadIt` checks phone numbers and text on the
 * caller's thread, then posts the share request on a background thread; `startPlayback` hands an
 * audio URL to a media player screen.
 */
package gr.pririria.browser.ui.util;

import gr.pririria.browser.ui.MediaPlayerScreen;
import gr.pririria.browser.ui.ThemeManager;
import gr.pririria.browser.ui.ToggleIcon;
import gr.pririria.comm.PriririaConnector;
import gr.pririria.comm.PriririaHttpClient;
import gr.fire.browser.util.a;
import gr.fire.browser.util.b;
import gr.fire.core.c;
import gr.fire.core.d;
import gr.fire.core.k;
import gr.fire.core.l;
import gr.fire.core.o;
import gr.fire.core.p;
import gr.fire.ui.i;
import gr.fire.ui.j;
import gr.fire.util.f;
import gr.fire.util.g;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen with an optional banner and a grid of service widgets.
 */
public final class MainMenu {

    /**
     * Listener attached to the banner and to each service widget; it receives their `b` commands,
     * each built with a target URL.
     */
    private o commandListener = null;
    /**
     * Used for every fetch here (banner, widget icons, service icons, share request), and cast to
     * `PriririaConnector` through `g()` for playback support checks.
     */
    private PriririaHttpClient client = null;

    public MainMenu(PriririaHttpClient client, o commandListener) {
        this.client = client;
        this.commandListener = commandListener;
    }


    /**
     * Falls back to a plain text title when the resource cannot be loaded. For example, a missing
     * resource gives a null stream, `createImage` throws, and the catch below sets the title
     * instead.
     */
    public static p createResourceForm(String resource) {
        p form = new p();
        form.a(0xFFFFFF);
        form.b(0x395F79);
        try {
            Image title = Image.createImage(form.getClass().getResourceAsStream(resource));
            form.a(title);

        } catch (Exception e) {
                form.setTitle("Lumora");

        }
        return form;
    }

    /**
     * Banner loading failures are logged and leave a menu containing only the services panel, so
     * the screen is still returned.
     */
    public final gr.fire.core.b buildMainMenu() {
        final k display = k.b();
        final ThemeManager config = (ThemeManager) k.c();
        // The usable area is the display size minus four config values, two per axis; `height` is
        // reduced again below if a banner is added.
        int height = display.getHeight() - config.f - config.e_2;
        final int width = display.getWidth() - config.c - config.d;
        // Add banner
        final d mainMenu = new d();
        mainMenu.h(width, height);
        Image bannerImage = null;
        int bannerHeight = 0;
        String imgUrl = null;
        // The banner is attempted only when `banner.icon` is configured; otherwise `bannerHeight`
        // stays 0 and the services panel gets the full height.
        if ((imgUrl = config.b("banner.icon")) != null) {
            a response = null;
            try {
                // A null response skips the banner entirely without throwing; any response that
                // was opened is closed in the finally block, whether or not it was used.
                response = client.a(imgUrl, "GET", null, null, false);
                if (response != null) {
                    final d panel = new d();
                    bannerImage = Image.createImage(response.h());

                    final String gradientType = config.b("banner.gradient.type");
                    final String startKey = "banner.gradient.start.color";
                    final String endKey = "banner.gradient.end.color";
                    // With a gradient type, the background is a generated image as wide as the
                    // menu and as tall as the banner image; without one, the panel gets the solid
                    // `banner.color`.
                    if (gradientType != null) {
                        final Image bgImage = ThemeManager.createGradient(width, bannerImage.getHeight(),
                                gradientType, config.c(startKey), config.c(endKey));
                        final j gradientBg = new j(bgImage, "");
                        panel.b(gradientBg);
                    } else {
                        panel.l(config.c("banner.color"));
                    }
                    bannerHeight = bannerImage.getHeight();

                    final j banner = new j(bannerImage, "");
                    banner.h(width, bannerHeight);
                    banner.h(width);
                    banner.g(bannerHeight);
                    // Vertical and horizontal alignment are ORed into one anchor value, in the
                    // same way as the `Graphics` anchor constants.
                    banner.m(config.c("banner.valign") | config.c("banner.align"));

                    String bannerUrl = null;
                    // The banner becomes selectable only when `banner.url` is set; it then carries
                    // an OK command holding that URL.
                    if ((bannerUrl = config.b("banner.url")) != null) {
                        final b cmd = new b("Banner", Command.OK, 1,
                                bannerUrl);
                        banner.a(cmd);
                        banner.a(commandListener);
                    }
                    panel.b(banner);
                    panel.h(width, bannerHeight);
                    panel.h(width);
                    panel.g(bannerHeight);

                    // Subtracting the banner height keeps the banner plus the services panel
                    // within the area computed above.
                    height -= bannerHeight;
                    mainMenu.b(panel);
                }
            } catch (Exception e) {
                // Covers failures while decoding the image or building the panel; the catch leaves
                // the menu without a banner panel.
                gr.fire.util.a.a("Failed to create banner.", e);
            } finally {
                if (response != null) {
                    try {
                        response.i();
                    } catch (Exception e) {
                        gr.fire.util.a.a("Failed to close request for banner icon.", e);
                    }
                }
            }
        }

        final l servicesPanel = buildServicesPanel(
                width, height);
        // Passes the banner height as the vertical argument, which is 0 when no banner was built.
        servicesPanel.i(0, bannerHeight);


        mainMenu.b(servicesPanel);

        final l screen = new l(mainMenu, 0,
                true);
        screen.b("go://main-menu");
        screen.b(false);

        return screen;
    }

    /**
     * Returns null when no `widget.icon` URL is set and no `widget.gradient.type` is configured,
     * or when loading from the URL fails.
     */
    private Image loadWidgetIcon() {
        final ThemeManager config = (ThemeManager) k.c();
        String widgetIconUrl = null;
        Image widgetIcon = null;
        widgetIconUrl = config.b("widget.icon");
        if (widgetIconUrl == null) {
            final int width = config.c("widget.width.size");
            final int height = config.c("widget.height.size");
            final int start = config.c("widget.gradient.start.color");
            final int end = config.c("widget.gradient.end.color");
            final int border = config.c("widget.border.color");
            final int bg = config.c("widget.bg.color");
            final String type = config.b("widget.gradient.type");
            if (type != null) {
                // The icon is drawn in three layers: a full background fill, an inset gradient,
                // and an inner rounded border. For example, a 64x48 widget gets a 60x44 gradient
                // at (2,2) and a border rectangle spanning 56x40 from (4,4), with 6-pixel corner
                // arcs.
                widgetIcon = Image.createImage(width, height);
                final Graphics g = widgetIcon.getGraphics();
                g.setColor(bg);
                g.fillRect(0, 0, width, height);
                final Image gradient
                = ThemeManager.createGradient(width - 4, height - 4, type, start, end);
                g.drawImage(gradient, 2, 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(border);
                g.drawRoundRect(4, 4, width - 8, height - 8, 6, 6);
            }
        } else {
                try {
                    // The failure is logged and the icon stays null, so widgets are built with
                    // whatever image `ToggleIcon` receives.
                    widgetIcon = Image.createImage(client.g().d(widgetIconUrl));
                } catch (Exception e) {
                    gr.fire.util.a.b("Failed to load widget icon from: "
                            + widgetIconUrl, e);
                }
        }
        return widgetIcon;
    }

    /**
     * Mirrors `loadWidgetIcon`, but reads the `widget.focused.*` keys, so the focused look can
     * differ in colours, gradient, or source image.
     */
    private Image loadFocusedWidgetIcon() {
        final ThemeManager config = (ThemeManager) k.c();
        String focusedWidgetIconUrl = null;
        Image focusedWidgetIcon = null;
        focusedWidgetIconUrl = config.b("widget.focused.icon");
            if (focusedWidgetIconUrl == null) {
                final int width = config.c("widget.width.size");
                final int height = config.c("widget.height.size");
                final int start = config.c("widget.focused.gradient.start.color");
                final int end = config.c("widget.focused.gradient.end.color");
                final int border = config.c("widget.focused.border.color");
                final int bg = config.c("widget.focused.bg.color");
                final String type = config.b("widget.focused.gradient.type");
                if (type != null) {
                    focusedWidgetIcon = Image.createImage(width, height);
                    final Graphics g = focusedWidgetIcon.getGraphics();
                    g.setColor(bg);
                    g.fillRect(0, 0, width, height);
                    final Image gradient
                    = ThemeManager.createGradient(width - 4, height - 4, type, start, end);
                    g.drawImage(gradient, 2, 2, Graphics.TOP | Graphics.LEFT);
                    g.setColor(border);
                    g.drawRoundRect(4, 4, width - 8, height - 8, 6, 6);
                }
            } else {
                try {
                    focusedWidgetIcon = Image.createImage(client.g().d(focusedWidgetIconUrl));
                } catch (Exception e) {
                    gr.fire.util.a.b("Failed to load widget focused icon from: "
                            + focusedWidgetIconUrl, e);
                        }
            }
        return focusedWidgetIcon;
    }

    /**
     * Widgets appear in index order, and the grid is sized from how many were actually found, not
     * from the 100 slots scanned.
     */
    private l buildServicesPanel(int width,
            int height) {
        int servicesCount = 0;
        int columns     = 0;
        int rows        = 0;
        final k display = k.b();
        final ThemeManager config = (ThemeManager) k.c();
        // Both shared icons are loaded once and passed to every widget, instead of being rebuilt
        // per service.
        final Image focusedIcon = loadFocusedWidgetIcon();
        final Image icon = loadWidgetIcon();
        final d services = new d();

        String serviceUrl  = null;
        String serviceText = null;
        String iconUrl     = null;
        Image iconImage    = null;
        ToggleIcon widget = null;
        // Scans fixed indices 0 to 99; gaps are allowed, so entries 0, 2 and 5 give three widgets,
        // and any index of 100 or more is ignored.
        for (int i = 0; i < 100; i++) {

            if ((serviceUrl = config.b("services."
                    + i + ".url")) != null) {
                servicesCount++;
                serviceText = config.b("services." + i
                        + ".text");
                iconUrl = config.b("services." + i
                        + ".icon");

                a response = null;
                // Reset for each service, so a failed or absent icon never carries over the
                // previous service's image.
                iconImage = null;
                if (iconUrl != null) {
                    try {
                        response = client.a(iconUrl, "GET", null, null, false);
                        // Only an HTTP 200 response is decoded; any other status leaves
                        // `iconImage` null and the widget falls back to its text.
                        if (response != null && response.f() == 200) {
                           iconImage = Image.createImage(response.h());
                        }
                    } catch (OutOfMemoryError e) {
                        gr.fire.util.a.a("Out of memory! Displaying only text", e);
                    } catch (Exception e) {
                        gr.fire.util.a.a("LumoraMobile: error loading widget icon", e);
                    } finally {
                        if (response != null) {
                            try {
                                response.i();
                            } catch (Exception e) {
                                gr.fire.util.a.b("Failed to close connection of request,"
                                        + " inside widget image creation.", e);
                            }
                        }
                    }
                }
                widget = new ToggleIcon(iconImage, icon, focusedIcon, serviceText);
                widget.a(commandListener);
                // Each widget carries an OK command holding its own service URL; the shared
                // `commandListener` tells widgets apart by that URL.
                widget.a(new b("url", Command.OK, 1, serviceUrl));

                services.b(widget);
            }
        }
        final int gap = config.c("widget.cellgap.size");
        final int widgetWidth = config.c("widget.width.size");
        final int widgetHeight = config.c("widget.height.size");
        // Columns are derived from the full display width. For example, with width 240, widget
        // width 64 and gap 8, 240 / 72 gives 3 columns; the clamp below guarantees at least 1.
        columns = display.getWidth() / (widgetWidth + gap);
        columns = columns > 0 ? columns : 1;
        // Rows are the ceiling of count divided by columns. For example, 7 services in 3 columns
        // gives 7/3 + 1 = 3 rows, and 0 services gives 0 rows.
        rows = servicesCount % columns == 0 ? servicesCount / columns
                : servicesCount / columns + 1;
        services.m(Graphics.HCENTER | Graphics.BOTTOM);

        services.a(new c(
                rows, columns, gap, gap, widgetWidth, widgetHeight));

        // The content height is rows times (widget height plus gap); for example, 3 rows of
        // 64-pixel widgets with gap 8 give 216, independent of the panel height set below.
        services.h(width, rows * (widgetHeight + gap));
        services.a();
        final l servicesPanel = new l(services,
                1, false);

        final String gradientType
        = config.b("widgetpanel.gradient.type");
        final String startKey = "widgetpanel.gradient.start.color";
        final String endKey = "widgetpanel.gradient.end.color";

        // A gradient image covers the whole panel area when configured; otherwise the inner
        // container gets the solid `widgetpanel.bg.color`.
        if (gradientType != null) {
            final Image bgImage = ThemeManager.createGradient(width, height,
                    gradientType, config.c(startKey), config.c(endKey));
            servicesPanel.a(bgImage);
            servicesPanel.d(true);
        } else {
            services.l(config.c("widgetpanel.bg.color"));
        }

        servicesPanel.h(width, height);
        servicesPanel.c(true);
        return servicesPanel;
    }

    /**
     * `parameters` holds String pairs of key and value. `spreadFrom` and `spreadTo` set the phone
     * numbers, any other key sets the text, and a later entry overrides an earlier one with the
     * same role.
     */
    public final void spreadIt(Vector parameters) {
        String sender = "";
        String recipient = "";
        String text = "";
        String[] entry = null;
        // Each element is cast to `String[]` and read at indices 0 and 1, so every entry must have
        // at least two items.
        for (int i = 0; i < parameters.size(); i++) {
            entry = (String[]) parameters.elementAt(i);
            if (entry[0].equals("spreadFrom")) {
                sender = entry[1];
            } else if (entry[0].equals("spreadTo")) {
                recipient = entry[1];
            } else {
                text = entry[1]; }
        }
        final k display = k.b();
        // A leading plus is dropped before the length check, so "+44123456789" becomes
        // "44123456789", which is 11 characters and passes the 16-character limit.
        if (recipient.startsWith("+")) {
            recipient = recipient.substring(1);
        }
        if (sender.startsWith("+")) {
            sender = sender.substring(1);
        }
        // Only the length is checked; an empty number, when no `spreadTo` entry is present, passes
        // and is sent as is.
        if (recipient.length() > 16) {
            display.a(
                    f.a(
                    "Recipient phone number incorrect.")
                    + " "
                    + f.a
                    ("Please type phone numbers in international format (e.g. +44123456789)"),
                    (byte) 3, (byte) 1, null, null);
            return;
        }
        if (sender.length() > 16) {
            display.a(
                    f.a(
                    "Sender phone number incorrect.")
                    + " "
                    + f.a
                    ("Please type phone numbers in international format (e.g. +44123456789)"),
                    (byte) 3, (byte) 1, null, null);
            return;
        }
        // The 60-character text limit is checked before any network work, so a rejected message
        // never starts the thread.
        if (text.length() > 60) {
            display.a(
                 f.a(
                    "You can't send more than 60 characters in message"),
                    (byte) 3, (byte) 1, null, null);
            return;
        }
        // Final copies are needed because the anonymous thread below can only capture final
        // locals.
        final String spreadSender = sender;
        final String spreadRecipient = recipient;
        final String spreadText = text;
        final Thread spreadItThread = new Thread() {
            public final void run() {
                a response = null;
                final k display = k.b();
                try {

                    String lang = "en";
                    // The language parameter switches from "en" to "el" only when `f.a()` returns
                    // "GR".
                    if ("GR".equals(f.a())) {
                        lang = "el";
                    }
                    String smsServiceUrl = "http://manager.lumora.example/LumoraCore/WapPush";
                    // The sender and text pass through `g.b` before being appended to the query;
                    // the recipient is appended as it stands.
                    smsServiceUrl += "?from=" + g.b(spreadSender)
                    + "&to=" + spreadRecipient
                    + "&text=" + g.b(spreadText)
                    + "&bookmark=false"
                    + "&app=bv"
                    + "&language=" + lang;
                    // The request runs on its own thread, so the caller returns right after
                    // `start`, and the outcome is reported later through `display.a`.
                    response = client.a(smsServiceUrl, "POST", null, null, true);

                    // Only status 200 counts as success; any other status, a null response, or an
                    // exception all show the same failure message.
                    if (response != null && response.f() == 200) {
                        display.a(
                                f.a(
                                "Pririria mobile was sent to " + spreadRecipient),
                                (byte) 1, (byte) 1, null, null);
                    } else {
                        display.a(
                                f.a(
                                "Pririria mobile could not be sent to " + spreadRecipient),
                                (byte) 3, (byte) 1, null, null);
                   }
                } catch (Exception e) {
                    display.a(
                            f.a(
                            "Pririria mobile could not be sent to " + spreadRecipient),
                            (byte) 3, (byte) 1, null, null);
                } finally {
                    // The response is closed whether sending succeeded or failed; an error while
                    // closing is logged rather than shown.
                    try {
                        if (response != null) {
                            response.i();
                        }
                    } catch (Exception e) {
                        gr.fire.util.a.a("Request could not close at spread-it", e);
                    }
                 }
            }
        };
        spreadItThread.start();
    }


    /**
     * `audioUrl` must be at least 8 characters long, or `substring` throws
     * `StringIndexOutOfBoundsException`.
     */
    public final void startPlayback(String audioUrl) {
        final k display = k.b();
        final PriririaConnector connector
            = (PriririaConnector) client.g();
        // Devices without multimedia support get a message and no player is created.
        if (!connector.isMultimediaSupported()) {
            display.a(
                 f.a(
                        "Playback is not supported by your device."),
                        (byte) 2, (byte) 1, null, null);
        } else {
            // Strip the 8-character scheme prefix
            final String url = audioUrl.substring(8);
            final MediaPlayerScreen player = new MediaPlayerScreen(
                    url, display.a(), client);
            final gr.fire.core.b active = display.a();
            // The extra `i` decoration is added only when there is an active screen and
            // `display.f()` holds.
            if (active != null && display.f()) {
                player.a(
                        new i(player, 513));
            }
            // The player is passed to `display.c` before its own thread starts running it, as a
            // `Runnable`.
            display.c(player);
            (new Thread(player)).start();
        }
    }


}
