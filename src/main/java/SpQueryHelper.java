import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static functions for submitting protocol queries and showing data
 */
public final class SpQueryHelper implements AppCommands {

	/** instance of thread for submitting protocol query */
	public static RequestThread worker;
	/** instance of mainline of application */
	public static SuperPages app;
	/** instance of canvas for showing messages */
	public static AlertScreen screen;
	/** instance of buffer for building strings */
	public static StringBuffer buffer;
	/** instance of store for accessing data */
	public static RecordStore store;
	/** error message from last operation */
	public static String errorMessage;
	/** last code associated with query */
	public static int lastCode;
	
	/**
	 * start data call processing thread
	 * @param code int identifier of current request
	 * @param query url request string for protocol call
	 * @param message text to display for duration of data call
	 * @param cache DetailCache with details of current request
	 * @param type byte type of WIP processing
	 */
	public static void startQuery(SpEventHandler callback, int code, String query, String message, DetailCache cache, byte type) {

		// setup local pointers and mark system as actively processing call
		beginRequest(callback, code, message, query != null);
		
		// clear the current cache and submit wip protocol query
		cache.clear();
		worker.startRequestWithCodes(callback, query, cache, code, type);
		startWorker();
	}

	/**
	 * start data call processing thread
	 * @param code int identifier of current request
	 * @param query url request string for protocol call
	 * @param message text to display for duration of data call
	 * @param cache DetailCache with details of current request
	 */
	public static void startSearch(SpEventHandler callback, int code, String query, String message, DetailCache cache) {

		// setup local pointers and mark system as actively processing call
		beginRequest(callback, code, message, query != null);
		if(worker == null) return;
		
		// clear the current cache and submit wip protocol query
		if(cache != null) {
			cache.clear();
		}
		// Only these codes reach the worker together with their code. All other searches are
		// submitted without one.
		boolean foreground = code == -2 || code == -3 || code == -5 || code == -22 || code == -44 || code == -444 || code == -47 || code == -8989;
		if (foreground) {
			worker.startRequestWithCode(callback, query, cache, code);
		}
		else {
			worker.startRequest(callback, query, cache);
		}
		
		startWorker();
	}
	/**
	 * start data call processing thread
	 * @param code int identifier of current request
	 * @param query url request string for protocol call
	 */
	private static void startRequest(SpEventHandler callback, int code, String query) {

		// setup local pointers and mark system as actively processing call
		beginRequest(callback, code, null, query != null);
		
		worker.startRequestWithCode(callback, query, null, code);
		startWorker();
	}
	/**
	 * start data call processing thread for multi-page response
	 * @param code int identifier of current request
	 * @param query url request string for protocol call
	 * @param message text to display for duration of data call
	 * @param cache DetailCache with details of current request
	 */
	public static void startPagedQuery(SpEventHandler callback, int code, String query, String message, DetailCache cache, byte type) {

		// clear the current cache and setup local pointers and mark system as actively processing call
		if(cache != null) {
			cache.clear();
		}
		beginRequest(callback, code, message, query != null);
		
		worker.startRequestWithType(callback, query, cache, type);
		startWorker();
	}
	/**
	 * start data call processing thread for batch request
	 * @param callback SpEventHandler object which will process the results from the WIP call
	 * @param code int identifier for current request
	 * @param query url request string for protocol call
	 * @param message text to display for duration of data call
	 * @param cache DetailCache for eventual return values
	 * @param type byte type of WIP processing
	 */
	public static void startBatchQuery(SpEventHandler callback, int code, String query, String message, DetailCache cache, byte type) {

		beginRequest(callback, code, message, query != null);
		
		// clear the current cache
		if(cache != null) {
			cache.clear();
		}
		
		// and submit request
		worker.startRequestWithHandler(callback, query, cache, type);
		startWorker();
	}
	
	/**
	 * start data call processing thread for multi-page response
	 * @param code int identifier of current request
	 * @param query url request string for protocol call
	 * @param message text to display for duration of data call
	 * @param cache Listing to receive details of response
	 */
	public static void startListQuery(SpEventHandler callback, int code, String query, String message, Listing cache, byte type) {

		// setup local pointers and mark system as actively processing call
		beginRequest(callback, code, message, query != null);
		
		// clear the current cache and submit wip protocol query
		if(cache != null) {
			cache.clear();
		}
		worker.startListingRequest(callback, query, cache, type);
		startWorker();
	}

	/**
	 * set local pointers to this instance and prepare data call thread
	 */
	private static void beginRequest(SpEventHandler callback, int code, String message, boolean cancelable) {

		// ensure local pointers
		if(app == null) {
			app = SuperPages.instance;
		}
		app.waiting = true;
		app.loginPhase = 2;
		
		// initialize the worker
		if(worker != null) {
			worker = null;
		}
		try { worker = new RequestThread(); } catch (Exception e) { worker = null; }
		if(worker == null) {
			return;
		}
		lastCode = code;
		errorMessage = null;
		// The alert is skipped only when the request is cancelable, has a callback, promoCount is
		// positive, and the code is not -44, -444, -47 or 91.
		if (app == null || code == -44 || code == -444 || code == -47 || !cancelable || app.promoCount <= 0 || code == 91 || callback == null) {
			showMessage(callback, (message != null ? message : "Query data..."));
		}
		
		// and mark system as actively processing call
		screen.active = true;
		
	}

	/**
	 * start data call processing thread
	 */
	private static void startWorker() {

		// and submit request
		worker.start();
		
	}

	public static void cancelRequest() {
		if(worker != null) {
			// An idle worker is left alone. Only a request that is running is told the connection
			// was lost.
			if(worker.idle) {
				return;
			}
			worker.onConnectionLost();
		}
	}

	/**
	 * convert byte array into image
	 * @return Image for creating from byte array
	 */
	public static Image decodeImage(Object binary) {

		// verify data exists
		if(binary == null || !(binary instanceof byte[])) {
			return null;
		}
		byte[] data = (byte[]) binary;
		// Empty arrays return null before decoding. Bytes that are not a supported image format
		// make createImage throw.
		if(data == null || data.length <= 0) {
			return null;
		}

		// and convert raw array to typed image
		return Image.createImage(data, 0, data.length);
	}
	
	/**
	 * parse raw category or subscreen response
	 * @param binary Object byte stream returns as raw data call
	 * @return String vector for later processing
	 */
	public static Vector parseList(Object binary) {

		if(!(binary instanceof byte[])) {
			return null;
		}
		// Splits on '|' and keeps empty fields. "a||b|" gives "a", "", "b", "". The part after the
		// last '|' is always added.
		String resultData = new String((byte[])binary);
		if(resultData.length() == 0) {
			return null;
		}
		Vector results = new Vector();
		int nextStart = 0, nextTerm = resultData.indexOf("|");
		while(nextTerm != -1) {
			String next = resultData.substring(nextStart, nextTerm);
			results.addElement(next);
			nextStart = nextTerm + 1;
			nextTerm = resultData.indexOf("|", nextStart);
		}
		
		results.addElement(resultData.substring(nextStart));
		return results;
	}

	/**
	 * retrieve count of results remaining for paged arg
	 * @param servlet the URL for the data call identifying paged result start index
	 * @param marker specific tag used for identifying paged argument
	 * @param pageSize number of results returned per call
	 * @return String count of results remaining
	 */
	public static String remainingCount(String servlet, String marker, int pageSize) {

		String count = null;
		int startIdx = servlet == null ? -1 : servlet.indexOf(marker);
		// A marker found at index 0 counts as absent. With "?x=1&PI=25", marker "&PI=" and
		// pageSize 10, the result is "15". If the value is pageSize or less, the result is null.
		if(startIdx > 0) {
			int finalIdx = servlet.indexOf("&", startIdx + marker.length());
			String val = servlet.substring(startIdx + marker.length(), finalIdx < 0 ? servlet.length() : finalIdx);
			if(val != null && val.length() > 0) {
				int result = Integer.parseInt(val);
				if(result > pageSize) {
					count = "" + (result - pageSize);
				}
			}
		}
		return count;
	}

	/**
	 * reset starting index for paged result request
	 * @param servlet String arg list for current paged data request
	 * @param result int starting index for next paged request
	 */
	public static String setPageIndex(String servlet, int result) {
		
		String marker = "&PI=";
		int startIdx = servlet.indexOf(marker);
		if(startIdx < 0) {
			return servlet;
		}
		
		String invariant = "";
		int finalIdx = servlet.indexOf("&", startIdx + marker.length());
		if(finalIdx >= 0) {
			invariant = servlet.substring(finalIdx);
		}
		// With "a=1&PI=10&b=2" and result 20 the URL becomes "a=1&PI=20&b=2". A result of 0 or
		// less removes the parameter and gives "a=1&b=2". If the marker is missing, the URL is
		// returned unchanged.
		servlet = (result > 0 ? servlet.substring(0, startIdx) + marker + Integer.toString(result) + invariant : servlet.substring(0, startIdx) + invariant);
		return servlet;
	}
	
	/**
	 * remove specified param from WIP URL
	 * @param servlet String arg list for current paged data request
	 * @param marker specific tag used for identifying paged argument
	 */
	public static String removeParam(String servlet, String marker) {
		
		int startIdx = servlet.indexOf(marker);
		int markerLen = marker.length();
		// A marker at index 0 is treated as absent. Removing "&Q=" from "x&Q=5&y" gives "x&y".
		if(startIdx <= 0) {
			return servlet;
		}
		
		int finalIdx = servlet.indexOf("&", startIdx + markerLen);
		if(finalIdx > 0) {
			servlet = servlet.substring(0, startIdx) + servlet.substring(finalIdx);
		}
		else {
			servlet = servlet.substring(0, startIdx);
		}
		return servlet;
	}
	
	/**
	 * append or set param in WIP URL
	 * @param servlet String arg list for current paged data request
	 * @param marker specific tag used for identifying paged argument
	 * @param value specific value to enter in param
	 */
	public static String appendParam(String servlet, String marker, String value) {
		
		String invariant = "";
		int startIdx = servlet.indexOf(marker);
		// An existing value is replaced and the text after it is kept, so "a&N=1&b" with value "2"
		// gives "a&N=2&b". Otherwise marker and value are added at the end. A null value leaves
		// the marker with nothing after it.
		if(startIdx > 0) {
			int finalIdx = servlet.indexOf("&", startIdx + marker.length());
			if(finalIdx >= 0) {
				invariant = servlet.substring(finalIdx);
			}
			servlet = servlet.substring(0, startIdx + marker.length());
		}
		else {
			servlet = servlet + marker;
		}
		if(value != null) {
			servlet = servlet + value;
		}
		return servlet + invariant;
	}
	
	/**
	 * callback after completion of non-paged data call
	 */
	public static void showResultScreen(SpEventHandler callback, DetailCache bizResults, ListCanvas listCanvas, byte requestType, String title) {

		int complete = 8080;
		int count = bizResults.size();
		if (count < 1 && bizResults.line4 == null && bizResults.line6 == null) {
			// Inside this branch both lines are null, so complete stays 8080 and an empty result
			// always shows the 8080 error screen.
			complete = bizResults.line6 != null ? 9 : bizResults.line4 != null ? 9 : complete;
			if(complete != 8080) {
				showErrorScreen(callback, complete);
				return;
			}
		}
		
		listCanvas.open(callback, 8);

		// Screen states: 17 gives 5, 19 gives 6, 18 gives 33, 12, 13 and 14 give 40, and any other
		// type gives 3.
		listCanvas.setScreenState(requestType == 17 ? 5 : requestType == 19 ? 6 : requestType == 18 ? 33 : requestType == 14 || requestType == 13 || requestType == 12 ? 40 : 3);
		if (requestType == 12 || requestType == 13 || requestType == 17 || requestType == 15 || requestType == 18) {
			addCommands(listCanvas, 1);
		}
		else if (requestType == 14 || requestType == 19) {
			addCommands(listCanvas, 1001);
		}
		listCanvas.subMode = requestType;
		listCanvas.listStyle = '@';
		listCanvas.title = requestType == 14 ? "Theaters" : requestType == 13 ? "What is Playing" : requestType == 12 ? "New Arrivals" : requestType == 15 ? "Genres" : requestType == 18 ? "Movies at " + title : requestType == 19 ? "Theaters for " + title : requestType == 17 ? "Movies - " + title : listCanvas.title;

		if (bizResults.line6 != null) {
			listCanvas.addLine(bizResults.line6);
		}
		else if (bizResults.line4 != null) {
			listCanvas.addLine(bizResults.line4);
		}
		
		// Running out of memory shows error 8088 and skips showing the list. Any other exception
		// is ignored, and the items added so far are still shown.
		try {
			if (requestType == 18) {
				for (int i=0; i<count; i++) {
					Listing listResult = (Listing) bizResults.get(i);
					if (listResult == null || listResult == null || listResult.title == null) continue;
					buffer.delete(0, buffer.length());
					buffer.append(listResult.title).append('\n');
					buffer.append(listResult.getShowTimes());
					listCanvas.addItem(buffer.toString());
			        Runtime.getRuntime().gc();
				}
			}
			else if (requestType == 19) {
				for (int i=0; i<count; i++) {
					BusinessRecord item = (BusinessRecord) bizResults.get(i);
					if (item == null || item == null || item.name == null) continue;
					listCanvas.addItem(item.name + '\n' + item.detail);
				}
			}
			else {
				for (int i=0; i<count; i++) {
					Business next = (Business) bizResults.get(i);
					if(next == null) {
						continue;
					}
					listCanvas.addItem(next.name);
				}
			}
		} catch (OutOfMemoryError e) { app.pendingDraw = true; showErrorScreen(callback, 8088); return; } catch (Exception e) {}
		
		// "Next" is added only for a full page of 10 results that has a title, and only when the
		// current slot index is positive.
		if (app.slotIndexes[app.listOffset] > 0 && bizResults.size() >= 10 && bizResults.title != null) {
			listCanvas.addItem("Next");
		}
		
        Runtime.getRuntime().gc();
		app.show(listCanvas);
		
	}

	/**
	 * save result cache to persistent storage
	 */
	public static void saveResults(DetailCache cache, String store) {

		int i, count;
		buffer.delete(0, buffer.length());
		buffer.append('|');

		// commit contents of info vectors to data store
		try {			
			// collect the ids of the existing records
			openStore(store, true);
			count = SpQueryHelper.store.getNumRecords();
			// Reads record ids 1..count, which assumes no record in this store has been deleted.
			for(i=1; i<=count; i++) {
				byte[] data = SpQueryHelper.store.getRecord(i);
				String value = new String(data);
				int nextTerm = value.indexOf("|");
				// Each stored record must begin with its listing id followed by '|'. Without that
				// '|' the substring call throws, and the save stops in the catch below.
				buffer.append(value.substring(0, nextTerm)).append('|');
			}
			// Ids are kept as "|id1|id2|", so the search below matches whole ids only. "12" does
			// not match inside "|112|".
			String commitedIds = count > 0 ? buffer.toString() : "||";
			count = cache.size();
			for(i=0; i<count; i++) {
				Business bizNext = (Business) cache.get(i);
				// Only listings already in the store before this call are skipped. The id list is
				// not extended as new records are added.
				if(commitedIds.indexOf("|" + bizNext.listingId + "|") >= 0) {
					continue;
				}
				StringBuffer recordBuffer = new StringBuffer();
				// Ten fields, each ending in '|', written in the order loadResults reads them
				// back. A field holding '|' would shift every later field. A null field is written
				// as the text "null" by string concatenation.
				recordBuffer.append(bizNext.listingId + "|");
				recordBuffer.append(bizNext.name + "|");
				recordBuffer.append(bizNext.address + "|");
				recordBuffer.append(bizNext.city + "|");
				recordBuffer.append(bizNext.state + "|");
				recordBuffer.append(bizNext.zip + "|");
				recordBuffer.append(bizNext.phone + "|");
				recordBuffer.append(bizNext.website + "|");
				recordBuffer.append(bizNext.hours + "|");
				recordBuffer.append(bizNext.description + "|");
				String recordData = recordBuffer.toString();
				SpQueryHelper.store.addRecord(recordData.getBytes(), 0, recordData.getBytes().length);
			}
			buffer.delete(0, buffer.length());
		}
		catch(Exception e) {
			log("Store Error: " + e.getMessage());
		}
		finally {
			closeStore();
		}
		Runtime.getRuntime().gc();
	}
	/**
	 * read saved results into cache for paging
	 * @param cache DetailCache receiving the loaded items
	 * @param store String identifier of data resource
	 * @param startIndex int record index for starting cache position
	 * @return int total count of listing items
	 */
	public static int loadResults(DetailCache cache, String store, int startIndex) {

		// clear the cache and read at most one page of records
		int count, maxPaged, i, j, nextStart, nextTerm;
		cache.clear();
		
		count = 0;
		try {
			openStore(store, false);
			count = SpQueryHelper.store.getNumRecords();
			maxPaged = 10;			
			i=0;
			j=startIndex;
			// Loads at most 10 records, starting at 0-based startIndex, which is record id
			// startIndex + 1. With startIndex 20 and 25 records, ids 21 to 25 are loaded.
			while(i<maxPaged && j < count) {
				
				// for each stored record, load resulting values into a business item
				byte[] data = SpQueryHelper.store.getRecord(j+1);
				String value = new String(data);
				nextStart = 0;
				Business bizNext = new Business();
				for(int k=0; k<10; k++) {
					String next = null;
					nextTerm = value.indexOf("|", nextStart);
					// A field with no closing '|' takes the rest of the record and ends parsing,
					// so any later fields stay null.
					if(nextTerm >= nextStart) {
						next = value.substring(nextStart, nextTerm);
					}
					else {
						next = value.substring(nextStart);
					}
					switch(k) {
						case 0:
							bizNext.listingId = next;
							break;
						case 1:
							bizNext.name = next;
							break;
						case 2:
							bizNext.address = next;
							break;
						case 3:
							bizNext.city = next;
							break;
						case 4:
							bizNext.state = next;
							break;
						case 5:
							bizNext.zip = next;
							break;
						case 6:
							bizNext.phone = next;
							break;
						case 7:
							bizNext.website = next;
							break;
						case 8:
							bizNext.hours = next;
							break;
						case 9:
							bizNext.description = next;
							break;
					}
					if(nextTerm < nextStart) {
						break;
					}
					nextStart = nextTerm + 1;
				}
				cache.add(bizNext);
				i++;
				j++;
			}
		}
		catch(Exception e) {
		}
		finally {
			// close the reader to release resources
			closeStore();
		}
		// Returns the total number of records in the store, not the number loaded. Read errors are
		// ignored, and whatever was loaded before the error stays in the cache.
		return count;
		
	}
	
	/**
	 * callback after completion of data call
	 * @param newCategory boolean whether category is different from current
	 * @param more boolean whether more entries to retrieve in list
	 * @param cache DetailCache holding contents of the listing
	 * @param listCanvas ListCanvas in which results are shown
	 * @param requestType byte type of request issued to protocol
	 * @param savedArgs String current url args for data call
	 * @param title String current category string
	 */
	public static void showListScreen(SpEventHandler callback, boolean newCategory, boolean more, DetailCache cache, ListCanvas listCanvas, byte requestType, String savedArgs, String title) {

		// determine result style from request type
		int style = 1001;
		boolean myDir = false;
		// Title "mydir" selects the directory layout. Nulling the title keeps it out of the search
		// history below.
		if(title != null && title.equals("mydir")) {
			style = 0;
			myDir = true;
			title = null;
		}
		else if(requestType == 0 || requestType == 1) {
			style = 10010;
		}
		
		// display result list in current canvas
		if(app == null) {
			app = SuperPages.instance;
		}
		if(buffer == null) {
			buffer = app.urlBuffer;
		}
		try {
			if (cache.size() < 1 && cache.line4 == null && cache.line6 == null) {
				int complete = cache.line6 != null ? 9 : cache.line4 != null ? 9 : 8080;
				showErrorScreen(callback, complete);
				return;
			}
			if(newCategory) {
				listCanvas.open(callback, 5);
				addCommands(listCanvas, style);
				listCanvas.listStyle = '*';
				listCanvas.title = "New Category";
				listCanvas.setScreenState(0);
				String nextMenu;
				if(cache.line6 != null) {
					listCanvas.addLine(cache.line6);
				}
				else if(cache.line4 != null) {
					listCanvas.addLine(cache.line4);
				}
				int cacheSize = cache.size();
				for(int i=0; i<cacheSize; i++) {
					nextMenu = cache.get(i).toString();
					if(nextMenu != null) {
						listCanvas.addItem(nextMenu);
					}
				}
			}
			else {
				// save to most recent category to preference store
				int dataSize = cache.size();
				if (dataSize > 0) {
				
					int historyEntry = -1;
					// Request types 0 to 3 each map to their own history slot. Any other type
					// records only the title.
					if (requestType == 0) {
						historyEntry = 2;
					}
					else if (requestType == 1) {
						historyEntry = 1;
					}
					else if (requestType == 2) {
						historyEntry = 7;
					}
					else if (requestType == 3) {
						historyEntry = 6;
					}
					if (historyEntry != -1) {
						SearchHistory.pushRecent(historyEntry, savedArgs);
					}
					if (title != null) {
						SearchHistory.pushRecent(8, title);
					}
					app.locationSearch.commitSearch();
				}
			
				listCanvas.open(callback, 8);
				addCommands(listCanvas, style);
				listCanvas.listStyle = '@';
				listCanvas.title = !myDir ? "Results" : "My Directory";
				listCanvas.setScreenState(0);
					
				if(cache.line6 != null) {
					listCanvas.addLine(cache.line6);
				}
				else if(cache.line4 != null) {
					listCanvas.addLine(cache.line4);
				}
				for(int i=0; i<dataSize; i++) {
					Business next = (Business) cache.get(i);
					if(next == null || next == null || next.name == null) continue;
					
					// buffer is shared static state that other methods here also fill, so its
					// contents last only until the next item is built.
					if(buffer.length() > 0) buffer.delete(0, buffer.length());
					buffer.append(next.name).append('\n');
					if(next.address != null) {
						buffer.append(next.address).append('\n');
					}
					if(next.city != null || next.state != null) {
						buffer.append(next.city).append(',').append(' ').append(next.state);
					}
					else if(next.zip != null) {
						buffer.append(next.zip);
					}
					if(next.description != null && next.description.trim().length() > 0) {
						buffer.append('\n').append(next.description);
					}
					listCanvas.addItem(buffer.toString());
				}
				
				if(more) {
					listCanvas.addItem("Next");
				}
			}
		} catch (OutOfMemoryError e) { app.pendingDraw = true; showErrorScreen(callback, 8088); return; } catch (Exception e) {}
		
        Runtime.getRuntime().gc();
		app.show(listCanvas);
		
	}

	/**
	 * clear the previous menu commands before displaying new commands
	 * @param list ListCanvas instance of menu being updated
	 */
	public static void clearCommands(ListCanvas list) {
		int nCount=list.menuItems.size();
		if(nCount>0) {
			String cmd;
			for(int i=0; i<nCount; i++) {
				cmd = list.menuItems.elementAt(i).toString();
				// Menu entries are stored as "Label|id". Commands are removed by label prefix, so
				// these labels must match the ones addCommands adds.
				if(cmd.startsWith("Listing details")) {
					list.removeCommand(AppCommands.listingDetailsCommand);
				}
				else if(cmd.startsWith("Home")) {
					list.removeCommand(AppCommands.homeCommand);
				}
				else if(cmd.startsWith("Find movie")) {
						list.removeCommand(AppCommands.findMovieCommand);
				}
				else if(cmd.startsWith("Theater & showtime")) {
						list.removeCommand(AppCommands.theaterShowtimeCommand);
				}
				else if(cmd.startsWith("Log out")) {
					list.removeCommand(AppCommands.logOutCommand);
				}
				else if(cmd.startsWith("Add to MyDir")) {
					list.removeCommand(AppCommands.addToMyDirCommand);
				}
				else if(cmd.startsWith("Delete from MyDir")) {
					list.removeCommand(AppCommands.deleteFromMyDirCommand);
				}
				else if(cmd.startsWith("Legal terms")) {
					list.removeCommand(AppCommands.legalTermsCommand);
				}
				else if(cmd.startsWith("Help")) {
					list.removeCommand(AppCommands.helpCommand);
				}
				else if(cmd.startsWith("Send text msg")) {
					list.removeCommand(AppCommands.sendSmsCommand);
				}
			}
			list.menuItems.removeAllElements();
		}
	}
	
	/**
	 * add relevant commands to canvas according to user context
	 * @param list ListCanvas instance of menu being updated
	 * @param command int id for command set to add
	 */
	public static void addCommands(ListCanvas list, int command) {
		// Set 10010 is stored as 1001, so both share the same scroll offset value.
		app.scrollOffset = command == 10010 ? 1001 : command;
		Command next = null;
		if(command == 0 || command == 908 || command == 1001 || command == 1002 || command == 10010) {
			String lastScreen = SearchHistory.getEntry(4);
			if(command == 10010) {
				next = listingDetailsCommand;
				list.addCommand(next);
				list.menuItems.addElement("Listing details|" + 11);

				if(app.directoryMode) {
					next = AppCommands.logOutCommand;
					list.addCommand(next);
					list.menuItems.addElement("Log out|14");
				}
			}		
			if((command == 1001 || command == 10010) && list.fromMenu && !app.directoryMode && lastScreen != null) {
				next = AppCommands.addToMyDirCommand;
				list.addCommand(next);
				list.menuItems.addElement("Add to MyDir|" + 9);
			}
			if(app.directoryMode) {
				if(list.fromMenu) {
					next = AppCommands.deleteFromMyDirCommand;
					list.addCommand(next);
					list.menuItems.addElement("Delete from MyDir|10");
				}
				// For set 10010, Log out was already added above, so it is not added a second
				// time.
				if(command != 10010) {
					next = AppCommands.logOutCommand;
					list.addCommand(next);
					list.menuItems.addElement("Log out|14");
				}
			}
		}
		
		if(command == 411) {
			next = AppCommands.legalTermsCommand;
			list.addCommand(next);
			list.menuItems.addElement("Legal terms|6");
			next = AppCommands.helpCommand;
			list.addCommand(next);
			list.menuItems.addElement("Help|5");
		}
		else {
			if(command != 4400) {
				if(command == 908) {
					next = AppCommands.findMovieCommand;
					list.addCommand(next);
					list.menuItems.addElement("Find movie|8");
				}
				else if(command == 909){
					next = AppCommands.theaterShowtimeCommand;
					list.addCommand(next);
					list.menuItems.addElement("Theater & showtime|7");
				}
			}
			next = AppCommands.homeCommand;
			list.addCommand(next);
			list.menuItems.addElement("Home|" + 4);
		}
		if(list.menuItems.size() <= 0) {
			next = AppCommands.homeCommand;
			list.addCommand(next);
			list.menuItems.addElement("Home|" + 4);
		}
	}
	
	/**
	 * callback after completion of non-paged data call
	 */
	public static void showDetails(SpEventHandler callback, DetailCache cache, ListCanvas listCanvas) {

		// determine if an error occured displaying the results
		if (cache.size() < 1 && cache.line4 == null && cache.line6 == null) {
			int complete = cache.line6 != null ? 9 : cache.line4 != null ? 9 : 8080;
			showErrorScreen(callback, complete);
			return;
		}
		listCanvas.setScreenState(1);
		
		// set the user options per screen context and show report
		int count = cache.size();
		if(count > 0) {
			app.locationSearch.commitSearch();
		}

		listCanvas.open(callback, 8);
		listCanvas.listStyle = '^';
		addCommands(listCanvas, 4400);
		
		if(cache.line6 != null) {
			listCanvas.addLine(cache.line6);
		}
		else if(cache.line4 != null) {
			listCanvas.addLine(cache.line4);
		}
		for(int i=0; i<count; i++) {
			DetailItem next = (DetailItem) cache.get(i);
			// Stops at the first null item; later items are not shown.
			if(next == null) break; 
			
			if(i==0) {
				listCanvas.title = next.place;
			}
			buffer.delete(0, buffer.length());
			// The first three fields are separated by '^' and the detail fields after them by '|'.
			// The order of the fields must stay fixed.
			buffer.append(next.day).append("^");
			buffer.append(next.gridIcon).append("^");
			buffer.append(next.high).append('/').append(next.low).append("^");
			buffer.append(next.dayName).append('|');
			buffer.append(next.date).append('|');
			buffer.append(next.dayIcon).append('|');
			buffer.append(next.high).append('|');
			buffer.append(next.low).append('|');
			buffer.append(next.forecast).append('|');
			buffer.append(next.uvIndex).append('|');
			buffer.append(next.sunrise).append('|');
			buffer.append(next.sunset).append('|');
			buffer.append(next.moonrise).append('|');
			buffer.append(next.moonset).append('|');
			buffer.append(next.moonPhase);
			listCanvas.addItem(buffer.toString());
		}
		app.show(listCanvas);
	}

	/**
	 * write a record to persistent store
	 * @param storeName String identifier of data resource
	 * @param index int position for data item
	 * @param value String data to be written
	 */
	public static void writeRecord(String storeName, int index, String value) {

		try {
			errorMessage = null;
			if(value == null) {
				value = "";
			}
			
			openStore(storeName, true);
			int count = SpQueryHelper.store.getNumRecords();
			// Record ids are 1-based and taken to run from 1 to count. With 3 records and index 6,
			// empty records 4 and 5 are added first so that the value lands at id 6.
			if(index > count) {
				for(int i=(count+1); i<index; i++) {
					SpQueryHelper.store.addRecord("".getBytes(), 0, 0);
				}
				SpQueryHelper.store.addRecord(value.getBytes(), 0, value.getBytes().length);
			}
			else {
				byte[] data = SpQueryHelper.store.getRecord(index);
				String curValue = data != null ? new String(data) : "";
				// A record is rewritten only when its value changes, except that an empty value is
				// always written. Index 0 or less makes getRecord throw, and setError records the
				// problem.
				if(value.compareTo(curValue) != 0 || value.equals("")) {
					SpQueryHelper.store.setRecord(index, value.getBytes(), 0, value.getBytes().length);
				}
			}
		}
		catch(Exception e) {
			setError(e);
		}
		finally {
			closeStore();
		}
	}

	/**
	 * open persistent store and return all values contained in the store
	 * @param storeName String identifier of data resource
	 * @param create boolean whether data store should be created
	 * @return String vector for retrieved values
	 */
	public static Vector readRecords(String storeName, boolean create) {

		Vector list = null;
		try {
			openStore(storeName, create);
			
			list = new Vector();
			int count = SpQueryHelper.store.getNumRecords();
			String value;
			for(int i=1; i<=count; i++) {
				byte[] data = SpQueryHelper.store.getRecord(i);
				value = data != null ? new String(data) : "";
				list.addElement(value);
			}
		}
		catch(Exception e) {
			setError(e);
			list = null;
		}
		finally {
			closeStore();
		}
		return list;
	}

	/**
	 * determine whether an exceptions thrown and set into error string
	 * @param e Exception thrown during processing
	 */
	public static void setError(Exception e) {
		
		// set the error message
		errorMessage = (app.busy ? (e.getMessage() != null && e.getMessage().length() > 0 ? e.getMessage().trim() : "This application has encountered a data problem. Please try again.") : "This application requires data call permission. Please end this session and start over.");
	}
	
	/**
	 * determine whether an exceptions thrown and set into error string
	 * @param e Exception thrown during processing
	 */
	public static void setMemoryError(OutOfMemoryError e) {
		
		errorMessage = (e.getMessage() != null && e.getMessage().length() > 0 ? e.getMessage().trim() : "This handset does not have enough memory.");
	}

	/**
	 * open instance connection to data store for processing
	 * @param storeName String identifier of data resource
	 * @param create boolean whether data store should be created
	 * @throws RecordStoreException
	 */
	public static void openStore(String storeName, boolean create) throws RecordStoreException {

		SpQueryHelper.store = RecordStore.openRecordStore(storeName, create);
		// the application store is recreated when it does not hold the expected record count
		if(SpQueryHelper.store != null && storeName.endsWith("sp11.data") && SpQueryHelper.store.getNumRecords() != 38) {
			closeStore();
			deleteStore(storeName);
			SpQueryHelper.store = RecordStore.openRecordStore(storeName, create);
		}
	}

	/**
	 * close instance connection to data store
	 */
	public static void closeStore() {
		
		// Only one store is open at a time through this field. Opening another store first
		// replaces the reference without closing the old one.
		if(store != null) {
			try {
				store.closeRecordStore();
			}
			catch(Exception e) {
			}
			store = null;
		}
	}
	
	/**
	 * return the number of records in the application store
	 * @return int count of stored records
	 */
	public static int countStoredRecords() {

		int count = 0;
		try {
			openStore("sp11.data", false);
			count = SpQueryHelper.store.getNumRecords();
			closeStore();
		}
		catch(RecordStoreException e) {
		}
		return count;
	}

	/**
	 * delete the persistent store
	 */
	public static void deleteStore(String storeName) {

		try {
			RecordStore.deleteRecordStore(storeName);
		}
		catch(RecordStoreException e) {
		}
	}
	
	/**
	 * callback after error during processing of a data call
	 */
	public static void showErrorScreen(SpEventHandler callback, int code) {
		
		int complete = 8080;
		if(code == complete) {
			showAlert(callback, code, "Data call stopped. Press BACK to continue.");
		}
		else if(code == 8088) {
			showAlert(callback, code, "Insufficient memory for completing task. Press BACK to end this session and then start a new one.");
		}
		else {
			showAlert(callback, code, "An error occurred to display data. Press BACK to continue.");
		}
		// Must come after showAlert, which sets the label to "Cancel" or an empty string.
		screen.backLabel = "Back";
	}

	/**
	 * show message for the last request code
	 */
	public static void showMessage(SpEventHandler callback, String message) {
		
		showAlert(callback, lastCode, message);
	}
	/**
	 * show the display canvas for alerting user to condition
	 */
	public static void showAlert(SpEventHandler callback, int id, String message) {
		
		if(app == null) {
			app = SuperPages.instance;
		}
		if(screen == null) {
			screen = app.alertScreen;
		}
		if(buffer == null) {
			buffer = app.urlBuffer;
		}
		screen.configure(callback, id);
		// Only request code 91 makes the alert cancelable.
		screen.cancelable = id == 91;
		screen.setMessage(message);
		screen.backLabel = (callback != null ? "Cancel" : "");
		app.show(screen);
	}
	
	/**
	 * draw an arrow at the indicated coordinate using standard dimensions
	 * @param g Graphics object for rendering arrow
	 * @param x int left position for arrow
	 * @param y int top position for arrow
	 */
	public static void drawArrow(Graphics g, int x, int y) {
		
		for(int i=0; i<3; i++) {
			// Draws rows that widen to 1, 3 and 5 pixels, centred on x + 3, from the top and from
			// the bottom. The result is 5 pixels wide (x + 1 to x + 5) and 6 rows tall (y to y +
			// 5).
			g.drawLine(x + 3 - i, y + i, x + 3 + i, y + i);
			g.drawLine(x + 3 - i, y + 5 - i, x + 3 + i, y + 5 - i);
		}

	}

	/**
	 * get rid of references
	 */
	public static void reset() {
		if(worker != null)
			worker.lastError=null;
		worker = null;
		app = null;
		screen = null;
		buffer = null;
		store = null;
		errorMessage = null;
	}

	/**
	 * redirect output stream to console
	 * @param value String output to emit
	 */
	public static void log(String value) {

		System.out.println(value);
	}

	/**
	 * calculate checksum for string
	 * @param value String sequence of digits
	 * @return int calculated checksum
	 */
	public static int checksum(String value) {

		int result = 0;
		for(int i=0; i<value.length(); i++) {
			// Adds up character codes, so "123" gives 49 + 50 + 51 = 150.
			result += value.charAt(i);
		}
		
		return result;
	}

	/**
	 * start foreground and background data processing
	 * @param servlet String method and arg list for current data request
	 * @param container DetailCache storing details of current request
	 * @param requestType byte identification of wip operation
	 */
	public static void runQuery(String servlet, DetailCache container, byte requestType) {
		
		// submit the same type of request as the primary WIP operation and display detail record
		boolean wasActive = SpQueryHelper.screen.active;
		// Forces the active flag on during parsing, then puts back whatever value it had before.
		SpQueryHelper.screen.active = true;
		SpQueryHelper.worker.parseAndDisplay(servlet, container, requestType);
		SpQueryHelper.screen.active = wasActive;
	}

	/**
	 * calculate the total width required to draw all characters in string
	 * @param value String value for segemnt to draw
	 * @param start int starting index of the string segment
	 * @param end int index of the last character to be drawn
	 * @param font Font for character measure
	 * @return int total width of characters
	 */
	public static int measureWidth(String value, int start, int end, Font font) {
		
		int totalWidth = 0;
		// end is inclusive, so start 0 and end 2 measures three characters. An end below start
		// measures 0.
		for(int i=start; i<=end; i++) {
			totalWidth += font.charWidth(value.charAt(i));
		}
		return totalWidth;
	}
	
	/**
	 * calculate the total width required to draw string using indicated font style
	 * @param value String value for segemnt to draw
	 * @param isBold boolean whether font style should be bold
	 * @return int total width of characters
	 */
	public static int measureText(String value, boolean isBold) {
		
		// An empty string passes end -1 and measures 0.
		return measureWidth(value, 0, value.length() - 1, (isBold ? AppCommands.boldFont : AppCommands.plainFont));
	}
	
	/**
	 * clear all cached state for current page
	 */
	public static void clearPageState() {
		app.cachedList = null;
		app.addressLine = null;
		app.cityLine = null;
		app.stateLine = null;
		app.zipLine = null;
	}
	/**
	 * cache local state for current page
	 */
	public static void savePageState(DetailCache cache) {
		app.cachedList = new Vector();
		app.addressLine = cache.title;
		app.cityLine = cache.line3;
		app.stateLine = cache.line4;
		app.zipLine = cache.line5;
		for(int i=0; i<cache.size(); i++) {
			// The page cache holds the same element references as the DetailCache, not copies of
			// them.
			app.cachedList.addElement(cache.get(i));
		}
	}
	/**
	 * restore local state for current page
	 */
	public static void restorePageState(DetailCache cache) {
		if(cache==null || app.cachedList == null)
			return;
		cache.clear();
		for(int i=0; i<app.cachedList.size(); i++) {
			cache.add(app.cachedList.elementAt(i));
		}
		cache.line3 = app.cityLine;
		cache.title = app.addressLine;
		cache.line4 = app.stateLine;
		cache.line5 = app.zipLine;
		// Dropping the saved list means a page can be restored only once per save.
		app.cachedList=null;
	}

	/**
	 * show the supplied menu screen in ListCanvas renderer
	 * @param callback SpEventHandler calling intance to process response
	 * @param state int identifier for type of data being displayed
	 * @param dataItems Vector of raw data items to show
	 * @param list ListCanvas instance of menu
	 * @return int count of paged items to retrieve
	 */
	public static int showPagedList(SpEventHandler callback, int state, Vector dataItems, ListCanvas list)
	{
		// State 13 pages 10 items at a time; every other state pages 5.
		int pageSize = state==13 ? 10 : 5;
		if(list.altMenuItems.size() > 0) {
			list.altMenuItems.removeAllElements();
		}
		for(int i=0; i<dataItems.size(); i++) {
			list.altMenuItems.addElement(dataItems.elementAt(i));
		}
		list.setScreenState(800);
		int result = list.attach(callback, state, pageSize, pageSize);
		
		SpQueryHelper.clearCommands(list);
		
		list.scrollTop=0;
		list.selected = 0;
		list.addCommand(AppCommands.homeCommand);
		list.listStyle = '*';
		list.selected = 0;
		app.show(list);
		return result;
	}
	
	/**
	 * unescape sequences for ampersand
	 * @param source String value to parse
	 * @return String parsed value
	 */
	public static String unescapeAmp(String source) {
		
		int right;
		String line = source;
		while(true) {
			right = line.indexOf("&amp;");
			if(right==-1)
				break;
			// Keeps the '&' and drops the four characters "amp;" after it, so "A&amp;B" becomes
			// "A&B". Each pass searches again from the start, so "&amp;amp;" collapses in two
			// passes to a single "&".
			line = line.substring(0,right+1)+line.substring(right+5);
		}
		return line;
	}

	/**
	 * parse ranges from status row
	 */
	private static void parsePageRange(String value, int[] attrs) {
		
		int nextTerm = value.indexOf(" of ");
		try {
			// Expects text of the form "start-end of total". "11-20 of 57" gives attrs {11, 20,
			// 57}. If any part fails to parse, all three values are set to 0.
			attrs[2] = Integer.parseInt(value.substring(nextTerm + 4).trim());
			value = value.substring(0, nextTerm);
			nextTerm = value.indexOf("-");
			attrs[1] = Integer.parseInt(value.substring(nextTerm + 1).trim());
			attrs[0] = Integer.parseInt(value.substring(0, nextTerm));
		}
		catch(Exception e) {
			attrs[0] = attrs[1] = attrs[2] = 0;
		}
	}

	/**
	 * return whether more pages of results
	 * @param value String top section of wip result
	 * @return boolean whether results continue
	 */
	public static boolean hasMorePages(String value) {
		
		boolean more = false;
		int[] attrs = new int[3];
		// Only the text before the first comma is parsed, so "11-20 of 57, sorted" is read as
		// "11-20 of 57".
		int nextTerm = value.indexOf(",");
		if(nextTerm > 0) {
			value = value.substring(0, nextTerm).trim();
		}
		parsePageRange(value, attrs);
		// More pages exist while the last index shown is below the total, as with 20 < 57. A range
		// that fails to parse gives 0 < 0, which is false.
		if(attrs[1] < attrs[2]) {
			more = true;
		}
		return more;
	}

	/**
	 * perform processing on address based on command
	 * @param callback SpEventHandler calling intance to process response
	 * @param details String contents of selected item in result
	 * @param type int type of address book operation
	 */
	public static void startAddressAction(SpEventHandler callback, String details, int type) {
		
		int searchType = -3;
		buffer.delete(0, buffer.length());
		switch(type) {
		case 1: {
			buffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_address_book&OP=Add+Business&display=1&BLID=");
			break;
		}
		case 2: {
			buffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_address_book&OP=Add+Residential&RID=");
			break;
		}
		case 3:
		case 4:
			buffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_address_book&OP=remove").append(type == 3 ? "&BLID=" : "&RID=");
			// Remove operations use request code -4 and add operations use -3. Type 3 targets a
			// business id and type 4 a residential id.
			searchType = -4;
			break;
		}
		
		buffer.append(details).append("&DEV=").append(app.userName);
		buffer.append("_").append(app.password);
		SpQueryHelper.startRequest(callback, searchType, buffer.toString());
	}
	
	/**
	 * clip text to fit inside drawing region
	 * @param g Graphics instance in which text drawn
	 * @param str String source text to draw
	 * @param fit int width of text box to fill
	 * @param minFit int extra width reserved beside the text
	 * @return String
	 */
	public static String truncateText(Graphics g, String str, int fit, int minFit) {
		
		int maxLen = str.length();
		int nChar = maxLen;
		int numFar = 0;
		
		while(true) {
			nChar--;
			// The loop looks at the inclusive prefix 0..nChar plus minFit plus one pixel. On the
			// first pass that prefix is the whole string, so a string that already fits comes back
			// unchanged. Once the prefix is empty its width is 0, so this relies on minFit + 1 <=
			// fit.
			if(SpQueryHelper.measureWidth(str, 0, nChar, g.getFont()) + minFit + 1 <= fit) break;
			numFar++;
		}
		if(nChar < maxLen && numFar > 0) {
			return str.substring(0, nChar) + "...";
		}
		else {
			return str;
		}
	}
	
	/**
	 * break string into line-sized lines
	 * @param str String source to wrap
	 * @param fit int max horizontal space for drawing line
	 * @param fontStyle int style of font driving hte drawing logic
	 * @param start int[] start index of each derived predicate
	 * @param end int[] end index of each derived predicate
	 * @return int number of derived predicates
	 */
	public static int wrapText(String str, int fit, int fontStyle, int[] start, int[] end) {
		
		int strLen = str.length();
		int nCount, nLine, charW, totalW;
		nCount = nLine = charW = totalW = 0;
		Font font = (fontStyle == 1 ? AppCommands.plainFont : AppCommands.boldFont);
		for(int i=0; i<strLen; i++) {
			charW = font.stringWidth(str.substring(i, i + 1));
			// A line closes when the next character would pass fit, or at the last character. With
			// fit 10, every character 4 wide and "abcde", the lines are 0..1 and 2..4, and the
			// method returns 2.
			if((totalW + charW) > fit || i >= strLen - 1) {
				start[nLine] = nCount;
				// On an overflow the line ends just before the character that did not fit, and
				// that character starts the next line with totalW reset to its width. At the last
				// character the line runs to strLen - 1. The start and end arrays must hold at
				// least as many entries as the lines produced.
				end[nLine] = (i < strLen - 1 ? i : strLen) - 1;
				nCount = end[nLine] + 1;
				nLine++;
				totalW = charW;
			}
			else {
				totalW += charW;
			}
		}
		return nLine;
	}
	
	/**
	 * return whether the supplied string parses as an integer
	 */
	public static boolean isNumeric(String term) {
		
		boolean yes = false;
		try
		{
			// Text that is null, empty, not a number, or outside the int range (for example
			// "3000000000") returns false.
			Integer.parseInt(term);
			yes = true;
		}
		catch(Exception ex){}
		return yes;
	}
}
