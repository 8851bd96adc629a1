/*
 * Shows a server-rendered map image on a canvas and lets the user scroll, zoom and leave.
 * loadMapAt or startQueryLoad sets centre, marked point and scale, and hands a URL to
 * SpQueryHelper.startSearch with id 6. The SpEventHandler callbacks results and back then finish
 * the request, and results computes the scroll offsets and shows the canvas. navigateByKey moves
 * within the loaded image and requests a new one once the view passes a threshold or the row or
 * column counter reaches 7. The loading flag makes requestMap ignore calls while a request is
 * outstanding.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends Canvas implements CommandListener, SpEventHandler, AppCommands {

	public int canvasWidth;
	public int canvasHeight;
	public int barWidth;
	public int barHeight;
	public int zoomOriginX;
	public int zoomOriginY;
	public int zoomWindowWidth;
	public int zoomWindowHeight;
	/**
	 * Position on the zoom bar, kept within 0 to 15 by keyPressed.
	 */
	public int zoomIndex;
	public int padding;
	public int verticalSteps;
	public int horizontalSteps;
	public int panX;
	public int panY;
	public int panRow;
	public int panColumn;
	/**
	 * Map scale in millionths, as formatted by formatScale, so 500000 goes into the URL as
	 * 0.500000.
	 */
	public long scale;
	public long[] pointCoords;
	/**
	 * Map centre sent as x and y. startQueryLoad sets both to -1, and results replaces them from
	 * owner.extraText.
	 */
	public long[] mapOrigin = new long[2];
	public boolean zoomMode;
	public boolean browseMode = true;
	public Image mapImage;
	public Timer timer;
	public int panStep = 20;
	public int resolutionFactor = 1;
	public int gridDivisor = 16;
	public int requestMode;
	public SuperPages owner;
	public SpEventHandler parentHandler;
	public int callerId;
	public SpTimerTask watchTask;
	public StringBuffer urlBuilder;
	public boolean commandsAdded;
	public boolean loading;

	public MapCanvas() {
		this.zoomWindowWidth = 96;
		this.zoomWindowHeight = 40;
		this.barWidth = 6;
		this.zoomIndex = 5;
		this.padding = 8;
		this.addCommand(backCommand);
		this.addCommand(mapCommand);
		this.addCommand(zoomCommand);
		this.addCommand(homeCommand);
		this.commandsAdded = true;
		this.setCommandListener(this);
		this.canvasHeight = this.getHeight();
		this.canvasWidth = this.getWidth();
		// Centres the zoom box horizontally. On a 176-pixel canvas this is (176 - 96 - 16) / 2 =
		// 32.
		this.zoomOriginX = (this.canvasWidth - this.zoomWindowWidth - 2 * this.padding) / 2;
		this.zoomOriginY = this.canvasHeight / 2;
		// Leaves room for two text rows, the in/out labels above the bar and the 0/8/16 scale
		// below it.
		this.barHeight = this.zoomWindowHeight - plainFontHeight * 2;
		this.owner = SuperPages.instance;
		this.timer = this.owner.taskTimer;
		this.urlBuilder = this.owner.urlBuffer;
		this.requestMode = 0;
		this.loading = false;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			this.finishMapView();
			return;
		}
		if (command == zoomCommand) {
			// Zoom is ignored while a map is loading.
			if (!this.loading) {
				this.setZoomMode(true);
			}
			return;
		}
		if (command == homeCommand) {
			this.owner.goHome();
			return;
		}
		if (command == selectCommand || command == mapCommand) {
			this.zoomMode = false;
			this.requestMap("Zooming...");
		}
	}

	public final void keyPressed(int keyCode) {
		String keyName;
		// Keys act only when no load is running and owner.pendingZoom is at least 9999. Otherwise
		// they are ignored.
		if (!this.loading && this.owner.pendingZoom >= 9999) {
			if (!this.browseMode && this.watchTask != null) {
				this.exitToIconPage();
				return;
			}
			if (!(keyName = this.getKeyName(keyCode)).equals("BACK") && !keyName.equals("CLEAR")) {
				// A FIRE action counts only for a key code below KEY_NUM0, so a digit key mapped
				// to FIRE does not trigger it.
				if (this.getGameAction(keyCode) == Canvas.FIRE && keyCode < Canvas.KEY_NUM0) {
					this.zoomMode = false;
					this.requestMap("Zooming...");
					return;
				}
				if (this.zoomMode) {
					if (this.getGameAction(keyCode) == Canvas.LEFT) {
						// Zooming in is counted only if adjustScale actually changed the scale, so
						// at the lower bound the marker stays put.
						if (this.zoomIndex > 0) {
							long oldScale = this.scale;
							this.adjustScale(true);
							if (this.scale != oldScale) {
								--this.zoomIndex;
							}
						}
						this.setZoomMode(true);
						return;
					}
					if (this.getGameAction(keyCode) == Canvas.RIGHT) {
						if (this.zoomIndex < 15) {
							this.adjustScale(false);
							++this.zoomIndex;
						}
						this.setZoomMode(true);
						return;
					}
				} else {
					if (keyCode == Canvas.KEY_STAR) {
						this.exitToIconPage();
						return;
					}
					if (keyCode == Canvas.KEY_POUND) {
						this.setZoomMode(true);
						return;
					}
					if (this.getGameAction(keyCode) == Canvas.UP || this.getGameAction(keyCode) == Canvas.DOWN || this.getGameAction(keyCode) == Canvas.LEFT || this.getGameAction(keyCode) == Canvas.RIGHT) {
						this.owner.mapclient(keyCode);
					}
				}
				return;
			}
			// BACK or CLEAR leaves zoom mode if it is on, and otherwise leaves the map view.
			this.finishMapView();
		}
	}

	public final void action(int id, int value, String string) {
	}

	public final void task(int id) {
		this.exitToIconPage();
	}

	public final void results(int status) {
		// A zero status while owner.promoCount is positive only resets the promo counters and
		// loading. The image and offsets are left alone.
		if (this.owner.promoCount > 0 && status == 0) {
			this.owner.promoTotal = 1;
			this.owner.promoCount = 0;
			this.loading = false;
			this.owner.killWatcher(6);
			return;
		}
		this.owner.locationSearch.commitSearch();
		this.panColumn = 0;
		this.panRow = 0;
		// For a query load the centre is still -1 here. owner.extraText such as "1234,5678" then
		// supplies x and y for both the origin and the marked point.
		if (this.requestMode > 0 && this.mapOrigin[1] < 0L && this.owner.extraText != null) {
			int commaIndex;
			if ((commaIndex = this.owner.extraText.indexOf(",")) >= 0) {
				this.mapOrigin[0] = Long.parseLong(this.owner.extraText.substring(0, commaIndex));
				this.mapOrigin[1] = Long.parseLong(this.owner.extraText.substring(commaIndex + 1));
				this.pointCoords[0] = this.mapOrigin[0];
				this.pointCoords[1] = this.mapOrigin[1];
			}
		}
		// Counts how far the image overhangs the canvas in grid cells. A 264-pixel-wide image on a
		// 176-pixel canvas gives (264 - 176) / 16 = 5.
		this.horizontalSteps = (this.mapImage.getWidth() - this.canvasWidth) / this.gridDivisor;
		this.verticalSteps = (this.mapImage.getHeight() - this.canvasHeight) / this.gridDivisor;
		// Starts the image shifted up and left. With 5 steps and panStep 20 this gives -20 * 5 / 2
		// = -50.
		this.panX = -this.panStep * this.horizontalSteps / 2;
		this.panY = -this.panStep * this.verticalSteps / 2;
		this.owner.waiting = false;
		this.loading = false;
		this.owner.show(this);
	}

	public final void back(int id) {
		this.owner.killWatcher(6);
		this.loading = false;
		this.owner.waiting = false;
		this.owner.scorch_earth();
		// For the map request id 6 with an image still held, the current image is shown again
		// through results(1) instead of returning to the caller.
		if (id == 6 && this.mapImage != null) {
			this.results(1);
			return;
		}
		this.finishMapView();
	}

	public final void loadMapAt(SpEventHandler spEventHandler, long[] pointCoords, int caller) {
		this.parentHandler = spEventHandler;
		this.pointCoords = pointCoords;
		this.callerId = caller;
		this.zoomIndex = 5;
		this.zoomMode = false;
		// Every new map starts at scale 500000 and zoom index 5, centred on the given point.
		this.scale = 500000L;
		this.mapOrigin[0] = pointCoords[0];
		this.mapOrigin[1] = pointCoords[1];
		this.requestMode = 0;
		this.requestMap("Getting Map...");
	}

	public final void startQueryLoad(SpEventHandler spEventHandler, String baseUrl, int caller) {
		this.parentHandler = spEventHandler;
		this.callerId = caller;
		this.loading = true;
		this.releaseImage();
		this.zoomMode = false;
		this.scale = 500000L;
		// The point and centre stay at -1 until results reads them from owner.extraText.
		// requestMode 1 tells results to do so.
		this.pointCoords = new long[2];
		this.pointCoords[0] = -1L;
		this.pointCoords[1] = -1L;
		this.mapOrigin[0] = -1L;
		this.mapOrigin[1] = -1L;
		this.requestMode = 1;
		this.urlBuilder.delete(0, this.urlBuilder.length());
		this.urlBuilder.append(baseUrl);
		// Requests an image 1.5 times the canvas size, so it can scroll before a new image is
		// needed.
		this.urlBuilder.append("&width=").append(this.canvasWidth * 3 / 2);
		this.urlBuilder.append("&height=").append(this.canvasHeight * 3 / 2).append("&scale=").append(formatScale(this.scale));
		SpQueryHelper.startSearch(this, 6, this.urlBuilder.toString(), "Getting Map...", null);
	}

	public final void releaseImage() {
		if (this.mapImage != null) {
			this.mapImage = null;
		}
		// The reference is dropped before the collection request, so the old image can be
		// reclaimed before the next download.
		Runtime.getRuntime().gc();
	}

	public final void setMapImage(Image mapImage) {
		if (this.mapImage != null) {
			this.mapImage = null;
		}
		this.mapImage = mapImage;
	}

	private void setCommandsEnabled(boolean browseMode) {
		this.browseMode = browseMode;
		if (this.browseMode) {
			// commandsAdded keeps the four commands from being added or removed twice.
			if (!this.commandsAdded) {
				this.commandsAdded = true;
				this.addCommand(backCommand);
				this.addCommand(mapCommand);
				this.addCommand(zoomCommand);
				this.addCommand(homeCommand);
			}
		} else if (this.commandsAdded) {
			this.commandsAdded = false;
			this.removeCommand(mapCommand);
			this.removeCommand(zoomCommand);
			this.removeCommand(homeCommand);
			this.removeCommand(backCommand);
		}
	}

	public final void paint(Graphics graphics) {
		if (this.loading) {
			return;
		}
		// Outside browse mode, every repaint schedules another task from owner.getTimerTask(this)
		// on the shared timer to run after 4000 ms. The image is then drawn centred.
		if (!this.browseMode) {
			this.watchTask = this.owner.getTimerTask(this);
			this.timer.schedule(this.watchTask, 4000L);
			if (this.mapImage == null) {
				return;
			}
			graphics.drawImage(this.mapImage, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		if (this.zoomMode) {
			// barLeft and rightInner are the inner edges of the zoom window. The padding outside
			// them holds the two outward-pointing triangles.
			int barLeft = this.zoomOriginX + this.padding;
			int rightInner = this.zoomOriginX + this.padding - 1 + this.zoomWindowWidth + 1;
			int rightEdge = rightInner + this.padding - 1;
			graphics.setColor(0);
			graphics.fillRect(this.zoomOriginX, this.zoomOriginY - 1, this.zoomWindowWidth + 2 * this.padding, this.zoomWindowHeight + 2);
			graphics.setColor(65535);
			graphics.fillRect(barLeft + 1, this.zoomOriginY + plainFontHeight + 2, this.zoomWindowWidth, this.barHeight - 2);
			graphics.fillTriangle(this.zoomOriginX, this.zoomOriginY + this.zoomWindowHeight / 2, barLeft - 1, this.zoomOriginY + 8, barLeft - 1, this.zoomOriginY + this.zoomWindowHeight - 8);
			graphics.fillTriangle(rightEdge, this.zoomOriginY + this.zoomWindowHeight / 2, rightInner, this.zoomOriginY + 8, rightInner, this.zoomOriginY + this.zoomWindowHeight - 8);
			graphics.drawString("in", barLeft + 2, this.zoomOriginY, 0);
			graphics.drawString("out", rightInner - digitWidth * 3 - 1, this.zoomOriginY, 0);
			graphics.drawChar('0', barLeft + 2, this.zoomOriginY + this.zoomWindowHeight - plainFontHeight, 0);
			graphics.drawChar('8', barLeft + (this.zoomWindowWidth - digitWidth) / 2, this.zoomOriginY + this.zoomWindowHeight - plainFontHeight, 0);
			graphics.drawString("16", barLeft + this.zoomWindowWidth - digitWidth * 2, this.zoomOriginY + this.zoomWindowHeight - plainFontHeight, 0);
			graphics.setColor(0);
			// With barWidth 6 the 96-pixel window holds 16 cells. The red cell drawn next at
			// zoomIndex * barWidth marks the current zoom.
			for (int i = 1; i < 17; ++i) {
				graphics.drawLine(barLeft + i * this.barWidth, this.zoomOriginY + plainFontHeight + 2, barLeft + i * this.barWidth, this.zoomOriginY + plainFontHeight + this.barHeight);
			}
			graphics.setColor(16711680);
			graphics.fillRect(barLeft + this.zoomIndex * this.barWidth, this.zoomOriginY + plainFontHeight + 2, this.barWidth, this.barHeight - 2);
			graphics.setColor(0);
			graphics.drawRect(this.zoomOriginX, this.zoomOriginY - 1, this.zoomWindowWidth + 2 * this.padding, this.zoomWindowHeight + 2);
		} else {
			if (this.mapImage == null) {
				return;
			}
			graphics.drawImage(this.mapImage, this.panX, this.panY, 0);
		}
	}

	private void requestMap(String loadingText) {
		// A request already in progress makes this a no-op until results, back or finishMapView
		// clears loading.
		if (this.loading) {
			return;
		}
		this.loading = true;
		this.releaseImage();
		this.urlBuilder.delete(0, this.urlBuilder.length());
		this.urlBuilder.append("http://wap.directory.example/cgi/PngMapToPng.cgi?profile=MotorolaT721&");
		// Size is 1.5 times the canvas times resolutionFactor, for example 176 * 3 * 1 / 2 = 264.
		this.urlBuilder.append("x=").append(this.mapOrigin[0]).append("&y=").append(this.mapOrigin[1]).append("&width=").append(this.canvasWidth * 3 * this.resolutionFactor / 2);
		this.urlBuilder.append("&height=").append(this.canvasHeight * 3 * this.resolutionFactor / 2).append("&scale=").append(formatScale(this.scale));
		this.urlBuilder.append("&points=").append(this.pointCoords[0]).append(',').append(this.pointCoords[1]).append(",1,,");
		SpQueryHelper.startSearch(this, 6, this.urlBuilder.toString(), loadingText, null);
	}

	private void exitToIconPage() {
		if (!this.browseMode) {
			this.setCommandsEnabled(true);
		}
		if (this.owner != null) {
			this.owner.killWatcher(6);
		}
		if (this.watchTask != null) {
			// A failure to cancel is ignored because the task reference is cleared anyway.
			try {
				this.watchTask.cancel();
			} catch (Exception ex) {
				// suppressed
			}
			this.watchTask = null;
		}
		this.owner.showIconPage();
	}

	private void finishMapView() {
		this.loading = false;
		if (this.owner != null) {
			this.owner.killWatcher(6);
		}
		// In zoom mode back only closes the zoom bar. Otherwise the image is released and callerId
		// is passed to the parent handler's back.
		if (this.zoomMode) {
			this.setZoomMode(false);
			return;
		}
		this.releaseImage();
		this.parentHandler.back(this.callerId);
	}

	private void setZoomMode(boolean zoomMode) {
		this.zoomMode = zoomMode;
		this.repaint();
	}

	public final void navigateByKey(int keyCode) {
		byte direction;
		int currentOffset;
		int stepSize;
		String loadingText;
		// Each branch updates the row or column counter, shifts the offset by the step count and
		// sets the threshold that panMap checks. Direction codes 0 to 3 mean right, down, left and
		// up in getTargetPoint. For up with 5 steps and panStep 20, the threshold is 5 * (20 / 4 -
		// 4) = 5.
		if (this.getGameAction(keyCode) == Canvas.UP) {
			--this.panRow;
			stepSize = this.verticalSteps * (this.panStep / 4 - 4);
			this.panY += this.verticalSteps;
			loadingText = "Navigating up,";
			direction = 3;
			currentOffset = this.panY;
		} else if (this.getGameAction(keyCode) == Canvas.DOWN) {
			++this.panRow;
			stepSize = -this.verticalSteps * this.panStep;
			this.panY -= this.verticalSteps;
			loadingText = "Navigating down,";
			direction = 1;
			currentOffset = this.panY;
		} else if (this.getGameAction(keyCode) == Canvas.LEFT) {
			--this.panColumn;
			stepSize = this.horizontalSteps * (this.panStep / 4 - 4);
			this.panX += this.horizontalSteps;
			loadingText = "Navigating left,";
			direction = 2;
			currentOffset = this.panX;
		} else {
			if (this.getGameAction(keyCode) != Canvas.RIGHT) {
				return;
			}
			++this.panColumn;
			stepSize = -this.horizontalSteps * (this.panStep - 2);
			this.panX -= this.horizontalSteps;
			loadingText = "Navigating right,";
			direction = 0;
			currentOffset = this.panX;
		}
		this.panMap(direction, currentOffset, stepSize, loadingText);
	}

	private void panMap(byte direction, int currentOffset, int stepSize, String loadingText) {
		// While the offset stays inside the loaded image, only repaint; otherwise move the origin and fetch a new map.
		if ((stepSize >= 0 && currentOffset <= stepSize || stepSize < 0 && currentOffset >= stepSize) && this.panRow < 7 && this.panRow > -7 && this.panColumn < 7 && this.panColumn > -7) {
			this.repaint();
			return;
		}
		// Up to three tries compute the new centre. If every try throws, the request uses the
		// origin as it stands.
		for (int attempt = 0; attempt < 3; ++attempt) {
			try {
				long[] point;
				// Converts the target's pixel offset from the screen centre into map units,
				// reversing y because screen y grows downward. Moving right on a 176-wide screen
				// targets x 132, so dx = 44 * 139 = 6116, and at scale 500000 the origin gains
				// 3058.
				long dx = ((point = this.getTargetPoint(direction))[0] - this.canvasWidth / 2) * 139L;
				long dy = (this.canvasHeight / 2 - point[1]) * 139L;
				this.mapOrigin[0] = dx * this.scale / 1000000L + this.mapOrigin[0];
				this.mapOrigin[1] = dy * this.scale / 1000000L + this.mapOrigin[1];
				break;
			} catch (Exception exception) {
				// suppressed
			}
		}
		this.requestMap(loadingText);
	}

	private long[] getTargetPoint(byte direction) {
		long[] targetPoint = new long[2];
		// Targets a point a quarter of the screen in from the edge in the direction of travel. An
		// unknown code leaves (0, 0).
		switch (direction) {
			case 0: {
				targetPoint[0] = this.canvasWidth - this.canvasWidth / 4;
				targetPoint[1] = this.canvasHeight / 2;
				break;
			}
			case 1: {
				targetPoint[0] = this.canvasWidth / 2;
				targetPoint[1] = this.canvasHeight - this.canvasHeight / 4;
				break;
			}
			case 2: {
				targetPoint[0] = this.canvasWidth / 4;
				targetPoint[1] = this.canvasHeight / 2;
				break;
			}
			case 3: {
				targetPoint[0] = this.canvasWidth / 2;
				targetPoint[1] = this.canvasHeight / 4;
				break;
			}
		}
		return targetPoint;
	}

	private static String formatScale(long scale) {
		String scaleString;
		int length;
		String result;
		// Inserts a decimal point six digits from the right. 500000 becomes 0.500000, 1500000
		// becomes 1.500000, and 42 is padded to 0.000042.
		if ((length = (scaleString = String.valueOf(scale)).length()) <= 6) {
			for (int i = 0; i < 6 - length; ++i) {
				scaleString = new StringBuffer().append("0").append(scaleString).toString();
			}
			result = new StringBuffer().append("0.").append(scaleString).toString();
		} else {
			result = new StringBuffer().append(scaleString.substring(0, length - 6)).append(".").append(scaleString.substring(length - 6)).toString();
		}
		return result;
	}

	private void adjustScale(boolean zoomIn) {
		long newScale = 0L;
		if (zoomIn) {
			// Zooming in multiplies the scale by 2/3 and zooming out by 3/2, and each result is
			// kept only if it stays strictly between 100000 and 100000000. From 500000 that gives
			// 333333 when zooming in and 750000 when zooming out.
			if ((newScale = this.scale * 2L / 3L) > 100000L) {
				this.scale = newScale;
			}
		} else if ((newScale = this.scale * 3L / 2L) < 100000000L) {
			this.scale = newScale;
		}
	}
}
