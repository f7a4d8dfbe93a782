package gr.pririria.browser;

import org.junit.jupiter.api.Test;

/** Job 5 with Bluetooth off: the scanner finds the radio off and a web page says so. */
class BluetoothOffTest {

	@Test
	void pageSaysBluetoothIsOff() throws Exception {
		PriririaMobile app = Phone.start("standin.bluetooth=off");
		Phone.await(() -> app.device.getBluetoothState() == 0);
		app.browser.loadPage("http://pages.example/page2.html", "GET", null, null);
		Phone.dialogSays("Your bluetooth is powered off. Please turn it on");
	}
}
