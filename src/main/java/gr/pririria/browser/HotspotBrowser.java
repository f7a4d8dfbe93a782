package gr.pririria.browser;

import gr.pririria.browser.ui.AnimatedIcon;
import gr.pririria.comm.PriririaConnector;
import gr.pririria.comm.PriririaHttpClient;
import gr.pririria.comm.file.FileSaver;
import gr.fire.browser.b;
import gr.fire.core.k;
import gr.fire.core.l;
import gr.fire.core.o;
import gr.fire.ui.g;
import gr.fire.ui.i;
import gr.fire.util.f;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The default HotspotBrowser implementation. This class extends the normal FIB
 * browser to work with the application. HotspotBrowser is responsible for
 * rendering the pages delivered by the browser and handling the request
 * correctly.
 */
public final class HotspotBrowser extends b {

    /**
     * The current connection.
     */
    protected PriririaHttpClient connection;

    /**
     * The page flags for the current request. Set to 514 when navigating back
     * and to 513 otherwise.
     */
    protected int pageFlags = 513;

    // the menu commands
    /**
     * The command that opens the menu.
     */
    protected gr.fire.browser.util.b menuCommand;

    /**
     * The command for going back to the previous page. (the last page the user
     * visited)
     */
    protected gr.fire.browser.util.b backCommand;

    /**
     * The command for canceling the current request.
     */
    protected gr.fire.browser.util.b stopCommand;

    /**
     * The command for closing the current menu.
     */
    protected gr.fire.browser.util.b closeCommand;

    /**
     * The command to save the current webpage.
     */
    protected gr.fire.browser.util.b saveCommand;

    /**
     * The command to reload the current webpage.
     */
    protected gr.fire.browser.util.b reloadCommand = new gr.fire.browser.util.b("", Command.OK, 1);

    /**
     * The command offered in the save confirmation dialog.
     */
    private gr.fire.browser.util.b downloadCommand;

    // the status bar of the application

    /**
     * The status bar to show the current progress of the application.
     */
    protected g statusBar = null;

    /**
     * The animation showing the state of the connection.
     */
    private AnimatedIcon connectionAnimation;

    /**
     * The history holds the names of all the pages that have been visited until
     * now. If the same page is requested multiple times in a row, it will just
     * be added once.
     */
    private Stack history = new Stack();

    /**
     * The screen that was focused before the menu was opened. This is used to
     * restore the focus when the menu closes.
     */
    private gr.fire.core.b menuScreen;

    /**
     * The display instance.
     */
    private k display;

    /**
     * The url of application's home page.
     */
    private String homeUrl = "go://main-menu";

    /**
     * An additional list of commands can be provided by the user, in order to
     * further extend the browser's functionality.
     */
    private Vector extraCommands = null;

    /**
     * The command that goes to the home page.
     */
    private gr.fire.browser.util.b homeCommand = null;

    /**
     * The handler for the Menu's commands.
     */
    private o commandHandler = null;

    /**
     * A flag that sets the display of the back command. If set to true, the
     * back command is shown as a menu item when there is history. If set to
     * false, the back command is attached to the page itself.
     */
    private boolean menuEnabled = false;

    /**
     * Creates a HotspotBrowser instance with the required configuration.
     */
    public HotspotBrowser(PriririaHttpClient connection) {
        super(connection);
        this.connection = connection;

        this.display = k.b();

        a(this);
        // This must come after display is assigned, because the animation is positioned from the
        // display width.
        initConnectionAnimation();

        MediaResponseHandler handler = new MediaResponseHandler();

        // Every table key starting with one of the four media prefixes shares this single handler
        // instance.
        Enumeration keys = gr.fire.browser.util.a.a_2.elements();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            if (key.startsWith("image") || key.startsWith("video") || key.startsWith("audio") || key.startsWith("application")) {
                // register media handler
                a(key, handler);
            }
        }

        //add explicit handlers for audio and video
        a("audio/x-mp3", handler);
        a("video/3gp", handler);
    }

    /**
     * Initialize the icon that shows graphically the current state of
     * connection. Shows the application is active and the resources that it is
     * currently using.
     */
    private void initConnectionAnimation() {
        try {
            // Each icon strip is cut into 16x16 frames. An IOException from any of the four images
            // skips the rest and is only logged.
            Sprite scanning = new Sprite(Image.createImage(this.getClass().getResourceAsStream("/pages/icons/scanning.png")), 16, 16);
            Sprite bt = new Sprite(Image.createImage(this.getClass().getResourceAsStream("/pages/icons/bt-small.png")), 16, 16);
            Sprite wifi = new Sprite(Image.createImage(this.getClass().getResourceAsStream("/pages/icons/globe-small.png")), 16, 16);
            Image noConnection = Image.createImage(this.getClass().getResourceAsStream("/pages/icons/no-small.png"));

            connectionAnimation = new AnimatedIcon(bt, wifi, scanning, noConnection, connection);
            // The icon is pinned to the top-right corner, 16 px in from the right edge to match
            // the frame width.
            connectionAnimation.i(display.getWidth() - 16, 0);
            display.a(connectionAnimation, 8);
        } catch (IOException ex) {
            gr.fire.util.a.a("Failed to initialize connection state animation", ex);
        }
    }

    /**
     * Check if the current page is the starting page.
     * 
     * @return true if the current page is the starting page, false otherwise.
     */
    private boolean isHomePage() {
        // This guard makes a null home URL count as "not home" instead of throwing.
        if (homeUrl == null) {
            return false;
        }

        String currentPage = display.a().w();
        // This is an exact string match, so any difference in the URL counts as a different page.
        return homeUrl.equals(currentPage);
    }

    /**
     * This method is called when a page request has finished loading. The
     * display of the page is thus initiated.
     */
    public final void a(String url, gr.fire.browser.util.g result) {
        if (e()) {
            // remove the status bar
            display.b(10);
        }

        // remove the stop command
        gr.fire.core.b current = null;
        if ((current = display.a()) != null) {
            current.c(this.menuCommand);
        }

        // stop the connection animation
        connectionAnimation.setActive(false);
        // check the outcome of the load
        if (result != null) {
            try {
                // get the body of the page and add it to the display
                gr.fire.core.d body = result.e();
                String title = result.c();
                gr.fire.util.a.a("Loaded Page [" + url + "][" + title + "]");

                if (body != null) {
                    l newPage = new l(body, 257, true);
                    newPage.a(title);
                    newPage.b(false);
                    newPage.c(true);
                    newPage.b(result.d());
                    // pageFlags comes from the last command handled: 514 after a BACK command, 513
                    // otherwise.
                    openPage(newPage, pageFlags);
                } else {
                    gr.fire.util.a.a("Page did not contain body.");
                }

                // load sounds
                if (result.i() != null) {
                    k.b().a(result.i(), result.j(), (byte) 1, null, null);
                }
                return;
            } catch (OutOfMemoryError ex) {
                System.gc();
                gr.fire.util.a.a("Out of memory in laodPageCompleted. Disabling animations.", ex);
                display.a(false);
            }
        }
        gr.fire.util.a.b("Page load completed but result page is null.");
    }

    /**
     * Only consecutive repeats are dropped: pushing A, A, B gives [A, B], while A, B, A keeps all
     * three. The size test must come first, or peek on an empty stack throws EmptyStackException.
     */
    private void pushHistory(String uri) {
        // if the history is empty or the last link was different from this,
        // add it
        if (history.size() <= 0 || !((String) history.peek()).equals(uri)) {
            history.push(uri);
        }
    }

    /**
     * The request has failed with an error.
     */
    public final void a(String url, Throwable error) {
        // remove the stop command
        gr.fire.core.b current = null;
        if ((current = display.a()) != null) {
            current.c(this.menuCommand);
        }

        if (e()) {
            display.b(10);
        }

        connectionAnimation.setActive(false);

        // This check must stay ahead of the generic branch. InterruptedIOException is an
        // IOException, so otherwise a user cancel would show "Connection Error".
        if (error instanceof InterruptedIOException) {
            gr.fire.util.a.a("Loading of [" + url + "] canceled by user.");
            return;
        }

        gr.fire.util.a.a("Pageload Failed", error);

        if (error instanceof SecurityException) {
            String message = f.a("Request was denied by phone.");

            display.a(message, (byte) 2, (byte) 1, null, null);
        } else if (error instanceof IllegalStateException) {
            String message = f.a("Cannot load page. ") + error.getMessage();
            display.a(message, (byte) 1, (byte) 1, null, null);
        } else if (error instanceof NullPointerException) {
            String message = f.a("Cannot render page. ") + error.getMessage();
            display.a(message, (byte) 1, (byte) 1, null, null);
        } else {
            // check if this is a bluetooth disconnection or not
            PriririaConnector btConnection = (PriririaConnector) connection.g();

            // The Bluetooth-specific messages are shown only under policy 1 when the link is lost
            // or down. Whether a hotspot is still known picks the wording.
            if (btConnection.getConnectionPolicy() == 1 && (btConnection.isConnectionLost() || !btConnection.isConnected())) {
                if (btConnection.getProxy() == null) {
                    String message = f.a("Disconnected from Pririria Hotospot. Please wait until a hotspot is detected or switch to GPRS/WiFi.");
                    display.a(message, (byte) 2, (byte) 1, null, null);
                } else {
                    String message = f.a("Bluetooth connection dropped. Please make sure you are in the range of a Pririria Hotspot and try again.");
                    display.a(message, (byte) 2, (byte) 1, null, null);
                }
            } else {
                // A null error fails every instanceof test and arrives here, so an empty message
                // is used. Any IOException shows "Connection Error" in place of its own message.
                String message = (error != null) ? error.getMessage() : "";
                message = f.a("Page load stopped. ") + ((error instanceof IOException) ? f.a("Connection Error") : message);
                display.a(message, (byte) 2, (byte) 1, null, null);
            }
        }
    }

    public final Image a(String url) throws InterruptedIOException {
        try {
            if (url != null && url.indexOf("http") > -1) {
                connectionAnimation.setActive(true);
            }
            // The finally block stops the animation even when the load throws or was never
            // started. Only URLs containing "http" anywhere start it.
            return super.a(url);
        } finally {
            connectionAnimation.setActive(false);
        }
    }

    /*
     * Various status events from the browser
     */
    public final void a(String url, String status, byte transferPhase, int pct) {
        // Status events are ignored entirely while e() is false, so no status bar is ever created
        // then.
        if (!e()) {
            return;
        }

        // Only phases 16, 32, 48 and 112 are acted on; any other value does nothing.
        switch (transferPhase) {
        case 16:
        	//start the connection animation
            if (url != null && url.indexOf("http") > -1) {
                connectionAnimation.setActive(true);
            }

            if (display.a() != null) {
                display.a().c(stopCommand);
            }

            // One status bar is created per transfer and then reused. Phase 112 resets it to null
            // so the next transfer builds a fresh one.
            if (statusBar == null) {
                statusBar = createTitleBar(status);
            } else {
            	statusBar.a(status);
            }
            display.a(statusBar, 10);

            break;
        // the statusbar is created in the connecting phase
        case 32:
            if (statusBar == null) {
                return;
            }

            statusBar.a(f.a("Loading"));
            // A non-positive percentage calls d() instead of showing a number.
            if (pct > 0) {
                statusBar.a(pct);
            } else {
                statusBar.d();
            }

            break;
        // the statusbar should already exist from the connecting phase
        case 48:
            if (statusBar == null) {
                return;
            }

            statusBar.a(f.a("Rendering"));

            if (pct > 0) {
                statusBar.a(pct);
            } else {
                statusBar.d();
            }
            break;
        // the statusbar hides itself when the transfer is finished
        case 112:
            if (statusBar != null) {
                display.b(10);

                statusBar = null;
            }
            if (display.a() != null) {
                // go back to the menu command if we are still in the
                // form's stop state
                if (display.a().s() == this.stopCommand) {
                    display.a().c(this.menuCommand);
                }
            }
            break;
        }
    }

    /**
     * @return the title bar
     */
    public final g createTitleBar(String text) {
        // initialize titlebar
        g titlebar = new g(text);
        Font font = k.c().a("titlebar.font");
        int width = display.getWidth();

        //account for the connection icon width if necessary 
        if (display.a(8) != null) {
        	// The bar is narrowed by the icon width plus a 5 px gap: 240 px wide with a 16 px icon
        	// leaves 219 px.
        	width = width - (display.a(8).m() + 5);
        }
        titlebar.h(width);

        int height = font.getHeight();
        // The height is the larger of the font height and the theme's f value.
        if (k.c().f > height) {
            height = k.c().f;
        }

        titlebar.g(height);
        // The bar sits at the bottom edge: on a 320 px screen with a 20 px bar, y is 300.
        titlebar.i(0, display.getHeight() - height);

        return titlebar;
    }

    /**
     * Creates the menu and shows it on the current screen.
     * <p>
     * The back command is shown only when the menu is enabled and there is
     * history. The home, reload and save commands are shown when the
     * current page is not the home page. Extra commands are always appended.
     * </p>
     */
    private void showMenu() {
        Font font = k.c().a("font");

        // remember the current screen so it can be restored when the menu closes
        menuScreen = display.d();

        int width = display.getWidth();
        int height = display.getHeight();

        int size = 0;

        // Width only grows while items are added, and each item takes the width known when it is
        // created. Earlier items can therefore be narrower than later ones.
        int maxWidth = (4 + font.stringWidth("MENU ITEM")); // menu form
        // contains at
        // least this
        // menu

        gr.fire.core.d body = new gr.fire.core.d(new gr.fire.core.f(1));

        // The back item needs menuEnabled and at least two history entries, one being the current
        // page.
        if (menuEnabled && history.size() > 1) {
            int cmdWidth = 4 + font.stringWidth(backCommand.getLabel());
            maxWidth = cmdWidth > maxWidth ? cmdWidth : maxWidth;

            gr.fire.ui.b backCommandItem = new gr.fire.ui.b(backCommand.getLabel(), maxWidth, 4);
            backCommandItem.a(this.backCommand);
            backCommandItem.a(this);
            backCommandItem.a((byte) 2);
            backCommandItem.a(font);
            body.b(backCommandItem);
            size++;
        }

        if (homeCommand != null && !isHomePage()) {
            int cmdWidth = 4 + font.stringWidth(homeCommand.getLabel());
            maxWidth = cmdWidth > maxWidth ? cmdWidth : maxWidth;

            gr.fire.ui.b homeItemCommand = new gr.fire.ui.b(this.homeCommand.getLabel(), maxWidth, 4);
            homeItemCommand.a(this.homeCommand);
            homeItemCommand.a(commandHandler);
            homeItemCommand.a((byte) 2);
            homeItemCommand.a(font);
            body.b(homeItemCommand);
            size++;
        }

        if (!isHomePage()) {
            int cmdWidth = 4 + font.stringWidth(f.a("Reload"));
            maxWidth = cmdWidth > maxWidth ? cmdWidth : maxWidth;

            gr.fire.ui.b reloadItem = new gr.fire.ui.b(f.a("Reload"), maxWidth,
                    4);
            if (!isHomePage()) {
                reloadItem.a(this.reloadCommand);
                reloadItem.a(this);
            } else {
                reloadItem.k(k.c().c("font.disabled.color"));
            }
            reloadItem.a((byte) 2);
            reloadItem.a(font);
            body.b(reloadItem);
            size++;

            // The save item appears only off the home page and only when a save command was
            // supplied.
            if (this.saveCommand != null) {
                cmdWidth = 4 + font.stringWidth(this.saveCommand.getLabel());
                maxWidth = cmdWidth > maxWidth ? cmdWidth : maxWidth;

                gr.fire.ui.b saveCommandItem = new gr.fire.ui.b(this.saveCommand.getLabel(), maxWidth, 4);
                saveCommandItem.a(this.saveCommand);
                saveCommandItem.a(this);
                saveCommandItem.a((byte) 2);
                saveCommandItem.a(font);
                body.b(saveCommandItem);
                size++;
            }
        }

        if (extraCommands != null) {
            for (int i = 0; i < extraCommands.size(); i++) {
                gr.fire.browser.util.b extra = (gr.fire.browser.util.b) extraCommands.elementAt(i);

                // calculate the bounds, so that there is enough room
                int cmdWidth = 4 + font.stringWidth(extra.getLabel());

                maxWidth = cmdWidth > maxWidth ? cmdWidth : maxWidth;

                // create the menu item
                gr.fire.ui.b item = new gr.fire.ui.b(extra.getLabel(), maxWidth, 4);
                item.a(extra);
                // Extra items go to the external handler, not to this browser.
                item.a(commandHandler);
                item.a((byte) 2);
                item.a(font);
                body.b(item);
                size++;
            }
        }

        l menu = new l(body, 1, false);
        menu.c(true);

        // add the command necessary to close the menu
        menu.c(closeCommand);
        menu.a(this);
        menu.d(true);
        menu.h(true);

        // set the bounds
        int menuHeight = 4 + (size * font.getHeight());

        // Both sizes are capped at two thirds of the screen; the multiplication runs first, so a
        // 176 px width caps at 117.
        maxWidth = maxWidth > (width * 2 / 3) ? (width * 2 / 3) : maxWidth;
        menuHeight = menuHeight > (height * 2 / 3) ? (height * 2 / 3)
                : menuHeight;
        menu.h(maxWidth, menuHeight);

        // show it on the current display
        display.a(menu, display.a(8),
                2);
    }

    /*
     * Handle a command input from the Menu (an activated link). This includes a
     * variety of different commands. 1. Stop: cancels the current request
     * 2. Reload: reloads the current page 3. Menu: opens the menu 4. Back:
     * going back one page 5. Save: saving the current page or link to the
     * device 6. Close: closing the menu and returning focus back to the
     * current page 7. Item: going to the url which has been saved in the
     * action of the items
     */
    public final void a(Command cmd, gr.fire.core.b handler) {
        // This is set for every command before dispatch, so the next opened page only uses 514 if
        // this command's type is BACK.
        pageFlags = cmd.getCommandType() == Command.BACK ? 514 : 513;

        if (cmd instanceof gr.fire.browser.util.b) {
            gr.fire.browser.util.b bc = (gr.fire.browser.util.b) cmd;
            // abort loading
            if (bc == this.stopCommand) {
                f();
                return;
            }

            // reload the current page
            if (bc == this.reloadCommand) {
                closeMenu();
                String currentUrl = connection.d();

                // Reload re-requests the URL from connection.d() with GET and no headers or body.
                b(currentUrl, "GET", null, null);
                return;
            }

            // the menu command opens the menu
            if (bc == this.menuCommand) {
                showMenu();
                return;
            }

            // we are going back
            if (bc == this.backCommand) {
                // close the menu
                closeMenu();
                // goingback
                if (history.size() >= 1) {
                    String newUrl = null;
                    // the page we are leaving (could b the menu or another
                    // page)
                    String current = display.a().w();
                    String currentUrl = (String) history.pop();
                    if (currentUrl.equals(current)) {
                        // With a single entry equal to the current page, the history ends up empty
                        // and nothing is loaded.
                        if (history.size() > 0) {
                            newUrl = (String) history.pop();
                            gr.fire.util.a.a("Going Back: " + newUrl + " (current url is: " + currentUrl + ")");
                        }
                    } else {
                        newUrl = currentUrl;
                    }

                    if (newUrl != null) {
                        // This synthetic command has type BACK, so pageFlags becomes 514. It is
                        // loaded at the URL branch below only when no external handler is set;
                        // otherwise the handler receives it.
                        a(new gr.fire.browser.util.b("Back", Command.BACK, 1, newUrl), new gr.fire.core.b());
                    }
                }
                return;
            }

            if (bc == this.saveCommand) {
                // invoke menu directly from item
                closeMenu();
                String currentUrl = null;
                gr.fire.browser.util.b menuItem = null;
                gr.fire.core.b menu = display.d();
                // get menu item (it could also be a link)
                if (menu != null && (menuItem = (gr.fire.browser.util.b) menu.z()) != null
                		&& (currentUrl = menuItem.a()) != null) {
                	saveItem(currentUrl);
 
                } else {
                    // no menu item, maybe it's the page's url
                    // we have to save
                    gr.fire.core.b current;
                    // The page URL is used only when it starts with "http".
                    if ((current = display.a()) != null && (currentUrl = current.w()) != null && currentUrl.startsWith("http")) {
                        saveItem(currentUrl);
                    } else {
                        // nothing to save
                        gr.fire.util.a.b("Do not know what to save");
                        display.a(f.a("Cannot save at this point. Please navigate to a page."), (byte) 1, (byte) 1, null, null);
                    }
                }

                return;
            }

            if (bc == closeCommand) {
                closeMenu();
                return;
            }

            // URL-bearing commands load directly only without an external handler; everything else
            // unrecognised goes to that handler.
            if (commandHandler == null && bc.a() != null) {
                String url = bc.a();
                gr.fire.util.a.a("Browser handling URL: " + url);
                b(url, "GET", null, null);
                return;
            }
        }

        // there is an external handler for this command
        if (commandHandler != null) {
            commandHandler.a(cmd, handler);
        } else {
            gr.fire.util.a.b("Do not know how to handle command: " + cmd.getLabel() + " " + cmd + " of Component " + handler);
        }
    }

    /**
     * Saves the item provided
     * 
     * @param url the url of the item to be saved
     */
    public final void saveItem(String url) {
        String currentUrl = url;

        // check if this request is made to the manaegr and if yes, add param to
        // force download of file
        if (currentUrl.startsWith("http://manager.vendor.example/Core/Downloads")) {
            // The parameter is appended with '&', so the URL is expected to carry a query string
            // already.
            currentUrl += "&save=true";
        }

        FileSaver saver = ((PriririaConnector) connection.g()).getFileConnection();

        if (saver == null) {
            // file access not available, report the failure
            confirmSave(f.a("Failed to save item: ") + url + "(" + f.a("File access not available") + ")", url);
        } else {
            // hand the item to the file saver
            saver.startSave(currentUrl, this);
        }
    }

    /**
     * Show a confirmation dialog to the user, prompting him to confirm the
     * downlaod
     * 
     * @param message
     *            the message to show in the dialog
     * @param url
     *            the installation url
     */
    public final void confirmSave(String message, String url) {
        // downloadCommand must have been set via setCommands. The shared command is overwritten
        // with each call's URL, so the latest call wins.
        this.downloadCommand.a(url);
        display.a(message, (byte) 3, (byte) 1, this.downloadCommand, this);
    }

    public final gr.fire.browser.util.g a(String uri, String method, Hashtable headers, byte[] body) throws UnsupportedEncodingException, IOException, Exception {
        PriririaConnector btconnection = ((PriririaConnector) connection.g());

        // The Bluetooth checks are skipped for file and rms URIs and for other policies. They
        // return an error page instead of throwing. uri must be non-null.
        if (!uri.startsWith("file")   && !uri.startsWith("rms")
                && btconnection.getConnectionPolicy() == 1) {
            if (btconnection.getBluetoothState() == 0) {
                //bluetooth is off
                gr.fire.browser.util.g errCtx = new gr.fire.browser.util.g(uri);
                errCtx.c(f.a("Your bluetooth is powered off. Please turn it on, or change your connection policy through Menu->Settings. See Menu->Help for more information."));
                errCtx.a((byte) 1);

                return errCtx;
            } else if (btconnection.getProxy() == null) {
                //bluetooth is not connected
                gr.fire.browser.util.g errCtx = new gr.fire.browser.util.g(uri);
                errCtx.c(f.a("You are not connected to a Pririria hotspot. Please try again later. See Menu->Help for more information."));
                errCtx.a((byte) 1);

                return errCtx;
            }
        }

        // try and launch the request
        try {
            return super.a(uri, method, headers, body);
        } catch (SecurityException sex) {
            gr.fire.util.a.b("Security exception on request for: " + uri, sex);
            gr.fire.browser.util.g errCtx = new gr.fire.browser.util.g(uri);
            errCtx.c(f.a("Request to URL was denied. Change your policy settings or see Menu->Help for more information."));
            errCtx.a((byte) 2);

            return errCtx;
        }

    }

    public final void openPage(gr.fire.core.b newp, int transition) {
        if (newp == null) {
            return;
        }

        gr.fire.core.b curr = null;
        // attach a transition animation when a page is already shown
        if ((curr = display.a()) != null && transition != 0) {
            if (display.f()) {
                i animation = new i(newp, transition);
                newp.a(animation);
            }
        }

        // The push happens before the size test, so the first page (history size 1) gets no back
        // command.
        pushHistory(newp.w());

        if (history.size() > 1 && !menuEnabled) {
            newp.b(this.backCommand);
        }

        newp.c(this.menuCommand);
        newp.a(this);
        display.c(newp);
    }

    public final void commandAction(Command c, Displayable otd) {
    }

    public final void setExtraCommands(Vector extras) {
        extraCommands = extras;
    }

    public final void setCommandHandler(o handler) {
        commandHandler = handler;
    }


    public final void setCommands(gr.fire.browser.util.b menu, gr.fire.browser.util.b back, gr.fire.browser.util.b stop,
            gr.fire.browser.util.b close, gr.fire.browser.util.b home, gr.fire.browser.util.b save,
            gr.fire.browser.util.b download) {
        menuCommand = menu;
        backCommand = back;
        stopCommand = stop;
        closeCommand = close;
        homeCommand = home;
        saveCommand = save;
        downloadCommand = download;
    }

    public final void closeMenu() {
        // menuScreen is not cleared, so a later close refocuses the same screen again.
        display.b(2);
        // restore the screen that was focused before the menu opened
        if (menuScreen != null) {
            menuScreen.f(true);
            display.d(menuScreen);
        }
    }
}
