/*
 * Runs a network request on a background thread, fetching a URL over HTTP and turning the reply
 * into images, record-store entries, parsed result caches or a filled Listing. Results go back
 * through the event handler or the shared SuperPages instance. A caller first sets the request
 * fields through one of the start methods, which clear failed and idle; run then picks a path from
 * url, requestCode and requestType. fetchBytes, fetchText, normalizeXml and storeTag share the
 * static connection, stream and the StringBuffer taken from SuperPages, so each output must be
 * copied to a String before the next call reuses that buffer. Failures set failed and the static
 * SpQueryHelper.errorMessage, and then finish tears down the shared state.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The size tables imageSizes, skippedImageSizes and homeIconSizes are not declared in this class
 * and are reached unqualified through AppCommands.
 */
public final class RequestThread extends Thread implements AppCommands {

	/**
	 * Target of the current request. run may rewrite it (page size, map URL, second stage after a
	 * '|') and sets it back to null when a URL request ends. A null url means the startup records
	 * are loaded from the store instead of downloaded.
	 */
	public String url;

	/**
	 * Receives results(code) callbacks, and finish hands it to goodbye while the status screen is
	 * still active.
	 */
	public SpEventHandler eventHandler;

	/**
	 * Created lazily and set to null after each parse so its memory can be reclaimed by the
	 * following gc call.
	 */
	public TagReader parser;

	public DetailCache resultsView;

	/**
	 * Only startRequestWithHandler sets this, and only for type 4. The other start methods leave
	 * it as it was, so it keeps its value until it is replaced, and it takes part in run's branch
	 * test.
	 */
	public DetailCache weatherCache;

	public Listing listing;

	/**
	 * Set to false by every start method and set back to true by run's finally block or by
	 * onConnectionLost.
	 */
	public boolean idle = true;

	public static SuperPages superPages;

	public boolean failed;

	public String lastError;

	/**
	 * Negative codes select special paths in run: -2 registration, -3 and -4 show more, -22
	 * advertisement images, -44, -444 and -47 plain downloads, and -8989 SMS sending.
	 */
	public int requestCode;

	/**
	 * Selects how the reply is handled: 4 weather, 0x10 listing, 23 promotion, 0x1a directory, 21
	 * nothing. The codes in the switch statements pick a PageParser category.
	 */
	public byte requestType;

	/**
	 * Record contents read by loadFromStore. When url is null, the finally block in run passes
	 * them to superPages.results.
	 */
	public Vector resultList;

	public String pageType;

	public String pageInfo;

	/**
	 * Set by storeTag from a message, city_message or st_message tag and passed on to PageParser.
	 */
	public String message;

	/**
	 * Static, so it is shared by all instances. closeConnection closes it and the stream and sets
	 * both to null.
	 */
	public static HttpConnection connection;

	public static InputStream inputStream;

	/**
	 * This is SuperPages.urlBuffer, reused as scratch space. Each writer clears it before use, so
	 * a result must be made into a String before the next writer runs.
	 */
	public static StringBuffer buffer;

	public static AlertScreen statusView;

	public static MapCanvas mapView;

	public Image mapImage;

	public static SmsSender smsForm;

	// Tags read from a listing page, by index
	public static String[] fieldNames = {"name", "rate", "genre", "runtime", "movieid", "key", "cast", "director",
			"producer", "synopsis", "time", "online"};

	/**
	 * The statics are copied from SuperPages.instance, which must already exist when the object is
	 * built.
	 */
	public RequestThread() {
		initFromPages();
	}

	/**
	 * Copies the shared UI objects and the buffer into static fields. onConnectionLost calls it
	 * again when superPages is null.
	 */
	private void initFromPages() {
		superPages = SuperPages.instance;
		buffer = superPages.urlBuffer;
		mapView = superPages.mapClient;
		statusView = superPages.alertScreen;
		smsForm = superPages.smsFields;
	}

	/**
	 * This is the only variant that resets requestCode, requestType and lastError. The other
	 * variants keep lastError and whichever of code or type they do not take.
	 */
	public final void startRequest(SpEventHandler handler, String url, DetailCache output) {
		this.failed = false;
		idle = false;
		requestCode = 0;
		requestType = 0;
		lastError = null;
		this.url = url;
		eventHandler = handler;
		resultsView = output;
	}

	public final void startRequestWithCodes(SpEventHandler handler, String url, DetailCache out, int code, byte type) {
		this.failed = false;
		idle = false;
		this.url = url;
		resultsView = out;
		eventHandler = handler;
		requestCode = code;
		requestType = type;
	}

	public final void startRequestWithCode(SpEventHandler handler, String url, DetailCache output, int code) {
		this.failed = false;
		idle = false;
		this.url = url;
		eventHandler = handler;
		resultsView = output;
		requestCode = code;
	}

	public final void startRequestWithType(SpEventHandler handler, String url, DetailCache output, byte type) {
		this.failed = false;
		idle = false;
		this.url = url;
		eventHandler = handler;
		resultsView = output;
		requestType = type;
	}

	/**
	 * handlerCache is stored only when type is 4; for other types it is ignored. resultsView is
	 * left unchanged.
	 */
	public final void startRequestWithHandler(SpEventHandler handler, String url, DetailCache handlerCache, byte type) {
		this.failed = false;
		idle = false;
		this.url = url;
		eventHandler = handler;
		if (type == 4) {
			weatherCache = handlerCache;
		}
		requestType = type;
	}

	/**
	 * Sets the Listing that parseListing fills when requestType is 0x10. resultsView is not
	 * changed.
	 */
	public final void startListingRequest(SpEventHandler handler, String url, Listing listing, byte type) {
		this.failed = false;
		idle = false;
		this.url = url;
		eventHandler = handler;
		this.listing = listing;
		requestType = type;
	}

	public final void run() {
		// fetchBytes shows this text once the response stream has opened.
		superPages.statusText = "Receiving data...";

		statusView.redrawPending = false;
		superPages.directoryFailed = false;
		// fetchBytes sets childUrl again if the server answers with a 302 redirect.
		superPages.childUrl = null;

		// Replace a page size of 15 or 20 with 10
		if (url != null) {
			int loc = url.indexOf("PS=15");
			if (loc < 0) {
				loc = url.indexOf("PS=20");
			}

			// Example: "a?PS=20&q=1" gives loc 2, and the five characters of "PS=20" are replaced,
			// giving "a?PS=10&q=1". A match at index 0 is not rewritten because the test is loc >
			// 0.
			if (loc > 0) {
				url = url.substring(0, loc) + "PS=10" + url.substring(loc + 5);
			}
		}


		// Variable initialization
		resultList = null;
		message = null;

		pageType = null;

		try {
			if (url == null || (superPages.detailPending && !superPages.detailPending)) {
				// SMS send request
				if (requestCode == -8989) {
					// The return below still runs the finally block. Because url is null there,
					// that block closes the store and calls superPages.results with a null list.
					boolean sent = sendSmsIfComplete();

					statusView.active = false;
					statusView.hideStatus();
					if (sent) {
						superPages.results(-8989);
					} else {
						finish();
					}

					return;
				}
			} else {
				// Every request that has a URL shows the sending status first.
				statusView.showStatus("Sending Request...");
			}

			// Without a URL the startup data is loaded from the record store
			if (url == null) {
				loadFromStore();
			} else

			if (resultsView == null && weatherCache == null && requestType != 0x10 && requestType != 0x1b &&
					requestType != 0x1c || url.indexOf("PngMap") > 0 || url.indexOf("brew_map") > 0) {
				// registration
				if (requestCode == -2) {
					// This branch is taken when no cache is set and the type is not 0x10, 0x1b or
					// 0x1c, or whenever the URL names a map, since && binds before ||. For code -2
					// the registration is sent and url is cleared, so the startup records load and
					// finally treats the run as a store load.
					sendRegistration();

					url = null;
					requestCode = 0;
					loadFromStore();
				}
				else if (requestCode == -44 || requestCode == -444) {
					// Codes -44, -444 and -47 only download. The bytes are dropped and
					// superPages.results receives the code.
					fetchBytes(url);

					superPages.results(requestCode);
					closeConnection();

					// gc is called after each large transfer to free memory before the next step.
					// The return still runs the finally block.
					Runtime.getRuntime().gc();
					return;
				} else
				if (requestCode == -47) {
					fetchBytes(url);
					superPages.results(-47);

					closeConnection();
					Runtime.getRuntime().gc();
					return;
				} else

				// load the advertisement images
				if (requestCode == -22)
				{
					// The reply holds 18 images packed back to back, and imageSizes gives each
					// length, so image idx starts at the sum of the earlier sizes. For example,
					// sizes 100 and 250 put image 0 at offset 0 and image 1 at offset 100. A null
					// download makes createImage throw, and the outer catch handles it.
					byte[] b = fetchBytes(url);

					int idx = 0;
					int ix = 0;
					Image imx = null;

					for (; idx < 18; idx++) {
						imx = Image.createImage(b, ix, imageSizes[idx]);
						superPages.images.addElement(imx);
						ix += imageSizes[idx]; // advance to the next image
					}

					superPages.results(-22);
					closeConnection();
					Runtime.getRuntime().gc();
					return;
				} else

				{
					if (requestCode == -3 || requestCode == -4) {
						// Display 'Show More'
						String response = fetchText(url, true);
						if (response != null) {
							int loc;
							// An errormsg element anywhere marks failure. Its text begins just
							// after the 10-character opening tag and becomes the message shown to
							// the user.
							if ((loc = response.indexOf("<errormsg>")) >= 0) {
								String s = response.substring(loc + 10);
								loc = s.indexOf("</errormsg>");
								SpQueryHelper.errorMessage = s.substring(0, loc);
								failed = true;
							}
						} else {
							failed = true;
						}

						Runtime.getRuntime().gc();

						if (failed) {
							finish();
							return;
						}
						// On success the handler receives code 937.
						eventHandler.results(937);
					} else // map display
					{
						// For URLs containing brew_map, fetchBytes sends a header to the status
						// view and returns null. The second half of the || lets the map path go on
						// when no error was recorded.
						boolean fixView = url.indexOf("PROC=brew_map") > 0;
						mapImage = null;

						try {
							byte[] b;
							if ((b = fetchBytes(url)) != null || fixView && SpQueryHelper.errorMessage == null) {
								if (fixView) {
									// buildMapUrl expects an "x,y" pair. When the label has no
									// comma, one is inserted after the ninth character, so
									// "123456789987654321" becomes "123456789,987654321".
									superPages.extraText = statusView.pendingLabel;
									if (superPages.extraText != null && superPages.extraText.indexOf(",") < 0) {
										superPages.extraText = superPages.extraText.substring(0, 9) + "," +
												superPages.extraText.substring(9);
									}

									// url is rewritten into the image request, which the second
									// fetchBytes call downloads.
									buildMapUrl();

									Runtime.getRuntime().gc();
									b = fetchBytes(url);
								}

								mapImage = Image.createImage(b, 0, b.length);
							}
						} catch (OutOfMemoryError e) {
							// Decoding an image can run out of memory. The connection is closed
							// and the request ends with a message to the user.
							SpQueryHelper.errorMessage = "Insufficient memory to perform search. Please end session and start a new one.";
							SpQueryHelper.setMemoryError(e);

							closeConnection();

							failed = true;
							finish();
							return;
						}

						if (mapImage != null) {
							// The map is shown only while the status screen is active. Otherwise
							// the image is dropped and failed stays false.
							if (statusView.active) {
								statusView.redrawPending = true;
								statusView.showStatus("Displaying Map...");
								mapView.setMapImage(mapImage);

								eventHandler.results(1);
							}
						} else {
							failed = true;
						}
					}
				}
			} else if (requestType != 21) {
				// This branch is taken only when a cache or a listed type was given. Type 21 skips
				// it completely.
				String serverRequest = null;

				// promotion data
				if (requestType == 23) {

					// Promotion bytes are stored with the status view's pending label as their
					// caption. The handler gets code 2 whether or not the download worked, and
					// failed tells which.
					byte b[] = fetchBytes(url);

					if (b != null) {
						Runtime.getRuntime().gc();

						statusView.redrawPending = true;

						String caption = statusView.pendingLabel;
						superPages.storePromotion(b, caption);
						failed = false;
					} else {
						failed = true;
					}

					eventHandler.results(2);
					statusView.resultsReady = false;

				} else {
					// A '|' splits a two-stage request. The part before it is fetched and checked
					// for an error, and the part after it becomes the URL that is parsed. For
					// example, "A|B" fetches A and then parses B.
					int loc = url.indexOf("|");

					if (loc > 0) {
						serverRequest = url.substring(loc + 1);

						String s = fetchText(url.substring(0, loc), true);

						if (s == null) {
							failed = true;
						} else if ((loc = s.indexOf("<errormsg>")) >= 0) {
							s = s.substring(loc + 10);
							loc = s.indexOf("</errormsg>");
							SpQueryHelper.errorMessage = s.substring(0, loc);
							failed = true;
						}

						if (failed) {
							finish();
							return;
						}

						url = serverRequest; // => next stage
					}

					Reader reader = openReader(url, requestType);
					Runtime.getRuntime().gc();

					// A null reader ends the request only for type 0x1a or when a message was
					// recorded. Type 0x10 always gets null here, because openReader puts its text
					// in searchLine instead. Type 0x1a reports a failed directory load with
					// results(null).
					if (reader == null && (requestType == 0x1a || SpQueryHelper.errorMessage != null)) {
						if (requestType == 0x1a) {
							resultList = null;
						}

						finish();

						if (requestType == 0x1a) {
							superPages.directoryFailed = true;
							superPages.results(null);
						}
						return;
					}

					// Listing replies do not go through the XML parser. parseListing takes the
					// fields straight from the text, and searchLine is cleared afterward.
					if (requestType == 0x10) {
						if (superPages.searchLine != null) {
							statusView.showStatus("Parsing Data...");
							parseListing(superPages.searchLine, listing);

							superPages.searchLine = null;

							if (statusView.active) {
								statusView.redrawPending = true;
								statusView.showStatus("Displaying Data...");
								eventHandler.results(1);
							}
						}
					} else {
						if (reader != null) {

							if (requestType != 0x10) {
								if (parser == null) {
									parser = new TagReader();
								}
							}
							parser.setInput(reader);
							boolean succeeded;
							statusView.showStatus("Parsing Data...");

							switch (requestType)
							{
								case 0:
								case 1:
								case 2:
								case 8:
								case 10:
								case 11:
								case 25:
								case 27:
								case 28:
									// Categories: 2 gives 3, 8 gives 6, 11 gives 7, 10 gives 8 and
									// 25 gives 9. After those, a set pageType decides (revwp gives
									// 5, anything else 4). Only then do 27 give 11 and 28 give 10,
									// and all other types use 1.
									int cat = 1;

									if (requestType == 2) {
										cat = 3;
									} else if (requestType == 8) {
										cat = 6;
									} else if (requestType == 11) {
										cat = 7;
									} else if (requestType == 10) {
										cat = 8;
									} else if (requestType == 25) {
										cat = 9;
									} else if (pageType != null) {
										cat = pageType.equals("revwp") ? 5 : 4;
									} else if (requestType == 27) {
										cat = 11;
									} else if (requestType == 28) {
										cat = 10;
									}

									succeeded = PageParser.parseSearchPage(parser, resultsView, cat, message);
									break;

								// weather page
								case 4:
									succeeded = PageParser.parseWeatherPage(parser, weatherCache);
									break;

								case 12:
								case 13:
								case 14:
								case 15:
								case 17:
								case 18:
								case 19:
									// List categories: 12 gives 1, 13 gives 2, 14 gives 3, 15
									// gives 4, 17 gives 5, 18 gives 6 and 19 gives 7. message and
									// pageInfo were taken from the page by storeTag in openReader.
									cat = 0;

									if (requestType == 12) {
										cat = 1;
									} else if (requestType == 13) {
										cat = 2;
									} else if (requestType == 14) {
										cat = 3;
									} else if (requestType == 15) {
										cat = 4;
									} else if (requestType == 17) {
										cat = 5;
									} else if (requestType == 18) {
										cat = 6;
									} else if (requestType == 19) {
										cat = 7;
									}

									succeeded = PageParser.parseListPage(parser, resultsView, cat, message, pageInfo);
									break;

								case 26:
									succeeded = PageParser.parseSearchPage(parser, resultsView, 2, message);
									break;

								// Types with no parser here, such as 3, count as success.
								default:
									succeeded = true;
									break;
							}
							// Dropping the parser before gc lets its buffers be reclaimed. A new
							// parser is created on the next request.
							parser = null;
							Runtime.getRuntime().gc();
							if (succeeded) {
								if (statusView.active) {
									statusView.redrawPending = true;
									statusView.showStatus("Displaying Data...");

									// Types 27 and 28 report the caller's request code instead of
									// 1.
									if (requestType == 27 || requestType == 28) {
										eventHandler.results(requestCode);
									} else {
										eventHandler.results(1);
									}
								} else {
									// If the user has left the status screen, the freshly parsed
									// data is cleared from its cache. Type 16 is left alone.
									switch (requestType) {
										case 4:
											weatherCache.clear();
											break;
										case 16:
											break;
										default:
											resultsView.clear();
											break;
									}
								}
							} else {
								failed = true;
							}
						}
					}

					parser = null;
				}
			}

			// A failure with code -2 always gets the registration message. Otherwise a default
			// message is set only when none was recorded and the screen is still active.
			if (failed) {
				if (requestCode == -2) {
					SpQueryHelper.errorMessage = "Please register before using PageFinder.";
				} else if (statusView.active && (SpQueryHelper.errorMessage == null || SpQueryHelper.errorMessage.length() == 0)) {
					SpQueryHelper.errorMessage = "An error occurred in getting data. Press BACK to continue.";
				}

				finish();
			}

		} catch (Exception ex) {
			// Any exception ends the request. An empty message is replaced by a generic one, and
			// the literal text "null" is replaced by a no-listings message.
			SpQueryHelper.setError(ex);
			if (SpQueryHelper.errorMessage == null || SpQueryHelper.errorMessage.length() == 0) {
				SpQueryHelper.errorMessage = "An error occurred ??? Press BACK to continue.";
			} else if (SpQueryHelper.errorMessage.equals("null")) {
				SpQueryHelper.errorMessage = "No listings found. Press BACK to continue.";
			}

			resultList = null;
			parser = null;

			finish();
		} finally {
			// This runs after every return above. With url null (store load, registration or SMS),
			// the store is closed and the record list goes to superPages.results, or null on
			// failure; the return here ends run. With a URL, code -2 sends the registration and
			// url is cleared, so the next request must set it again.
			if (url == null) {
				SpQueryHelper.closeStore();
				statusView.active = false;
				statusView.active = false;
				statusView.hideStatus();
				idle = true;

				mapImage = null;
				superPages.results(failed ? null : resultList);
				return;
			} else {
				if (requestCode == -2) {
					sendRegistration();
				}
				statusView.active = false;
				statusView.hideStatus();
				idle = true;
				mapImage = null;
				url = null;
			}
		}
	}

	/**
	 * Clears the weather cache for type 4 and calls scorch_earth on the shared instance. If the
	 * status screen is still active, it hands control back through goodbye with the current
	 * handler.
	 */
	private void finish() // releasing memory
	{
		switch (requestType) {
			case 4:
				if (weatherCache != null) {
					weatherCache.clear();
				}
				break;

			default:
				break;
		}

		superPages.scorch_earth();

		if (statusView.active) {
			superPages.goodbye(eventHandler);
		}

		Runtime.getRuntime().gc();
	}

	/**
	 * Closes the stream and then the connection, setting each to null. Errors while closing are
	 * ignored so cleanup cannot throw, and calling it again after both are null does nothing.
	 */
	private static void closeConnection() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}

			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Handles a dropped link. It closes the transfer, sets a default message only if none exists,
	 * marks the thread idle, and reloads the shared statics if superPages is null. It then sets
	 * pendingCount to 1 and runs finish.
	 */
	public final void onConnectionLost() {
		closeConnection();

		if (SpQueryHelper.errorMessage == null || SpQueryHelper.errorMessage.length() <= 0) {
			SpQueryHelper.errorMessage = "Network connection has been lost.";
		}

		idle = true;

		if (superPages == null) {
			initFromPages();
		}

		superPages.pendingCount = 1;

		finish();
		return;
	}

	/**
	 * Downloads a URL after turning spaces into '+'. It returns null on a redirect, a status other
	 * than 200, a pause before reading, an inactive screen, a zero length, a body over 84000 bytes
	 * on a non-omnibus URL, or an exception. A pause or leaving the screen during a sized read
	 * returns the partly filled array.
	 */
	private static byte[] fetchBytes(String url) {
		byte b[] = null;
		if (url == null)
			return null;

		superPages.busy = false;
		connection = null;
		inputStream = null;
		int i;

		String serverRequest = url.replace(' ', '+');

		try {
			statusView.resultsReady = false;

			if (!superPages.detailPending || superPages.detailPending) {
				statusView.setProgressVisible(true);
				statusView.showStatus("Connecting Server...");
				statusView.backLabel = "Back";
			}

			superPages.pendingCount = 0;

			if (superPages.pauseState == 1) {
				closeConnection();
				return null;
			}

			// Query the communications network with a prepared request
			if (serverRequest != null) {
				superPages.setTask(1);
			}
			// Opened read-only, and the third argument asks for timeout exceptions.
			connection = (HttpConnection) Connector.open(serverRequest, Connector.READ, true);
			superPages.busy = true;

			// open communication
			if (connection != null && statusView.active) {
				i = connection.getResponseCode();

				// analyze server response
				if (serverRequest != null) {
					superPages.setRC(i);
				}

				// A 302 is not followed. Its Location header is kept in childUrl for the caller.
				if (i == HttpConnection.HTTP_MOVED_TEMP) {
					superPages.childUrl = connection.getHeaderField("Location");

					closeConnection();
					return null;
				} else

				if (i != HttpConnection.HTTP_OK) {
					SpQueryHelper.errorMessage = "Data call is invalid. Press Back to continue.";

					closeConnection();
					return null;
				}
				else
				{
					// stop when the application is paused
					if (superPages.pauseState == 1) {
						closeConnection();
						return null;
					}

					superPages.pendingCount = 0;

					if (i == HttpConnection.HTTP_OK) {
						// the map request only reports its header
						if (serverRequest.indexOf("PROC=brew_map") > 0) {
							String headerField = null;
							// Scans header fields 0 to 11 for the first value that starts with '-'
							// and sends it to the status view. No body is read, so b is still null
							// when returned.
							for (int ii = 0; ii < 12; ii++) {
								headerField = connection.getHeaderField(ii);
								if (headerField.startsWith("-")) {
									statusView.setHeader(headerField);
									break;
								}
							}

							closeConnection();
							return b;
						}

						inputStream = connection.openInputStream();

						if (inputStream != null && statusView.active) {
							if (!superPages.detailPending || superPages.detailPending) {
								// The header field at index 3 is shown as the status header.
								statusView.setHeader(connection.getHeaderField(3));
								statusView.showStatus(superPages.statusText);
							}

							int len = (int) connection.getLength();

							if (len > 0) {
								// The read loops because read may return fewer bytes than asked
								// for. A -1 before len bytes arrive means the transfer was cut
								// short, and the result becomes null.
								if (len > 84000 && serverRequest.indexOf("omnibus") < 0) {
									SpQueryHelper.errorMessage = "Map requires too much memory. Press BACK to continue.";

									closeConnection();
									return null;
								}

								b = new byte[len];

								int totalBytesRead = 0;
								while (totalBytesRead < len) {
									if (statusView.active) {
										if (superPages.pauseState == 1) {
											closeConnection();
											return b;
										}
										i = inputStream.read(b, totalBytesRead, len - totalBytesRead);
										if (i != -1) {
											totalBytesRead += i;
										} else {
											b = null;
											break;
										}
									} else {
										closeConnection();
										return b;
									}
								}
							}
							// no length given: read until the end of the stream
							else if (len < 0) {
								buffer.delete(0, buffer.length());

								// Each byte (0 to 255) is stored as a char and later cast back to
								// byte, so the bytes come through unchanged.
								for (; (i = inputStream.read()) != -1; ) {
									if (statusView.active) {
										buffer.append((char) i);
									} else {
										closeConnection();
										return null;
									}
								}

								if (buffer.length() <= 0) {
									SpQueryHelper.errorMessage = "Reading data failed. Press BACK to continue.";

									closeConnection();
									return null;
								}

								len = buffer.length();
								b = new byte[len];
								for (i = 0; i < len; i++) {
									b[i] = (byte) buffer.charAt(i);
								}
							} else {
								b = null;
							}
						} else {
							closeConnection();
							return null;
						}
					} else {
						SpQueryHelper.errorMessage = "Error: return code is " + i;

						closeConnection();
						return null;
					}
				}
			} else {
				closeConnection();
				return null;
			}
		} catch (OutOfMemoryError e) {
			SpQueryHelper.errorMessage = "Insufficient memory to perform search. Please end session and start a new one.";
			SpQueryHelper.setMemoryError(e);
			closeConnection();
		} catch (Exception e) {
			SpQueryHelper.errorMessage = "An error occurred in comm. with the server";
			SpQueryHelper.setError(e);
			closeConnection();
			b = null;
		} catch (Throwable t) {
			// other errors return the data read so far
		} finally {
			// closeConnection runs again here, so every exit releases the connection. After an
			// OutOfMemoryError, b keeps whatever it held before the throw.
			closeConnection();
		}

		return b;
	}

	/**
	 * Fetches the text with '&' escaped; for type 0x10 it stores the text in searchLine and
	 * returns null. Otherwise it normalizes the text, rebuilds any brewPage wrapper, checks for
	 * server errors, and removes and stores the message tags for the type. It returns a Reader
	 * over the final text, or null with failed set.
	 */
	private Reader openReader(String url, int responseType) throws Exception {
		String serverRequest;

		{
			serverRequest = fetchText(url, true);
		}

		// true for list pages that carry message and pi tags
		boolean isPage = false;

		if (serverRequest == null)
			return null;

		if (responseType == 0x10) {
			superPages.searchLine = serverRequest;
			return null;
		}

		if (responseType == 0x1c) {
			Runtime.getRuntime().gc();
		}

		// normalizeXml writes its output into the shared buffer, which is read back on the next
		// line.
		normalizeXml(serverRequest);

		serverRequest = buffer.toString();

		if (responseType == 0x1c) {
			Runtime.getRuntime().gc();
		}
		// rebuild the brewPage wrapper around its content
		int loc = serverRequest.indexOf("<brewPage>");
		if (loc >= 0) {
			// Keeps the text from the first '<' after the opening tag up to one character before
			// the closing tag, then rewraps it. For example, "<brewPage><a>x</a></brewPage>" is
			// cut to "<a>x</a", so a '>' is added back before the closing tag.
			url = serverRequest.substring(serverRequest.indexOf("<", loc + 10), serverRequest.indexOf("</brewPage>") - 1);
			serverRequest = (!url.endsWith(">")) ? "<brewPage>"+ url + "></brewPage>" :
				"<brewPage>"+ url + "</brewPage>";
		}

		switch (responseType) {
			case 0:
			case 1:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
				// For these types the raw text is kept in messageBuffer. It is replaced once tag
				// stripping below has finished.
				superPages.messageBuffer = null;
				superPages.messageBuffer = new StringBuffer(
						serverRequest);
				break;
		}

		// check if error response is coming from the server
		switch (responseType) {
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
				// Fall-through: the list types set isPage and then share the error checks with the
				// search types. Types not listed skip both the checks and the stripping.
				isPage = true;
			case 0:
			case 1:
			case 2:
			case 3:
			case 8:
			case 10:
			case 11:
			case 26:
			case 27:
			case 28:

			// An empty page, an errorPage element or an errormsg element fails the request.
			// storeTag copies any errormsg text into errorMessage, and a default message is used
			// when none was found.
			if (serverRequest == null || serverRequest.length() <= 0 || serverRequest.indexOf("<errorPage>") >= 0 ||
					serverRequest.indexOf("<errormsg>") >= 0) {
				if (responseType == 26 && SearchHistory.getEntry(3) == null) {
					superPages.resetContext();
				}

				storeTag(serverRequest, "errormsg", 0);

				if (SpQueryHelper.errorMessage == null || SpQueryHelper.errorMessage.length() <= 0) {
					SpQueryHelper.errorMessage = "Sorry. No data is available.";
				}

				failed = true;

				return null;
			}

			// Type 26 needs at least one listing element to be shown.
			if (responseType == 26 && serverRequest.indexOf("<listing>") < 0) {
				SpQueryHelper.errorMessage = "My Directory is empty.";

				failed = true;

				return null;
			}

			if (responseType == 0x0B) {
				serverRequest = storeTag(serverRequest, "city_message", 1);
			}

			if (responseType == 0x0A) {
				serverRequest = storeTag(serverRequest, "st_message", 1);
			}

			if (isPage) {
				serverRequest = storeTag(serverRequest, "message", 1);
				serverRequest = storeTag(serverRequest, "pi", 2);
			}

			// ppc_extent is always removed. Its number becomes loginPhase, or 2 when it does not
			// parse.
			serverRequest = storeTag(serverRequest, "ppc_extent", 994);
			if (!serverRequest.endsWith(">")) {
				serverRequest += ">";
			}
			break;
		}


		if (serverRequest != null && serverRequest.length() > 0) {
			switch (responseType) {
				case 0:
				case 1:
				case 12:
				case 13:
				case 14:
				case 15:
				case 17:
					superPages.messageBuffer = null;
					superPages.messageBuffer = new StringBuffer(
							serverRequest);
					break;
			}
			// getBytes and InputStreamReader both use the default encoding, so the round trip
			// keeps any character that encoding can represent.
			ByteArrayInputStream bais = new ByteArrayInputStream(serverRequest.getBytes());
			return new InputStreamReader(bais);
		}

		return null;
	}

	// Stores the content of the given tag by segment type and removes the tag from the text
	private String storeTag(String serverRequest, String tagName, int segmentType) {
		String note = null;
		int tlen = tagName.length();

		// find separate node
		int left = serverRequest.indexOf("<" + tagName + ">");
		// Only the first occurrence of the tag is handled. The opening tag is tlen+2 characters
		// long and the closing tag tlen+3. For example, tag "pi" in "a<pi>7</pi>b" gives left 1
		// and right 6, so the content is "7" and the returned text is "ab".
		if (left >= 0) {
			int right = serverRequest.indexOf("</" + tagName + ">");

			// Codes: 0 sets errorMessage, 1 message, 2 pageInfo, 7 pageType and 994 loginPhase.
			// Code 3 parses the value as an integer and throws if it is not a number. The other
			// codes read the value and drop it.
			if (segmentType == 0) {
				SpQueryHelper.errorMessage = serverRequest.substring(left + 2 + tlen, right);
			} else {
				if (segmentType == 1) {
					message = serverRequest.substring(left + tlen + 2, right);
				} else {
					if (segmentType == 2) {
						pageInfo = serverRequest.substring(left + 2 + tlen, right);
					} else {
						if (segmentType == 3) {
							if (left + 2 + tlen <= right) {
								note = serverRequest.substring(left + 2 + tlen, right);
								Integer.parseInt(note);
								note = null;
							}
						} else {
							if (segmentType == 7) {
								pageType = serverRequest.substring(left + 2 + tlen, right);
							} else {
								if (segmentType == 990) {
									note = serverRequest.substring(left + 2 + tlen, right);
									note = null;
								} else {
									if (segmentType == 991) {
										note = serverRequest.substring(left + 2 + tlen, right);
										note = null;
									} else {
										if (segmentType == 992) {
											note = serverRequest.substring(left + 2 + tlen, right);
											note = null;
										} else {
											if (segmentType == 993) {
												note = serverRequest.substring(left + 2 + tlen, right);
												note = null;
											} else {
												if (segmentType == 994) {
													try {
														String s = serverRequest.substring(left + 2 + tlen, right);
														superPages.loginPhase = Integer.parseInt(s);
													} catch (Exception e) {
														superPages.loginPhase = 2;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// The result is built in the shared buffer and copied out as a new String before
			// returning.
			buffer.delete(0, buffer.length());

			if (left > 0) {
				buffer.append(serverRequest.substring(0, left));
			}

			buffer.append(serverRequest.substring(right + tlen + 3));
			serverRequest = buffer.toString();
		}
		return serverRequest;
	}

	/**
	 * Wraps fetchBytes and returns null when there is no data or on any exception. After an
	 * "OP=Add+" request with no errormsg it also returns null and sets a confirmation message
	 * instead. With postProcess, each '&' becomes "&amp;" and bytes are widened to chars one by
	 * one, with no charset decoding; without it, the default encoding is used.
	 */
	private static String fetchText(String url, boolean postProcess) throws Exception {
		try {
			// get byte data from server
			byte b[] = fetchBytes(url);

			if (b != null && b.length > 0) {
				// check adding to directory
				if (url.indexOf("OP=Add+") > 0 && new String(b).indexOf("<errormsg>") < 0) {
					SpQueryHelper.errorMessage = "Listing added to My Directory.";
					return null;
				}

				if (!postProcess) {
					return new String(b);
				}

				int len = b.length;

				buffer.delete(0, buffer.length());

				for (int i = 0; i < len; i++) {
					// If the status screen is left during the conversion, the text is abandoned.
					if (statusView.active) {
						if (b[i] == '&') {
							buffer.append("&amp;");
						} else {
							buffer.append((char) b[i]);
						}
					} else {
						return null;
					}
				}

				Runtime.getRuntime().gc();
				return buffer.toString();
			} else {
				return null;
			}
		} catch (OutOfMemoryError e) {
			SpQueryHelper.errorMessage =
					"Insufficient memory to perform search. Please end session and start a new one.";
			superPages.pendingDraw = true;
			SpQueryHelper.setMemoryError(e);
			closeConnection();
		} catch (Exception e) {
		}

		return null;
	}

	// Sends the SMS when both fields are filled in
	private boolean sendSmsIfComplete() throws Exception {
		String phoneNumber = smsForm.phoneNumber;
		String name = smsForm.name;

		if (name != null && phoneNumber != null) {
			smsForm.sendSms();
			return true;
		} else {
			SpQueryHelper.errorMessage = "Both phone number and text message are required.";

			failed = true;
			return false;
		}
	}

	/**
	 * When the store has no records, four downloads fill it. Then the records with ids 1 through
	 * the record count are read in order into resultList. If there are no records, or a download
	 * failed, resultList stays null.
	 */
	private void loadFromStore() {
		String address = null;
		String response = null;
		int i = 0;
		int j = 0;
		int len = 0;

		resultList = null;

		try {
			SpQueryHelper.openStore("sp11.data", true);
			// download the startup data when the store is empty
			if (SpQueryHelper.store != null && SpQueryHelper.store.getNumRecords() == 0) {
				// Step 0 downloads but stores nothing. Step 1 stores the whole reply as one
				// record. Step 2 is text split into one record per line. Step 3 is a packed file
				// from which 9 icons are copied. A failed step stops the loop.
				for (i = 0; i <= 3; i++) {
					switch (i) {
						case 0: {
							address = "http://wap.pagefinder.example/giemap/j2me/splash.png";
							break;
						}
						case 1: {
							address = "http://wap.pagefinder.example/giemap/j2me/busy.png";
							break;
						}
						case 2: {
							address = "http://wap.pagefinder.example/giemap/j2me/sp11.data";
							break;
						}
						case 3: {
							address = "http://wap.pagefinder.example/giemap/j2me/omnibus_nokia.dat";
							break;
						}
					}

					// The step is shown counting from 1, so i of 2 shows "Step 3. downloading
					// data...".
					superPages.statusText = "Step " + (i + 1) + ". downloading data...";

					if (i >= 2 && i != 3) {
						response = fetchText(address, false);

						if (response == null) {
							failed = true;
							break;
						}

						statusView.showStatus("Parsing Data...");
						int index = 0;
						// one record per line
						while ((len = response.indexOf('\n', index)) != -1) {
							{
								byte r[] = response.substring(index, len).getBytes();
								SpQueryHelper.store.addRecord(r, 0, (r != null) ? r.length : 0);
								r = null;
							}

							index = len + 1;
						}
						if (index < response.length()) {
							byte r[] = response.substring(index).getBytes();
							SpQueryHelper.store.addRecord(r, 0, r.length);
						}
						response = null;
					} else {
						byte b[] = fetchBytes(address);

						if (b == null) {
							failed = true;
							break;
						}

						if (i == 1) {
							SpQueryHelper.store.addRecord(b, 0, b.length);
						} else if (i != 0) {
							// The icons begin after the 18 imageSizes entries and the 18
							// skippedImageSizes entries. Each of the 9 homeIconSizes lengths is
							// then copied as its own record from the running offset.
							len = 0;

							for (j = 0; j < 18; j++) {
								len += imageSizes[j];
							}

							for (j = 0; j < 18; j++) {
								len += skippedImageSizes[j];
							}

							for (j = 0; j < 9; j++) {
								SpQueryHelper.store.addRecord(b, len, homeIconSizes[j]);
								len += homeIconSizes[j];
							}
						}
					}
				}
			}

			i = 0;

			if (!failed) {
				if (SpQueryHelper.store != null) {
					i = SpQueryHelper.store.getNumRecords();
				}
			}

			if (i > 0) {
				resultList = new Vector();
			}

			for (j = 1; j <= i; j++) {
				resultList.addElement(SpQueryHelper.store.getRecord(j));
			}

			SpQueryHelper.closeStore();
		} catch (RecordStoreException rse) {
			failed = true;
		} catch (Exception ex) {
			SpQueryHelper.closeStore();
		}
	}

	/**
	 * Parses a response already held in memory into outputCache, without using the network. It
	 * returns at once if the cache or response is null or empty, and clears the cache first. Only
	 * types 12, 13, 14, 18 and 19 have message and pi removed, and categories follow run except
	 * that 3 uses 1 and 26 uses 2. Parse errors are swallowed, leaving whatever had been written.
	 */
	public final void parseAndDisplay(String response, DetailCache outputCache, byte requestType) {
		if (outputCache == null)
			return;

		if (response == null)
			return;

		if (response.length() <= 0)
			return;

		message = null;

		outputCache.clear();
		Runtime.getRuntime().gc();

		switch (requestType) {
			case 12:
			case 13:
			case 14:
			case 18:
			case 19:
			{
				if (response != null && response.length() > 0) {
					try {
						response = storeTag(response, "message", 1);
						response = storeTag(response, "pi", 2);
						Runtime.getRuntime().gc();
					}
					catch (Exception e) {
					}
				}
				break;
			}
		}

		if (response != null && response.length() > 0) {
			ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes());
			InputStreamReader input = new InputStreamReader(bais);

			try {
				if (parser == null) {
					parser = new TagReader();
				}

				int cat = 0;

				parser.setInput(input);

				switch (requestType) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 8:
					case 26:
						if (requestType == 0 || requestType == 1 || requestType == 3) {
							cat = 1;
						} else if (requestType == 2) {
							cat = 3;
						} else if (requestType == 26) {
							cat = 2;
						} else if (requestType == 8) {
							cat = 6;
						}

						PageParser.parseSearchPage(parser, outputCache, cat, message);
						break;

					case 12:
					case 13:
					case 14:
					case 15:
					case 17:
					case 18:
					case 19:
						cat = 0;

						if (requestType == 12) {
							cat = 1;
						} else if (requestType == 13) {
							cat = 2;
						} else if (requestType == 17) {
							cat = 5;
						} else if (requestType == 18) {
							cat = 6;
						} else if (requestType == 19) {
							cat = 7;
						} else if (requestType == 14) {
							cat = 3;
						} else if (requestType == 15) {
							cat = 4;
						}

						PageParser.parseListPage(parser, outputCache, cat, message, pageInfo);
						break;
				}

				parser = null;
			} catch (XmlPullParserException pe) {
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns the text of the first tagName element with &amp; unescaped, or null when the opening
	 * tag does not occur past the first character. For example, "x<rate>PG</rate>" gives "PG".
	 */
	private static String extractTagValue(String response, String tagName) {
		int start = response.indexOf('<' + tagName + '>');
		int end;
		if (start > 0) {
			end = response.indexOf("</" + tagName + '>', start);
			response = response.substring(start + 2 + tagName.length(), end);
			response = SpQueryHelper.unescapeAmp(response);
			if (end > start) {
				return response;
			}
		}
		return null;
	}

	/**
	 * Normalizes the text, then looks up each fieldNames entry by index and copies the value into
	 * the Listing for indexes 0 to 3, 6, 9 and 10. A missing or blank value becomes a single
	 * space. The method always returns true.
	 */
	private boolean parseListing(String response, Listing listing) {
		normalizeXml(response);
		response = buffer.toString();

		boolean success = true;
		for (int idx = 0; idx < fieldNames.length; idx++) {
			String value = extractTagValue(response, fieldNames[idx]);
			if (value == null || value.trim().length() == 0) {
				value = " ";
			}

			if (value != null) {
				// assigning according to index
				switch (idx) {
					case 0:
						listing.title = value;
						break;
					case 1:
						listing.rating = value;
						break;
					case 2:
						listing.genre = value;
						break;
					case 3:
						listing.runningTime = value;
						break;
					case 6:
						listing.cast = value;
						break;
					case 9:
						listing.synopsis = value;
						break;
					case 10:
						listing.showTimes = value;
						break;
				}
			}
		}

		return success;
	}

	/**
	 * Passes two fixed digit strings to superPages.results; nothing is downloaded.
	 */
	private static void sendRegistration() {
		superPages.results("1111111111", "5555550100");
	}

	/**
	 * After every replacement the search starts again from the beginning of the string. For
	 * example, "?a=$x&b=$x" with "5" becomes "?a=5&b=5".
	 */
	private static String replaceToken(String source, String token, String replacement) {
		int tokenLen = token.length();
		int idx = source.indexOf(token);

		while (idx > 0) {
			source = source.substring(0, idx) + replacement +
					source.substring(idx + tokenLen);
			idx = source.indexOf(token);
		}

		return source;
	}

	// Builds the map image URL from the stored position and the size in the current URL
	private void buildMapUrl() {
		String mapTemplate = "http://wap.pagefinder.example/cgi/PngMapToPng.cgi?profile=MotorolaT721&x=$x&y=$y&width=$w&height=$h&scale=0.500000&points=$x,$y,1,,";

		// extraText is split at its first comma into the x and y values, which fill every $x and
		// $y slot in the template.
		int idx = superPages.extraText.indexOf(",");
		String xStr = superPages.extraText.substring(0, idx);
		String yStr = superPages.extraText.substring(idx + 1);
		mapTemplate = replaceToken(mapTemplate, "$x", xStr);
		mapTemplate = replaceToken(mapTemplate, "$y", yStr);
		// The width and height are cut from the current url between "width=" or "height=" and the
		// next '&'. For example, "width=176&height=208&" gives 176 and 208.
		idx = url.indexOf("width=");
		int idx2 = url.indexOf("&", idx + 5);
		xStr = url.substring(idx + 6, idx2);
		idx = url.indexOf("height=");
		idx2 = url.indexOf("&", idx + 6);
		String hStr = url.substring(idx + 7, idx2);
		mapTemplate = replaceToken(mapTemplate, "$w", xStr);
		mapTemplate = replaceToken(mapTemplate, "$h", hStr);
		url = mapTemplate;
	}

	// Replaces escaped quotes and expands self-closing tags into the buffer
	private static void normalizeXml(String source) {
		int pos = 0;
		int next;
		int quotePos;
		buffer.delete(0, buffer.length());
		// The first pass turns each 10-character "&amp;quot;" into a double quote. fetchText has
		// already escaped '&', so an original "&quot;" arrives in this form.
		while ((quotePos = source.indexOf("&amp;quot;", pos)) > 0) {
			buffer.append(source.substring(pos, quotePos)).append("\"");
			pos = quotePos + 10;
		}
		if (pos < source.length()) {
			buffer.append(source.substring(pos));
		}
		pos = 0;
		source = buffer.toString();
		buffer.delete(0, buffer.length());
		// The second pass searches back from each "/>" to the nearest '<' at or after pos and
		// writes the tag as an open and close pair with a space between. For example, "<a/>"
		// becomes "<a> </a>". The pass stops if no '<' is found.
		while ((next = source.indexOf("/>", pos)) > 0) {
			int searchPos = next - 1;
			boolean found = false;
			while (searchPos >= pos) {
				if (source.charAt(searchPos) == '<') {
					if (searchPos > pos) {
						buffer.append(source.substring(pos, searchPos));
					}
					String tagName = source.substring(searchPos + 1, next).trim();
					buffer.append("<").append(tagName).append("> </").append(tagName).append(">");
					found = true;
					break;
				}
				searchPos--;
			}
			if (!found) break;
			pos = next + 2;
		}
		buffer.append(source.substring(pos));
	}
}
