/*
 * A canvas that paints a fixed title, the current message wrapped to the screen width and an
 * optional status line below it. Setters store text and most call repaint; paint also rebuilds the
 * single soft key when backLabel has changed. Any command on the screen reports back to the
 * listener with the id that configure stored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The message and status screen that every request shows. Its one soft key
 * hands the screen back to its listener.
 */
public final class AlertScreen extends Canvas implements CommandListener, AppCommands {

	public SpEventHandler listener;
	public int id;
	public String message;
	public String status;
	/**
	 * An empty label means paint creates the command but never adds it, so the screen has no soft
	 * key.
	 */
	public String backLabel = "";
	public String pendingLabel;
	public boolean cancelable;
	public boolean promoShown;
	public boolean resultsReady;
	public boolean redrawPending;
	public boolean progressVisible;
	// a request is under way; while it is false the request thread drops its data
	public boolean active;
	public Command softKey;

	public AlertScreen() {
		setCommandListener(this);
	}

	public final void configure(SpEventHandler listener, int id) {
		this.listener = listener;
		this.id = id;
		status = null;
	}

	public final void setMessage(String message) {
		this.message = message;
		repaint();
	}

	public final void showStatus(String status) {
		this.status = status;
		repaint();
	}

	public final void hideStatus() {
		status = null;
		progressVisible = false;
		repaint();
	}

	/**
	 * Unlike hideStatus, this only sets the flag and does not repaint.
	 */
	public final void setProgressVisible(boolean visible) {
		progressVisible = visible;
	}

	public final void setHeader(String header) {
		pendingLabel = header;
	}

	/**
	 * The command is not checked, so any key sent here counts as back.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (listener != null) {
			listener.back(id);
		}
	}

	protected final void paint(Graphics g) {
		// The key is replaced only when its label differs from backLabel; a label set between
		// paints takes effect on the next paint.
		if (softKey == null || !softKey.getLabel().equals(backLabel)) {
			if (softKey != null) {
				removeCommand(softKey);
			}
			softKey = new Command(backLabel, Command.BACK, 1);
			if (backLabel.length() > 0) {
				addCommand(softKey);
			}
		}
		int width = getWidth();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, getHeight());
		g.setColor(0);
		g.setFont(boldFont);
		g.drawString("SuperPages", width / 2, 2, Graphics.TOP | Graphics.HCENTER);
		g.setFont(plainFont);
		// The title ends at 2 + boldFontHeight, so the text starts 6 pixels below it.
		int y = boldFontHeight + 8;
		if (message != null) {
			int[] start = new int[40];
			int[] end = new int[40];
			// The wrapped lines fill start and end, at most 40 of them; each end index is
			// inclusive, hence the +1 in substring.
			int lines = SpQueryHelper.wrapText(message, width - 8, 1, start, end);
			for (int i = 0; i < lines; i++, y += plainFontHeight) {
				g.drawString(message.substring(start[i], end[i] + 1), 4, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (status != null) {
			// Here y is already one line past the message, so adding plainFontHeight leaves a
			// blank line before the status.
			g.drawString(status, 4, y + plainFontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
