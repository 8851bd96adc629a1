/*
 * Tests the map canvas: a map for a zip, panning, zooming, and back. It also checks the alerts for
 * no location and for an unknown zip. press sends a key and then waits for the request to settle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MapsTest {

	static void press(MapCanvas map, int key) throws Exception {
		map.keyPressed(key);
		AppHarness.settle();
	}

	@Test
	public void zipMapPanAndZoom() throws Exception {
		SuperPages app = AppHarness.boot();
		MapCanvas map = app.mapClient;
		AppHarness.home();
		AppHarness.select("Maps");
		AppHarness.chooseZip("62701");
		AppHarness.select("Get Map");
		// The second-to-last request looks up the zip, and the last one fetches a 264 by 264 image
		// at the point returned.
		assertTrue(StandIn.requests.elementAt(StandIn.requests.size() - 2).toString()
				.endsWith("PROC=brew_map&NUM=&XSLT=0&ZIP=62701&width=264&height=264&scale=0.500000"));
		assertTrue(AppHarness.lastRequest().endsWith("x=-89649100&y=39801700&width=264&height=264&scale=0.500000&points=-89649100,39801700,1,,"));
		assertSame(map, Display.getDisplay(app).getCurrent());
		assertEquals(264, map.mapImage.getWidth());
		assertEquals(264, map.mapImage.getHeight());

		int requests = StandIn.requests.size();
		// Seven right presses, paused between, add only one request, which moves x by 3058.
		for (int i = 0; i < 7; i++) {
			Thread.sleep(760);
			press(map, map.getKeyCode(Canvas.RIGHT));
		}
		assertEquals(requests + 1, StandIn.requests.size());
		assertTrue(AppHarness.lastRequest().indexOf("PngMapToPng.cgi?profile=MotorolaT721&x=-89646042&y=39801700&") > 0);

		// These keys lead to a request at scale 0.333333.
		press(map, '#');
		press(map, map.getKeyCode(Canvas.LEFT));
		press(map, map.getKeyCode(Canvas.FIRE));
		assertTrue(AppHarness.lastRequest().indexOf("&scale=0.333333&") > 0);
		map.commandAction(AppCommands.zoomCommand, map);
		// After the zoom command, back stays on the map. A second back leaves for the Show Map
		// screen.
		map.commandAction(AppCommands.backCommand, map);
		assertSame(map, Display.getDisplay(app).getCurrent());
		map.commandAction(AppCommands.backCommand, map);
		AppHarness.settle();
		assertEquals("Show Map", app.mainScreen.title);
		AppHarness.home();
	}

	@Test
	public void noLocationOrUnknownPlaceGivesTheMessage() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.home();
		app.locationInput.clearFields(); // as on a first start
		AppHarness.select("Maps");
		AppHarness.select("Get Map");
		// With the fields cleared, no request is made and the alert asks for a location.
		assertEquals("Please choose a zip, street or city & state location first.", app.alertScreen.message);

		AppHarness.home();
		AppHarness.select("Maps");
		AppHarness.chooseZip("99999");
		AppHarness.select("Get Map");
		assertTrue(AppHarness.lastRequest().indexOf("PROC=brew_map&NUM=&XSLT=0&ZIP=99999&") > 0);
		// The zip lookup is sent, but its reply gives the invalid-call alert.
		assertEquals("Data call is invalid. Press Back to continue.", app.alertScreen.message);
		AppHarness.home();
	}
}
