/*
 * Tests the Listing Details screen of a single-result name search: Call, the profile and review
 * pages, the map by point or by zip, the alert shown when there is no point, and Directions. It
 * also checks that sending a text message reports a failure. details, current and backFromMap are
 * the shared steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ListingDetailsTest {

	/** Listing Details of the one business a name search finds in zip 62701. */
	static ListCanvas details(String name) throws Exception {
		AppHarness.enterName(name);
		AppHarness.chooseZip("62701");
		AppHarness.select("Search");
		// Only one business matches, so row 0 opens its details.
		ListCanvas list = AppHarness.select(0);
		assertEquals("Listing Details", list.title);
		return list;
	}

	static Object current() {
		return Display.getDisplay(AppHarness.app).getCurrent();
	}

	static void backFromMap() throws Exception {
		// Back goes to the map canvas, which has its own command handler.
		AppHarness.app.mapClient.commandAction(AppCommands.backCommand, AppHarness.app.mapClient);
		AppHarness.settle();
	}

	@Test
	public void callSendsTelWithTheDigits() throws Exception {
		details("amici");
		// The emulator prints the URL of a platform request, so standard output is captured here
		// and restored even if the pick fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AppHarness.select("Call");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().indexOf("following URL: tel:2175550101") > 0);
	}

	@Test
	public void aProfileAndAReviewShowTheirLinesAndBackReturnsToDetails() throws Exception {
		ListCanvas list = details("amici");
		// This listing has a profile and a review row after the three fixed actions.
		assertEquals("[Call, Map, Directions, Business Profile, Mobil Travel Guide]", list.itemTexts.toString());
		AppHarness.select("Business Profile");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=business_profile&LID=1001"));
		assertEquals("Business Profile", list.title);
		assertEquals("[Amici Pizza Kitchen, 101 Monroe St, Springfield, IL, 2175550101, ***, Hours:, Mon-Sat 11am-10pm, Delivery:, Downtown, 5pm-9pm, Parking:, Street parking, Since:, 1987]", list.lineTexts.toString());
		assertEquals("Listing Details", AppHarness.back().title);

		AppHarness.select("Mobil Travel Guide");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=all_review&LID=1001"));
		assertEquals("Review", list.title);
		assertEquals("[Amici Pizza Kitchen, Cuisine:, Italian, Rating:, 4 stars, $$, Credit cards accepted:, Visa, MasterCard, Discover, Description:]",
				list.lineTexts.subList(0, 9).toString());
		// Calling row 0's action directly while the review shows leaves the review open.
		AppHarness.app.listingController.action(0, 0, null);
		assertEquals("Review", list.title);
		assertEquals("Listing Details", AppHarness.back().title);
	}

	@Test
	public void aReviewWithoutAProfileOpensFromItsRow() throws Exception {
		ListCanvas list = details("joe");
		// Without a profile, only four rows remain.
		assertEquals("[Call, Map, Directions, Mobil Travel Guide]", list.itemTexts.toString());
		// the stand-in sends a review without a Content-Length
		AppHarness.select("Mobil Travel Guide");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=all_review&LID=1010"));
		assertEquals("Review", list.title);
		assertEquals("[Joe's Pizza, Cuisine:, Pizza]", list.lineTexts.subList(0, 3).toString());
		assertEquals("Listing Details", AppHarness.back().title);
	}

	@Test
	public void mapShowsAnImageAndDirectionsGetTheAddress() throws Exception {
		ListCanvas list = details("amici");
		AppHarness.select("Map");
		// The map image is asked for at the listing's own point.
		assertTrue(AppHarness.lastRequest(), AppHarness.lastRequest().indexOf("PngMapToPng.cgi?profile=MotorolaT721&x=39799300&y=-89651500&width=") > 0);
		assertEquals(AppHarness.app.mapClient, current());
		assertNotNull(AppHarness.app.mapClient.mapImage);
		backFromMap();
		assertEquals("Listing Details", list.title);
		assertEquals(list, current());

		AppHarness.select("Directions");
		assertEquals("Driving Directions", list.title);
		assertEquals("To [101 Monroe St, Springfield, IL 62701]", list.itemTexts.lastElement());
		assertEquals("Listing Details", AppHarness.back().title);
	}

	@Test
	public void aPointThatIsNotNumericAsksForTheMapByZip() throws Exception {
		ListCanvas list = details("capitol car");
		// The first request after the pick looks up the zip. The last one draws at the point the
		// lookup returned.
		int before = StandIn.requests.size();
		AppHarness.select("Map");
		assertTrue(StandIn.requests.elementAt(before).toString().endsWith("PROC=brew_map&NUM=&XSLT=0&ZIP=62701&width=264&height=264&scale=0.500000"));
		assertTrue(AppHarness.lastRequest(), AppHarness.lastRequest().endsWith("PngMapToPng.cgi?profile=MotorolaT721&x=-89649100&y=39801700&width=264&height=264&scale=0.500000&points=-89649100,39801700,1,,"));
		assertNotNull(AppHarness.app.mapClient.mapImage);
		backFromMap();
		assertEquals("Listing Details", list.title);
	}

	@Test
	public void aListingWithoutAPointGetsTheAlert() throws Exception {
		details("sparkle");
		AppHarness.select("Map");
		// With no point, an alert appears instead of a request, and back returns to details.
		assertEquals("Map cannot be generated without street information.", AppHarness.app.alertScreen.message);
		assertEquals(AppHarness.app.alertScreen, current());
		assertEquals("Listing Details", AppHarness.back().title);
	}

	@Test
	public void aTextMessageThatCannotBeSentSaysSo() throws Exception {
		SmsSender sms = AppHarness.boot().smsFields;
		sms.phoneNumber = "2175550101";
		sms.name = "Amici Pizza Kitchen";
		try {
			// fail throws an Error, which catch Exception does not take, so a send that does not
			// throw fails the test.
			sms.sendSms();
			fail("no failure reported");
		} catch (Exception expected) {
		}
	}
}
