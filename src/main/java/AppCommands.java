import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface AppCommands {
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
	Font boldFont = Font.getFont(64, 1, 0);
	Font plainFont = Font.getFont(64, 0, 0);
	int boldFontHeight = boldFont.getHeight();
	int plainFontHeight = plainFont.getHeight();
	int digitWidth = measureDigitWidth();
	String[] keypadLabels = {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	int[] keyOrder = {0, 1, 2, 3, 6, 5, 4, 8, 7};
	int[] codeTableA = {965, 992, 949, 975, 963, 984, 969, 982, 968, 933, 981, 973, 986, 972, 952, 961, 990, 992};
	int[] codeTableB = {1122, 1204, 1054, 1129, 1124, 1188, 1083, 1153, 1131, 1021, 1184, 1135, 1182, 1110, 1044, 1091, 1191, 1198};
	int[] codeTableC = createCodeTableC();
	boolean flag = initFlag();

	static Command createSelectCommand() {
		Command tempZoomCmd = new Command("Zoom # ", Command.SCREEN, 1);
		return new Command("Select ", Command.SCREEN, 0);
	}

	static Command createHomeCommand() {
		Command tempBackCmd = new Command(" Back", Command.BACK, 0);
		return new Command("Home", Command.SCREEN, 1);
	}

	static int measureDigitWidth() {
		boldFont.charWidth('8');
		return plainFont.charWidth('8');
	}

	static int[] createCodeTableC() {
		int[] unusedTable = {1674, 1527, 1738, 1657, 1849, 1396, 1611, 1433, 1784};
		int[] scrambled = {1628, 1492, 1700, 1200, 1795, 1374, 864, 1397, 1933};
		return scrambled;
	}

	static boolean initFlag() {
		int[] unusedTable = {1619, 1585, 1657, 1515, 1712, 1272, 1473, 1261, 1832};
		return true;
	}
}
