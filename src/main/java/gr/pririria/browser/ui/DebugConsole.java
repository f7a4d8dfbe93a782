package gr.pririria.browser.ui;

/**
 * The debug console screen. Disabled in this build: nothing creates it, so go://console
 * says so.
 */
public class DebugConsole extends gr.fire.core.b {
}
