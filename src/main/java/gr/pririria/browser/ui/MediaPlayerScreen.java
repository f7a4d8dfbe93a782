/*
 * Streams a media file into a player screen. The constructor builds a layout of heading, title and
 * status label, and registers the screen as the listener for its Back command. run() fetches the
 * URL through the HTTP client and then appends a centred player component to that layout. The Back
 * handler and run() share the cancelled flag, the player and the response, so either side can
 * release the stream and the player.
 */
package gr.pririria.browser.ui;

import gr.pririria.comm.PriririaConnector;
import gr.pririria.comm.PriririaHttpClient;
import gr.pririria.comm.mmapi.MultimediaSupport;
import gr.fire.core.k;
import gr.fire.core.l;
import gr.fire.core.o;
import gr.fire.ui.j;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a screen with controls to playback media files.
 *
 */
public final class MediaPlayerScreen extends l implements o, Runnable {

  private String url;
  private PriririaHttpClient client;
  private gr.fire.ui.b statusLabel;
  private MultimediaSupport player = null;
  private gr.fire.browser.util.b backCommand;
  private gr.fire.core.b returnScreen;
  private gr.fire.core.d layout;
  /**
   * Set by the Back handler. run() checks it before and after the fetch, so a cancellation that
   * arrives while the request is in flight closes the response instead of building a player.
   */
  private boolean cancelled = false;
  private gr.fire.browser.util.a response;

  /** Maps vendor specific mime types to the ones passed to the player. */
  private static final Hashtable mimeAliases = new Hashtable();

  static {
    mimeAliases.put("audio/x-midi", "audio/midi");
    mimeAliases.put("audio/x-wav", "audio/wav");
  }

  /**
   * Only builds the static part of the layout. Nothing is fetched until run() is invoked.
   */
  public MediaPlayerScreen(String url, gr.fire.core.b returnScreen, PriririaHttpClient client) {
    super(0);
    this.url = url;
    this.client = client;
    this.returnScreen = returnScreen;
    e(true);

    b("go://mediaplayer");

    k display = k.b();
    gr.fire.core.a theme = k.c();
    Font textFnt = theme.a("label.font");
    int fg = theme.c("fg.color");
    int bg2 = theme.c("bg.alt2.color");

    backCommand = new gr.fire.browser.util.b(gr.fire.util.f.a("Back"), Command.OK, 1);
    layout = new gr.fire.core.d(new gr.fire.core.c(4, 1));
    layout.l(bg2);

    Image iconImage = null;
    try {
      iconImage = Image.createImage(getClass().getResourceAsStream("/pages/icons/media.png"));
    } catch (IOException e) {
      gr.fire.util.a.b("Failed to load media icon", e);
    }

    j heading = new j(iconImage, "Media file");
    heading.m(Graphics.HCENTER | Graphics.BOTTOM);
    layout.b(heading);

    // Widths come from the display width. On a 240-pixel display the title wraps at 230 pixels and
    // the status label at 220.
    int w = k.b().getWidth() - 10;
    gr.fire.ui.b title = new gr.fire.ui.b(gr.fire.util.f.a("Media playback"), w);
    title.a(textFnt);

    title.k(fg);
    title.m(Graphics.HCENTER | Graphics.BOTTOM);
    layout.b(title);

    statusLabel = new gr.fire.ui.b(gr.fire.util.f.a("Loading media..."),
      display.getWidth() - 20);
    statusLabel.a(textFnt);
    // Reserves four text lines so the status label can hold a long URL or error message.
    statusLabel.h(display.getWidth(), textFnt.getHeight() * 4);
    statusLabel.k(fg);
    statusLabel.m(Graphics.HCENTER | Graphics.BOTTOM);
    layout.b(statusLabel);

    a(layout);
    b(backCommand);
    a((o) this);
  }

  /**
   * Back handler. It sets cancelled first so that a run() still waiting on the fetch stops at its
   * second check, then releases whatever player and response already exist and returns to the
   * screen given at construction.
   */
  public void a(Command c, gr.fire.core.b current) {
    cancelled = true;
    if (player != null) {
      player.close();
    }
    if (response != null) {
      try {
        response.i();
      } catch (Exception ex) {
        gr.fire.util.a.b("Failed to close response for media player.", ex);
      }
    }

    k.b().c(returnScreen);
  }

  public void commandAction(Command c, Displayable lcdDisplay) {
  }

  /**
   * Fetches the media file and adds a player for it to the screen.
   */
  public void run() {
    if (cancelled) {
      return;
    }

    try {
      response = client.a(url, "GET", null, null, false);

      // A null response counts as a failure: the screen returns to the previous screen and shows
      // an error instead of updating the status label.
      if (response == null) {
        k.b().c(returnScreen);
        k.b().a(gr.fire.util.f.a("Failed to load file for playback."),
            (byte) 3, (byte) 1, null, null);
        return;
      }

      if (cancelled) {
        // simply close the response stream
        response.i();
        return;
      }

      // Vendor aliases are normalised before the type reaches the player.
      String mimeType = MediaPlayerScreen.mapMimeType(response.j());
      String safeUrl = response.c();

      statusLabel.a(safeUrl);
      statusLabel.n();

      // create the player.
      player = ((PriririaConnector) client.g()).getMultimediaSupport();
      gr.fire.core.b playerComponent = player.createPlayer(response.h(), mimeType, true);
      playerComponent.h(player.getVideoWidth(true), player.getVideoHeight(true));
      playerComponent.m(Graphics.HCENTER | Graphics.BOTTOM);
      // Centres the player horizontally. With a 240-pixel display and a 176-pixel video, the
      // offset is 120 - 88 = 32.
      int padleft = (k.b().getWidth() / 2) - (player.getVideoWidth(true) / 2);
      playerComponent.i(padleft, 0);
      gr.fire.core.d playerLayout = new gr.fire.core.d();
      playerLayout.b(playerComponent);

      layout.b(playerLayout);
      n();
    } catch (Exception ex) {
      statusLabel.a(gr.fire.util.f.a("Playback failed."));
      statusLabel.n();
      gr.fire.util.a.a("Exception in media player", ex);
      // Releases a player that may already have been created before the failure, and the
      // response; the status label reports it.
      if (player != null) {
        player.close();
      }
      if (response != null) {
        try {
          response.i();
        } catch (Exception e) {
          gr.fire.util.a.b("Failed to close response for media player.", e);
        }
      }

    }
  }

  /**
   * Map vendor mime types to their normal versions.
   *
   * @param mimeType the mime type reported by the response
   * @return mapped mime type
   */
  private static String mapMimeType(String mimeType) {
    // Types with no alias pass through unchanged: "audio/x-wav" becomes "audio/wav", while
    // "video/mp4" is returned as given.
    String map;
    if ((map = (String) mimeAliases.get(mimeType)) != null) {
      return map;
    }
    return mimeType;
  }

}
