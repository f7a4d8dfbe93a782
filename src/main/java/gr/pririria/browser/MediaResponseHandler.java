package gr.pririria.browser;

import gr.pririria.browser.ui.ThemeManager;
import gr.pririria.comm.PriririaConnector;
import gr.fire.browser.b;
import gr.fire.browser.util.g;
import gr.fire.core.d;
import gr.fire.core.k;
import gr.fire.ui.j;
import gr.fire.util.f;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles media responses: images, audio, video and application files.
 */
public final class MediaResponseHandler implements gr.fire.browser.a {

    /**
     * Handles images and other forms of media
     * 
     * @param response
     *            the response of the media request
     * @param browser
     *            the current browser instance
     */
    public final g a(gr.fire.browser.util.a response, b browser) throws UnsupportedEncodingException, IOException, Exception {

        // Every path, including the returns below and the rethrown error, passes through the
        // finally block.
        try {
            String type = response.j();
            // The cast runs before the type is examined, so even image responses need a
            // HotspotBrowser or a ClassCastException is thrown.
            HotspotBrowser myBrowser = (HotspotBrowser) browser;

            // Types are matched by substring in this order, so a type containing both "image" and
            // "application" is treated as an image. A null type throws NullPointerException here.
            if (type.indexOf("image") != -1) {
                // handle image type
                return loadImagePage(response);
            } else if (type.indexOf("audio") != -1) {
                // handle audio type
                return createMediaPage(response, myBrowser, f.a("You selected an audio file. Audio Playback is not enabled for this site."));
            } else if (type.indexOf("video") != -1) {
                // handle video type
                return createMediaPage(response, myBrowser, f.a("You selected an video file. Video Playback is not enabled for this site."));
            } else if (type.indexOf("application") != -1) {
                // handle application type
                return createMediaPage(response, myBrowser, f.a("You selected an application file. Application type: ") + " " + type);
            }

            // unsupported type, return an error page
            g error = new g(response.b());
            error.c(f.a("Cannot handle response") + ": " + type + ". " + f.a("Requested URL") + ": " + response.b());
            error.a((byte) 3);
            response.i();
            return error;
        } catch (OutOfMemoryError ex) {
            // if an image is too large to be loaded, disable animations
            k.b().a(false);
            gr.fire.util.a.a("Out of memory on image load. Disabling Animations.", ex);
            // The OutOfMemoryError is only logged and is replaced by a checked Exception with a
            // fixed message, so the caller gets an ordinary failure rather than an Error.
            throw new Exception("Not enough memory to load media.");
        } finally {
            // A failure in this block is logged and swallowed, so it never replaces the returned
            // page or the exception already in flight.
            try {
                // close the response
                response.i();
            } catch (Exception ex) {
                gr.fire.util.a.b("Failed to close response.", ex);
            }
        }
    }

    /**
     * Show an information page about the media
     * 
     * @param myResponse
     *            the response of the media
     * @param browser
     *            the current browser
     * @param message
     *            the message to display
     * @return the page to be presented to the user
     */
    private g createMediaPage(gr.fire.browser.util.a myResponse, HotspotBrowser browser, String message) {

        g page = new g(myResponse.b());
        Image iconImage = null;

        // A missing icon is only logged, and iconImage then stays null but is still passed to the
        // image component.
        try {
            // load the media icon
            iconImage = Image.createImage(getClass().getResourceAsStream("/pages/icons/media.png"));
        } catch (IOException ioe) {
            gr.fire.util.a.b("Failed to load media icon", ioe);
        }

        // load the theme settings
        ThemeManager theme = (ThemeManager) k.c();
        int fgColor = theme.c("fg.color");
        int altColor = theme.c("bg.alt2.color");
        Font labelFont = theme.a("label.font");
        Font plainFont = theme.a("font");

        //create the body
        d body = new d(new gr.fire.core.c(3, 1));

        // add the icon
        j icon = new j(iconImage, "Media file");
        icon.m(Graphics.HCENTER | Graphics.BOTTOM);
        body.b(icon);

        // add the information text
        int explanationFieldWidth = k.b().getWidth() - (2 * 5);
        gr.fire.ui.b explanation = new gr.fire.ui.b(message, explanationFieldWidth);
        explanation.a(labelFont);
        explanation.k(fgColor);
        explanation.m(Graphics.HCENTER | Graphics.BOTTOM);
        body.b(explanation);

        // The save hint appears only when the connector reports file access. The object must be a
        // PriririaConnector or the cast fails.
        if (((PriririaConnector) browser.d().g()).isFileConnectionSupported()) {
            //insert a message regarding saving the file
            gr.fire.ui.b saveExplenation = new gr.fire.ui.b(f.a("You may choose to save it to your phone's memory and open it in your galery by selecting Menu->Save"), explanationFieldWidth);
            saveExplenation.k(fgColor);
            saveExplenation.m(Graphics.HCENTER | Graphics.BOTTOM);
            saveExplenation.a(plainFont);
            body.b(saveExplenation);
        }

        body.l(altColor);
        page.a(body);

        return page;
    }

    /**
     * Create a page containing the image.
     * 
     * @param response
     *            the response of the image request
     * @return the page to be presented to the user
     */
    private static g loadImagePage(gr.fire.browser.util.a response) {
        g page = new g(response.b());
        Image image = null;
        try {
            image = Image.createImage(response.h());
        } catch (IOException e) {
            // When response.l() is true, the page comes back with only a(true) set, and the
            // failure is not logged.
            if (response.l()) {
                page.a(true);
                return page;
            }

            // something else went wrong
            gr.fire.util.a.b("Failed to parse image type " + response.j() + " from " + response.b(), e);
        }

        // After a logged IOException the image is still null, so the error page is built with code
        // 3, the same code as the unsupported-type page.
        if (image != null) {
            d body = new d();
            j imageComponent = new j(image, response.b());
            body.b(imageComponent);
            page.a(body);
        } else {
            // error on the image
            page.c(f.a("Failed to parse image from url") + ": " + response.b());
            page.a((byte) 3);
        }
        return page;
    }
}
