/**
 * Holds one location as five string fields and converts it to and from comma-separated text.
 * parseLocation clears the fields and chooses a parse by comma count: with none the text becomes a
 * zip code if it has five characters and otherwise a state, with one it becomes city and state,
 * and with two or more it becomes a street line followed by city and state. toDisplayString
 * rebuilds text from the non-empty fields. It also records the kind of location it rendered in the
 * static activeMode, which all instances share.
 */
public final class AddressParser implements AppCommands {
	public String streetName = "";
	public String city = "";
	public String houseNumber = "";
	public String state = "";
	public String zipCode = "";
	public static byte defaultFormatMode = -1;
	public static byte formatMode;
	public static byte activeMode;

	public final String toCityStateString() {
		String cityState = null;
		// Both parts must be present. If either is missing the result is the empty string, never a
		// partial value.
		if (this.city.length() > 0 && this.state.length() > 0) {
			cityState = new StringBuffer().append(this.city).append(',').append(this.state).toString();
		} else {
			cityState = "";
		}
		return cityState;
	}

	public final void parseCityState(String string) {
		if (string == null || string.length() <= 0) {
			return;
		}
		// 44 is the character code of ','. Without a comma the whole input becomes the city, and
		// state keeps its previous value.
		int commaIndex = string.indexOf(44);
		if (commaIndex == -1) {
			this.city = string;
			return;
		}
		this.city = string.substring(0, commaIndex).trim();
		this.state = string.substring(commaIndex + 1).trim();
	}

	public final String toDisplayString() {
		activeMode = -1;
		StringBuffer displayBuffer = new StringBuffer();
		// A zip code suppresses every other field and sets mode 3. Otherwise a street sets mode 5,
		// and a city alone sets mode 2. For example, house "12", street "Main St", city
		// "Springfield" and state "IL" render as "12 Main St, Springfield,IL" with mode 5.
		if (this.zipCode.length() > 0) {
			activeMode = 3;
			displayBuffer.append(this.zipCode);
		} else {
			if (this.houseNumber.length() > 0) {
				displayBuffer.append(this.houseNumber).append(' ');
			}
			if (this.streetName.length() > 0) {
				activeMode = 5;
				displayBuffer.append(this.streetName).append(',').append(' ');
			}
			if (this.city.length() > 0) {
				displayBuffer.append(this.city).append(',');
				if (activeMode < 0) {
					activeMode = 2;
				}
			}
			if (this.state.length() > 0) {
				displayBuffer.append(this.state);
			}
		}
		return displayBuffer.toString();
	}

	public final void parseLocation(String string) {
		if (string == null || string.length() <= 0) {
			return;
		}
		clearFields();
		int firstComma = string.indexOf(',');
		int secondComma = string.indexOf(',', firstComma + 1);
		if (firstComma < 0) {
			if (string.length() == 5) {
				this.zipCode = string;
				return;
			}
			this.state = string;
			return;
		}
		if (secondComma < 0) {
			parseCityState(string);
			return;
		}
		parseStreetAddress(string);
	}

	public final void parseStreetAddress(String string) {
		if (string == null || string.length() <= 0) {
			return;
		}
		int firstComma = string.indexOf(',');
		if (firstComma == -1) {
			return;
		}
		// Both helpers split the same text before the first comma, so "12 Main St" gives house
		// number "12" and street "Main St". The rest goes to parseCityState, which splits at its
		// own first comma.
		this.houseNumber = parseHouseNumber(string.substring(0, firstComma).trim());
		this.streetName = parseStreetName(string.substring(0, firstComma).trim());
		String cityStatePart = string.substring(firstComma + 1).trim();
		parseCityState(cityStatePart);
	}

	public final void clearFields() {
		this.zipCode = "";
		this.state = "";
		this.houseNumber = "";
		this.city = "";
		this.streetName = "";
	}

	private static String parseHouseNumber(String string) {
		if (string != null && string.length() != 0) {
			int firstSpace = string.indexOf(' ');
			if (firstSpace == -1) {
				return "";
			}
			String segment = string.substring(0, firstSpace).trim();
			try {
				// Only the first character has to be a digit, so "12B Elm" keeps "12B" while "B12
				// Elm" gives an empty house number. A single word with no space never yields a
				// house number.
				Integer.parseInt(segment.substring(0, 1));
				return segment;
			} catch (NumberFormatException e) {
				return "";
			}
		} else {
			return "";
		}
	}

	private static String parseStreetName(String string) {
		if (string != null && string.length() != 0) {
			int firstSpace = string.indexOf(' ');
			if (firstSpace == -1) {
				return string;
			}
			String segment = string.substring(0, firstSpace).trim();
			try {
				Integer.parseInt(segment.substring(0, 1));
				return string.substring(firstSpace + 1).trim();
			} catch (NumberFormatException e) {
				return string;
			}
		} else {
			return "";
		}
	}
}
