/*
 * Starts the phone with Bluetooth off and the Bluetooth-only policy, accepts the switch offered at
 * start-up, and checks that policy 3 is applied.
 */
package gr.pririria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 18: with policy 1 and Bluetooth off, start-up offers GPRS/WiFi; OK stores policy 3. */
class StartBluetoothOffTest {

	@Test
	void okSwitchesToGprsAndStoresPolicy3() throws Exception {
		PriririaMobile app = Phone.start("standin.bluetooth=off", "standin.hotspot=false");
		assertEquals(1, app.device.getConnectionPolicy());
		Phone.dialogSays("Your bluetooth is powered off. Do you want to switch to GPRS/WiFi?").answer(0);
		Phone.await(() -> app.device.getConnectionPolicy() == 3);
		// The policy is also stored as a single byte in its record.
		assertEquals(3, gr.fire.util.b.e("connectionPolicy").read());
	}
}
