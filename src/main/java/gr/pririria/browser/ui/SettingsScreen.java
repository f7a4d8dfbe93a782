/*
 * Builds a settings page of option rows grouped into boxes for connection policy, HTTPS over
 * Bluetooth, language, theme, animations and storage, stacked in one body container. The
 * constructor measures fonts, creates the c controls held in the *Radio fields, lays out the
 * boxes, and then marks controls from values read back through PriririaConnector, k.b() and
 * gr.fire.util.f. Clicks reach a(Command, b), which flips controls so that each group keeps one
 * set. The save command reads the controls and passes them to applySettings, which stores them. A
 * confirm prompt can stop applySettings, and a "2" answer sets a flag and runs save again.
 */
package gr.pririria.browser.ui;

import gr.pririria.browser.PriririaMobile;
import gr.pririria.comm.PriririaConnector;
import gr.pririria.comm.PriririaHttpClient;
import gr.fire.core.k;
import gr.fire.core.l;
import gr.fire.core.o;
import gr.fire.ui.j;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingsScreen extends l implements o {
	private int textColor = 0;
	/**
	 * Used only as the background of each box's heading row.
	 */
	private int panelBackground = 0xE8F8C6;
	/**
	 * Passed as the background of item rows and of every label.
	 */
	private int rowBackground = 0xFF000000;
	private Font defaultFont;
	private Font headingFont;
	// Dimensions
	private int screenWidth;
	private int headingRowHeight;
	private int itemRowHeight;
	// Buttons
	private gr.fire.ui.c bluetoothPolicyRadio;
	private gr.fire.ui.c gprsPolicyRadio;
	private gr.fire.ui.c greekLanguageRadio;
	private gr.fire.ui.c englishLanguageRadio;
	private gr.fire.ui.c defaultThemeRadio;
	private gr.fire.ui.c hotspotThemeRadio;
	private gr.fire.ui.c animationsOnRadio;
	private gr.fire.ui.c animationsOffRadio;
	private gr.fire.ui.c httpsRadio;

	// Commands
	private Command languageCommand;
	private Command themeCommand;
	private Command policyCommand;
	private Command animationsCommand;
	private Command httpsCommand;
	private Command clearStorageCommand;
	private Command confirmClearCommand;
	private Command saveCommand;
	private Command backCommand;
	private Command confirmPolicyCommand;
	private Command confirmAnimationsCommand;
	/**
	 * Set only by a confirm answer whose c() is 2. Nothing here clears either flag, so later saves
	 * from this screen skip the matching prompt.
	 */
	private boolean animationsConfirmed = false;
	private boolean policyConfirmed = false;

	// Other
	private PriririaHttpClient connectionManager;
	private PriririaConnector settingsStore;
	private PriririaMobile app;

	private void initControls() {
		k display = k
				.b();
		screenWidth = display.getWidth();
		defaultFont = Font.getDefaultFont();
		headingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		// Heading rows are at least 20 high: a font height of 16 gives 20, a height of 24 gives
		// 24.
		headingRowHeight = headingFont.getHeight() > 20 ? headingFont
				.getHeight() : 20;
		// Item rows use the same rule with a floor of 18.
		itemRowHeight = defaultFont.getHeight() > 18 ? defaultFont.getHeight()
				: 18;
		// Controls
		languageCommand = new Command("", Command.OK, 1);
		themeCommand = new Command("", Command.OK, 1);
		policyCommand = new Command("", Command.OK, 1);
		animationsCommand = new Command("", Command.OK, 1);
		httpsCommand = new Command("", Command.OK, 1);
		clearStorageCommand = new Command("", Command.OK, 1);
		confirmClearCommand = new Command("", Command.OK, 1);
		saveCommand = new Command(gr.fire.util.f.a("Save"), Command.OK, 1);
		confirmPolicyCommand = new Command(gr.fire.util.f.a("Save"),
				Command.OK, 1);
		confirmAnimationsCommand = new Command(
				gr.fire.util.f.a("Save"), Command.OK, 1);
		backCommand = new Command(gr.fire.util.f.a("Back"), Command.BACK, 1);

		// Each control gets this screen through a(this) and its group's command. initControls must
		// run before the box builders, because createRow treats a null first argument as no
		// control and the row would be built without it.
		englishLanguageRadio = new gr.fire.ui.c((byte) 2);
		englishLanguageRadio.h(14, 14);
		englishLanguageRadio.a(this);
		englishLanguageRadio.a(languageCommand);
		greekLanguageRadio = new gr.fire.ui.c((byte) 2);
		greekLanguageRadio.h(14, 14);
		greekLanguageRadio.a(this);
		greekLanguageRadio.a(languageCommand);

		animationsOnRadio = new gr.fire.ui.c((byte) 2);
		animationsOnRadio.h(14, 14);
		animationsOnRadio.a(this);
		animationsOnRadio.a(animationsCommand);
		animationsOffRadio = new gr.fire.ui.c((byte) 2);
		animationsOffRadio.h(14, 14);
		animationsOffRadio.a(this);
		animationsOffRadio.a(animationsCommand);

		defaultThemeRadio = new gr.fire.ui.c((byte) 2);
		defaultThemeRadio.h(14, 14);
		defaultThemeRadio.a(this);
		defaultThemeRadio.a(themeCommand);
		hotspotThemeRadio = new gr.fire.ui.c((byte) 2);
		hotspotThemeRadio.h(14, 14);
		hotspotThemeRadio.a(this);
		hotspotThemeRadio.a(themeCommand);

		bluetoothPolicyRadio = new gr.fire.ui.c((byte) 2);
		bluetoothPolicyRadio.h(14, 14);
		bluetoothPolicyRadio.a(this);
		bluetoothPolicyRadio.a(policyCommand);
		gprsPolicyRadio = new gr.fire.ui.c((byte) 2);
		gprsPolicyRadio.h(14, 14);
		gprsPolicyRadio.a(this);
		gprsPolicyRadio.a(policyCommand);

		// HTTPS has a single control, built with (byte) 3, which the handler flips on its own
		// rather than as part of a pair.
		httpsRadio = new gr.fire.ui.c((byte) 3);
		httpsRadio.h(14, 14);
		httpsRadio.a(this);
		httpsRadio.a(httpsCommand);
	}

	public SettingsScreen(PriririaHttpClient client,
			PriririaMobile app) {
		super(257);
		super.a(gr.fire.util.f.a(
				"Settings"));
		b(false);
		e(true);
		b("go://settings");
		c(true);
		connectionManager = client;
		// The cast fails with ClassCastException unless the client's connector is a
		// PriririaConnector.
		settingsStore = (PriririaConnector) client.getConnector();
		this.app = app;
		// Fonts, screenWidth and the controls must exist before any create*Box call below reads
		// them.
		initControls();

		// Create settings body
		gr.fire.core.d body = new gr.fire.core.d(
				new gr.fire.core.f(1));
		body.b(createConnectionBox());
		body.b(createHttpsBox());
		// The language box is added only when languageCode is set, but both language controls are
		// still created and marked further down.
		if (PriririaMobile.languageCode != null) {
			body.b(createLanguageBox());
		}
		body.b(createThemeBox());
		body.b(createAnimationBox());
		body.b(createStorageBox());

		// The last row is a plain label holding app.getVersion().
		body.b(createLabel(app.getVersion(), rowBackground, textColor,
				defaultFont));
		super.a(body);
		c(saveCommand);
		b(backCommand);
		a((o) this);

		// Restore saved settings description
		byte policy = settingsStore.getConnectionPolicy();
		if (policy == 1 /* BLUETOOTH */) {
			bluetoothPolicyRadio.b(true);
		} else {
			gprsPolicyRadio.b(true);
		}
		String currentTheme;
		try {
			currentTheme = PriririaConnector.readStringRecord("theme");
			// If the stored theme matches neither path, no theme control is marked. Save then
			// passes a null theme, and applySettings leaves the theme unchanged.
			if ("file://theme.properties".equals(currentTheme)) {
				defaultThemeRadio.b(true);
			} else if ("rms://hotspottheme".equals(currentTheme)) {
				hotspotThemeRadio.b(true);
			}
		} catch (Exception e) {
			// A failed read is only logged, so the screen is still built and shown.
			gr.fire.util.a.b("Failed to read theme file name.", e);
		}
		if (k.b().f()) {
			animationsOnRadio.b(true);
		} else {
			animationsOffRadio.b(true);
		}
		// Any language code other than "EN" marks the second language control.
		if (gr.fire.util.f.a().equals("EN")) {
			englishLanguageRadio.b(true);
		} else {
			greekLanguageRadio.b(true);
		}
		// The HTTPS control is marked only when the store reports it enabled; otherwise it is left
		// as created.
		if (settingsStore.isHttpsEnabled()) {
			httpsRadio.b(true);
		}
	}

	private j loadIcon(String url) throws IOException {
		// Image.createImage(String) throws IOException for a missing resource. That exception
		// reaches the calling box builder's catch.
		return wrapIcon(Image.createImage(url));
	}

	private static j wrapIcon(Image img) throws IOException {
		j icon = new j(img, "");
		// The icon is padded by 2 in each direction, so a 16x16 image gives an 18x18 item.
		icon.h(img.getWidth() + 2, img.getHeight() + 2);
		return icon;
	}

	/** Creates the widget that holds the language selection controls */
	private gr.fire.core.d createLanguageBox() {
		gr.fire.core.d container = new gr.fire.core.d(
				new gr.fire.core.f(1));
		gr.fire.core.b row;
		int boxHeight = 0;

		try {
			// Heading row
			row = createRow(null, loadIcon("/pages/icons/settings_lang.png"),
					createLabel(gr.fire.util.f
							.a("Choose Language"), rowBackground,
							textColor, headingFont), headingRowHeight,
					panelBackground);
			// boxHeight adds up each row's q()[1] and is later set as the container height,
			// because the container is never sized from its children.
			boxHeight += row.q()[1];
			container.b(row);

			// English row
			Image img = Image.createImage("/pages/icons/lang.png");
			// One image is decoded once and wrapped twice, so each language row has its own icon
			// item.
			row = createRow(englishLanguageRadio, wrapIcon(img), createLabel(
					"English", rowBackground, textColor, defaultFont),
					itemRowHeight, rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// Greek row
			row = createRow(greekLanguageRadio, wrapIcon(img), createLabel(
					"\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
					rowBackground, textColor, defaultFont), itemRowHeight,
					rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			container.b(createDivider());
			// The extra 2 matches the height of the divider image.
			boxHeight += 2;
		} catch (IOException e) {
			// If an icon fails to load, the container keeps the rows added so far, and its height
			// is the sum for those rows.
			gr.fire.util.a.a("Exception while creating lang box.", e);
		}
		container.h(screenWidth, boxHeight);
		return container;
	}

	private gr.fire.core.d createAnimationBox() {
		gr.fire.core.d container = new gr.fire.core.d(
				new gr.fire.core.f(1));
		gr.fire.core.b row;
		int boxHeight = 0;

		try {
			// Heading row
			row = createRow(null, loadIcon("/pages/icons/settings_anims.png"),
					createLabel(gr.fire.util.f
							.a("Animations"), rowBackground,
							textColor, headingFont), headingRowHeight,
					panelBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// Animations on row
			row = createRow(animationsOnRadio, null, createLabel(gr.fire.util.f
					.a("Enabled"), rowBackground, textColor,
					defaultFont), itemRowHeight, rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// Animations off row
			row = createRow(animationsOffRadio, null, createLabel(gr.fire.util.f
					.a("Disabled"), rowBackground, textColor,
					defaultFont), itemRowHeight, rowBackground);

			boxHeight += row.q()[1];
			container.b(row);

			container.b(createDivider());
			boxHeight += 2;
		} catch (IOException e) {
			gr.fire.util.a.a("Exception while creating anim box.", e);
		}
		container.h(screenWidth, boxHeight);
		return container;
	}

	private gr.fire.core.d createStorageBox() {
		gr.fire.core.d container = new gr.fire.core.d(
				new gr.fire.core.f(1));
		gr.fire.core.b row;
		int boxHeight = 0;
		int numBytes;
		int avail;
		String stringBytes;

		try {
			// Heading row
			row = createRow(null, loadIcon("/pages/icons/storage.png"),
					createLabel(gr.fire.util.f
							.a("Storage"), rowBackground, textColor,
							headingFont), headingRowHeight, panelBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// Space used row
			String units = "Bytes";
			numBytes = settingsStore.getStorageUsed();
			// A value of 2500 becomes "2KB", since integer division drops the rest. 2000 stays
			// "2000Bytes", because only values above 2000 are scaled.
			if (numBytes > 2000) {
				numBytes /= 1000;
				units = "KB";
			}
			stringBytes = String.valueOf(numBytes) + units;

			row = createRow(null, null, createLabel(gr.fire.util.f
					.a("Total space used")
					+ ": " + stringBytes, rowBackground, textColor,
					defaultFont), itemRowHeight, rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// Available space row
			avail = settingsStore.getStorageAvailable();
			row = createRow(null, null,
					createLabel(
							gr.fire.util.f.a("Total space available")
									+ ": " + (avail / 1000) + "KB",
							rowBackground, textColor, defaultFont),
					itemRowHeight, rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// Clear storage button
			gr.fire.ui.c button = new gr.fire.ui.c((byte) 5);
			button.a(clearStorageCommand);
			button.a(this);
			button.c(gr.fire.util.f
					.a("Clear all"));
			row = createRow(button, null, null,
					itemRowHeight, rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			container.b(createDivider());
			boxHeight += 2;
		} catch (IOException e) {
			gr.fire.util.a.a("Exception while creating anim box.", e);
		}
		container.h(screenWidth, boxHeight);
		return container;
	}

	private gr.fire.core.d createThemeBox() {
		gr.fire.core.d container = new gr.fire.core.d(
				new gr.fire.core.f(1));
		gr.fire.core.b row;
		int boxHeight = 0;
		try {
			// Heading row
			row = createRow(null, loadIcon("/pages/icons/settings_theme.png"),
					createLabel(gr.fire.util.f
							.a("Choose Theme"), rowBackground,
							textColor, headingFont), headingRowHeight,
					panelBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// Default theme row
			row = createRow(defaultThemeRadio, null, createLabel(gr.fire.util.f
					.a("Default theme"), rowBackground, textColor,
					defaultFont), itemRowHeight, rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			if (PriririaConnector.recordExists("rms://hotspottheme"
					.substring("rms://".length()))) {
				// Hotspot theme row
				row = createRow(hotspotThemeRadio, null, createLabel(gr.fire.util.f
						.a("Hotspot theme"), rowBackground, textColor,
						defaultFont), itemRowHeight, rowBackground);
				boxHeight += row.q()[1];
				container.b(row);
			}

			container.b(createDivider());
			boxHeight += 2;
		} catch (IOException e) {
			gr.fire.util.a.a("Exception while creating theme box.", e);
		}
		container.h(screenWidth, boxHeight);
		return container;
	}

	private gr.fire.core.d createHttpsBox() {
		gr.fire.core.d container = new gr.fire.core.d(
				new gr.fire.core.f(1));
		gr.fire.core.b row;
		int boxHeight = 0;
		try {
			// Heading row
			row = createRow(null, loadIcon("/pages/icons/agent.png"),
					createLabel(gr.fire.util.f
							.a("Https security setting"), rowBackground, textColor,
							headingFont), headingRowHeight, panelBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// Https row
			row = createRow(httpsRadio, null, createLabel(gr.fire.util.f
					.a("Allow Https connections over Bluetooth"), rowBackground, textColor,
					defaultFont), itemRowHeight, rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			container.b(createDivider());
			boxHeight += 2;
		} catch (IOException e) {
			gr.fire.util.a.a("Exception while creating https box.", e);
		}
		container.h(screenWidth, boxHeight);
		return container;
	}

	private gr.fire.core.d createConnectionBox() {
		gr.fire.core.d container = new gr.fire.core.d(
				new gr.fire.core.f(1));
		gr.fire.core.b row;
		int boxHeight = 0;
		try {
			// Heading row
			row = createRow(null, loadIcon("/pages/icons/settings_connection.png"),
					createLabel(gr.fire.util.f
							.a("Choose connection policy"), rowBackground, textColor,
							headingFont), headingRowHeight, panelBackground);
			boxHeight += row.q()[1];
			container.b(row);

			// The Bluetooth row is added only when the store supports Bluetooth; the GPRS/WiFi row
			// is always added.
			if (settingsStore.isBluetoothSupported()) {
				// Bluetooth row
				row = createRow(bluetoothPolicyRadio, loadIcon("/pages/icons/help-bt.png"), createLabel(gr.fire.util.f
						.a("Bluetooth only"), rowBackground, textColor,
						defaultFont), itemRowHeight, rowBackground);
				boxHeight += row.q()[1];
				container.b(row);
			}

			// GPRS/WIFI only row
			row = createRow(gprsPolicyRadio, loadIcon("/pages/icons/help-gprs.png"), createLabel(gr.fire.util.f
					.a("GPRS/WiFi only"), rowBackground, textColor,
					defaultFont), itemRowHeight, rowBackground);
			boxHeight += row.q()[1];
			container.b(row);

			container.b(createDivider());
			boxHeight += 2;
		} catch (IOException e) {
			gr.fire.util.a.a("Exception while creating policy box.", e);
		}
		container.h(screenWidth, boxHeight);
		return container;
	}

	private j createDivider() {
		Image img = Image.createImage(screenWidth, 2);
		Graphics g = img.getGraphics();
		g.setColor(textColor);
		// The line runs from x 0 to screenWidth - 2 on a 2-pixel-tall image, which is as wide as
		// the screen.
		g.drawLine(0, 0, screenWidth - 2, 0);
		return new j(img, screenWidth, 2,
				p, "");
	}

	private gr.fire.core.d createRow(gr.fire.core.b first, j center,
			gr.fire.ui.b last, int totalHeight, int bg) {
		// Lays items left to right from x 0 with a 2-pixel gap. The row height is the largest of
		// totalHeight and each item's g()[1].
		gr.fire.core.d row = new gr.fire.core.d();
		row.l(bg);
		int[] currentPos = { 0, 0 };
		int rowHeight = totalHeight;

		if (first != null) {
			// Add to row
			row.b(first);
			int[] size = first.g();
			// For example, a control whose g() width is 14 moves the next item to x 16. A 20-wide
			// icon after it moves the label to x 38.
			currentPos[0] += size[0] + 2;
			if (size[1] > rowHeight) {
				rowHeight = size[1];
			}
		}

		if (center != null) {
			// first is not positioned here and stays wherever it already sits; center and last are
			// placed at the running x.
			center.i(currentPos[0], currentPos[1]);
			int[] size = center.g();
			if (size[1] > rowHeight) {
				rowHeight = size[1];
			}
			currentPos[0] += size[0] + 2;
			row.b(center);
		}
		if (last != null) {
			last.i(currentPos[0], currentPos[1]);
			last.a();
			int[] size = last.g();
			if (size[1] > rowHeight) {
				rowHeight = size[1];
			}
			row.b(last);
		}

		// Each row is as wide as the screen, whatever its items' widths.
		row.h(screenWidth, rowHeight);
		return row;
	}

	private gr.fire.ui.b createLabel(String text, int bg, int fg, Font font) {
		gr.fire.ui.b button = new gr.fire.ui.b(text,
				screenWidth - 32);
		button.k(fg);
		button.l(bg);
		button.a(font);
		return button;
	}

	/** Handles command events for this screen. */
	public final void a(final Command command, final gr.fire.core.b item) {
		if (command == backCommand) {
			// Back does not save anything; it only calls app.onThemeChanged.
			app.onThemeChanged();
			return;
		}

		// Change policy selection
		else if (command == policyCommand) {
			gr.fire.ui.c clickedOption = (gr.fire.ui.c) item;
			// Clicking a control whose A() is already true is ignored. Otherwise both policy
			// controls are cleared and the clicked one is set, each repainted with n().
			if (clickedOption.A()) {
				// Clicked the button that is already pressed
				return;
			} else {
				// Unselect other options
				if (bluetoothPolicyRadio.A()) {
					bluetoothPolicyRadio.b(false);
					bluetoothPolicyRadio.n();
				}
				if (gprsPolicyRadio.A()) {
					gprsPolicyRadio.b(false);
					gprsPolicyRadio.n();
				}
				clickedOption.b(true);
				clickedOption.n();
				return;
			}
		}

		// Change animations setting
		else if (command == animationsCommand) {
			gr.fire.ui.c clickedOption = (gr.fire.ui.c) item;
			if (clickedOption.A()) {
				// Clicked the button that is already pressed
				return;
			} else {
				// Unselect other option
				animationsOffRadio.b(!animationsOffRadio.A());
				animationsOffRadio.n();
				animationsOnRadio.b(!animationsOnRadio.A());
				animationsOnRadio.n();
				return;
			}
		}

		// Change theme setting
		else if (command == themeCommand) {
			gr.fire.ui.c clickedOption = (gr.fire.ui.c) item;
			if (clickedOption.A()) {
				// Clicked the button that is already pressed
				return;
			} else {
				// Unselect other option
				clickedOption.b(true);
				clickedOption.n();
				gr.fire.ui.c unselect = (clickedOption == defaultThemeRadio) ? hotspotThemeRadio
						: defaultThemeRadio;
				unselect.b(false);
				unselect.n();
				return;
			}

			// Change language
		} else if (command == languageCommand) {
			gr.fire.ui.c clickedOption = (gr.fire.ui.c) item;
			if (clickedOption.A()) {
				// Clicked the button that is already pressed
				return;
			} else {
				// Unselect other option
				englishLanguageRadio.b(!englishLanguageRadio.A());
				englishLanguageRadio.n();
				greekLanguageRadio.b(!greekLanguageRadio.A());
				greekLanguageRadio.n();
				return;
			}

			// Change Https setting
		} else if (command == httpsCommand) {
			// The single HTTPS control flips on every click, with no early return.
			httpsRadio.b(!httpsRadio.A());
			httpsRadio.n();
			return;
			
			// Animations warning
		} else if (command == confirmAnimationsCommand) {
			if (item instanceof gr.fire.ui.e) {
				gr.fire.ui.e alert = (gr.fire.ui.e) item;
				// Only an answer whose c() is 2 counts. The flag is set first so that the save
				// dispatched next passes the prompt in applySettings.
				if (alert.c() == 2) {
					animationsConfirmed = true;
					// Save is re-run with a fresh item, because the save branch ignores item and
					// reads only the controls.
					a(saveCommand, new gr.fire.core.b());
				}
			}
			return;

			// Change policy warning
		} else if (command == confirmPolicyCommand) {
			if (item instanceof gr.fire.ui.e) {
				gr.fire.ui.e alert = (gr.fire.ui.e) item;
				if (alert.c() == 2) {
					policyConfirmed = true;
					a(saveCommand, new gr.fire.core.b());
				}
			}
			return;

			// Save settings
		} else if (command == saveCommand) {
			// The defaults stand when no control in a group is set: policy 1, animations off, "EN"
			// and a null theme.
			byte policy = 1;
			boolean anims = false;
			String language = "EN";
			String themeFile = null;

			if (gprsPolicyRadio.A()) {
				policy = 3;
			}

			if (animationsOnRadio.A()) {
				anims = true;
			}

			if (greekLanguageRadio.A()) {
				language = "GR";
			}

			if (defaultThemeRadio.A()) {
				themeFile = "file://theme.properties";
			}
			// The hotspot check comes second, so it wins if both theme controls were set.
			if (hotspotThemeRadio.A()) {
				themeFile = "rms://hotspottheme";
			}
			applySettings(policy, language, themeFile, anims, httpsRadio.A());
			return;

			// Clear storage
		} else if (command == clearStorageCommand) {
			// The prompt names confirmClearCommand and this, so the answer comes back through the
			// confirmClearCommand branch.
			k.b().a(
							gr.fire.util.f
									.a("This will erase all cookies, hotspot theme and settings. Are you sure?"),
							(byte) 4, (byte) 3, confirmClearCommand, this);
			return;

			// Confirm clearing storage
		} else if (command == confirmClearCommand) {
			if (item instanceof gr.fire.ui.e) {
				gr.fire.ui.e alert = (gr.fire.ui.e) item;
				if (alert.c() == 2) {
					gr.fire.util.a
							.b("Deleting all record store information.");
					try {
						// Every record name listed is deleted. The list is fetched once, before
						// the loop starts deleting.
						Vector recordstores = PriririaConnector.listRecords();
						for (int i = 0; i < recordstores.size(); i++) {
							PriririaConnector
									.deleteRecord((String) recordstores
											.elementAt(i));
						}
						// The connection manager is reset after the records are gone.
						connectionManager.reset();
					} catch (Exception e) {
						gr.fire.util.a.a("Failed to clear record store.", e);
					}
					// This runs even if clearing failed. It re-applies the current policy,
					// language, animation state and HTTPS value with the default theme path, which
					// rewrites the theme record.
					applySettings(settingsStore.getConnectionPolicy(), gr.fire.util.f.a(),
							"file://theme.properties", k.b()
									.f(), settingsStore.isHttpsEnabled());
				}
			}
			return;
		}

		// Other
		else {
			return;
		}
	}

	/**
	 * Command triggered when a button is pressed.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// This does nothing; this screen's commands are handled in a(Command, b).
		return;
	}

	private void applySettings(byte newPolicy, String newLanguage,
			String themeFile, boolean newAnimations, boolean newHttpSetting) {

		k display = k.b();
		// Moving from stored policy 1 to 3 without confirmation shows a prompt and returns before
		// anything is stored. After a "2" answer, save re-enters with policyConfirmed set.
		if (newPolicy == 3
				&& settingsStore.getConnectionPolicy() == 1
				&& !policyConfirmed) {
			display.a(
					gr.fire.util.f
							.a("You are about to change to a connection policy that might result in charges. Are you sure?"),
					(byte) 4, (byte) 2, confirmPolicyCommand, this);
			return;
		}
		// Apply settings
		gr.fire.util.a.a("New settings. Language: " + newLanguage
				+ ". Policy: " + newPolicy + " Anims: "
				+ newAnimations + " ThemeFile: " + themeFile);
		String currentLanguage = gr.fire.util.f.a();

		// The policy is stored before the language and theme steps, so it is already saved if the
		// animations prompt later returns early.
		settingsStore.setConnectionPolicy(newPolicy);
		if (!currentLanguage.equals(newLanguage)) {
			try {
				String url = "file://" + newLanguage + ".lang";
				gr.fire.util.f.a(settingsStore.openResource(url));
			} catch (Exception e) {
				gr.fire.util.a.a("Failed to open language file.", e);
				display.a(gr.fire.util.f
						.a("Could not open language file."), (byte) 3,
						(byte) 1, null, null);
			}
		}

		// Apply theme setting
		try {
			String currentThemeFile = PriririaConnector
					.readStringRecord("theme");
			// A null themeFile skips the theme step. The theme record is rewritten and reloaded
			// only when the new path differs from the stored one or none is stored.
			if (themeFile != null) {
				if (currentThemeFile == null
						|| !themeFile.equals(currentThemeFile)) {
					PriririaConnector.writeStringRecord(
							"theme", themeFile);
					// The loaded theme is handed to k.a, so later lookups through k.c() use it.
					ThemeManager theme = ThemeManager
							.load(settingsStore);
					k.a(theme);
				}
			}
		} catch (IOException e) {
			gr.fire.util.a.a("IO Error while changing theme", e);
		} catch (Exception e) {
			gr.fire.util.a.a("Could not save theme path in record store", e);
		}

		// Apply animations setting
		try {
			if (newAnimations) {
				// Turning animations on while k.b().f() is false shows a prompt first, unless it
				// was already confirmed.
				if (!display.f() && !animationsConfirmed) {
					display.a(
									gr.fire.util.f
											.a("Enabling animations may cause the application to crash or responde slowly. Are you sure?"),
									(byte) 4, (byte) 3,
									confirmAnimationsCommand, this);
					// At this point policy, language and theme have been stored, but HTTPS and
					// onThemeChanged have not. The confirm path re-runs save, and the policy check
					// then passes because the stored policy already matches.
					return;
				} else {
					display.a(true);
					PriririaConnector
							.writeRecord("animations",
									new byte[] { 1 });
				}
			} else {
				// Turning animations off needs no confirmation; a(false) and a 0 byte in the
				// "animations" record are applied right away.
				display.a(false);
				PriririaConnector
						.writeRecord("animations",
								new byte[] { 0 });
			}
		} catch (Exception e) {
			gr.fire.util.a.a("Animations settings could not be saves", e);
		}

		// Apply https setting
		settingsStore.setHttpsEnabled(newHttpSetting);
		app.onThemeChanged();

	}
}
