package gr.pririria.comm.mmapi;

import gr.fire.core.k;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays media through the Mobile Media API (JSR-135), shown as a Fire component.
 */
public final class MultimediaSupport {

	/** Size of the indicator shown for media without video. */
	private static final int SIZE = 32;

	private Player player;

	/**
	 * Builds the player for the stream, realizes and prefetches it, and starts it when start
	 * is true. Returns the component that shows it.
	 */
	public gr.fire.core.b createPlayer(InputStream stream, String type, boolean start) throws IOException, MediaException {
		player = Manager.createPlayer(stream, type);
		if (player == null) {
			throw new MediaException("Unsupported media type " + type);
		}
		Indicator indicator = new Indicator();
		player.addPlayerListener(indicator);
		player.realize();
		player.prefetch();
		if (start) {
			player.start();
		}
		return indicator;
	}

	/**
	 * The media have no video here, so its width is 0; with indicator, the width of the
	 * indicator shown instead.
	 */
	public int getVideoWidth(boolean indicator) {
		return indicator ? SIZE : 0;
	}

	public int getVideoHeight(boolean indicator) {
		return indicator ? SIZE : 0;
	}

	public void close() {
		if (player != null) {
			player.close();
		}
	}

	/**
	 * Paints a play sign while the player runs, a stop sign otherwise.
	 */
	private final class Indicator extends gr.fire.core.b implements PlayerListener {

		public void playerUpdate(Player p, String event, Object data) {
			n();
		}

		public void a(Graphics g) {
			g.setColor(k.c().c("fg.color"));
			if (player.getState() == Player.STARTED) {
				g.fillTriangle(n / 4, o / 4, n / 4, o * 3 / 4, n * 3 / 4, o / 2);
			} else {
				g.fillRect(n / 4, o / 4, n / 2, o / 2);
			}
		}
	}
}
