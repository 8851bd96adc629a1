/*
 * Checks the phone search: ten digits split into three request fields, a short number refused
 * before any request is sent, and an unknown number ending on an error alert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PhoneSearchTest {

	/** Home row 3, then "New Number" when recent numbers are listed. */
	static void newNumber(SuperPages app) throws Exception {
		AppHarness.home();
		AppHarness.select(3);
		if (app.mainScreen.screenState == 800) {
			AppHarness.select("New Number");
		}
		assertSame(app.formScreen, Display.getDisplay(app).getCurrent());
		assertEquals("Search by Phone #", app.formScreen.title);
	}

	@Test
	public void aKnownNumberGivesItsListingsAndTheDetailsShowIt() throws Exception {
		SuperPages app = AppHarness.boot();
		newNumber(app);
		AppHarness.type("2175550110");
		// StandIn joins A, X and P back into 2175550110 and matches businesses and then people. It
		// appends them in that order without sorting, so the business comes first.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=brew_reverse_phone&PS=10&PP=NA&A=217&X=555&P=0110"));
		assertEquals("Results", app.mainScreen.title);
		assertEquals("[Joe's Pizza, 820 Main St, Springfield, IL, Romano, Joe, 822 Main St, Springfield, IL]",
				app.mainScreen.itemTexts.toString());

		AppHarness.select("Joe's Pizza");
		assertEquals("Listing Details", app.mainScreen.title);
		assertTrue(AppHarness.lines(), app.mainScreen.lineTexts.contains("217-555-0110"));

		AppHarness.home();
		AppHarness.select(3);
		// After the search, row 3 is expected to list the number beside New Number, with
		// screenState 800.
		assertEquals(800, app.mainScreen.screenState);
		assertEquals("[New Number, 2175550110]", app.mainScreen.altMenuItems.toString());
	}

	@Test
	public void aShortNumberIsRefusedAndAnUnknownOneGivesTheError() throws Exception {
		SuperPages app = AppHarness.boot();
		newNumber(app);
		int requests = StandIn.requests.size();
		AppHarness.type("5550110");
		assertSame(app.formScreen, Display.getDisplay(app).getCurrent());
		assertEquals("10 digits please!", app.formScreen.footer);
		// The count of recorded requests is unchanged, so the 7-digit number was refused in the
		// form itself.
		assertEquals(requests, StandIn.requests.size());

		AppHarness.type("2175559999");
		assertSame(app.alertScreen, Display.getDisplay(app).getCurrent());
		assertEquals("No listings found for 2175559999. Press BACK to continue.", app.alertScreen.message);
		AppHarness.back();
	}
}
