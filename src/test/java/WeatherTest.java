/*
 * Runs weather searches by zip from the Weather item. A place with data gives a five-day list
 * whose rows open a day screen; a place without data gives the server's text and no rows. The
 * first test also checks the day screen's pop-up menu and a showResultList call made directly. It
 * ends by checking that back leads through the list to Confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WeatherTest {

	@Test
	public void aCitysWeatherGivesFiveDaysAndADayShowsItsSunriseAndMoonphase() throws Exception {
		AppHarness.boot();
		AppHarness.home();
		ListCanvas list = AppHarness.select("Weather");
		assertEquals("Confirmation", list.title);
		AppHarness.chooseZip("62701");
		AppHarness.select("Search");
		assertTrue(AppHarness.lastRequest().endsWith("PROC=brew_weather&T=&S=&Z=62701"));
		assertEquals("Springfield, IL", list.title);
		assertEquals(5, list.rowLineCounts.size());
		assertEquals("Mon", list.itemTexts.elementAt(0));
		assertEquals("203", list.itemTexts.elementAt(1));
		assertEquals("41/28", list.itemTexts.elementAt(2));
		assertEquals("30/18", list.itemTexts.elementAt(18));

		AppHarness.select(2);
		assertEquals("Wednesday Dec 16", list.title);
		assertEquals("[309, 38, 31, Rain showers, 1 Low, 7:10am, 4:34pm, 8:24am, 5:32pm, New Moon]", list.lineTexts.toString());

		// the pop-up menu (Home alone) takes only the numbers of its entries
		list.commandAction(AppCommands.selectCommand, list);
		assertEquals("[Home|4]", list.menuItems.toString());
		list.keyPressed(Canvas.KEY_NUM0);
		list.keyPressed(Canvas.KEY_NUM2);
		assertEquals(900, list.screenState);
		assertEquals(0, list.selected);
		AppHarness.back();
		assertEquals("Wednesday Dec 16", list.title);
		// The text is split at '|'. The first two parts form the title and the third becomes the
		// first line, here 312.
		AppHarness.app.listingController.showResultList(AppHarness.app.weatherPage, 7, "Thursday|Dec 17|312");
		assertEquals("Thursday Dec 17", list.title);
		assertEquals("312", list.lineTexts.elementAt(0));
		AppHarness.back();
		assertEquals("Springfield, IL", list.title);
		AppHarness.back();
		assertEquals("Confirmation", list.title);
	}

	@Test
	public void aPlaceWithoutWeatherShowsTheServersText() throws Exception {
		AppHarness.boot();
		AppHarness.home();
		AppHarness.select("Weather");
		AppHarness.chooseZip("99999");
		ListCanvas list = AppHarness.select("Search");
		// For 99999, StandIn.place finds no city, so placeText has only the zip: ("" + "
		// 99999").trim() gives "99999" in the message.
		assertEquals("No weather found for 99999.", list.lineTexts.elementAt(0));
		assertEquals(0, list.itemTexts.size());
		AppHarness.back();
		assertEquals("Confirmation", list.title);
	}
}
