package gr.pririria.browser.ui;

import gr.fire.core.k;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Toggle widget drawn from up to three images, with its size taken from the current theme.
 */
public final class ToggleIcon extends gr.fire.core.b {

	/** Option area graphics. */
	private Image backgroundImage;
	private Image selectedImage;
	private Image centerImage;
	private String label = "";

	public ToggleIcon(Image centerImage, Image backgroundImage,
			Image selectedImage, String alternateText) {

		super();
		// The installed theme must be a ThemeManager, or this cast throws.
		ThemeManager theme = (ThemeManager) k.c();
		this.centerImage = centerImage;
		this.backgroundImage = backgroundImage;
		this.selectedImage = selectedImage;
		// A null text becomes "", so painting never passes null to drawString.
		if (alternateText != null) {
			this.label = alternateText;
		}
		int width = theme.getIntProperty("widget.width.size");
		int height = theme.getIntProperty("widget.height.size");
		h(width, height);
		m(Graphics.HCENTER | Graphics.BOTTOM);
		a();
		g(height);
		h(width);
	}

	/**
	 * A tap toggles the state, and fires the command only when the toggle leaves it selected and
	 * both B and y are set.
	 */
	protected final void d(final int pointerX, final int pointerY) {
		if (B != null && y != null) {
			f(!j());
			if (j()) {
				y.a(B, this);
			}
		}
		super.d(pointerX, pointerY);
	}

	protected final void e(final int keyCode) {
		final int gameAction = k
				.b().getGameAction(keyCode);
		// Direction keys toggle the selection, fire triggers the command
		if (gameAction == Canvas.LEFT || gameAction == Canvas.DOWN
				|| gameAction == Canvas.RIGHT || gameAction == Canvas.UP) {
			f(!j());
		} else if (B != null && y != null) {
			if (gameAction == Canvas.FIRE) {
				y.a(B, this);
			}
		}
		super.e(keyCode);
	}

	/**
	 * Change the selection state.
	 * 
	 * @param selected
	 *            the new selection state
	 */
	public final void f(final boolean selected) {
		// Setting the same state again returns early, so there is no repaint and no repeated
		// k.b().d(this).
		if (selected == j()) {
			return;
		}
		super.f(selected);

		if (j()) {
			k.b().d(this);
		}
		n();
	}

	/**
	 * Paint this item, i.e., draw the contents to the supplied graphics object.
	 * 
	 * @param g
	 *            the graphics object on which to paint
	 */
	public final void a(final Graphics g) {
		// The selected image is drawn over the background. The centre image, or else the label, is
		// drawn last, on top of both.
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		if (j() && selectedImage != null) {
			g.drawImage(selectedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		if (centerImage != null) {
			g.drawImage(centerImage, n / 2, o / 2, Graphics.VCENTER
					| Graphics.HCENTER);
		} else {
			g.setFont(p);
			g.drawString(label, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
