// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// the theme class the application's theme extends, with the gradient helper.
package gr.fire.ui;

import java.util.Hashtable;

public class h extends gr.fire.core.a {

	public h(Hashtable props) {
		super(props);
	}

	/** steps colours from start to end (0xRRGGBB), both included. */
	public static int[] a(int start, int end, int steps) {
		int[] out = new int[Math.max(0, steps)];
		for (int i = 0; i < out.length; i++) {
			int c = 0;
			for (int sh = 0; sh <= 16; sh += 8) {
				int s = (start >> sh) & 0xFF, e = (end >> sh) & 0xFF;
				c |= (s + (e - s) * i / Math.max(1, out.length - 1)) << sh;
			}
			out[i] = c;
		}
		return out;
	}
}
