/*
 * The first start is expected to fetch the .dat file as its fourth request and to store 38
 * records. A second SuperPages must then build the same home items with no new request. The loop
 * waits up to 100 × 50 ms for that app's nine items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartStoresTheDataAndALaterStartReadsIt() throws Exception {
		SuperPages app = AppHarness.boot();
		assertTrue(StandIn.requests.elementAt(3).toString().endsWith("/giemap/j2me/omnibus_nokia.dat"));
		AppHarness.home();
		assertEquals(999, app.mainScreen.screenState);
		assertEquals(9, app.mainScreen.itemTexts.size());
		assertEquals("Search by Biz. Name..", app.mainScreen.itemTexts.elementAt(0));
		assertEquals(38, SpQueryHelper.countStoredRecords());

		int requests = StandIn.requests.size();
		SuperPages later = new SuperPages();
		later.startApp();
		AppHarness.app = later;
		for (int i = 0; i < 100 && (later.mainScreen == null || later.mainScreen.itemTexts.size() < 9); i++) {
			Thread.sleep(50);
		}
		assertEquals(app.mainScreen.itemTexts, later.mainScreen.itemTexts);
		assertEquals(requests, StandIn.requests.size());
	}
}
