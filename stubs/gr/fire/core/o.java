// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// the listener of component commands (FIRE on a link, soft keys, dialog answers).
package gr.fire.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public interface o extends CommandListener {

	/** A command of component comp was activated. */
	void a(Command cmd, b comp);
}
