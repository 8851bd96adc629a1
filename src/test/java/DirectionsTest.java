/*
 * Tests driving directions. The first test sets two zips, then pages the turns forward and back.
 * The second routes to a listing's address, including a street with no house number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class DirectionsTest {

	@Test
	public void twoZipsGiveTurnsAndNextPages() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.home();
		AppHarness.select("Driving Directions");
		AppHarness.newLocation("From", "ZIP Code");
		AppHarness.type("62701");
		AppHarness.newLocation("To", "ZIP Code");
		AppHarness.type("60601");
		Vector rows = app.mainScreen.itemTexts;
		// Each end shows its zip in brackets, and Get Directions appears once both are set.
		assertEquals("[From [62701], To [60601], Get Directions]", rows.toString());
		AppHarness.select("Get Directions");
		// Street, city and state stay empty when only zips are given.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_direction&st1=&c1=&s1=&z1=62701&st2=&c2=&s2=&z2=60601"));
		assertEquals("Directions", app.mainScreen.title);
		assertEquals("From: Springfield, IL 62701", rows.elementAt(0));
		assertEquals("To: 60601", rows.elementAt(1));
		assertEquals("1. Head north on Main St", rows.elementAt(2));
		assertEquals("Next", rows.lastElement());

		AppHarness.select("Next");
		// Next continues from step 11, and back asks for INDX=1 again instead of reusing the page.
		assertTrue(AppHarness.lastRequest().endsWith("&z2=60601&INDX=11"));
		assertEquals("11. Continue onto Lake St", rows.elementAt(0));
		AppHarness.back();
		assertTrue(AppHarness.lastRequest().endsWith("&z2=60601&INDX=1"));
		assertEquals("From: Springfield, IL 62701", rows.elementAt(0));
		AppHarness.back();
		// A second back returns to the form with From and To.
		assertEquals("Driving Directions", app.mainScreen.title);
		AppHarness.home();
	}

	@Test
	public void listingDirectionsGoToItsAddress() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.enterName("pizza");
		AppHarness.chooseZip("62701");
		AppHarness.select("Search");
		AppHarness.select("Amici Pizza Kitchen");
		AppHarness.select("Directions");
		assertEquals("To [101 Monroe St, Springfield, IL 62701]", app.mainScreen.itemTexts.elementAt(1));
		AppHarness.newLocation("From", "ZIP Code");
		AppHarness.type("62704");
		AppHarness.select("Get Directions");
		// The listing's street and city are sent, state and zip are joined in s2, z2 is empty, and
		// its point goes as x2 and y2.
		assertTrue(AppHarness.lastRequest().endsWith("&z1=62704&st2=101+Monroe+St&c2=Springfield&s2=IL62701&z2=&x2=39799300&y2=-89651500"));
		assertTrue(app.mainScreen.itemTexts.elementAt(1).toString().startsWith("To: 101 Monroe St"));

		// a one-word street without a house number
		AppHarness.enterName("union station");
		AppHarness.chooseZip("61820");
		AppHarness.select("Search");
		AppHarness.select("Union Station Cafe");
		AppHarness.select("Directions");
		AppHarness.newLocation("From", "ZIP Code");
		AppHarness.type("62704");
		AppHarness.select("Get Directions");
		// A street name with no house number is sent whole as st2.
		assertTrue(AppHarness.lastRequest(), AppHarness.lastRequest().indexOf("&st2=Broadway&c2=Champaign&s2=IL61820&") > 0);
		AppHarness.home();
	}
}
