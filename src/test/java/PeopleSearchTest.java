/*
 * Searches people by last name in zip 62701 from home row 2 and checks the request, the result
 * list and a row's details. confirm picks New Name only when screenState is 800, the state in
 * which PhoneSearchTest picks New Number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PeopleSearchTest {

	/** Home row 2, a new last name, a place by zip. */
	static void confirm(SuperPages app, String name) throws Exception {
		AppHarness.home();
		AppHarness.select(2);
		assertEquals("Confirmation", app.mainScreen.title);
		AppHarness.select("Last Name");
		if (app.mainScreen.screenState == 800) {
			AppHarness.select("New Name");
		}
		assertEquals("Search for People", app.formScreen.title);
		AppHarness.type(name);
		AppHarness.chooseZip("62701");
	}

	@Test
	public void aLastNameInACityGivesItsPeopleAndARowTheirDetails() throws Exception {
		SuperPages app = AppHarness.boot();
		confirm(app, "Smith");
		AppHarness.select("Search");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_submit_wp&PS=10&RZ=62701&N=Smith"));
		assertEquals("Results", app.mainScreen.title);
		// StandIn.listingPage counts from 0: start 0 and end = min(4, 10) = 4, so the message
		// reads 1-4 of 4. Since 4 is not below 4, no pi follows. One row line count per person is
		// expected.
		assertEquals("[Listing 1-4 of 4]", app.mainScreen.lineTexts.toString());
		assertEquals(4, app.mainScreen.rowLineCounts.size());

		AppHarness.select("Smith, Mary");
		assertEquals("Listing Details", app.mainScreen.title);
		assertTrue(AppHarness.lines(), app.mainScreen.lineTexts.contains("340 Grand Ave"));
		assertTrue(AppHarness.lines(), app.mainScreen.lineTexts.contains("217-555-1002"));
	}

	@Test
	public void aPersonWithoutAPhoneShowsTheDetails() throws Exception {
		SuperPages app = AppHarness.boot();
		confirm(app, "Ortiz");
		AppHarness.select("Search");
		// StandIn.field leaves out empty values, so this person's row carries no phone tag at all;
		// the details are still expected to show the street.
		AppHarness.select("Ortiz, Maria");
		assertEquals("Listing Details", app.mainScreen.title);
		assertTrue(AppHarness.lines(), app.mainScreen.lineTexts.contains("150 Adams St"));
		AppHarness.home();
	}

	@Test
	public void aNameWithNoMatchGivesTheError() throws Exception {
		SuperPages app = AppHarness.boot();
		confirm(app, "Nobody");
		AppHarness.select("Search");
		assertSame(app.alertScreen, Display.getDisplay(app).getCurrent());
		assertEquals("No listings found for Nobody. Press BACK to continue.", app.alertScreen.message);
		AppHarness.back();
	}
}
