package gr.pririria.browser.ui;

import gr.pririria.comm.PriririaConnector;
import gr.pririria.comm.PriririaHttpClient;
import gr.fire.core.j;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Represents the animated overlay which displays the
 * loading status, connection status.
 *
 */
public final class AnimatedIcon extends j {

  /**
   * Sprite shown under connection policy 1.
   */
  private Sprite bluetoothSprite;

  private Sprite directSprite;

  private Sprite busySprite;

  private Sprite currentSprite;

  private Image overlayImage;

  /**
   * Minimum time between two animation frames, in milliseconds.
   */
  private long frameDelay = 100;

  private long lastFrameTime;

  private boolean active = false;

  private boolean showOverlay = false;

  private boolean wasBusy = false;

  private boolean visible = true;

  private PriririaConnector connection;
  private PriririaHttpClient client;

  /**
   * Creates a new Busy Icon.
   *
   * @param bluetoothSprite Sprite to show on connection policy one.
   * @param directSprite Sprite to show on connection policy three.
   * @param busySprite Sprite to show while the client is busy.
   * @param overlayImage Image to show overlayed on top of the Bluetooth and direct sprites.
   * @param client Client whose connector supplies the connection state.
   */
  public AnimatedIcon(Sprite bluetoothSprite, Sprite directSprite, Sprite busySprite,
      Image overlayImage, PriririaHttpClient client) {
    this.overlayImage = overlayImage;
    this.directSprite = directSprite;
    this.bluetoothSprite = bluetoothSprite;
    this.busySprite = busySprite;
    this.connection = (PriririaConnector) client.g();
    this.client = client;
    n_2 = busySprite.getWidth();
    o = busySprite.getHeight();
    currentSprite = null;
  }

  public boolean b() {
    return visible;
  }

  public void a(Graphics g) {
    if (currentSprite != null) {
      currentSprite.paint(g);
    }

    if (showOverlay && overlayImage != null) {
      g.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Set the screen to animate/display, or hide itself.
   *
   * @param isActive if false hide Icon, otherwise display the correct Icon based on the current policy.
   */
  public void setActive(boolean isActive) {
    synchronized (this) {
      active = isActive;
      updateFrame();
    }
  }

  /**
   * Selects the sprite and overlay for the current state.
   */
  private void updateFrame() {
    // update icon overlay.
    byte policy = connection.getConnectionPolicy();

    // A running inquiry overrides the active flag, so the busy sprite shows even when inactive.
    // The overlay flag is left as it was.
    if (client.isInquiryInProgress()) {
      currentSprite = busySprite;
      return;
    }

    if (!active) {
      currentSprite = null;
      return;
    }

    // Any other policy keeps the previous sprite and overlay.
    if (policy == 1) {
      currentSprite = bluetoothSprite;
      showOverlay = !connection.isBluetoothAllowed();
    } else if (policy == 3) {
      currentSprite = directSprite;
      showOverlay = !connection.isDirectConnectionAllowed();
    }
  }

  /**
   * Advance one frame of the animation.
   *
   * @return
   *      True if the next frame should be shown.
   *      False otherwise.
   */
  public boolean c() {
    long now = System.currentTimeMillis();
    // Throttles frames. With a 100 ms delay, calls at 1000, 1050 and 1120 ms advance only at 1000
    // and 1120.
    if (now - lastFrameTime < frameDelay) {
      return false;
    }
    lastFrameTime = now;

    Sprite lastFrame = currentSprite;
    // The sprite is re-selected only after a tick spent busy, so the busy sprite is replaced on
    // the first frame after the inquiry ends.
    if (wasBusy) {
        updateFrame();
    }

    wasBusy = client.isInquiryInProgress();

    // Returns true once more when the sprite changed while idle, so the hidden or switched icon
    // gets repainted.
    if (active || wasBusy || lastFrame != currentSprite) {
      if ((active || wasBusy) && currentSprite != null) {
        // The direct sprite stays in place until updateFrame() runs again.
        if (active && !connection.isHttpsEnabled() &&
            connection.isSecureRequest()) {
          // secure request without https: show the direct sprite
          currentSprite = directSprite;
        }
        currentSprite.nextFrame();
      }

      return true;
    }
    return false;
  }

}
