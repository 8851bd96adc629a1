import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the stand-in server on a free loopback port and boots SuperPages headless in MicroEmulator, once per
 * test JVM, then drives its canvases as a user would.
 */
public final class AppHarness {

	public static SuperPages app;

	public static SuperPages boot() throws Exception {
		if (app == null) {
			int port = StandIn.start(0);
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(port));
			// Runs once per JVM, so every test shares one app and its state.
			Headless.main(new String[] {"--usesystemclassloader", "SuperPages"});
			app = SuperPages.instance;
			// Waits up to 300 × 50 ms = 15 s for the home list to have 9 rows.
			for (int i = 0; i < 300 && (app.mainScreen == null || app.mainScreen.itemTexts.size() < 9); i++) {
				Thread.sleep(50);
			}
		}
		return app;
	}

	/** Waits until the request under way and its screen have settled. */
	public static void settle() throws Exception {
		// The first pause lets a just-picked command set waiting. The last pause lets the screen
		// redraw.
		Thread.sleep(100);
		for (int i = 0; i < 300 && (app.waiting || (SpQueryHelper.worker != null && !SpQueryHelper.worker.idle)); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(400);
	}

	public static ListCanvas home() throws Exception {
		app.goHome();
		return app.mainScreen;
	}

	/** Picks row i of the main list. */
	public static ListCanvas select(int i) throws Exception {
		ListCanvas list = app.mainScreen;
		list.selected = i;
		list.commandAction(AppCommands.selectCommand, list);
		settle();
		return list;
	}

	/** Picks the row that starts with text. */
	public static ListCanvas select(String text) throws Exception {
		ListCanvas list = app.mainScreen;
		// In screen state 800 the rows live in altMenuItems.
		java.util.Vector rows = list.screenState == 800 ? list.altMenuItems : list.itemTexts;
		for (int i = 0, row = 0, end = 0; i < rows.size(); i++) {
			if (rows == list.itemTexts && list.rowLineCounts.size() > row && i >= end) {
				end += Integer.parseInt(list.rowLineCounts.elementAt(row++).toString());
			}
			if (rows.elementAt(i).toString().startsWith(text)) {
				// row has already moved past the matching row, so subtract one.
				return select(rows == list.itemTexts && list.rowLineCounts.size() > 0 ? row - 1 : i);
			}
		}
		throw new AssertionError("no row " + text + " in " + lines());
	}

	public static ListCanvas back() throws Exception {
		Canvas current = (Canvas) javax.microedition.lcdui.Display.getDisplay(app).getCurrent();
		// The alert is closed with a null command.
		if (current == app.alertScreen) {
			app.alertScreen.commandAction(null, current);
		} else {
			app.mainScreen.commandAction(AppCommands.backCommand, app.mainScreen);
		}
		settle();
		return app.mainScreen;
	}

	/** Types text on the multi-tap entry screen and submits it. */
	public static void type(String text) throws Exception {
		MultiTapInputCanvas form = app.formScreen;
		form.setText(text);
		form.commandAction(AppCommands.selectCommand, form);
		settle();
	}

	/** From a screen's Location row: a new location by zip. */
	public static void chooseZip(String zip) throws Exception {
		newLocation("Location", "ZIP Code");
		type(zip);
	}

	public static String lines() {
		return app.mainScreen.title + "|" + app.mainScreen.lineTexts + "|" + app.mainScreen.itemTexts;
	}

	/** From a screen's Location row: a new location by city and state ("Illinois", "Springfield"). */
	public static void chooseCity(String state, String city) throws Exception {
		newLocation("Location", "City & State");
		select(state);
		type(city);
		select(city);
	}

	/** From a screen's location row (Location, From, To): row kind of the location menu, past the recent places' "New ...". */
	public static void newLocation(String row, String kind) throws Exception {
		select(row);
		// Once places are recent, a menu of them comes before the kinds.
		if (app.mainScreen.itemTexts.contains("New Location")) {
			select("New Location");
		}
		select(kind);
		// Keep taking the first entry while a submenu offers "New ...".
		while (javax.microedition.lcdui.Display.getDisplay(app).getCurrent() == app.mainScreen && app.mainScreen.screenState == 800
				&& app.mainScreen.altMenuItems.elementAt(0).toString().startsWith("New ")) {
			select(0);
		}
	}

	/** Home item 1, then the name entry (straight away, or through "New Business Name" once names are recent). */
	public static void enterName(String name) throws Exception {
		boot();
		home();
		select(0);
		if (javax.microedition.lcdui.Display.getDisplay(app).getCurrent() != app.formScreen) {
			select("New Business Name");
		}
		type(name);
	}

	public static String lastRequest() {
		return StandIn.requests.lastElement().toString();
	}
}
