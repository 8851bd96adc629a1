public final class AddressParser implements AppCommands {
	public String streetName = "";
	public String xCoordinate = "";
	public String houseNumber = "";
	public String yCoordinate = "";
	public String zipCode = "";
	public static byte defaultFormatMode = -1;
	public static byte formatMode;
	public static byte activeMode;

	public final String toCoordinateString() {
		String coords = null;
		if (this.xCoordinate.length() > 0 && this.yCoordinate.length() > 0) {
			coords = new StringBuffer().append(this.xCoordinate).append(',').append(this.yCoordinate).toString();
		} else {
			coords = "";
		}
		return coords;
	}

	public final void parseCoordinates(String string) {
		if (string == null || string.length() <= 0) {
			return;
		}
		int commaIndex = string.indexOf(44);
		if (commaIndex == -1) {
			this.xCoordinate = string;
			return;
		}
		this.xCoordinate = string.substring(0, commaIndex).trim();
		this.yCoordinate = string.substring(commaIndex + 1).trim();
	}

	public final String toDisplayString() {
		activeMode = -1;
		StringBuffer displayBuffer = new StringBuffer();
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
			if (this.xCoordinate.length() > 0) {
				displayBuffer.append(this.xCoordinate).append(',');
				if (activeMode < 0) {
					activeMode = 2;
				}
			}
			if (this.yCoordinate.length() > 0) {
				displayBuffer.append(this.yCoordinate);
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
			this.yCoordinate = string;
			return;
		}
		if (secondComma < 0) {
			parseCoordinates(string);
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
		this.houseNumber = parseHouseNumber(string.substring(0, firstComma).trim());
		this.streetName = parseStreetName(string.substring(0, firstComma).trim());
		String coordinatePart = string.substring(firstComma + 1).trim();
		parseCoordinates(coordinatePart);
	}

	public final void clearFields() {
		this.zipCode = "";
		this.yCoordinate = "";
		this.houseNumber = "";
		this.xCoordinate = "";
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
