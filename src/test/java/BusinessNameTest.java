/*
 * Tests name searches end to end through the harness: a city search paged forward and back, a
 * listing's details, the alerts for no match and for an empty list with no status, and the offset
 * helpers of SpQueryHelper. It also covers paging back through a stored to-go list. The tests
 * share one booted app, so each one starts from home or from its own entry point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BusinessNameTest {

	@Test
	public void aNameInACityGivesItsRowsPageByPageAndARowItsDetails() throws Exception {
		AppHarness.enterName("pizza");
		AppHarness.chooseCity("Illinois", "Springfield");
		ListCanvas list = AppHarness.select("Search");
		// The request carries STYPE=S and the city and state, in that order.
		assertTrue(AppHarness.lastRequest(), AppHarness.lastRequest().indexOf("PROC=wap_submit_yp&PS=10&STYPE=S&R=N&S=IL&T=Springfield&N=pizza") > 0);
		assertEquals("Results", list.title);
		assertEquals("[Listing 1-10 of 14]", list.lineTexts.toString());
		// Ten listing rows plus the Next row make eleven row groups.
		assertEquals(11, list.rowLineCounts.size());
		assertEquals(Arrays.asList("Amici Pizza Kitchen", "101 Monroe St", "Springfield, IL"), list.itemTexts.subList(0, 3));
		assertEquals("Next", list.itemTexts.lastElement());

		AppHarness.select("Next");
		// Next asks for offset 10.
		assertTrue(AppHarness.lastRequest().endsWith("&N=pizza&PI=10"));
		assertEquals("[Listing 11-14 of 14]", list.lineTexts.toString());
		assertEquals("Lincoln Pizza Parlor", list.itemTexts.firstElement());
		// The last page holds listings 11 to 14 and has no Next row.
		assertEquals(4, list.rowLineCounts.size());

		AppHarness.back();
		assertEquals("[Listing 1-10 of 14]", list.lineTexts.toString());

		// The count is saved so the first request made by the pick can be found by position.
		int before = StandIn.requests.size();
		AppHarness.select("Bella Pizza House");
		assertEquals("http://wap.listings.example/cgi/ppc.cgi?LID=1002", StandIn.requests.elementAt(before));
		assertEquals("Listing Details", list.title);
		assertEquals("Bella Pizza House", list.lineTexts.elementAt(0));
		assertEquals("2200 Wabash Ave", list.lineTexts.elementAt(1));
		assertEquals("Springfield,IL", list.lineTexts.elementAt(2));
		assertEquals("217-555-0102", list.lineTexts.lastElement());
		assertEquals("[Call, Map, Directions]", list.itemTexts.toString());
	}

	@Test
	public void aNameWithNoMatchGivesTheErrorAlertAndBackReturnsToConfirmation() throws Exception {
		AppHarness.enterName("zzz");
		AppHarness.chooseZip("62701");
		AppHarness.select("Search");
		assertEquals("No listings found for zzz. Press BACK to continue.", AppHarness.app.alertScreen.message);
		assertEquals(AppHarness.app.alertScreen, Display.getDisplay(AppHarness.app).getCurrent());
		assertEquals("Confirmation", AppHarness.back().title);
	}

	@Test
	public void aSearchWithNoRowsAndNoStatusLineShowsTheStopAlert() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.home();
		SpEventHandler handler = new SpEventHandler() {
			public void task(int i) {}
			public void back(int i) {}
			public void action(int i, int j, String s) {}
			public void results(int i) {}
		};
		// An empty cache with the title flag false: no rows and no status line.
		SpQueryHelper.showListScreen(handler, false, false, new DetailCache(), app.mainScreen, (byte) 1, "", null);
		AppHarness.settle();
		assertEquals(app.alertScreen, Display.getDisplay(app).getCurrent());
		assertEquals("Data call stopped. Press BACK to continue.", app.alertScreen.message);
		AppHarness.back();
		AppHarness.home();
	}

	@Test
	public void aPageIndexFollowedByOtherParametersIsReadAndSetInPlace() {
		String url = "http://wap.listings.example/cgi/cs_client.cgi?PROC=wap_submit_yp&PI=25&N=pizza";
		// With PI=25 and a step of 10, 15 remain. The value is replaced in place, so &N=pizza
		// still follows it.
		assertEquals("15", SpQueryHelper.remainingCount(url, "&PI=", 10));
		assertEquals("http://wap.listings.example/cgi/cs_client.cgi?PROC=wap_submit_yp&PI=15&N=pizza", SpQueryHelper.appendParam(url, "&PI=", "15"));
	}

	@Test
	public void backFromTheShortLastTakeItToGoPageShowsThePageBefore() throws Exception {
		SuperPages app = AppHarness.boot();
		RecordStore store = RecordStore.openRecordStore("togocache", true);
		// Writes 25 pipe-separated rows into the store that the to-go list reads.
		for (int i = 1; i <= 25; i++) {
			byte[] row = ("L" + i + "|Place " + i + "|1 Main St|Springfield|IL|62701|2175550100|||").getBytes();
			store.addRecord(row, 0, row.length);
		}
		store.closeRecordStore();
		// no step opens Take It To Go, so its own entry is called
		app.searchPage.enterMode(false, 1);
		try {
			ListCanvas list = AppHarness.select("View Listings");
			AppHarness.select("Next");
			AppHarness.select("Next");
			// With 25 rows in pages of 10, the third page shows 21 to 25.
			assertEquals("[Listing 21-25 of 25]", list.lineTexts.toString());
			assertEquals("[Listing 11-20 of 25]", AppHarness.back().lineTexts.toString());
		} finally {
			app.searchPage.takeToGo = false;
			RecordStore.deleteRecordStore("togocache");
		}
		AppHarness.home();
	}
}
