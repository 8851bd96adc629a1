/*
 * Tests category searches: picking a category from a group, spelling part of a name to get
 * matching categories, and jumping by letter with a number key. groups reaches the category groups
 * from home, and names reads the first line of each result row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BusinessTypeTest {

	/** Home item 2, then the category groups (straight away, or through "New Category" once categories are recent). */
	static ListCanvas groups() throws Exception {
		AppHarness.boot();
		ListCanvas list = AppHarness.home();
		AppHarness.select(1);
		// Once categories are recent, a menu comes first and holds this row.
		if (list.altMenuItems.contains("New Category")) {
			AppHarness.select("New Category");
		}
		return list;
	}

	/** The first line of each row of the list. */
	static String names(ListCanvas list) {
		StringBuffer sb = new StringBuffer();
		for (int row = 0, line = 0; row < list.rowLineCounts.size(); line += Integer.parseInt(list.rowLineCounts.elementAt(row++).toString())) {
			sb.append(list.itemTexts.elementAt(line)).append('|');
		}
		return sb.toString();
	}

	@Test
	public void aCategoryFromAGroupGivesOnlyThatCategorysRows() throws Exception {
		ListCanvas list = groups();
		AppHarness.select("Restaurants & Food");
		AppHarness.select("Restaurants");
		assertEquals("Confirmation", list.title);
		assertTrue(list.itemTexts.contains("Restaurants"));
		AppHarness.chooseZip("62704");
		AppHarness.select("Search");
		// A zip search for a category sends STYPE=D, RR=10, R=D, RZ and C.
		assertTrue(AppHarness.lastRequest(), AppHarness.lastRequest().endsWith("PROC=wap_submit_yp&PS=10&STYPE=D&RR=10&R=D&RZ=62704&C=Restaurants"));
		assertEquals("Results", list.title);
		assertEquals("[Listing 1-3 of 3]", list.lineTexts.toString());
		assertEquals("Cozy Dog Drive In|Lincoln Land Diner|Maldaner's Restaurant|", names(list));
	}

	@Test
	public void aSpelledCategoryGivesItsMatchListAndThenItsRows() throws Exception {
		ListCanvas list = groups();
		AppHarness.select("Spell a Category");
		AppHarness.type("ist");
		// The spelled text goes out as CAT, and the reply fills the Select Category list.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=find_categories&CAT=ist"));
		assertEquals("Select Category", list.title);
		assertEquals("[Dentists, Florists]", list.itemTexts.toString());
		AppHarness.select("Florists");
		AppHarness.chooseZip("62701");
		AppHarness.select("Search");
		assertTrue(AppHarness.lastRequest().endsWith("&C=Florists"));
		assertEquals("Flowers by Lily|Prairie Blossom Florist|", names(list));
	}

	@Test
	public void inACityANumberKeyJumpsToALetter() throws Exception {
		ListCanvas list = groups();
		AppHarness.select("Restaurants & Food");
		AppHarness.select("Pizza");
		AppHarness.chooseCity("Illinois", "Springfield");
		AppHarness.select("Search");
		assertEquals("[Listing 1-10 of 14]", list.lineTexts.toString());
		// Key 6 followed by a pick of row 0 asks for names from M, sent as PB=M.
		list.keyPressed('6');
		AppHarness.select(0);
		assertTrue(AppHarness.lastRequest(), AppHarness.lastRequest().endsWith("&S=IL&T=Springfield&C=Pizza&PB=M"));
		assertEquals("Monroe Street Pizza|Papa Pizza Palace|Route 66 Pizza|", names(list));
	}
}
