/*
 * Tests choosing a location. A city is picked through the state list and a typed prefix, then
 * appears among recent places. A zip with fewer than five digits is refused. A street address is
 * built from city, street and house number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LocationTest {

	@Test
	public void cityThroughStatesListAndMatchThenZipOfFiveDigits() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.home();
		AppHarness.select("Maps");
		AppHarness.newLocation("Location", "City & State");
		ListCanvas list = app.mainScreen;
		for (int i = 0; i < 3; i++) {
			// Three presses of 4 select Idaho.
			list.keyPressed('4');
		}
		assertEquals("Idaho ID", list.altMenuItems.elementAt(list.selected));
		AppHarness.select("Illinois");
		AppHarness.type("spr");
		// The typed prefix and the state code go out as CITY and STATE.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_citiesinstate&CITY=spr&STATE=IL"));
		assertEquals("[Cities matching \"spr\"]", list.lineTexts.toString());
		assertEquals("[Spring Valley, IL, Springerton, IL, Springfield, IL]", list.itemTexts.toString());
		AppHarness.select("Springfield");
		assertEquals("Location [Springfield,IL]", list.itemTexts.elementAt(0));

		// After a map is shown, the city is listed among the recent places.
		AppHarness.select("Get Map");
		app.mapClient.commandAction(AppCommands.backCommand, app.mapClient);
		AppHarness.settle();
		AppHarness.select("Location");
		assertEquals("New Location", list.itemTexts.elementAt(0));
		assertTrue(list.itemTexts.contains("Springfield,IL"));
		AppHarness.select("New Location");
		AppHarness.select("City & State");
		// The City & State menu offers a new city first, then the recent one.
		assertEquals("[New City, Springfield,IL]", list.altMenuItems.toString());

		AppHarness.home();
		AppHarness.select("Maps");
		AppHarness.newLocation("Location", "ZIP Code");
		AppHarness.type("6270");
		// Four digits keep the entry screen open with a footer.
		assertSame(app.formScreen, Display.getDisplay(app).getCurrent());
		assertEquals("5 digits please!", app.formScreen.footer);
		AppHarness.type("62701");
		assertEquals("Location [62701]", list.itemTexts.elementAt(0));
		AppHarness.home();
	}

	@Test
	public void streetAfterCityThenHouseNumber() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.home();
		AppHarness.select("Maps");
		AppHarness.newLocation("Location", "Street Address");
		AppHarness.select("Illinois");
		AppHarness.type("springfield");
		AppHarness.select("Springfield");
		AppHarness.type("m");
		// The street prefix goes with the chosen city and state.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_streets&CITY=Springfield&STATE=IL&STREET=m"));
		assertEquals("[Adams St, Chatham Rd, MacArthur Blvd, Main St, Monroe St]", app.mainScreen.itemTexts.toString());
		AppHarness.select("Main St");
		AppHarness.type("123");
		// The house number goes before the street.
		assertEquals("Location [123 Main St, Springfield,IL]", app.mainScreen.itemTexts.elementAt(0));
		AppHarness.home();
	}
}
