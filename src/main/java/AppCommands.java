/*
 * Declares the shared softkey commands, two medium proportional fonts with their heights, and
 * lookup tables as interface constants. Any class implementing the interface can use them without
 * qualification.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface AppCommands {
	/**
	 * Select has priority 0 while the other screen commands use 1. Under MIDP a lower number means
	 * higher priority, so Select ranks ahead of them.
	 */
	Command selectCommand = createSelectCommand();
	Command backCommand = new Command(" Back", Command.BACK, 1);
	Command homeCommand = createHomeCommand();
	Command listingDetailsCommand = new Command("Listing details", Command.SCREEN, 1);
	Command logOutCommand = new Command("Log out", Command.SCREEN, 1);
	Command addToMyDirCommand = new Command("Add to MyDir", Command.SCREEN, 1);
	Command deleteFromMyDirCommand = new Command("Delete from MyDir", Command.SCREEN, 1);
	Command legalTermsCommand = new Command("Legal terms", Command.SCREEN, 1);
	Command helpCommand = new Command("Help", Command.SCREEN, 1);
	Command findMovieCommand = new Command("Find movie", Command.SCREEN, 1);
	Command theaterShowtimeCommand = new Command("Theater & showtime", Command.SCREEN, 1);
	Command zoomCommand = new Command("Zoom #", Command.SCREEN, 1);
	Command mapCommand = new Command("Map", Command.SCREEN, 1);
	Command sendSmsCommand = new Command("Send SMS", Command.SCREEN, 1);
	Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	int boldFontHeight = boldFont.getHeight();
	int plainFontHeight = plainFont.getHeight();
	/**
	 * Width of '8' in the plain font. The call works because plainFont is declared on an earlier
	 * line, and interface fields are initialised in textual order.
	 */
	int digitWidth = measureDigitWidth();
	/**
	 * Letters for each keypad digit, indexed by the digit itself. Keys 0 and 1 carry no letters.
	 */
	String[] keypadLabels = {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	int[] keyOrder = {0, 1, 2, 3, 6, 5, 4, 8, 7};
	int[] imageSizes = {965, 992, 949, 975, 963, 984, 969, 982, 968, 933, 981, 973, 986, 972, 952, 961, 990, 992};
	int[] skippedImageSizes = {1122, 1204, 1054, 1129, 1124, 1188, 1083, 1153, 1131, 1021, 1184, 1135, 1182, 1110, 1044, 1091, 1191, 1198};
	int[] homeIconSizes = createHomeIconSizes();
	boolean flag = initFlag();

	static Command createSelectCommand() {
		return new Command("Select ", Command.SCREEN, 0);
	}

	static Command createHomeCommand() {
		return new Command("Home", Command.SCREEN, 1);
	}

	static int measureDigitWidth() {
		return plainFont.charWidth('8');
	}

	static int[] createHomeIconSizes() {
		return new int[] {1628, 1492, 1700, 1200, 1795, 1374, 864, 1397, 1933};
	}

	static boolean initFlag() {
		return true;
	}
}
