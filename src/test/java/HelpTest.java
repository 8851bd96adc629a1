import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpShowsTheHelpLinesAndLegalTermsTheTextWithTheCopyrightSign() throws Exception {
		AppHarness.boot();
		ListCanvas list = AppHarness.home();
		list.commandAction(AppCommands.helpCommand, list);
		assertEquals("Online Help", list.title);
		assertTrue(list.numberedRows);
		assertEquals("Search by Biz. Name", list.lineTexts.elementAt(list.lineTexts.indexOf("1") + 1));
		assertTrue(list.lineTexts.contains("Driving Directions"));
		AppHarness.back();
		assertEquals(999, list.screenState);

		list.commandAction(AppCommands.legalTermsCommand, list);
		assertEquals("Legal Terms", list.title);
		assertTrue(list.lineTexts.elementAt(0).toString().startsWith("Copyright \u00A9 SuperPages."));
		AppHarness.back();
		assertEquals(999, list.screenState);
	}
}
