// Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
// a page transition; this stand-in does not animate, the page is simply shown.
package gr.fire.ui;

public class i {

	public final gr.fire.core.b page;
	public final int flags;

	public i(gr.fire.core.b page, int flags) {
		this.page = page;
		this.flags = flags;
	}
}
