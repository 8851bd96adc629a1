/*
 * Covers My Directory end to end: logging in through the two-prompt entry form, adding from a
 * business and a phone search, paging, deleting and logging out. It also covers a refused
 * password, the multi-tap form's caret and drawing, and error replies to SpQueryHelper calls made
 * directly. StandIn keeps each user's book in a static Hashtable for the whole JVM, so each test
 * that adds an entry deletes it again. Requests are read back through AppHarness.lastRequest and
 * carry DEV as user name, underscore, password.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MyDirectoryTest {

	/** Home row 4: the user name screen, then the password screen. */
	static void logIn(SuperPages app, String user, String password) throws Exception {
		// Row 4 is expected to open the form screen on the user name prompt; once the name is
		// typed, the same screen switches its prompt to Password.
		AppHarness.home();
		AppHarness.select(4);
		assertSame(app.formScreen, Display.getDisplay(app).getCurrent());
		assertEquals("User Name (e.g. jsmith@xyz.com)", app.formScreen.subtitle);
		AppHarness.type(user);
		assertEquals("Password", app.formScreen.subtitle);
		AppHarness.type(password);
	}

	/** Picks a command of the list's menu. */
	static void menu(SuperPages app, Command command) throws Exception {
		// Fails, showing the menu, when the command's label is not among the current menu items.
		// Without this check, commandAction below would send a command the screen does not offer.
		assertTrue(app.mainScreen.menuItems.toString(), app.mainScreen.menuItems.toString().indexOf(command.getLabel()) >= 0);
		app.mainScreen.commandAction(command, app.mainScreen);
		AppHarness.settle();
	}

	@Test
	public void logInAddFromASearchSeeItDeleteItLogOut() throws Exception {
		SuperPages app = AppHarness.boot();
		logIn(app, "JSmith@xyz.com", "Secret");
		// Name and password were typed with capitals but are expected lower-cased in USERNAME,
		// PASSWORD and DEV. StandIn.addressBook likewise looks up the lower-cased name and
		// compares the stored password with the lower-cased one.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_abook_login&OP=login&USERNAME=jsmith@xyz.com&PASSWORD=secret&DEV=jsmith@xyz.com_secret"));
		assertEquals("My Directory", app.mainScreen.title);
		assertEquals("[Amici Pizza Kitchen, 101 Monroe St, Springfield, IL]", app.mainScreen.itemTexts.toString());

		AppHarness.enterName("pizza");
		AppHarness.chooseZip("62701");
		AppHarness.select("Search");
		AppHarness.select("Joe's Pizza");
		menu(app, AppCommands.addToMyDirCommand);
		// StandIn decodes OP to "Add Business" and takes BLID as the listing's id, adding it only
		// when the book does not already hold it.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_address_book&OP=Add+Business&display=1&BLID=1010&DEV=jsmith@xyz.com_secret"));
		assertEquals("Listing added to My Directory.", app.alertScreen.message);
		AppHarness.back();

		// Row 4 now opens the directory without a prompt, so the log-in is kept, and the list ends
		// with the added listing.
		AppHarness.home();
		AppHarness.select(4);
		assertEquals("My Directory", app.mainScreen.title);
		assertEquals("[Amici Pizza Kitchen, 101 Monroe St, Springfield, IL, Joe's Pizza, 820 Main St, Springfield, IL]",
				app.mainScreen.itemTexts.toString());
		AppHarness.select("Joe's Pizza");
		assertEquals("Listing Details", app.mainScreen.title);
		menu(app, AppCommands.deleteFromMyDirCommand);
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_address_book&OP=remove&BLID=1010&DEV=jsmith@xyz.com_secret"));
		assertEquals("My Directory", app.mainScreen.title);
		assertEquals("[Amici Pizza Kitchen, 101 Monroe St, Springfield, IL]", app.mainScreen.itemTexts.toString());

		menu(app, AppCommands.logOutCommand);
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_abook_logout&OP=logout&DEV=jsmith@xyz.com_secret"));
		// 999 is the state StartTest expects right after AppHarness.home(). Row 4 asking for the
		// user name again shows the log-in was dropped.
		assertEquals(999, app.mainScreen.screenState);
		AppHarness.select(4);
		assertEquals("User Name (e.g. jsmith@xyz.com)", app.formScreen.subtitle);
	}

	@Test
	public void aLongDirectoryPagesOnWithTheLogIn() throws Exception {
		SuperPages app = AppHarness.boot();
		logIn(app, "bkelly@xyz.com", "pass");
		assertEquals("My Directory", app.mainScreen.title);
		// StandIn.listingPage pages ten rows with a 0-based pi. The first page ends at index 10
		// and sends pi 10, so Next asks PI=10 and the next page opens on the 11th entry. Movie
		// pages, by contrast, use a 1-based PI. DEV is still sent, so paging keeps the log-in.
		AppHarness.select("Next");
		assertTrue(AppHarness.lastRequest(), AppHarness.lastRequest().endsWith("PROC=wap_address_book&DEV=bkelly@xyz.com_pass&PI=10"));
		assertEquals("My Directory", app.mainScreen.title);
		assertEquals("Lincoln Pizza Parlor", app.mainScreen.itemTexts.elementAt(0));
		menu(app, AppCommands.logOutCommand);
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheUserNameAskedAgain() throws Exception {
		SuperPages app = AppHarness.boot();
		logIn(app, "jsmith@xyz.com", "wrong");
		// StandIn answers a wrong password with an errormsg page, expected here as the alert's
		// text. Back then returns to the user name prompt, not to the password one.
		assertSame(app.alertScreen, Display.getDisplay(app).getCurrent());
		assertEquals("Invalid user name or password.", app.alertScreen.message);
		AppHarness.back();
		assertSame(app.formScreen, Display.getDisplay(app).getCurrent());
		assertEquals("User Name (e.g. jsmith@xyz.com)", app.formScreen.subtitle);
		AppHarness.home();
		AppHarness.select(4);
		assertEquals("User Name (e.g. jsmith@xyz.com)", app.formScreen.subtitle);
	}

	@Test
	public void aDigitRightAfterALetterEndsTheLetterAndTheLogInGoesThrough() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.home();
		AppHarness.select(4);
		AppHarness.type("mjones@xyz.com");
		MultiTapInputCanvas form = app.formScreen;
		// The user name is already taken, so clearing the text leaves the form on its Password
		// prompt with nothing typed.
		form.setText(null);
		// p a s, a pause, s, then at once 1 2 3 (-1: the pause that ends a letter)
		int[] keys = {7, 2, 7, 7, 7, 7, -1, 7, 7, 7, 7, 1, 2, 2, 2, 2, 3, 3, 3, 3};
		// On a phone keypad, 7 cycles p q r s, so four presses give s. The expected text shows
		// four presses of 2 or 3 reaching the digit itself. A key that differs from the last one
		// ends the pending letter without a pause.
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] < 0) {
				form.task(0);
			} else {
				form.keyPressed(Canvas.KEY_NUM0 + keys[i]);
			}
			if (keys[i] == 1) {
				// Checked only at the single 1 in the list: the caret must already stand past it,
				// at the width of "Pass1" in the plain font.
				assertEquals("the caret after the 1", AppCommands.plainFont.stringWidth("Pass1"), form.cursorX);
			}
		}
		// The text holds a capital P that no key asked for, yet the request below carries pass123.
		assertEquals("Pass123", form.text.toString());
		form.commandAction(AppCommands.selectCommand, form);
		AppHarness.settle();
		assertTrue(AppHarness.lastRequest().endsWith("USERNAME=mjones@xyz.com&PASSWORD=pass123&DEV=mjones@xyz.com_pass123"));
		// This user's book is empty, so the log-in ends on an alert rather than the list, and the
		// log-out is sent straight to the main screen.
		assertEquals("My Directory is empty.", app.alertScreen.message);
		AppHarness.back();
		app.mainScreen.commandAction(AppCommands.logOutCommand, app.mainScreen);
		AppHarness.settle();
	}

	@Test
	public void theEntryDrawsALongPasswordALetterPutBeforeTheCaretAndALongPrompt() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.home();
		AppHarness.select(4);
		AppHarness.type("jsmith@xyz.com");
		MultiTapInputCanvas form = app.formScreen;
		assertEquals("Password", form.subtitle);
		Graphics g = Image.createImage(form.getWidth(), form.getHeight()).getGraphics();
		// the caret one place in, as the cursor-left branch of keyPressed moves it (key 4 itself types a letter); then b (2 2)
		form.setText("Pas");
		form.caretPos = 1;
		form.keyPressed(Canvas.KEY_NUM2);
		form.keyPressed(Canvas.KEY_NUM2);
		form.task(0);
		assertEquals("Pbas", form.text.toString());
		form.paint(g);
		assertEquals("the text after the caret is drawn", AppCommands.plainFont.stringWidth("s"), form.drawnWidth);

		// fifteen m scroll the narrow password box
		form.setText(null);
		// Each press of 6 is followed by task(0), so fifteen single presses give fifteen m. The
		// first comes out capital, as the P did above.
		for (int i = 0; i < 15; i++) {
			form.keyPressed(Canvas.KEY_NUM6);
			form.task(0);
		}
		form.paint(g);
		assertEquals("Mmmmmmmmmmmmmmm", form.text.toString());

		// a prompt of four lines, its third line one long word
		form.setSubtitle("Enter the password you chose when you signed up at directory.example/mydirectory/signup then press Select.");
		// The long prompt is only painted; nothing about its lines is checked.
		form.paint(g);
		AppHarness.home();
	}

	@Test
	public void addFromAPhoneSearchAddsTheBusinessAndThePerson() throws Exception {
		SuperPages app = AppHarness.boot();
		logIn(app, "jsmith@xyz.com", "secret");
		PhoneSearchTest.newNumber(app);
		AppHarness.type("2175550110");
		AppHarness.select("Joe's Pizza");
		menu(app, AppCommands.addToMyDirCommand);
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_address_book&OP=Add+Business&display=1&BLID=1010&DEV=jsmith@xyz.com_secret"));
		// The first back closes the "added" alert and the second leaves the details, returning to
		// the phone results where the person is listed.
		AppHarness.back();
		AppHarness.back();
		AppHarness.select("Romano, Joe");
		menu(app, AppCommands.addToMyDirCommand);
		// A person goes in with OP=Add Residential and its RID. StandIn takes BLID when one is
		// given and RID otherwise.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_address_book&OP=Add+Residential&RID=5009&DEV=jsmith@xyz.com_secret"));
		AppHarness.back();
		AppHarness.home();
		AppHarness.select(4);
		assertEquals("[Amici Pizza Kitchen, 101 Monroe St, Springfield, IL, Joe's Pizza, 820 Main St, Springfield, IL, Romano, Joe, 822 Main St, Springfield, IL]",
				app.mainScreen.itemTexts.toString());
		AppHarness.select("Joe's Pizza");
		// Both added entries are deleted, so the book StandIn keeps in memory ends with its one
		// starting entry.
		menu(app, AppCommands.deleteFromMyDirCommand);
		AppHarness.select("Romano, Joe");
		menu(app, AppCommands.deleteFromMyDirCommand);
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_address_book&OP=remove&RID=5009&DEV=jsmith@xyz.com_secret"));
		assertEquals("[Amici Pizza Kitchen, 101 Monroe St, Springfield, IL]", app.mainScreen.itemTexts.toString());
		menu(app, AppCommands.logOutCommand);
	}

	@Test
	public void anErrorReplyToARemoveOrToAFirstStageIsShownAndNothingMoreRuns() throws Exception {
		SuperPages app = AppHarness.boot();
		AppHarness.home();
		final Vector results = new Vector();
		// Records each results callback. The test expects none, since every request below is
		// refused first.
		SpEventHandler handler = new SpEventHandler() {
			public void task(int i) {}
			public void back(int i) {}
			public void action(int i, int j, String s) {}
			public void results(int i) { results.addElement(new Integer(i)); }
		};
		// a take-it-to-go save leaves the shared buffer to the next request
		SpQueryHelper.saveResults(new DetailCache(), "togocache");
		// logged out, the server refuses the remove
		SpQueryHelper.startAddressAction(handler, "1001", 3);
		AppHarness.settle();
		// Logged out, DEV goes as null_null, which StandIn splits at the last underscore into a
		// user name and a password; the test expects them refused.
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_address_book&OP=remove&BLID=1001&DEV=null_null"));
		assertSame(app.alertScreen, Display.getDisplay(app).getCurrent());
		assertEquals("Invalid user name or password.", app.alertScreen.message);
		AppHarness.back();
		SpQueryHelper.startAddressAction(handler, "1010", 1);
		AppHarness.settle();
		assertEquals("Invalid user name or password.", app.alertScreen.message);
		AppHarness.back();

		String search = "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_submit_yp&PS=10&RZ=62701&N=pizza";
		// The address book URL and the search are joined by '|' as two stages. The first stage is
		// refused, so the last request is still the address book one and the search is never sent.
		SpQueryHelper.startPagedQuery(handler, 9, "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_address_book&DEV=null_null|"
				+ search, null, new DetailCache(), (byte) 0);
		AppHarness.settle();
		assertTrue(AppHarness.lastRequest().endsWith("PROC=wap_address_book&DEV=null_null"));
		assertEquals("Invalid user name or password.", app.alertScreen.message);
		assertEquals("[]", results.toString());
		AppHarness.back();
		AppHarness.home();
	}
}
