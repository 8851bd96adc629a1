/*
 * Feeds fixed XML pages to PageParser.parseSearchPage through a TagReader and checks what lands in
 * a DetailCache. parse sets SpQueryHelper.screen.active for the parse and clears it in finally,
 * even when the assertion fails. The third test shows a listing page returns false while that flag
 * is unset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

public class PageParserTest {

	/** Parses a page of the given type while a request is under way. */
	static DetailCache parse(String page, int type) throws Exception {
		AppHarness.boot();
		TagReader reader = new TagReader();
		reader.setInput(new StringReader(page));
		DetailCache cache = new DetailCache();
		SpQueryHelper.screen.active = true;
		try {
			assertTrue(PageParser.parseSearchPage(reader, cache, type, null));
		} finally {
			SpQueryHelper.screen.active = false;
		}
		return cache;
	}

	@Test
	public void matchingCategoriesAreReadByTheirTagSum() throws Exception {
		DetailCache cache = parse("<brewPage><matchingCat><category>Pizza</category><category>Plumbers</category></matchingCat></brewPage>", 9);
		assertEquals(2, cache.size());
		assertEquals("Pizza", cache.get(0));
		assertEquals("Plumbers", cache.get(1));
	}

	@Test
	public void aStreetPageSkipsAReviewTag() throws Exception {
		DetailCache cache = parse(
				"<brewPage><matchingStreet><street>Main St</street><name>Springfield</name><street>Monroe St</street></matchingStreet></brewPage>", 8);
		assertEquals(2, cache.size());
		assertEquals("Monroe St", cache.get(1));
	}

	@Test
	public void aListingRowStopsWhenNoRequestIsUnderWay() throws Exception {
		AppHarness.boot();
		TagReader reader = new TagReader();
		reader.setInput(new StringReader(
				"<brewPage><listingPage><listing><name>Joe's Pizza</name></listing></listingPage></brewPage>"));
		assertFalse(PageParser.parseSearchPage(reader, new DetailCache(), 1, null));
	}
}
