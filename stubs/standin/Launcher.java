// Stand-in launcher for the world outside the phone: starts the Pririria servers stand-in (port: system property
// standin.port, default 8088), points the JVM's HTTP proxy at it, gives the phone its Bluetooth device (none when
// -Dstandin.bluetooth=off), starts the hotspot stand-in (unless -Dstandin.hotspot=false), then runs MicroEmulator
// (org.microemu.app.Main, or org.microemu.app.Headless with -Dstandin.headless=true) with the given arguments.
package standin;

public final class Launcher {

	private Launcher() {
	}

	/** Starts the stand-ins as main does, without MicroEmulator; returns the servers' port. */
	public static int start() throws Exception {
		int port = Servers.start(Integer.getInteger("standin.port", 8088));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "localhost|127.*|*.invalid"); // *.invalid: unknown hosts
		Hotspot.phone(!"off".equals(System.getProperty("standin.bluetooth")));
		if (!"false".equals(System.getProperty("standin.hotspot"))) {
			Hotspot.start(port);
		}
		System.out.println("Pririria servers stand-in on 127.0.0.1:" + port);
		return port;
	}

	public static void main(String[] args) throws Exception {
		start();
		if (Boolean.getBoolean("standin.headless")) {
			org.microemu.app.Headless.main(args);
		} else {
			org.microemu.app.Main.main(args);
		}
	}
}
