/*
 * Tests the Online Help and Legal Terms screens opened from home by command, and that back returns
 * to the home list state. The second test issues the help command while another thread paints the
 * list, then checks that the help lines were drawn whole.
 */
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
		// Rows are numbered, so the line after "1" names help item 1.
		assertEquals("Search by Biz. Name", list.lineTexts.elementAt(list.lineTexts.indexOf("1") + 1));
		assertTrue(list.lineTexts.contains("Driving Directions"));
		AppHarness.back();
		// 999 is the home list's state.
		assertEquals(999, list.screenState);

		list.commandAction(AppCommands.legalTermsCommand, list);
		assertEquals("Legal Terms", list.title);
		assertTrue(list.lineTexts.elementAt(0).toString().startsWith("Copyright \u00A9 SuperPages."));
		AppHarness.back();
		assertEquals(999, list.screenState);
	}

	/** A soft key's command comes on the window thread while the event thread paints: the help is drawn whole. */
	@Test
	public void helpPickedWhileTheListPaintsShowsAllItsLines() throws Exception {
		AppHarness.boot();
		final ListCanvas list = AppHarness.home();
		// An off-screen image the size of the list takes the paints.
		final javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(list.getWidth(), list.getHeight()).getGraphics();
		final boolean[] done = {false};
		Thread painter = new Thread() {
			public void run() {
				// Paints again and again until the command has finished.
				while (!done[0]) {
					try {
						list.paint(g);
					} catch (RuntimeException e) {
						// the event thread drops a paint that meets a list being rebuilt
					}
				}
			}
		};
		painter.start();
		list.commandAction(AppCommands.helpCommand, list);
		done[0] = true;
		painter.join();
		// This last paint runs alone. headerCount equal to the line count means every line was
		// drawn.
		list.paint(g);
		assertEquals("Online Help", list.title);
		assertEquals(list.lineTexts.size(), list.headerCount);
		AppHarness.back();
	}
}
