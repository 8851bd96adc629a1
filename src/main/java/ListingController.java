/**
 * Runs the listing detail screen and its follow-up views on the shared list canvas. showListing,
 * showResultList and showMovieDetails fill the canvas and remember the caller as listener. User
 * picks come back through action, which either forwards them to the listener or hands a menu
 * position to handleAction. handleAction maps that position to a call, map, directions, review or
 * profile request. Review and profile data are fetched into detailCache and shown when results
 * gets code -45 or -46, and back later restores the action and state saved by showListing.
 */
public final class ListingController implements AppCommands, SpEventHandler {

	public SuperPages midlet = SuperPages.instance;
	public ListCanvas screen;
	public DirectionsHandler navigator;
	public MapCanvas mapService;
	public StringBuffer urlBuffer;
	public SpEventHandler listener;
	public DetailCache pendingData;
	public DetailCache detailCache;
	public String pendingTag;
	public Business listing;
	public int currentAction;
	public int parseOffset;
	public int state;

	/**
	 * Shared canvas, URL buffer and caches come from the midlet singleton, so other screens see
	 * the same objects. The action codes start as call 0, map 1, directions 2, profile 3 and
	 * review 4; -1 means no such action.
	 */
	public ListingController() {
		urlBuffer = midlet.urlBuffer;
		screen = midlet.mainScreen;
		mapService = midlet.mapClient;
		pendingData = midlet.listRecords;
		navigator = midlet.directionsPage;
		detailCache = midlet.historyRecords;
		savedAction = -1;
		savedState = -1;
		mapAction = 1;
		directionsAction = 2;
		callAction = 0;
		pendingAction = -1;
		state = 0;
		pendingTag = null;
		reviewAction = 4;
		profileAction = 3;
	}

	public final void task(int taskCode) {
	}

	/**
	 * Only -45 and -46 are handled, the codes passed to startQuery for review and profile in
	 * handleAction; the fetched data is then read from detailCache.
	 */
	public final void results(int taskCode) {
		if (taskCode == -45 || taskCode == -46) {
			showReviewOrProfile(listener, taskCode);
			midlet.waiting = false;
		}
	}

	/**
	 * Button 0 returns to the caller with currentAction. The listed codes, including -7373 used by
	 * the alerts in handleAction, redraw the listing.
	 */
	public final void back(int btnNumber) {
		if (btnNumber == 0 && listener != null) {
			screenTitle = null;
			listener.back(currentAction);
			return;
		}
		if (btnNumber == 7 || btnNumber == 1 || btnNumber == 99
				|| btnNumber == -3 || btnNumber == -1 || btnNumber == 9101
				|| btnNumber == -7373) {
			showListingDetails();
			return;
		}
		// Leaving a review or profile restores the action and state saved in showListing and
		// empties detailCache so stale data is not shown next time.
		if (btnNumber == -45 || btnNumber == -46) {
			currentAction = savedAction;
			state = savedState;
			listener = midlet.detailHandler;
			detailCache.clear();
			showListingDetails();
			return;
		} else {
			return;
		}
	}

	/**
	 * Commands that set ev are forwarded to the listener; ev stays -1 for the others, so nothing
	 * is sent. Command 0 is forwarded only in state 1, is treated as a menu pick in state 0, and
	 * is ignored in state 2.
	 */
	public final void action(int cmd, int subType, String param) {
		int ev = -1;
		int subEv = 0;
		String s = null;
		switch (cmd) {
		case 0:
			if (state == 1) {
				ev = cmd;
				subEv = 98;
				s = param;
			} else if (state == 0) {
				handleAction(subType);
				return;
			}
			break;

		case 99:
			handleAction(subType);
			return;

		// pendingTag carries the "loading|title" text built in showMovieDetails.
		case 98:
			ev = cmd;
			subEv = subType;
			s = pendingTag;
			break;

		// Sub-event is 2 when menuPhase is 3, otherwise 1.
		case 936:
			ev = 9361;
			subEv = midlet.menuPhase == 3 ? 2 : 1;
			s = midlet.lastQuery;
			break;

		case 937:
			SpQueryHelper.startAddressAction(this, midlet.lastQuery,
					midlet.menuPhase == 3 || !listing.isBlid ? 2 : 1);
			return;

		default:
			break;
		}
		if (ev >= 0)
			listener.action(ev, subEv, s);
	}

	public final void showListing(SpEventHandler sp, int type, Business biz,
			String title, String url) {
		listener = sp;
		listing = biz;
		screenTitle = title;
		pendingTag = null;
		// Type codes above 1000 carry an extras flag: 7000 becomes 7 and 1005 becomes 5, both with
		// extras; plain codes show extras only for type 7.
		if (type == 7000) {
			showExtras = true;
			type = 7;
		} else if (type > 1000) {
			type -= 1000;
			showExtras = true;
		} else {
			showExtras = type == 7;
		}
		currentAction = type;
		state = 0;
		// Saved here so back(-45/-46) can return to this listing after a review or profile.
		savedAction = currentAction;
		savedState = state;
		showListingDetails();
	}

	/**
	 * Data is pipe separated: category, query, then ten list lines.
	 */
	public final void showResultList(SpEventHandler sp, int type, String data) {
		listener = sp;
		currentAction = type;
		state = 2;
		pendingTag = null;
		// nextToken continues from parseOffset, so it must start at 0 for each new string.
		parseOffset = 0;
		screen.open(this, 0);
		screen.headerChar = '$';
		screen.listStyle = '^';
		screen.screenState = 2;
		screen.helpIndex = 7;
		String category = nextToken(data);
		String query = nextToken(data);
		screen.title = (new StringBuffer())
				.append(category).append(" ").append(query).toString();
		// Short data leaves the remaining lines empty: "Food|Pizza|a|b" gives title "Food Pizza",
		// lines a and b, then eight empty strings.
		for (int j = 0; j < 10; j++)
			screen.addLine(nextToken(data));

		savedAction = currentAction;
		SpQueryHelper.addCommands(screen, 4400);
		midlet.show(screen);
	}

	/**
	 * Shows data already fetched into detailCache, marking the screen with state -type so back
	 * receives -45 or -46.
	 */
	private void showReviewOrProfile(SpEventHandler sp, int type) {
		listener = sp;
		currentAction = type;
		state = 1;
		screen.open(this, type);
		screen.headerChar = '$';
		screen.listStyle = '^';
		screen.setScreenState(0);
		screen.screenState = -type;
		screen.usesCast = false;
		if (type == -45) {
			screen.title = "Review";
		} else {
			screen.title = "Business Profile";
		}
		// A review reads fixed cache slots in the order 0, 5, 1, 2, 4, 3 between labels; missing
		// slots come back as null.
		if (type == -45) {
			screen.addLine((String) detailCache.get(0));
			screen.addLine("Cuisine:");
			screen.addLine((String) detailCache.get(5));
			screen.addLine("Rating:");
			screen.addLine((String) detailCache.get(1));
			screen.addLine((String) detailCache.get(2));
			screen.addLine("Credit cards accepted:");
			screen.addLine((String) detailCache.get(4));
			screen.addLine("Description:");
			screen.addLine((String) detailCache.get(3));
			screen.addLine("for more information visit directory.example");
		} else if (type == -46) {
			int maxLen = detailCache.size();
			screen.addLine(midlet.detailBusiness.name);
			screen.addLine(midlet.detailBusiness.address);
			screen.addLine((new StringBuffer())
					.append(midlet.detailBusiness.city).append(", ")
					.append(midlet.detailBusiness.state).toString());
			screen.addLine(midlet.detailBusiness.phone);
			screen.addLine("***");
			for (int j = 0; j < maxLen; j++)
				screen.addLine((String) detailCache.get(j));

		}
		SpQueryHelper.addCommands(screen, -type);
		System.gc();
		midlet.show(screen);
	}

	public final void showMovieDetails(SpEventHandler sp, int type, Listing movie,
			byte loading) {
		listener = sp;
		currentAction = type;
		state = 1;
		// For loading 3 and title "Up" the tag is "3|Up", later forwarded by action command 98.
		pendingTag = (new StringBuffer()).append(loading).append("|")
				.append(movie.title).toString();
		screen.open(this, 0);
		screen.headerChar = '$';
		screen.listStyle = '^';
		screen.setScreenState(0);
		screen.screenState = 4;
		screen.subMode = loading;
		screen.usesCast = false;
		screen.title = movie.title;
		screen.addLine(movie.getRating());
		screen.addLine(movie.getRunningTime());
		screen.addLine(movie.genre);
		screen.addLine("Cast: ");
		screen.addLine(movie.getCast());
		screen.addLine("Synopsis");
		screen.addLine(movie.getSynopsis());
		screen.helpIndex = 5;
		// Command set 909 is used while loading is nonzero, 1 otherwise.
		SpQueryHelper.addCommands(screen, loading != 0 ? 909 : 1);
		pendingAction = 2;
		System.gc();
		midlet.show(screen);
	}

	public final void releaseData() {
		if (pendingData != null) {
			pendingData.clear();
			// The reference is dropped after clearing, so later calls only request garbage
			// collection.
			pendingData = null;
		}
		System.gc();
	}

	/**
	 * Rebuilds the listing view from the listing field; blank address, city, state or distance
	 * lines are skipped.
	 */
	private void showListingDetails() {
		screen.open(this, 0);
		screen.fromMenu = true;
		screen.headerChar = '$';
		screen.listStyle = '#';
		screen.title = "Listing Details";
		screen.setScreenState(0);
		screen.addLine(listing.name);
		screen.helpIndex = 1;
		if (listing.address != null && listing.address.trim().length() > 0)
			screen.addLine(listing.address);
		if (listing.city != null && listing.city.trim().length() > 0)
			screen.addLine((new StringBuffer())
					.append(listing.city).append(',').append(listing.state)
					.toString());
		else if (listing.state != null && listing.state.trim().length() > 0)
			screen.addLine(listing.state);
		// "2.5" becomes "2.5 miles", while text already containing "miles" is kept as is.
		if (listing.distance != null && listing.distance.trim().length() > 0)
			screen.addLine(
					listing.distance.indexOf("miles") < 0 ? (new StringBuffer())
							.append(listing.distance).append(" miles").toString()
							: listing.distance);
		String phone = listing.phone;
		// Undashed numbers longer than six characters are split 3-3-rest, so "5125550100" shows as
		// "512-555-0100"; shorter or dashed numbers are shown unchanged.
		if (phone != null && phone.indexOf("-") < 0 && phone.length() > 6)
			screen.addLine((new StringBuffer())
					.append(phone.substring(0, 3)).append("-")
					.append(phone.substring(3, 6)).append("-")
					.append(phone.substring(6)).toString());
		else if (phone != null)
			screen.addLine(phone);
		// The action codes are reset for each listing; a missing review or profile sets its code
		// to -1 so handleAction cannot match it.
		mapAction = 1;
		directionsAction = 2;
		pendingAction = -1;
		reviewAction = listing.review != null ? 4 : -1;
		profileAction = listing.profile != null ? 3 : -1;
		if (showExtras) {
			screen.addItem("Call");
			screen.addItem("Map");
			screen.addItem("Directions");
			if (listing.profile != null)
				screen.addItem("Business Profile");
			if (listing.review != null)
				screen.addItem("Mobil Travel Guide");
		}
		// A listing opened with the "moviemap" title sets pendingAction to 99, so a pick mapping
		// to 99 is sent back to the listener.
		if (screenTitle != null && screenTitle.equals("moviemap")) {
			pendingAction = 99;
			SpQueryHelper.addCommands(screen, 908);
		} else {
			// Command set 1001 is used when the listing has an address, 1002 otherwise.
			SpQueryHelper.addCommands(screen, listing.address != null ? 1001 : 1002);
		}
		System.gc();
		midlet.show(screen);
	}

	/**
	 * Phases above 4 other than 5 and 6 pass subEv through as the action code; in the others the
	 * menu position is mapped. Position 3 with no profile falls back to reviewAction.
	 */
	private void handleAction(int subEv) {
		int actionCode;
		// On the listing screens the menu position is mapped to an action code
		if (midlet.menuPhase > 4 && midlet.menuPhase != 5
				&& midlet.menuPhase != 6)
			actionCode = subEv;
		else {
			switch (subEv) {
			default:
				actionCode = subEv;
				break;

			case 0:
				actionCode = callAction;
				break;

			case 1:
				actionCode = mapAction;
				break;

			case 2:
				actionCode = directionsAction;
				break;

			case 3:
				actionCode = profileAction < 0 ? reviewAction : profileAction;
				break;

			case 4:
				actionCode = reviewAction;
				break;
			}
		}
		// Phases 0 to 2 and 5 take their data from midlet.detailBusiness instead of listing.
		boolean businessScreen = midlet.menuPhase <= 2
				|| midlet.menuPhase == 5;
		if (actionCode == mapAction) {
			String longitude = null;
			String latitude = null;
			// Canvas sub-mode 19 reads coordinates from midlet.detailRecord.
			if (midlet.mainScreen.subMode == 19) {
				if (midlet.detailRecord != null) {
					longitude = midlet.detailRecord.longitude;
					latitude = midlet.detailRecord.latitude;
				}
			} else if (businessScreen) {
				longitude = midlet.detailBusiness.longitude;
				latitude = midlet.detailBusiness.latitude;
			} else if (listing != null) {
				longitude = listing.longitude;
				latitude = listing.latitude;
			}
			if (longitude == null || latitude == null) {
				SpQueryHelper
						.showAlert(
								this,
								-7373,
								"Map cannot be generated without street information.");
				return;
			}
			// Numeric coordinates load the map directly; anything unparsable falls back to an
			// address query.
			boolean valid = false;
			long coords[] = new long[2];
			try {
				coords[0] = Long.parseLong(latitude);
				coords[1] = Long.parseLong(longitude);
				valid = true;
			} catch (NumberFormatException _ex) {
				coords[0] = -1L;
				coords[1] = -1L;
			}
			if (valid) {
				if (midlet.menuPhase == 5)
					;
				mapService.loadMapAt(this, coords, 1);
			} else {
				String zipCode = businessScreen ? midlet.detailBusiness.zip
						: listing.zip;
				urlBuffer.delete(0, urlBuffer.length());
				urlBuffer
						.append("http://wap.directory.example/cgi/cs_client.cgi?TPL=j2me21&SRC=j2me&PROC=brew_map&NUM=&XSLT=0");
				// A zip of at least five characters is sent on its own; otherwise a leading house
				// number is split off, so "120 Main St" sends NUM=120 and STR=Main+St, then city
				// and state with spaces as plus signs.
				if (zipCode != null && zipCode.length() >= 5) {
					urlBuffer.append("&ZIP=");
					urlBuffer.append(zipCode);
				} else {
					String addr = businessScreen ? midlet.detailBusiness.address
							: listing.address;
					int idx = addr.indexOf(" ");
					if (idx > 0 && SpQueryHelper.isNumeric(addr.substring(0,
							idx))) {
						urlBuffer.append("&NUM=");
						urlBuffer.append(addr.substring(0, idx).trim());
						addr = addr.substring(idx).trim();
					}
					urlBuffer.append("&STR=");
					urlBuffer.append(addr.replace(' ', '+'));
					urlBuffer.append("&T=");
					String city = businessScreen ? midlet.detailBusiness.city
							: listing.city;
					urlBuffer.append(city.replace(' ', '+'));
					urlBuffer.append("&S=");
					String state = businessScreen ? midlet.detailBusiness.state
							: listing.state;
					urlBuffer.append(state.replace(' ', '+'));
				}
				mapService.startQueryLoad(this, urlBuffer.toString(), 1);
				return;
			}
		} else if (actionCode == directionsAction) {
			// Both coordinates must be on the same record that businessScreen selects.
			if ((businessScreen ? midlet.detailBusiness : listing).latitude == null
					|| (businessScreen ? midlet.detailBusiness : listing).longitude == null) {
				SpQueryHelper
						.showAlert(
								this,
								-7373,
								"Driving directions cannot be generated without street information.");
				return;
			}
			navigator.start(this, businessScreen ? midlet.detailBusiness
					: listing, 99);
		} else if (actionCode == pendingAction)
			listener.action(0, 99, null);
		else if (actionCode == reviewAction) {
			urlBuffer.delete(0, urlBuffer.length());
			urlBuffer
					.append("http://wap.directory.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=all_review&LID=")
					.append(listing.listingId);
			SpQueryHelper.startQuery(this, -45,
					urlBuffer.toString(), null, detailCache, (byte) 27);
		} else if (actionCode == profileAction) {
			urlBuffer.delete(0, urlBuffer.length());
			urlBuffer
					.append("http://wap.directory.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=business_profile&LID=")
					.append(listing.listingId);
			SpQueryHelper.startQuery(this, -46,
					urlBuffer.toString(), null, detailCache, (byte) 28);
		} else if (actionCode == callAction) {
			// Phase 6 dials midlet.detailLabel; other phases dial the phone of
			// midlet.detailBusiness.
			String phone = midlet.menuPhase == 6 ? midlet.detailLabel
					: midlet.detailBusiness.phone;
			if (phone != null) {
				// Strip the parentheses and dashes before dialing
				int preNum = phone.indexOf("(");
				if (preNum >= 0)
					phone = (new StringBuffer())
							.append(preNum > 0 ? phone.substring(0, preNum)
									: "").append(phone.substring(preNum + 1))
							.toString();
				int postNum = phone.indexOf(")");
				if (postNum > 0)
					phone = (new StringBuffer())
							.append(phone.substring(0, postNum))
							.append(phone.substring(postNum + 1)).toString();
				while ((postNum = phone.indexOf("-")) > 0)
					phone = (new StringBuffer())
							.append(phone.substring(0, postNum))
							.append(phone.substring(postNum + 1)).toString();
				try {
					midlet.platformRequest((new StringBuffer())
							.append("tel:").append(phone).toString());
				} catch (Exception _ex) {
					// Any failure of the platform request shows an alert whose dismissal redraws
					// the listing through back(-7373).
					SpQueryHelper.showAlert(this, -7373, "Call cannot be placed.");
				}
			}
		}
	}

	/**
	 * Returns text from parseOffset up to the next '|' or the end and moves past it; once past the
	 * end it keeps returning "".
	 */
	private String nextToken(String data) {
		int start = Math.min(parseOffset, data.length());
		int end = data.indexOf("|", start);
		if (end < 0)
			end = data.length();
		parseOffset = end + 1;
		return data.substring(start, end);
	}

	public boolean showExtras;
	public String screenTitle;
	public int callAction;
	public int mapAction;
	public int directionsAction;
	public int pendingAction;
	public int reviewAction;
	public int profileAction;
	public int savedAction;
	public int savedState;
}
