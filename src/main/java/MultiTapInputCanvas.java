import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas-based text input box with multi-tap (numeric keypad) entry,
 * a title, a subtitle, a footer and a message line.
 */
public final class MultiTapInputCanvas extends Canvas implements CommandListener, SpEventHandler, AppCommands {

    /** Numeric input mode. */
    public static final byte NUMERIC_MODE     = 1;

    /** Input mode without multi-tap cycling. */
    public static final byte BUTTON_MODE      = 2;

    /** Mode in which key 1 cycles through "1@.". */
    public static final byte MIXED_CASE_MODE  = 3;

    private static final int X_MARGIN = 4;

    /** 1/2 second. */
    private static final int CYCLE_DELAY = 500;
    /** Delay before a multi-tapped character is committed. */
    private static final int COMMIT_DELAY = 728;

    /**
     * Pixels allowed per character when setMaxLength sizes the box from maxLength.
     */
    private static final int CONDENSED_WIDTH_MAX = 6;

    // Form UI stuff

    /** Message shown when a 5-digit numeric entry is incomplete. */
    public String hint = "5 digits please!";

    /** Title. */
    public String      title;
    /** Top message. */
    public String      subtitle;
    /** Displayed text. */
    public String      visibleText;
    /** Footer message. */
    public String      footer;
    /** Message drawn near the bottom of the screen. */
    public String      message;

    /** Whether the cursor is drawn. */
    public boolean  showCursor  = false;

    public int cursorX;
    public boolean errorFlash;

    // Layout fields

    public int width;
    public int height;

    /** Interior width. */
    public int boxWidth;
    /** Interior height. */
    public int boxHeight;

    public int boxY;
    public int boxX;
    public int drawY;

    public int titleHeight;
    public int lineHeight;
    public Image measureImage;
    public int subtitleAlign;
    public int footerAlign;

    // Data / processing fields

    public int cycleIndex;
    public int lastKey;
    /**
     * Index in text where the next character goes. While multi-tapping it points at the character
     * being cycled, and it moves past that character only when the cycle ends.
     */
    public int caretPos;
    public int prevCaret;
    /**
     * Character count used by updateVisible and by the cursor-forward check. setText resets it,
     * and appendChar and deleteChar change it.
     */
    public int length;

    public char currentChar;
    public byte mode;
    public int minLength;
    public int maxLength;

    public StringBuffer text = new StringBuffer();

    // Used for condensed input rendering.

    public int scrollOffset;
    public int drawnWidth;

    /** whether non-appended multi-tapping is active. */
    public int multiTapActive;

    // App fields

    public SuperPages pages;
    public Timer timer;
    public SpEventHandler listener;
    public SpTimerTask cycleTask;
    public int screenId;

    // CONSTRUCTORS

    public MultiTapInputCanvas() {

        boldFont.stringWidth("W");
        plainFont.stringWidth("W");

        titleHeight = boldFont.getHeight();
        lineHeight = plainFont.getHeight();
        boxHeight = lineHeight + 2;

        pages = SuperPages.instance;
        timer = pages.taskTimer;
        cycleTask = null;
        lastKey = -1;
        multiTapActive = 0;
        drawnWidth = 0;

        width  = getWidth();
        height = getHeight();

        measureImage = Image.createImage(5,5);

        addCommand(selectCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        setCommandListener(this);
    }

    /**
     * Called once multi-tapping is deemed idle.
     */
    public final void task(int id) {
        // Only a pending multi-tap needs committing. Moving the caret past the cycled character
        // ends the cycle, so the next press of the same key starts a new character.
        if(multiTapActive != 0) {
            multiTapActive = 0;
            caretPos++;
            cycleIndex = 0;
            updateVisible();
        }
        repaint();
    }

    public final void results(int id) {} public final void back(int id) {}
    public final void action(int id, int index, String value) {}

    /**
     * Prepare for data input.
     *
     * @param  l  control object.
     * @param  id controller id.
     */
    public final void open(SpEventHandler l, int id) {
        listener = l;
        screenId = id;
        minLength = 0;
        maxLength = 18;
        footerAlign = 1;
        mode = 0;
        // Default box width, replaced if setMaxLength is called after open.
        boxWidth  = width - 18;
        lastKey = -1;

        cycleIndex = 0;
        multiTapActive = 0;
        cycleTask = null;

        errorFlash = false;
        showCursor = true;

        visibleText = null;
        message = footer = subtitle = title = null;
        // A negative boxX and a zero boxY make drawInput recompute the box position on the next
        // paint.
        boxX = -1;
        boxY = length = subtitleAlign = cursorX = scrollOffset = 0;

        if (text.length() > 0) text.delete(0, text.length());
        setText("");
    }

    /**
     * Set the view's title
     *
     * @param  title sets the view's title.
     */
    public final void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
    }

    /**
     * Set a subtitle message at the top (under title).
     *
     * @param  null_ok message; ignored if null.
     */
    public final void setSubtitle(String null_ok) {
        if (null_ok != null) {
            subtitle = null_ok;
        }
    }

    /**
     * Set the minimum length of the input.
     *
     * @param len minimum length.
     */
    public final void setMinLength(int len) {
        // Negative values clamp to 0. At 0, submit accepts any non-empty text.
        minLength = (len >= 0) ? len : 0;
    }

    /**
     * Set the maximum length of the input. This impacts the input box size.
     *
     * @param len maximum length.
     */
    public final void setMaxLength(int len) {
        // The box gets 6 px per character plus margin, capped to the screen and at least 10 px.
        // For example, maxLength 5 gives 5*6+4 = 34. maxLength 30 on a 128 px screen gives 184,
        // which is capped to 124.
        maxLength = (len >= 1) ? len : 1;
        boxWidth = maxLength * CONDENSED_WIDTH_MAX + X_MARGIN;
        if ((boxWidth + X_MARGIN) > width) {
            boxWidth = width - X_MARGIN;
        }
        if (boxWidth < 10) {
            boxWidth = 10;
        }
    }

    /**
     * Set the contents of the input box.
     *
     * @param str contents.
     */
    public final void setText(String str) {
        text.delete(0, text.length());
        if (str != null) {
            // Whitespace-only input leaves the buffer empty. Any other string is kept untrimmed.
            if (str.trim().length() > 0) {
                text.append(str);
            }
        }
        length = text.length();
        // The caret goes to the end, so typing appends.
        caretPos = (length > 0) ? length : 0;
        updateVisible();
    }

    /**
     * Control buttons functions:
     *   submit, backspace text input, or go home.
     *
     * @param  cmd menu/button command.
     * @param  dp  possible form element.
     */
    public final void commandAction(Command cmd, Displayable dp) {
        if (cmd == backCommand) {
            deleteChar();
        } else if(cmd == selectCommand) {
            submit();
        } else if(cmd == homeCommand) {
            pages.goHome();
        }
    }

    /**
     * Key handling:
     *   star goes home, BACK deletes text (or goes back when empty),
     *   FIRE submits, digits enter text by multi-tap, pound inserts a space,
     *   the 4 and 6 branches move the cursor.
     *
     * @param keyCode key code
     */
    public final void keyPressed(int keyCode) {

        // Any key cancels the pending commit task. A different digit key then commits the cycled
        // character itself by advancing the caret.
        stopCycle();
        prevCaret = caretPos;

        // There is no return here, so the checks below still run for the same key code.
        if (keyCode == Canvas.KEY_STAR) {
            pages.goHome();
        }

        // Back is recognised by the device's key name rather than a key code. On empty text
        // deleteChar turns it into listener.back.
        if (getKeyName(keyCode).equals("BACK")) { // backspace

            deleteChar();
            return;

        } else if( ( getGameAction(keyCode) == Canvas.FIRE ) && ( keyCode < Canvas.KEY_NUM0 )){

            submit();
            return;

        } else if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {

            String keyStr = null;

            // This is checked before any cycling, so at maxLength even cycling the last character
            // in place is refused.
            if (text.length() >= maxLength) {
                return;
            }
            // Handle digit input.

            char ch = (char) keyCode;

            // keypadLabels is indexed 0 to 9 by digit. In MIXED_CASE_MODE key 1 uses its own label
            // instead.
            keyStr = (keyCode - KEY_NUM0) == 1 && mode == MIXED_CASE_MODE? ("1@."): keypadLabels[keyCode - KEY_NUM0];

            int lim = keyStr.length();

            // Numeric and button modes, and keys with a single-character label, insert the digit
            // directly with no timer. A pending cycled character is committed first.
            if (mode == NUMERIC_MODE || mode == BUTTON_MODE || (lim < 2)) {
                if (multiTapActive != 0) {
                    /* Terminate non-appended multi-tapping. */
                    prevCaret = ++caretPos;
                    multiTapActive = 0;
                }
                cycleIndex = 0;
                currentChar = ch;
                // appendChar runs with the caret still on the new character, which updateVisible
                // expects. The caret moves past it afterwards.
                appendChar(); caretPos++;
                repaint();
                lastKey = keyCode;
                return;
            }

            // A different key ends the previous cycle. Its character is kept, and the caret moves
            // past it before the new one is inserted.
            if (keyCode != lastKey) {
                cycleIndex = 0;
                if (multiTapActive != 0) {
                    /* Terminate non-appended multi-tapping. */
                    caretPos++;
                }
                multiTapActive = 0;
            }

            // The index wraps around the label. With a 4-character label the fifth press gives the
            // first character again.
            currentChar = keyStr.charAt((cycleIndex++) % lim);
            appendChar();
            // This is set after appendChar, so the first press inserts and grows length. Later
            // presses of the same key replace that character in place.
            multiTapActive = 1;

            // With multiTapActive set, this schedules one commit after COMMIT_DELAY ms. task then
            // moves the caret on.
            startCycle();

            repaint();
            lastKey = keyCode;

            return;

        } else if ( keyCode == Canvas.KEY_POUND ) {

            // Insert a space.

            if(text.length() >= maxLength) {
                return;
            }

            // Spaces are only accepted in mode 0.
            if(mode != 0) {
                return;
            }

            if (multiTapActive != 0) {
                caretPos++;
                multiTapActive = 0;
            }

            // Forget the last key, so the next digit starts a fresh character even if it repeats
            // the key pressed before the space.
            lastKey = -1;
            currentChar = ' ';
            appendChar();
            cycleIndex = 0;
            caretPos++;
            return;

        } else if (keyCode == KEY_NUM4) {
            // move cursor backward

            cycleIndex = 0;
            multiTapActive = 0;

            lastKey = -1;

            if( (caretPos > 0) || (scrollOffset > 0) ){
                if (caretPos > 0) {
                    caretPos--;
                }
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            } else {
                return;
            }

            refresh();

        } else if (keyCode == KEY_NUM6) {
            // move cursor forward

            cycleIndex = 0;
            multiTapActive = 0;

            lastKey = -1;

            if (caretPos <= (length - 1)) {
                caretPos++;
            }

            int toIndex = (caretPos + 1) <= text.length() ? caretPos + 1 : text.length();

            visibleText = text.toString().substring(scrollOffset, toIndex);

            if( (scrollOffset < caretPos) && (measureWidth(visibleText, false) > boxWidth - 2) ){
                ++scrollOffset;
            }
            refresh();
        }
    }

    /**
     * Paint stuff
     * @param g Graphics object on which to render the UI.
     */
    public final void paint(Graphics g) {

        pages.pageState = 2;
        // drawY is the running vertical position, and each draw step below advances it, so their
        // order sets the layout. Only drawTitle clears the background.
        drawY = 0;

        if (title      != null) drawTitle(g);
        if (subtitle   != null) drawWrapped(g, subtitle, subtitleAlign);
        drawInput(g);
        if (footer != null) drawWrapped(g, footer, footerAlign);
        if (message    != null) drawMessage(g);
    }

    /**
     * Schedule the cycle timer: a single delayed commit while multi-tapping,
     * otherwise a repeating half-second task.
     */
    private void startCycle() {

        // A fresh task is needed each time, because java.util.Timer refuses a TimerTask that was
        // already scheduled or cancelled.
        cycleTask = pages.getTimerTask(this);

        if (multiTapActive != 0) {
            timer.schedule(cycleTask, COMMIT_DELAY);
        } else {
            timer.schedule(cycleTask, CYCLE_DELAY, CYCLE_DELAY);
        }
    }

    /**
     * Cancel the pending cycle task, if any.
     */
    private void stopCycle() {
        // Cancel errors are ignored. Clearing the field makes further calls no-ops until
        // startCycle runs again.
        if(cycleTask != null) {
            try {
                cycleTask.cancel();
            } catch(Exception oops){}
            cycleTask = null;
        }
    }

    /**
     * Delete the character before the caret, or go back to the listener
     * if the string buffer is empty.
     */
    private void deleteChar() {

        // On an empty buffer, backspace means leaving the screen, reported to the listener under
        // screenId.
        if ((text == null) || (text.length() == 0)) {
            stopCycle();
            listener.back(screenId);
            return;
        }

        int index = caretPos;

        // With the caret at 0 and text present, nothing is deleted. While multi-tapping the caret
        // sits on the cycled character, so the one before it is removed.
        if (index > 0) {
            stopCycle();

            multiTapActive = 0;
            cycleIndex = 0;
            text.deleteCharAt((index - 1));
            caretPos--;

            length--;

            if (scrollOffset > 0) {
                scrollOffset--;
            }

            refresh();
        }
    }
  /**
   * Submit the entered text to the listener, after checking the
   * 5-digit rule and the minimum length.
   */
    private void submit() {
        // A 5-character numeric field must be exactly 5 long. Otherwise the hint replaces the
        // footer and nothing is sent.
        if (maxLength == 5 && mode == NUMERIC_MODE) {
            if (text.length() != 5) {
                footer = hint;
                refresh();
                return;
            }
        }
        // When the text is too short, the box is red on the next paint only, since drawInput
        // clears errorFlash.
        if (text.length() < minLength) {
            errorFlash = true;
            repaint();
            return;
        }
        // Empty text is never sent, even when minLength is 0.
        if (text.length() > 0) {
            stopCycle();
            if (listener != null) {
                listener.action(screenId, -1, text.toString());
            }
        }
    }

    /**
     * Refresh visual display.
     */
    private void refresh() {
        updateVisible();
        repaint();
    }

    /**
     * Update the visible text and the cursor position, in a way that works
     * for input and backward and forward arrows.
     */
    private void updateVisible() {

        int caretOffset;

        if (length > 0) {

            // The character at the caret is counted too, because during input the caret still
            // points at the character just placed. For example, caretPos 2 with scrollOffset 0
            // gives 3, so the cursor goes after the third visible character.
            caretOffset = caretPos - scrollOffset + 1;

            // Correct for in-place replacement changes.
            if ((prevCaret > caretPos) || (prevCaret < caretPos)) {
                // When the caret differs from prevCaret, its value at the start of the key press,
                // the cursor goes one position less.
                caretOffset--;
            }

            visibleText = text.toString().substring(scrollOffset);

            // Clamp so substring cannot run past the visible text.
            if (caretOffset > visibleText.length()) {
                caretOffset = visibleText.length();
            }
            cursorX = measureWidth(visibleText.substring(0, caretOffset), false);
        } else {
            visibleText = "";
            cursorX = 0;
        }
    }

    /**
     * Clears the screen and draws the title bar, centered.
     *
     * @param  g graphics object.
     */
    private void drawTitle(Graphics g) {
        // This clears the whole screen to white before drawing the title band, so it has to come
        // first in paint.
        g.setColor(0xFFFFFF); g.fillRect(0, 0, width, height);
        g.setColor(0xFFCC66); g.fillRect(0, 0, width, titleHeight);

        g.setColor(0x000000);
        g.setFont(boldFont);

        int titleW = measureWidth(title, true);

        drawLabel(g, title, (width - titleW) / 2, drawY, 0);
        drawY += titleHeight;
    }

    /**
     * Draws a message, wrapping it at spaces when it is wider than the screen.
     */
    private void drawWrapped(Graphics g, String str, int align) {

        int msgWidth, x, lt;

        g.setFont(plainFont);
        g.setColor(0x000000);
        msgWidth = measureWidth(str, false);
        x = 1;

        // Align 1 centres and 2 right-aligns. Any other value starts at x = 1.
        if (align == 1) { // center
            x = (width - msgWidth) / 2;
        } else if (align == 2) { //right
            x = width - msgWidth;
        }

        if (msgWidth > width) {

            // msgWidth now holds the start index of the current line
            msgWidth = 0;
            // lt holds the last space at which the current line still fits. A line is drawn up to
            // it once text up to a later space no longer fits.
            lt = 0;
            for(int l = 0; l < str.length(); l++) {
                if(str.charAt(l) == ' ') {
                    if(measureWidth(str.substring(msgWidth, l), false) < width) {
                        lt = l;
                    } else {
                        drawLabelWidth(g, str.substring(msgWidth, lt), x, drawY, 0);
                        drawY += lineHeight;
                        msgWidth = lt + 1;
                        lt = l;
                    }
                }
            }
            // If no break point lies past the line start, or the rest fits, the rest is drawn as
            // one line. Otherwise it is split once more at lt. A single word wider than the screen
            // is drawn unbroken.
            if (msgWidth >= lt) {
                drawLabelWidth(g, str.substring(msgWidth), x, drawY, 0);
            } else  if( measureWidth(str.substring(msgWidth), false) < width ){
                drawLabelWidth(g, str.substring(msgWidth), x, drawY, 0);
            } else {
                drawLabelWidth(g, str.substring(msgWidth, lt), x, drawY, 0);
                drawY += lineHeight;
                drawLabelWidth(g, str.substring(lt + 1), x, drawY, 0);
            }
        } else {
            drawLabelWidth(g, str, x, drawY, 0);
        }
        drawY += lineHeight;
    }

    /**
     * Draws the input box with its text and cursor.
     *
     * @param  g graphics object.
     */
    private void drawInput(Graphics g) {
        // The position is computed on the first paint after open and then kept, so later changes
        // to drawY or boxWidth do not move the box.
        if (boxX < 0) {
            if ((mode == MIXED_CASE_MODE ) || (mode == BUTTON_MODE)) {
                boxX = (width - boxWidth) / 2;
            } else {
                boxX = (width - boxWidth) / 2;
            }
        }
        if (boxY < 1) {
            boxY = drawY + 2;
        }

        // Draw box
        g.setColor((errorFlash)? 0xFF0000: 0x9FECFF);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0x000000);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);

        // The red fill lasts for one paint only.
        if (errorFlash) errorFlash = false;

        char ch = currentChar;

        int visWidth, drawn;
        g.setFont(plainFont);

        // In mode 0, unless the current character is '^', a space, '0' or '1', the text is split
        // just after the caret position. The rest is shifted right by the current character's
        // width, at least 4 px.
        if (ch != '^' && ch != ' ' && ch != '0' && ch != '1' && mode < NUMERIC_MODE) {

            visWidth = caretPos - scrollOffset + 1;

            drawn = visWidth;

            if(visWidth > visibleText.length()) visWidth = visibleText.length();

            if ((visWidth > 0) && ((visibleText != null))) {
                drawnWidth = drawLabelWidth(g, visibleText.substring(0, visWidth), boxX + 2, boxY + 2, 0);
            }

            String chStr = "" + currentChar;
            int charWidth = measureWidth(chStr, false);
            if (charWidth < 4) charWidth = 4;

            g.setColor(0xFFFF);
            g.setColor(0x000000);
            g.setColor(0x000000);

            if (visibleText.length() > drawn) {
                drawnWidth = drawLabelWidth(g, visibleText.substring(drawn), drawnWidth + boxX + charWidth + 2, boxY + 2, 0);
            }
        } else {
            if (visibleText != null) drawnWidth = drawLabelWidth(g, visibleText, boxX + 2, boxY + 2, 0);
        }

        if (showCursor) {

            // The cursor is a three-line I-beam, 3 px wide, spanning the box interior.
            int cx = boxX + 1 + cursorX;
            g.setColor(0x000000);

            g.drawLine(cx, boxY + 2, cx + 2, boxY + 2);
            g.drawLine(cx + 1, boxY + 2, cx + 1, boxY + boxHeight - 2);
            g.drawLine(cx, boxY + boxHeight - 2, cx + 2, boxY + boxHeight - 2);
        }

        // The sections that follow start 2 px below the box.
        drawY = boxY + boxHeight + 2;
    }

    /**
     * Draws the message line near the bottom of the screen.
     * @param g graphic object for display
     */
    private void drawMessage(Graphics g) {
        // The message is drawn at a fixed place above the bottom edge, independent of drawY.
        g.setFont(plainFont);
        g.setColor(0x000000);
        // This makes sure that the message is in the center.
        drawLabelWidth(g, message, (width - measureWidth(message, false)) / 2, height - lineHeight - 5, 0);
    }

    /**
     * Insert the current character at the caret, or replace it in place while multi-tapping.
     */
    private void appendChar() {
        // Replace in place only while a cycle is running on existing text. Otherwise insert at the
        // caret.
        if (multiTapActive != 0 && length != 0) {
            text.setCharAt(caretPos, caseFor(caretPos));
        } else {
            text.insert(caretPos, caseFor(caretPos));
        }

        visibleText = text.toString();

        // Scroll right until the text from scrollOffset fits inside the box's 2 px border.
        while (measureWidth(visibleText.substring(scrollOffset), false) > boxWidth - 2) {
            scrollOffset++;
        }

        // Only a newly appended character grows the length.
        if(multiTapActive == 0)
            length++;

        refresh();
    }

    /**
     * Upper-case the current character at the start of the text or after a space.
     * @param  i index to check.
     * @return character item.
     */
    private char caseFor(int i) {
        // Upper-case at index 0 or after a space. The i <= text.length() check keeps charAt(i - 1)
        // in range. Non-letters are unchanged by toUpperCase.
        if ((i <= 0) || ((i <= text.length()) && (text.charAt(i - 1) == ' '))) {
            return Character.toUpperCase(currentChar);
        } else {
            return currentChar;
        }
    }

    /**
     * Draws a String.
     *
     * @param g Graphics
     * @param s String Text displayed
     * @param x int
     * @param y int
     * @param anchor int
     * @return int Width of String/Label drawn
     */
    private int drawLabel(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
        // The width is measured in the font currently set on g.
        return g.getFont().stringWidth(s);
    }

    /**
     * Draws a String.
     *
     * @param g         Graphics context used to draw
     * @param s         Text displayed
     * @param x         x-location w/r to the graphics context
     * @param y         y-location w/r to the graphics context
     * @param anchor    positioning
     * @return          width of the drawn text
     */
    private int drawLabelWidth(Graphics g, String s, int x, int y,int anchor) {
        g.drawString(s, x, y, anchor);
        return g.getFont().stringWidth(s);
    }

    /**
     * Measure text width.
     * @param str string to measure.
     * @param theBold if true get the bold font.
     * @return   text width.
     */
    private int measureWidth(String str, boolean theBold){
        measureImage.getGraphics();
        Font font = (theBold)? boldFont: plainFont;
        return font.stringWidth(str);
    }
}
