/*
 * Stand-in for the Fire toolkit (gr.fire.*), written from its callers in this project:
 * a handler for responses of one content type; makes the page shown for it.
 */
package gr.fire.browser;

public interface a
{
	gr.fire.browser.util.g a(gr.fire.browser.util.a response, b browser) throws Exception;
}
