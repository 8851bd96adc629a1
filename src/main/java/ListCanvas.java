import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and handles input for the app's list, grid and pop-up menu screens.
 * The screen mode is chosen with setScreenState.
 */
public final class ListCanvas extends Canvas implements CommandListener, SpEventHandler, AppCommands {
    public int drawY;
    public int wrapOffset;
    public int headerCount;
    public int selected;
    public int scrollTop;
    public int visibleRows;
    public int listTop;
    public int drawnCount;
    public int itemCount;
    public int savedSelected;
    public int savedScrollTop;
    public Timer timer;
    public SpTimerTask scrollTask;
    public Vector itemLineCounts;
    public Vector lineTexts;
    public Vector lineIds;
    public int firstEntryLines;
    public int idCounter;
    public Vector itemTexts;
    public Vector rowLineCounts;
    public int lineHeight = AppCommands.boldFontHeight;
    public int lineSpacing = AppCommands.plainFontHeight;
    public int itemHeight = lineSpacing;
    public int iconOffset = (lineHeight / 2) - 2;
    public int padding = 1;
    public int headerWidth;
    public int originX;
    public int originY;
    public boolean scrolling;
    public boolean fromMenu;
    public boolean usesCast;
    public String title;
    public String footer;
    public byte subMode;
    public boolean locked;
    public boolean letterJump;
    public char listStyle;
    public char headerChar;
    public char lastLetter;
    public int letterIndex;
    public boolean trimSuffix;
    public Vector menuItems;
    public int menuCount;
    public Vector altMenuItems;
    public int altMenuCount;
    public boolean numberedRows;
    public boolean pendingPrev;
    public int separatorIndex;
    public int highlightIndex;
    public int lastSelected;
    public int contentWidth;
    public int contentHeight;
    public int screenState;
    public int previousState;
    public int visibleEnd;
    public SpEventHandler listener;
    public int requestId;
    public boolean overflowed;
    public char savedStyle;
    public int helpIndex;
    public SuperPages owner;

    public ListCanvas() {
        this.owner = SuperPages.instance;
        this.timer = this.owner.taskTimer;
        this.screenState = 0;
        this.lastSelected = -1;
        this.originY = 0;
        this.originX = 0;
        this.headerWidth = 0;
        this.fromMenu = false;
        this.usesCast = false;
        this.subMode = 0;
        this.locked = false;
        this.letterJump = false;
        this.trimSuffix = false;
        this.pendingPrev = false;
        this.itemLineCounts = new Vector();
        this.rowLineCounts = new Vector();
        this.lineTexts = new Vector();
        this.lineIds = new Vector();
        this.idCounter = 0;
        this.itemTexts = new Vector();
        this.menuItems = new Vector();
        this.altMenuItems = new Vector();
        this.previousState = -1;
        if (this.owner.displayWidth == 0) {
            this.owner.displayWidth = getWidth();
        }
        this.contentWidth = getWidth();
        this.contentHeight = getHeight();
        addCommand(AppCommands.backCommand);
        addCommand(AppCommands.selectCommand);
        setCommandListener(this);
    }

    public final void setScreenState(int state) {
        switch(state) {
            case 1:
            case 2:
                this.screenState = 1;
                break;
            case 3:
            case 4:
                this.screenState = 3;
                break;
            case 5:
                this.screenState = 5;
                break;
            case 6:
                this.screenState = 0;
                this.locked = true;
                break;
            case 33:
                this.screenState = 33;
                break;
            case 40:
                this.screenState = 3;
                this.locked = true;
                break;
            case 666:
                this.screenState = 0;
                this.pendingPrev = true;
                break;
            case 800:
                this.screenState = 800;
                this.letterIndex = -1;
                this.selected = 0;
                return;
            case 900:
                this.screenState = 900;
                break;
            case 991:
                this.screenState = 991;
                break;
            case 992:
                this.screenState = 992;
                break;
            case 999:
                this.screenState = 999;
                break;
            default:
                this.screenState = 0;
        }
        this.previousState = this.screenState;
        this.originX = 0;
        this.originY = 0;
        this.contentWidth = getWidth();
        this.contentHeight = getHeight();
        if (this.screenState == 1) {
            this.visibleRows = (this.contentHeight - this.lineHeight - this.lineSpacing) / 18;
        } else if (this.screenState == 3) {
            this.visibleRows = (this.contentHeight - this.lineHeight - this.lineSpacing) / (this.itemHeight + 2);
        }
    }

    public final int attach(SpEventHandler handler, int requestId, int x, int y) {
        int previousId = this.requestId;
        this.listener = handler;
        this.requestId = requestId;
        this.originX = x;
        this.originY = y;
        this.contentWidth = this.getWidth() - 2 * x;
        this.contentHeight = this.getHeight() - 2 * y;
        return previousId;
    }

    public final void task(int code) {
        this.repaint();
    }

    public final void results(int code) {
        switch(code) {
            case 9090:
                this.showMenu(false);
                this.repaint();
                this.owner.show(this);
                break;
            case 9091:
            case 9092:
                this.listener.back(this.requestId);
        }
    }

    public final void back(int code) {
        if (code == 900) {
            this.showMenu(false);
        } else if (code != 99 && code != 991 && code != -46) {
            if (code != 9101) return;
        } else {
            this.listener.back(this.requestId);
            return;
        }
        this.repaint();
        this.owner.show(this);
    }

    public final void action(int code, int index, String value) {
    }

    private void showMenu(boolean show) {
        if (show) {
            this.contentWidth = 90;
            this.contentHeight = this.menuItems.size() > 1 ? 18 * this.menuItems.size() : 36;
            this.originX = this.getWidth() - this.contentWidth;
            this.originY = this.getHeight() - this.contentHeight;
            this.previousState = this.screenState;
            this.screenState = 900;
            this.savedSelected = this.selected;
            this.savedScrollTop = this.scrollTop;
            this.savedStyle = this.listStyle;
            this.listStyle = (char)35;
            this.selected = 0;
            this.scrollTop = 0;
        } else {
            this.originX = 0;
            this.originY = 0;
            this.contentWidth = this.getWidth();
            this.contentHeight = this.getHeight();
            this.screenState = this.previousState;
            if (this.screenState == 1) {
                this.visibleRows = (this.contentHeight - this.lineHeight - this.lineSpacing) / 18;
            } else if (this.screenState == 3) {
                this.visibleRows = (this.contentHeight - this.lineHeight - this.lineSpacing) / (this.itemHeight + 2);
            }
            this.selected = this.savedSelected;
            this.scrollTop = this.savedScrollTop;
            this.listStyle = this.savedStyle;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (this.owner.waiting) {
            return;
        }
        if (!this.owner.getStarted()) {
            return;
        }
        if (command == AppCommands.selectCommand) {
            if (this.owner.pendingCount != 0) {
                return;
            }
            if (this.screenState == 2) {
                this.toggleView();
                return;
            }
            if (!(this.itemTexts.size() > 0 || this.fromMenu || this.screenState == 900 || this.screenState == 4)) {
                return;
            }
            switch(this.screenState) {
                default: {
                    this.toggleView();
                    break;
                }
                case 0: 
                case 1: 
                case 3: 
                case 33: 
                case 800: 
                case 991: 
                case 992: 
                case 999: {
                    this.activate();
                    break;
                }
                case 900: {
                    this.clearJumpState();
                    if (!this.fromMenu) {
                        this.owner.spareCounter = 2;
                    }
                    this.activate();
                }
            }
            return;
        }
        if (command == AppCommands.backCommand) {
            if (this.screenState == 900) {
                this.toggleView();
                return;
            }
            if (this.screenState == 0 && this.owner.idleCount > 0 && this.owner.jumpLetter != '\u0000') {
                this.owner.jumpLetter = '\u0000';
                this.owner.lastSlot = -1;
                this.owner.jumpLetterIndex = 0;
                this.repaint();
                return;
            }
            this.clearJumpState();
            if (this.owner.menuPhase == 2 && this.owner.useJumpTo()) {
                this.owner.idleCount = 1;
            }
            this.navigateBack();
            return;
        }
        if (command == AppCommands.homeCommand) {
            this.owner.fatalError = false;
            this.showMenu(false);
            this.owner.goHome();
            return;
        }
        if (command == AppCommands.helpCommand) {
            this.showMenu(false);
            if (this.helpIndex == 0) {
                this.owner.handleHelp(this.helpIndex);
            }
            return;
        }
        if (command == AppCommands.legalTermsCommand) {
            this.showMenu(false);
            this.listener.action(this.requestId, 9, null);
            return;
        }
        if (command == AppCommands.logOutCommand) {
            this.showMenu(false);
            this.owner.execLogout();
            return;
        }
        if (command == AppCommands.theaterShowtimeCommand) {
            this.showMenu(false);
            this.listener.action(98, this.savedSelected, String.valueOf(this.requestId));
            return;
        }
        if (command == AppCommands.findMovieCommand) {
            this.showMenu(false);
            this.listener.action(0, 99, null);
            return;
        }
        if (command == AppCommands.addToMyDirCommand) {
            this.showMenu(false);
            this.notifyChoice(1);
            return;
        }
        if (command == AppCommands.sendSmsCommand) {
            this.showMenu(false);
            this.sendSms(1);
            return;
        }
        if (command == AppCommands.deleteFromMyDirCommand) {
            this.showMenu(false);
            this.notifyChoice(2);
            return;
        }
        if (command == AppCommands.listingDetailsCommand) {
            this.showMenu(false);
            if (this.owner.menuPhase <= 2 || this.owner.menuPhase == 5) {
                this.owner.execDetailPage(this.listener, this.requestId, this.owner.detailColumn, this.owner.detailBusiness.name);
            } else {
                this.listener.action(this.requestId, this.owner.detailColumn, this.owner.detailBusiness.name);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.getKeyName(keyCode).equals("SEND")) return;
        if (keyCode == -10) return;
        if (this.owner.waiting && !this.owner.detailPending) return;
        if (this.scrolling) {
            this.stopScrolling();
        }
        this.lastSelected = this.selected;
        if (this.previousState < 0) {
            this.previousState = this.screenState;
            this.savedSelected = this.selected;
            this.savedScrollTop = this.scrollTop;
            this.savedStyle = this.listStyle;
        }
        if (keyCode == -8) {
            if (this.screenState == 900) {
                this.toggleView();
                return;
            }
            this.navigateBack();
            return;
        }
        if (keyCode == Canvas.KEY_STAR) {
            this.owner.fatalError = false;
            this.owner.goHome();
        } else if (this.getKeyName(keyCode).equals("BACK") || this.getKeyName(keyCode).equals("CLEAR")) {
            this.navigateBack();
        } else if (this.getGameAction(keyCode) == Canvas.FIRE && keyCode < Canvas.KEY_NUM0) {
            if (this.requestId == 2 && this.screenState == 0 && this.itemTexts.size() <= 0) {
                this.navigateBack();
                return;
            }
            if (this.owner.jumpLetter == '\u0000') {
                this.clearJumpState();
            }
            this.owner.spareCounter = 1;
            if (this.screenState == 0 && this.requestId == 8) {
                this.owner.detailColumn = this.selected;
            }
            if (!this.fromMenu) {
                this.activate();
            } else if (this.screenState == 900) {
                this.activate();
            } else {
                this.activate();
            }
        } else if ((this.screenState == 999 || this.screenState == 991 || this.screenState == 992) && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            int index = keyCode - Canvas.KEY_NUM1;
            this.screenState = 0;
            if (index < this.itemTexts.size()) {
                this.listener.action(this.requestId, index, this.itemTexts.elementAt(index).toString());
            }
            return;
        } else if (this.screenState == 0 && this.owner.idleCount > 0 && keyCode > Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            String labels = AppCommands.keypadLabels[keyCode - Canvas.KEY_NUM0];
            int span = labels.length() - 1;
            if (keyCode != this.owner.lastSlot) {
                this.owner.jumpLetterIndex = 0;
            }
            this.owner.jumpLetter = labels.charAt(this.owner.jumpLetterIndex++ % span);
            this.owner.lastSlot = keyCode;
            this.repaint();
            return;
        } else if (this.screenState == 800 && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            char key;
            if (this.letterJump && this.altMenuItems.size() > 0 && (key = (char)keyCode) >= '0' && key <= '9') {
                this.jumpToLetter(key, Character.digit(key, 10));
                this.repaint();
            }
            return;
        } else if (this.listStyle == '#' && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            int index = keyCode - Canvas.KEY_NUM1;
            if (this.screenState == 900) {
                if (index >= 0 && index < this.getMenuCount()) {
                    this.selected = index;
                    this.owner.spareCounter = 1;
                    this.activate();
                }
                return;
            }
            if (index < 0) {
                index += 10;
            }
            if (this.separatorIndex >= 0 || index >= this.getItemCount() || (this.highlightIndex > -1 && this.highlightIndex == index)) {
                if (this.separatorIndex <= -1) return;
                if (index + 1 >= this.getItemCount()) return;
            }
            this.selected = index;
            if (this.separatorIndex > -1 && index >= this.separatorIndex && ++index > this.separatorIndex) {
                ++this.selected;
            }
            if (this.getItemCount() > index) {
                this.clearJumpState();
                this.listener.action(this.requestId, index, this.itemTexts.elementAt(index).toString());
            }
        } else if (this.getGameAction(keyCode) == Canvas.UP) {
            if (this.screenState == 1 || (this.screenState == 3 && !this.locked) || this.screenState == 6) {
                int step = this.screenState == 1 ? 4 : (this.screenState == 6 ? 2 : 1);
                int topRow = this.scrollTop / step;
                if (this.selected > 0) {
                    --this.selected;
                    if (this.selected < topRow) {
                        this.scrollTop -= step;
                    }
                } else {
                    this.selected = this.rowLineCounts.size() - 1;
                    this.scrollTop = step * this.selected;
                }
                this.repaint();
                return;
            }
            if (this.screenState == 999) {
                this.selected = this.selected >= 3 ? this.selected - 3 : (this.selected > 0 ? this.selected + 6 : 6);
                this.repaint();
                return;
            }
            if (this.screenState == 900) {
                this.selected = (this.selected > 0 ? this.selected : this.menuItems.size()) - 1;
                this.repaint();
                return;
            }
            if (this.screenState == 800) {
                if (this.selected > 0) {
                    --this.selected;
                    --this.scrollTop;
                } else {
                    this.selected = this.altMenuItems.size() - 1;
                    this.scrollTop = this.selected;
                }
                this.repaint();
                return;
            }
            if (this.screenState == 991) {
                this.selected = this.selected > 0 ? this.selected - 1 : 2;
                this.repaint();
                return;
            }
            if (this.itemLineCounts.size() > 0 && this.rowLineCounts.size() == 0) {
                if (this.getLineCount() > 0 && this.getLineCount() > this.visibleRows) {
                    --this.scrollTop;
                }
                if (this.scrollTop < 0) {
                    this.scrollTop = this.getLineCount() - this.visibleRows;
                }
            } else if (this.rowLineCounts.size() > 0) {
                if (this.selected > 0) {
                    --this.selected;
                    if (this.highlightIndex > -1 && this.highlightIndex == this.selected) {
                        --this.selected;
                    } else if (this.separatorIndex > -1 && this.separatorIndex == this.selected) {
                        --this.selected;
                    }
                } else {
                    if (this.scrollTop > 0) {
                        --this.scrollTop;
                        this.repaint();
                        return;
                    }
                    this.selected = this.rowLineCounts.size() - 1;
                    this.scrollTop = this.visibleEnd > this.visibleRows ? this.visibleEnd - this.visibleRows + 1 : 0;
                }
                int firstLine = this.headerCount < 0 ? 0 : this.headerCount;
                for (int i = 0; i < this.selected; ++i) {
                    firstLine += this.getItemLines(i, true);
                }
                if (firstLine < this.scrollTop || firstLine + this.getItemLines(this.selected, true) > this.scrollTop + this.visibleRows) {
                    this.scrollTop = firstLine;
                }
                if (this.screenState == 0 && this.requestId == 8 && (this.owner.menuPhase <= 2 || this.owner.menuPhase == 5)) {
                    this.bindSelection(this.selected);
                    this.owner.detailColumn = this.selected;
                }
                if (this.owner.menuPhase == 6 && this.requestId == 8 && (this.subMode == 14 || this.subMode == 19)) {
                    this.bindSelection(this.selected);
                    this.owner.detailColumn = this.selected;
                }
            }
            if (this.owner.menuPhase == 3) {
                this.owner.detailColumn = this.selected;
            }
            if (this.owner.menuPhase == 3) {
            }
        } else if (this.getGameAction(keyCode) == Canvas.DOWN) {
            if (this.screenState == 1 || (this.screenState == 3 && !this.locked) || this.screenState == 6) {
                int step = this.screenState == 1 ? 4 : (this.screenState == 6 ? 2 : 1);
                int lastVisible = this.scrollTop + step * (this.visibleRows - 1) - 1;
                int position = step * this.selected;
                if (this.selected < this.rowLineCounts.size() - 1) {
                    ++this.selected;
                    if (position + step > lastVisible) {
                        this.scrollTop += step;
                    }
                } else {
                    this.selected = 0;
                    this.scrollTop = 0;
                }
                this.repaint();
                return;
            }
            if (this.screenState == 999) {
                this.selected = this.selected < 6 ? this.selected + 3 : this.selected % 3;
                this.repaint();
                return;
            }
            if (this.screenState == 900) {
                this.selected = this.selected < this.menuItems.size() - 1 ? this.selected + 1 : 0;
                this.repaint();
                return;
            }
            if (this.screenState == 800) {
                if (this.selected < this.altMenuItems.size() - 1) {
                    ++this.selected;
                    ++this.scrollTop;
                } else {
                    this.selected = 0;
                    this.scrollTop = 0;
                }
                this.repaint();
                return;
            }
            if (this.screenState == 991) {
                this.selected = this.selected < 2 ? this.selected + 1 : 0;
                this.repaint();
                return;
            }
            if (this.itemLineCounts.size() > 0 && this.rowLineCounts.size() == 0) {
                if (this.getLineCount() > 0 && this.getLineCount() > this.visibleRows) {
                    ++this.scrollTop;
                }
                if (this.scrollTop > this.getLineCount() - this.visibleRows) {
                    this.scrollTop = 0;
                }
            } else if (this.rowLineCounts.size() > 0) {
                if (this.scrollTop + this.visibleRows <= this.getLineCount()) {
                    ++this.scrollTop;
                    this.repaint();
                    return;
                }
                ++this.selected;
                if (this.highlightIndex > -1 && this.highlightIndex == this.selected) {
                    ++this.selected;
                } else if (this.separatorIndex > -1 && this.separatorIndex == this.selected) {
                    ++this.selected;
                }
                if (this.selected >= this.rowLineCounts.size()) {
                    this.selected = 0;
                    this.scrollTop = 0;
                } else {
                    int lastLine = this.headerCount < 0 ? 0 : this.headerCount;
                    for (int i = this.selected; i >= 0; --i) {
                        lastLine += this.getItemLines(i, true);
                    }
                    this.scrollTop = lastLine <= this.visibleRows ? 0 : lastLine - this.visibleRows + 1;
                }
                if (this.screenState == 0 && this.requestId == 8 && (this.owner.menuPhase <= 2 || this.owner.menuPhase == 5)) {
                    this.bindSelection(this.selected);
                    this.owner.detailColumn = this.selected;
                }
                if (this.owner.menuPhase == 6 && this.requestId == 8 && (this.subMode == 14 || this.subMode == 19)) {
                    this.bindSelection(this.selected);
                    this.owner.detailColumn = this.selected;
                }
                if (this.owner.menuPhase == 3) {
                    this.owner.detailColumn = this.selected;
                }
                if (this.owner.menuPhase == 3) {
                }
            }
        } else if (this.getGameAction(keyCode) == Canvas.LEFT) {
            if (this.screenState == 999) {
                this.selected = this.selected > 0 ? this.selected - 1 : 8;
                this.repaint();
            }
            return;
        } else if (this.getGameAction(keyCode) == Canvas.RIGHT) {
            if (this.screenState == 999) {
                this.selected = this.selected < 8 ? this.selected + 1 : 0;
                this.repaint();
            }
            return;
        } else {
            return;
        }
        this.repaint();
    }

    public final void open(SpEventHandler handler, int requestId) {
        this.listener = handler;
        this.requestId = requestId;
        this.fromMenu = false;
        this.usesCast = true;
        this.subMode = 0;
        this.locked = false;
        this.numberedRows = false;
        this.pendingPrev = false;
        this.overflowed = false;
        this.listStyle = (char)32;
        this.headerChar = (char)32;
        this.scrollTop = 0;
        this.selected = 0;
        this.wrapOffset = 0;
        this.firstEntryLines = 0;
        this.visibleRows = -1;
        this.visibleEnd = -1;
        this.separatorIndex = -1;
        this.highlightIndex = -1;
        this.itemCount = -1;
        this.headerCount = -1;
        this.listTop = -1;
        if (this.title != null) {
            this.title = null;
        }
        if (this.footer != null) {
            this.footer = null;
        }
        this.lineTexts.removeAllElements();
        this.itemTexts.removeAllElements();
        SpQueryHelper.clearCommands(this);
        this.menuItems.removeAllElements();
        this.lineIds.removeAllElements();
        this.idCounter = 0;
        this.itemLineCounts.removeAllElements();
        this.rowLineCounts.removeAllElements();
        Runtime.getRuntime().gc();
    }

    private int getLineCount() {
        return this.lineTexts.size();
    }

    public final int getItemCount() {
        return this.itemTexts.size();
    }

    private int getMenuCount() {
        return this.menuItems.size();
    }

    private int getAltMenuCount() {
        return this.altMenuItems.size();
    }

    public final void addLines(Vector vector) {
        int count = vector != null ? vector.size() : 0;
        for (int i = 0; i < count; ++i) {
            this.addLine(vector.elementAt(i).toString());
        }
    }

    public final void addLine(String text) {
        this.headerCount = -1;
        this.visibleEnd = -1;
        ++this.idCounter;
        String id = String.valueOf(this.idCounter);
        if (text != null && text.length() > 0) {
            if (this.screenState == 2) {
                this.lineTexts.addElement(text);
                this.itemLineCounts.addElement(new StringBuffer().append("").append(1).toString());
                this.lineIds.addElement(id);
                if (this.firstEntryLines < 1) {
                    this.firstEntryLines = 1;
                }
            } else {
                int extraLines = 0;
                if (AppCommands.plainFont.stringWidth(text) + (this.padding << 1) < this.contentWidth) {
                    this.lineTexts.addElement(text);
                    this.lineIds.addElement(id);
                } else {
                    int start = 0;
                    int breakAt = 0;
                    int length = text.length();
                    for (int i = 0; i < length; ++i) {
                        if (SpQueryHelper.measureWidth(text, start, i, AppCommands.plainFont) + (this.padding << 1) < this.contentWidth) {
                            if (text.charAt(i) == ' ') {
                                breakAt = i;
                            }
                        } else {
                            if (start >= breakAt) {
                                // no space on this line: cut the word and hyphenate it
                                breakAt = start;
                                do {
                                    ++breakAt;
                                } while (SpQueryHelper.measureWidth(text, start, breakAt, AppCommands.plainFont) + (this.padding << 1) < this.contentWidth);
                                breakAt -= 2;
                                if (start <= breakAt) {
                                    this.lineTexts.addElement(new StringBuffer().append(text.substring(start, breakAt)).append("-").toString());
                                    this.lineIds.addElement(id);
                                }
                                start = breakAt;
                                if (i < start) {
                                    i = start;
                                }
                            } else {
                                this.lineTexts.addElement(text.substring(start, breakAt));
                                this.lineIds.addElement(id);
                                start = breakAt + 1;
                            }
                            ++extraLines;
                        }
                    }
                    if (start >= breakAt) {
                        this.lineTexts.addElement(text.substring(start));
                        this.lineIds.addElement(id);
                    } else if (SpQueryHelper.measureWidth(text, start, text.length() - 1, AppCommands.plainFont) + (this.padding << 1) < this.contentWidth) {
                        this.lineTexts.addElement(text.substring(start));
                        this.lineIds.addElement(id);
                    } else {
                        this.lineTexts.addElement(text.substring(start, breakAt));
                        this.lineIds.addElement(id);
                        this.lineTexts.addElement(text.substring(breakAt + 1));
                        this.lineIds.addElement(id);
                        ++extraLines;
                    }
                }
                this.itemLineCounts.addElement(new StringBuffer().append("").append(++extraLines).toString());
                if (this.firstEntryLines < 1) {
                    this.firstEntryLines = extraLines;
                }
            }
        }
        Runtime.getRuntime().gc();
    }

    public final void addItems(Vector vector) {
        int count = vector != null ? vector.size() : 0;
        for (int i = 0; i < count; ++i) {
            this.addItem(vector.elementAt(i).toString());
        }
    }

    public final void addItem(String text) {
        if (text != null && text.length() > 0) {
            int extraLines = 0;
            int indent = this.padding;
            if (this.listStyle == '#') {
                indent += this.itemHeight + 3;
            } else if (this.listStyle == '@' || this.listStyle == '*') {
                indent += 8;
            }
            if (AppCommands.plainFont.stringWidth(text) + indent + this.padding <= this.contentWidth && text.indexOf(10) < 0) {
                this.itemTexts.addElement(text);
            } else if (this.listStyle == '#') {
                int newline = text.indexOf(10);
                if (newline > 0) {
                    this.itemTexts.addElement(text.substring(0, newline));
                    ++extraLines;
                    this.itemTexts.addElement(text.substring(newline + 1));
                } else {
                    this.itemTexts.addElement(text);
                }
            } else if (this.screenState == 3 && !this.locked) {
                int newline = text.indexOf(10);
                if (newline > 0) {
                    this.itemTexts.addElement(text.substring(0, newline));
                    ++extraLines;
                    this.itemTexts.addElement(text.substring(newline + 1));
                } else {
                    this.itemTexts.addElement(text);
                }
            } else if (this.screenState != 6) {
                if (this.listStyle == '^') {
                    int length = text.length();
                    int end;
                    for (int start = 0; start < length; start = end + 1) {
                        end = text.indexOf(94, start);
                        if (end < 0) {
                            end = length;
                        }
                        this.itemTexts.addElement(text.substring(start, end));
                    }
                } else {
                    int start = 0;
                    int breakAt = 0;
                    int length = text.length();
                    for (int i = 0; i < length; ++i) {
                        int next;
                        int newline = text.indexOf(10, start);
                        if (newline > 0) {
                            if (i >= 1 && SpQueryHelper.measureWidth(text, start, newline, AppCommands.plainFont) + (extraLines > 0 ? 0 : indent) + this.padding > this.contentWidth) {
                                for (int pos = newline; pos > start; --pos) {
                                    if ((text.charAt(pos) == ' ' || text.charAt(pos) == ',')
                                            && SpQueryHelper.measureWidth(text, start, pos, AppCommands.plainFont) + (extraLines > 0 ? 0 : indent) + this.padding <= this.contentWidth) {
                                        this.itemTexts.addElement(text.substring(start, pos));
                                        this.itemTexts.addElement(text.substring(pos + 1, newline));
                                        ++extraLines;
                                        break;
                                    }
                                }
                            } else {
                                this.itemTexts.addElement(text.substring(start, newline));
                            }
                            i = newline;
                            next = breakAt = newline + 1;
                        } else {
                            if (SpQueryHelper.measureWidth(text, start, i, AppCommands.plainFont) + (extraLines > 0 ? 0 : indent) + this.padding <= this.contentWidth) {
                                if (text.charAt(i) == ' ' || text.charAt(i) == ',') {
                                    breakAt = i;
                                }
                                continue;
                            }
                            if (start > breakAt) {
                                int separator = text.indexOf(32, start);
                                if (separator <= 0 && (separator = text.indexOf(44, start)) <= 0) {
                                    break;
                                }
                                breakAt = separator;
                                i = separator;
                            }
                            this.itemTexts.addElement(text.substring(start, breakAt));
                            next = breakAt + 1;
                        }
                        start = next;
                        ++extraLines;
                    }
                    if (start >= breakAt) {
                        this.itemTexts.addElement(text.substring(start));
                    } else if (SpQueryHelper.measureWidth(text, start, text.length() - 1, AppCommands.plainFont) + (extraLines > 0 ? 0 : indent) + this.padding <= this.contentWidth) {
                        this.itemTexts.addElement(text.substring(start));
                    } else {
                        this.itemTexts.addElement(text.substring(start, breakAt));
                        this.itemTexts.addElement(text.substring(breakAt + 1));
                        ++extraLines;
                    }
                }
            } else {
                int newline = text.indexOf(10);
                if (newline <= 0) {
                    this.itemTexts.addElement(text);
                } else {
                    this.itemTexts.addElement(text.substring(0, newline));
                    ++extraLines;
                }
            }
            this.rowLineCounts.addElement(new StringBuffer().append("").append(++extraLines).toString());
            if (this.firstEntryLines < 1) {
                this.firstEntryLines = extraLines;
            }
        }
    }

    public final void paint(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.originX, this.originY, this.contentWidth, this.contentHeight);
        this.owner.pageState = 1;
        if (this.headerWidth == 0 && this.screenState == 2) {
            this.headerWidth = SpQueryHelper.measureWidth("Moon Phase 12:00 PM ", 0, 19, AppCommands.plainFont) + 10;
        }
        if (this.headerCount < 0) {
            this.headerCount = this.getLineCount();
        }
        this.itemCount = this.getItemCount();
        if (this.visibleEnd < 0) {
            this.visibleEnd = this.screenState == 800 ? this.altMenuCount : this.headerCount + this.itemCount;
        }
        if (this.menuCount < 0) {
            this.menuCount = this.getMenuCount();
        }
        if (this.altMenuCount < 0) {
            this.altMenuCount = this.getAltMenuCount();
        }
        if (this.screenState != 900 && this.screenState != 800) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, this.contentWidth, this.contentHeight);
        } else {
            this.drawFrame(graphics);
        }
        this.drawnCount = 0;
        this.drawY = this.originY;
        if (this.title != null && this.screenState != 900 && this.screenState != 800) {
            this.drawHeader(graphics);
        }
        if (this.screenState == 1) {
            this.drawY += 2;
        }
        if (this.visibleRows < 0) {
            int available = this.owner.idleCount > 0 ? this.contentHeight - 20 : this.contentHeight;
            if (this.screenState == 800) {
                this.visibleRows = (this.contentHeight - this.drawY - this.lineSpacing - 2) / this.lineSpacing;
            } else if (this.screenState != 900) {
                this.visibleRows = (available - this.drawY) / this.lineSpacing;
            } else {
                this.visibleRows = (this.contentHeight - this.lineSpacing - 2) / this.lineSpacing;
            }
        } else if (this.screenState == 800) {
            this.visibleRows = (this.contentHeight - this.drawY - this.lineSpacing - 2) / this.lineSpacing;
        }
        if (!(this.overflowed || this.visibleEnd <= this.visibleRows)) {
            this.overflowed = true;
        }
        if (this.headerCount > 0 && this.screenState != 900 && this.screenState != 800) {
            if (this.screenState == 2) {
                this.drawDetails(graphics);
                int savedY = this.drawY;
                this.drawY = this.originY;
                if (this.title != null) {
                    this.drawHeader(graphics);
                }
                this.drawY = savedY;
            } else {
                this.drawList(graphics);
            }
        }
        if (this.title != null && this.title.equals("SuperPages")) {
            this.drawIconGrid(graphics);
        }
        if (this.screenState == 900 || this.screenState == 800) {
            this.drawItems(graphics);
            if (this.requestId == 13) {
                try {
                    Image image = (Image)this.owner.promoList.elementAt(this.owner.promoCursor);
                    int x = (this.contentWidth - image.getWidth()) / 2 + this.originX;
                    int y = (this.contentHeight - image.getHeight()) / 2 + this.originY;
                    if (image != null) {
                        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                catch (Exception exception) {
                }
            }
        } else if (this.itemCount > 0) {
            if (this.screenState == 1) {
                this.drawGrid(graphics);
            } else if (this.screenState == 3) {
                this.drawItems(graphics);
            } else if (this.screenState == 999) {
                this.drawIconGrid(graphics);
            } else {
                this.drawItems(graphics);
                if (this.owner.idleCount > 0) {
                    this.drawJumpBar(graphics);
                }
            }
        }
        if (this.footer != null && this.screenState != 900) {
            this.drawFooter(graphics);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawFrame(Graphics graphics) {
        graphics.setColor(16764006);
        graphics.fillRect(this.originX + 1, this.originY + 1, this.contentWidth, this.contentHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(this.originX - 2, this.originY - 2, this.contentWidth, this.contentHeight);
        graphics.setColor(0);
        graphics.drawRect(this.originX, this.originY, this.contentWidth, this.contentHeight);
    }

    private int getItemLines(int index, boolean rows) {
        if (rows) {
            if (this.rowLineCounts.size() > index) {
                return Integer.parseInt(this.rowLineCounts.elementAt(index).toString());
            }
            return 0;
        }
        if (this.itemLineCounts.size() > index) {
            return Integer.parseInt(this.itemLineCounts.elementAt(index).toString());
        }
        return 0;
    }

    private void drawHeader(Graphics graphics) {
        int barHeight = this.lineHeight + 2;
        graphics.setColor(16764006);
        graphics.fillRect(0, 0, this.contentWidth, barHeight);
        graphics.setColor(0);
        graphics.setFont(AppCommands.boldFont);
        String text = SpQueryHelper.truncateText(graphics, this.title, this.contentWidth - 18, this.originX);
        int textWidth = graphics.getFont().stringWidth(text);
        graphics.drawString(text, (this.contentWidth > textWidth ? (this.contentWidth - textWidth) / 2 : 1) + this.originX, 2, Graphics.TOP | Graphics.LEFT);
        this.drawY += barHeight + 1;
    }

    private void drawDetails(Graphics graphics) {
        int margin = (this.contentWidth - this.headerWidth) / 2;
        ++this.drawY;
        if (this.listTop < 0) {
            this.listTop = this.drawY;
        }
        graphics.setColor(0);
        int imageY = this.drawY - this.scrollTop * this.itemHeight;
        if (imageY + 30 > 0) {
            try {
                int imageId = Integer.parseInt(this.lineTexts.elementAt(0).toString());
                Image image = (Image)this.owner.images.elementAt(imageId - 301);
                if (image != null) {
                    graphics.drawImage(image, this.padding + this.originX + margin, imageY, Graphics.TOP | Graphics.LEFT);
                }
            }
            catch (Exception exception) {
            }
        }
        for (int line = this.scrollTop; this.drawnCount < this.visibleRows && line < this.getLineCount(); ++line) {
            int labelX = this.padding + margin;
            int highLowX = this.padding + 30 + 15 + margin;
            int valueX = this.contentWidth - margin - SpQueryHelper.measureText("100", false);
            String value = this.lineTexts.elementAt(line).toString();
            if (line == 0) {
                this.drawY += this.itemHeight;
            } else if (line == 1 || line == 2) {
                graphics.setColor(0);
                graphics.setFont(AppCommands.boldFont);
                drawLabel(graphics, line == 1 ? "High" : "Low", highLowX + this.originX, this.drawY - 2 - this.itemHeight, 0);
                graphics.setColor(0);
                graphics.setFont(AppCommands.plainFont);
                drawValue(graphics, value, valueX + this.originX, this.drawY - 2 - this.itemHeight, 0);
                this.drawY += line == 1 ? this.itemHeight : 30 - 2 * this.itemHeight;
            } else if (line == 3) {
                graphics.setColor(0);
                graphics.setFont(AppCommands.plainFont);
                drawValue(graphics, value, labelX + this.originX, this.drawY - 6, 0);
                this.drawY += this.itemHeight - 6;
                graphics.drawLine(this.originX, this.drawY, this.contentWidth + this.originX, this.drawY);
                this.drawY += 8;
            } else {
                String label;
                switch (line) {
                    case 4:
                        label = "UV index";
                        break;
                    case 5:
                        label = "Sunrise";
                        break;
                    case 6:
                        label = "Sunset";
                        break;
                    case 7:
                        label = "Moonrise";
                        break;
                    case 8:
                        label = "Moonset";
                        break;
                    case 9:
                        label = "Moonphase";
                        break;
                    default:
                        label = "";
                        break;
                }
                graphics.setColor(0);
                graphics.setFont(AppCommands.boldFont);
                drawLabel(graphics, label, labelX + this.originX, this.drawY - 2, 0);
                this.drawY += line == 9 ? this.itemHeight : 0;
                graphics.setColor(0);
                graphics.setFont(AppCommands.plainFont);
                int valueWidth = SpQueryHelper.measureText(value, false);
                drawValue(graphics, value, line == 9 ? labelX + this.originX : this.contentWidth - margin - valueWidth, this.drawY - 2, 0);
                this.drawY += this.itemHeight;
            }
        }
    }

    private void drawList(Graphics graphics) {
        int markerId = 0;
        int fontHeight = graphics.getFont().getHeight();
        if (this.screenState == 46) {
            int index = 0;
            while (!((String)this.lineTexts.elementAt(index)).equals("***")) {
                ++index;
            }
            markerId = Integer.parseInt((String)this.lineIds.elementAt(index));
        }
        ++this.drawY;
        if (this.listTop < 0) {
            this.listTop = this.drawY;
        }
        graphics.setColor(0);
        int boldLines = -1;
        for (int line = this.scrollTop; this.drawnCount < this.visibleRows && line < this.getLineCount(); ++line) {
            int indent = this.padding;
            String text = this.lineTexts.elementAt(line).toString();
            if (text.equals("null")) {
                text = " ";
            }
            if (boldLines < 0 && this.headerChar == '$') {
                boldLines = this.getItemLines(0, false);
            }
            boolean numbered = false;
            int number = -1;
            if (this.numberedRows) {
                if (text.equals("*")) {
                    numbered = true;
                } else {
                    try {
                        if ((number = Integer.parseInt(text)) > 0) {
                            numbered = true;
                        }
                    }
                    catch (Exception exception) {
                    }
                }
            }
            int rowHeight = fontHeight;
            if (numbered) {
                int textX = this.padding;
                this.drawY += fontHeight;
                if (number > 0) {
                    Image image = this.owner.getImage((byte)(29 + number - 1));
                    if (image != null) {
                        graphics.drawImage(image, this.padding + this.originX, this.drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    textX = 32 + this.padding + 2;
                    rowHeight = 32 + AppCommands.plainFontHeight / 2;
                }
                String caption = this.lineTexts.elementAt(line + 1).toString();
                if (!caption.equals("null")) {
                    graphics.setFont(AppCommands.boldFont);
                    int bottom = this.drawWrappedText(graphics, textX + this.originX, this.drawY - 2, this.contentWidth - 32 - 2 * this.padding - 4, this.itemHeight, caption);
                    if (bottom - this.drawY + 2 > 32) {
                        rowHeight = bottom - this.drawY + 2;
                    }
                }
                ++line;
            } else if (this.screenState == 4 && line <= 3) {
                int[] starts = new int[4];
                int[] ends = new int[4];
                graphics.setFont(AppCommands.boldFont);
                if (line < 3) {
                    String label = line == 0 ? "Rated: " : (line == 1 ? "Run Time: " : "Genre: ");
                    drawLabel(graphics, label, this.padding + this.originX, this.drawY - 2, 0);
                    int textX = indent + graphics.getFont().stringWidth(label);
                    int parts = SpQueryHelper.wrapText(text, this.contentWidth - textX - this.originX, 1, starts, ends);
                    graphics.setFont(AppCommands.plainFont);
                    for (int part = 0; part < parts; ++part) {
                        drawValue(graphics, part < parts - 1 ? text.substring(starts[part], ends[part] + 1) : text.substring(starts[part]), textX + this.originX, this.drawY - 2, 0);
                        if (part < parts - 1) {
                            this.drawY += rowHeight;
                        }
                    }
                } else if (line == 3) {
                    graphics.drawLine(this.originX, this.drawY, this.originX + this.contentWidth, this.drawY);
                    ++this.drawY;
                    drawLabel(graphics, "Cast: ", this.padding + this.originX, this.drawY - 2, 0);
                }
            } else if (this.screenState == 46) {
                int kind = -1;
                int lineId = Integer.parseInt((String)this.lineIds.elementAt(line));
                if (lineId < markerId) {
                    kind = lineId == 1 ? 1 : 2;
                } else if (lineId > markerId) {
                    kind = (lineId - markerId) % 2 == 1 ? 1 : 2;
                }
                if (kind == 1) {
                    graphics.drawLine(this.originX, this.drawY, this.originX + this.contentWidth, this.drawY);
                    ++this.drawY;
                    graphics.setFont(AppCommands.boldFont);
                    drawLabel(graphics, text, indent + this.originX, this.drawY - 2, 0);
                } else if (kind == 2) {
                    graphics.setFont(AppCommands.plainFont);
                    drawValue(graphics, text, indent + this.originX, this.drawY - 2, 0);
                } else {
                    this.drawY -= rowHeight;
                }
            } else {
                if (this.screenState == 4 && text.equals("Synopsis")) {
                    graphics.drawLine(this.originX, this.drawY, this.originX + this.contentWidth, this.drawY);
                    ++this.drawY;
                }
                if (line < boldLines && this.headerChar == '$') {
                    graphics.setFont(AppCommands.boldFont);
                    drawLabel(graphics, text, indent + this.originX, this.drawY - 2, 0);
                } else if (this.screenState == 4 && text.equals("Synopsis")) {
                    graphics.setFont(AppCommands.boldFont);
                    drawLabel(graphics, text, indent + this.originX, this.drawY - 2, 0);
                } else if (".601.602.603.604.605.606.".indexOf(new StringBuffer().append(".").append(text).append(".").toString()) >= 0) {
                    this.drawImageResource(graphics, text, indent + this.originX, this.drawY - 2);
                } else {
                    graphics.setFont(AppCommands.plainFont);
                    drawValue(graphics, text, indent + this.originX, this.drawY - 2, 0);
                }
            }
            this.drawY += rowHeight;
            ++this.drawnCount;
        }
        if (this.drawY > this.listTop && this.title != null && this.title.equals("Listing Details") && this.scrollTop + this.drawnCount >= this.getLineCount()) {
            graphics.drawLine(this.originX, this.drawY, this.originX + this.contentWidth, this.drawY);
        }
    }

    private void drawGrid(Graphics graphics) {
        int iconX = this.contentWidth / 2 - 8;
        graphics.setFont(AppCommands.plainFont);
        int fontHeight = graphics.getFont().getHeight();
        int dayWidth = SpQueryHelper.measureText("Wed.", false);
        int tempWidth = SpQueryHelper.measureText("99/100", false);
        int dayX = (this.contentWidth - 16) / 2 - dayWidth;
        int tempOffset = (this.contentWidth - 16) / 2 - tempWidth;
        int tempX = tempOffset + this.contentWidth + 16;
        int line = this.scrollTop;
        int row = this.scrollTop / 4;
        while (row < this.rowLineCounts.size()) {
            if (row == this.selected) {
                graphics.setColor(65535);
                graphics.fillRect(0, this.drawY, this.contentWidth, 16);
            }
            graphics.setColor(0);
            String day = this.itemTexts.elementAt(line).toString();
            String temperature = this.itemTexts.elementAt(line + 2).toString();
            int newline = temperature.indexOf(10);
            if (newline > 0) {
                temperature = temperature.substring(0, newline);
            }
            drawValue(graphics, day, this.originX + dayX / 2, this.drawY + 2, 0);
            drawValue(graphics, temperature, this.originX + tempX / 2, this.drawY + 2, 0);
            try {
                int imageId = Integer.parseInt(this.itemTexts.elementAt(line + 1).toString());
                Image image = (Image)this.owner.images.elementAt(imageId - 201);
                if (image != null) {
                    graphics.drawImage(image, iconX, this.drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
            catch (Exception exception) {
            }
            this.drawY += 18;
            if (this.drawY + fontHeight >= this.contentHeight) {
                return;
            }
            ++row;
            line += 4;
        }
    }

    private void drawJumpBar(Graphics graphics) {
        int top = this.contentHeight - 20;
        graphics.setColor(16764006);
        graphics.fillRect(0, top, this.contentWidth, 20);
        graphics.setColor(0);
        graphics.setFont(AppCommands.plainFont);
        int labelWidth = SpQueryHelper.measureText("Jump To", false);
        int textY = top + (20 - graphics.getFont().getHeight()) / 2;
        int labelX = (this.contentWidth - labelWidth - 20 - 5) / 2;
        graphics.drawString("Jump To", labelX, textY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(10480895);
        int boxX = labelX + labelWidth + 10;
        int boxY = top + 1;
        graphics.fillRect(boxX, boxY, 20, 18);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, 20, 18);
        if (this.owner.jumpLetter != '\u0000') {
            graphics.drawString(new Character(this.owner.jumpLetter).toString().toUpperCase(), boxX + 2, boxY + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawItems(Graphics graphics) {
        boolean showDirections = true;
        int textRight = this.requestId == 13 ? this.contentWidth - 4 : this.contentWidth;
        int textInset = this.requestId == 13 ? 2 : 1;
        boolean firstRow = true;
        int lineOffset = 0;
        int skipLines = this.scrollTop;
        int rows = (this.screenState != 900 ? (this.screenState != 800 ? this.rowLineCounts : this.altMenuItems) : this.menuItems).size();
        int headerLines = this.screenState != 900 && this.screenState != 800 ? this.getLineCount() : 0;
        int totalLines = this.screenState != 900 ? (this.screenState != 800 ? this.getItemCount() : this.getAltMenuCount()) : this.getMenuCount();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.originX, this.originY, this.contentWidth, this.contentHeight);
        // the "Directions" and "Map" menu entries need an address
        if (this.screenState == 900 && this.owner.scrollOffset == 1001) {
            showDirections = false;
            if (this.owner.menuPhase == 6) {
                if (this.previousState == 3) {
                    Business business = (Business)this.owner.recordStore.get(this.lastSelected);
                    if (business.address != null) {
                        showDirections = true;
                    }
                } else {
                    BusinessRecord record = (BusinessRecord)this.owner.recordStore.get(this.lastSelected);
                    if (record.address != null) {
                        showDirections = true;
                    }
                }
            } else if (!this.fromMenu) {
                Business business = (Business)this.owner.recordStore.get(this.lastSelected);
                if (business.address != null) {
                    showDirections = true;
                }
            }
        }
        int rowNumber = -1;
        for (int row = 0; this.drawnCount < this.visibleRows && row < rows; ++row) {
            int rowLines = this.screenState != 900 && this.screenState != 800 ? this.getItemLines(row, true) : 1;
            ++rowNumber;
            drawRow: {
                if (firstRow && skipLines > headerLines) {
                    if (skipLines > rowLines) {
                        skipLines -= rowLines;
                        break drawRow;
                    }
                    if (skipLines > 0) {
                        --skipLines;
                    }
                    firstRow = false;
                } else {
                    skipLines = 0;
                }
                ++this.drawY;
                int left = this.listStyle == '#' ? this.originX + this.padding : this.originX;
                int width = this.contentWidth - (this.listStyle == '#' ? this.padding : 0);
                if (row == this.selected) {
                    graphics.setColor(65535);
                    graphics.fillRect(left, this.drawY, width, this.listStyle == '#' ? this.itemHeight + 2 : rowLines * (this.itemHeight + 2));
                } else if (row < this.owner.loginPhase && this.owner.menuPhase <= 2 && this.screenState == 0 && this.requestId == 8
                        && ((Business)this.owner.recordStore.get(row)).ppcUrl != null) {
                    graphics.setColor(16770171);
                    graphics.fillRect(left, this.drawY, width, this.listStyle == '#' ? this.itemHeight + 2 : (rowLines - skipLines) * (this.itemHeight + 2));
                }
                graphics.setColor(0);
                int indent = textInset;
                for (int line = skipLines; line < rowLines && this.drawnCount < this.visibleRows; ++line) {
                    graphics.setFont(AppCommands.plainFont);
                    if (this.listStyle != '#') {
                        indent = this.padding;
                    }
                    if (lineOffset + line >= totalLines) {
                        return;
                    }
                    if (this.listStyle == '#' && this.separatorIndex > -1 && line + lineOffset == this.separatorIndex) {
                        if (line + 1 == rowLines) {
                            --this.drawY;
                        }
                        continue;
                    }
                    String text = (this.screenState != 900 ? (this.screenState != 800 ? this.itemTexts : this.altMenuItems) : this.menuItems).elementAt(lineOffset + line).toString();
                    if (this.owner.scrollOffset == 1001 && (text.indexOf("Directions") >= 0 || text.indexOf("Map") >= 0) && !showDirections) {
                        --rowNumber;
                        continue;
                    }
                    if (this.trimSuffix) {
                        text = text.substring(0, text.length() - 2);
                    }
                    int bar = text.indexOf("|");
                    if (bar > 0) {
                        text = text.substring(0, bar);
                    }
                    if (line == 0 && this.listStyle == '$') {
                        graphics.setFont(AppCommands.boldFont);
                    } else if (line == 0 && this.listStyle == '#' && this.screenState != 800) {
                        indent = this.itemHeight;
                        graphics.setColor(16764006);
                        graphics.fillRect(this.screenState == 900 ? this.padding + this.originX : this.padding, this.drawY, indent, indent + 2);
                        graphics.setColor(0);
                        drawValue(graphics, new StringBuffer().append("").append(this.separatorIndex >= 0 && row >= this.separatorIndex ? rowNumber : rowNumber + 1).toString(), this.padding + 2 + this.originX, this.drawY, 0);
                        indent += 3;
                    } else if (line == 0 && !text.equals("Next") && (this.listStyle == '*' || this.listStyle == '@')) {
                        if (row == this.selected) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(0);
                        }
                        if (this.listStyle == '@') {
                            graphics.setFont(AppCommands.boldFont);
                            if (row != this.selected) {
                                text = SpQueryHelper.truncateText(graphics, text, this.contentWidth - 18 - indent, indent);
                            }
                        }
                        if (this.requestId != 13) {
                            SpQueryHelper.drawArrow(graphics, this.padding + this.originX, this.drawY + this.iconOffset - 2);
                        }
                        indent += 8;
                    }
                    if (this.screenState == 800) {
                        text = SpQueryHelper.truncateText(graphics, text, textRight - 2 * left, left);
                    }
                    // the selected entry scrolls sideways when it does not fit
                    if (row == this.selected && (this.listStyle == '#' && rowLines < 3 && line == rowLines - 1 || line == 0 && (this.listStyle == '*' || this.listStyle == '@'))) {
                        if (SpQueryHelper.measureText(text.substring(this.wrapOffset), true) + indent + textInset > textRight) {
                            if (!this.scrolling) {
                                this.startScrolling();
                            } else {
                                ++this.wrapOffset;
                                text = SpQueryHelper.truncateText(graphics, text.substring(this.wrapOffset), textRight - left, left);
                            }
                        } else {
                            if (this.scrolling) {
                                this.wrapOffset = 0;
                            } else {
                                left = indent + textInset + this.padding;
                            }
                            text = SpQueryHelper.truncateText(graphics, text.substring(this.wrapOffset), textRight - left, left);
                        }
                    }
                    if (this.requestId == 13) {
                        text = SpQueryHelper.truncateText(graphics, text, textRight - textInset - indent, indent + textInset);
                    }
                    if (text.equals("Next")) {
                        graphics.drawLine(this.originX, this.drawY, this.originX + this.contentWidth - 3, this.drawY);
                    }
                    if (this.highlightIndex > -1 && row == this.highlightIndex) {
                        text = SpQueryHelper.truncateText(graphics, text, this.contentWidth - this.padding - indent, indent + this.padding);
                    }
                    graphics.setColor(0);
                    if (row == this.selected && (this.listStyle != '#' || this.listStyle == '#' && line == 0)) {
                        graphics.setColor(0);
                    }
                    boolean useBold;
                    if (this.screenState != 800 && this.screenState != 900) {
                        if ((this.title == null || !this.title.equals("Directions")) && line == 0 && (this.screenState != 0 || this.requestId != 1)) {
                            graphics.setFont(AppCommands.boldFont);
                            useBold = true;
                        } else {
                            graphics.setFont(AppCommands.plainFont);
                            useBold = false;
                        }
                    } else {
                        graphics.setFont(AppCommands.plainFont);
                        useBold = false;
                    }
                    graphics.setClip(this.originX, this.originY, this.contentWidth - 3, this.contentHeight);
                    int textHeight = graphics.getFont().getHeight();
                    if (useBold) {
                        drawLabel(graphics, text, indent + textInset + this.originX, this.drawY, 0);
                    } else {
                        drawValue(graphics, text, indent + textInset + this.originX, this.drawY, 0);
                    }
                    graphics.setClip(this.originX, this.originY, this.contentWidth, this.contentHeight);
                    this.drawY += textHeight;
                    ++this.drawnCount;
                }
            }
            lineOffset += rowLines;
        }
        this.owner.selectedRow = rowNumber;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawFooter(Graphics graphics) {
        int textWidth = graphics.getFont().stringWidth(this.footer);
        graphics.setColor(0);
        if (this.drawY < this.contentHeight - this.lineSpacing) {
            int x = this.contentWidth - 2 * this.padding > textWidth ? (this.contentWidth - 2 * this.padding - textWidth) / 2 : 1;
            drawValue(graphics, this.footer, x + this.originX, this.originY + this.contentHeight - this.lineSpacing - 5, 0);
        }
    }

    private void activate() {
        if (this.listener != null) {
            if (this.listener instanceof SuperPages) {
                if (this.title != null && this.title.equals("Legal Terms")) {
                    this.navigateBack();
                    return;
                }
            }
            if (this.screenState == 1) {
                int index = 4 * this.selected + 3;
                String text = this.itemTexts.elementAt(index).toString();
                this.listener.action(this.requestId, this.selected, text);
            } else if (this.screenState == 3 || this.screenState == 6 || this.screenState == 33) {
                String text = this.itemTexts.elementAt(this.selected).toString();
                if ((this.screenState == 3 || this.screenState == 33) && this.requestId == 8) {
                    this.bindSelection(this.selected);
                }
                this.listener.action(this.requestId, this.selected, text);
            } else if (this.screenState == 999) {
                String text = this.itemTexts.elementAt(this.selected).toString();
                this.screenState = 0;
                this.listener.action(this.requestId, this.selected, text);
            } else if (this.screenState == 900) {
                int index = this.owner.scrollOffset == 1001 && this.owner.selectedRow < this.menuItems.size() - 1 && this.selected >= 1 ? this.selected + 2 : this.selected;
                String entry = this.menuItems.elementAt(index).toString();
                // menu entries end in "|<action code>"
                int codeStart = entry.indexOf("|") + 1;
                switch (Integer.parseInt(entry.substring(codeStart))) {
                    case 1: {
                        this.openMap();
                        break;
                    }
                    case 2: {
                        this.selectAndReturn();
                        break;
                    }
                    case 3: {
                        this.dialNumber();
                        break;
                    }
                    case 4: {
                        this.owner.fatalError = false;
                        this.owner.goHome();
                        break;
                    }
                    case 5: {
                        this.toggleView();
                        if (this.helpIndex == 0) {
                            this.owner.handleHelp(this.helpIndex);
                        }
                        break;
                    }
                    case 6: {
                        this.listener.action(this.requestId, 9, entry);
                        break;
                    }
                    case 7: {
                        this.listener.action(98, this.savedSelected, String.valueOf(this.requestId));
                        break;
                    }
                    case 8: {
                        this.listener.action(0, 99, null);
                        break;
                    }
                    case 9: {
                        this.notifyChoice(1);
                        break;
                    }
                    case 10: {
                        this.notifyChoice(2);
                        break;
                    }
                    case 11: {
                        if (this.owner.menuPhase > 2 && this.owner.menuPhase != 5) {
                            this.listener.action(this.requestId, this.owner.detailColumn, this.owner.detailBusiness.name);
                            break;
                        }
                        this.owner.execDetailPage(this.listener, this.requestId, this.owner.detailColumn, this.owner.detailBusiness.name);
                        break;
                    }
                    case 14: {
                        this.owner.execLogout();
                        break;
                    }
                    case 15: {
                        this.sendSms(1);
                    }
                }
            } else if (this.screenState == 800) {
                String text = this.altMenuItems.elementAt(this.selected).toString();
                if (this.trimSuffix) {
                    text = text.substring(text.length() - 2);
                }
                this.listener.action(this.requestId, this.selected, text);
            } else if (this.screenState == 0 && this.owner.idleCount > 0 && this.owner.jumpLetter != '\u0000') {
                this.listener.action(9797, this.owner.spareCounter == 1 ? this.selected : this.owner.detailColumn, "jumpto");
            } else {
                int lastLine = -1;
                if (this.separatorIndex > -1 && this.selected >= this.separatorIndex && this.selected < this.getItemCount() - 1) {
                    ++this.selected;
                }
                for (int i = 0; i <= this.selected && this.getItemCount() > 0; ++i) {
                    lastLine += this.getItemLines(i, true);
                }
                this.savedSelected = this.selected;
                if (this.getItemCount() > lastLine) {
                    String text = "";
                    int lines = this.getItemLines(this.selected, true);
                    for (int i = 0; i < lines; ++i) {
                        text = new StringBuffer().append(this.itemTexts.elementAt(lastLine - i).toString())
                                .append(lines > 1 ? new StringBuffer().append(' ').append(text).toString() : "").toString();
                    }
                    if (this.screenState == 0 && this.requestId == 8 && this.owner.spareCounter == 1 && !text.equals("Next")) {
                        this.bindSelection(this.selected);
                        if (this.owner.menuPhase <= 2 || this.owner.menuPhase == 5) {
                            this.owner.execDetailPage(this.listener, this.requestId, this.owner.spareCounter == 1 ? this.selected : this.owner.detailColumn, text);
                            return;
                        }
                    }
                    this.listener.action(this.requestId, this.selected, text);
                } else {
                    this.listener.action(this.requestId, this.selected, null);
                }
            }
        }
    }

    public final void setSelectedIndex(int index) {
        this.owner.detailColumn = index;
        this.bindSelection(index);
    }

    private void bindSelection(int index) {
        if (this.owner.menuPhase == 6 && this.subMode == 19) {
            if (index < this.owner.recordStore.size()) {
                BusinessRecord businessRecord = (BusinessRecord)this.owner.recordStore.get(index);
                if (this.owner.detailRecord != null) {
                    this.owner.detailRecord = null;
                }
                this.owner.detailRecord = businessRecord;
                this.owner.detailLabel = businessRecord != null ? businessRecord.phone : null;
            }
        } else if (this.owner.menuPhase == 6 && this.subMode == 18) {
            if (index < this.owner.recordStore.size()) {
                Listing listing = (Listing)this.owner.recordStore.get(index);
                if (this.owner.selectedMovie != null) {
                    this.owner.selectedMovie = null;
                }
                this.owner.selectedMovie = listing;
                this.owner.detailHandler = this.listener;
            }
        } else if (index < this.owner.recordStore.size()) {
            Business business = (Business)this.owner.recordStore.get(index);
            if (this.owner.detailBusiness != null) {
                this.owner.detailBusiness = null;
            }
            this.owner.detailBusiness = business;
            this.owner.detailHandler = this.listener;
            this.owner.detailLabel = business != null ? business.phone : null;
        }
    }

    private void toggleView() {
        if (this.screenState == 0 || this.screenState == 3) {
            if (this.fromMenu) return;
            if (this.selected >= this.owner.recordStore.size() && this.owner.recordStore.size() > 0) {
                return;
            }
        }
        this.lastSelected = this.selected;
        this.showMenu(this.screenState != 900);
        this.repaint();
    }

    private void navigateBack() {
        int code;
        this.owner.pendingCount = 0;
        if (this.listener != null) {
            SpEventHandler handler;
            if (this.listener instanceof SuperPages) {
                if (this.screenState == 900) {
                    this.back(900);
                    return;
                }
                if (this.screenState == 800) {
                    handler = this.listener;
                    code = this.requestId;
                } else if (this.numberedRows) {
                    handler = this.listener;
                    code = 555;
                } else {
                    if (!this.owner.mapMode) {
                        if (this.requestId > 0) {
                            this.owner.fatalError = false;
                            this.owner.goHome();
                            return;
                        }
                        this.owner.exit();
                        return;
                    }
                    handler = this.listener;
                    code = this.requestId;
                }
            } else {
                handler = this.listener;
                code = this.requestId;
            }
            handler.back(code);
        }
    }

    private void startScrolling() {
        this.scrolling = true;
        this.scrollTask = this.owner.getTimerTask(this);
        this.timer.schedule(this.scrollTask, 1000L, 750L);
    }

    private void stopScrolling() {
        this.scrolling = false;
        if (this.scrollTask != null) {
            try {
                this.scrollTask.cancel();
                this.wrapOffset = 0;
            }
            catch (Exception exception) {
            }
            this.scrollTask = null;
        }
    }

    private void drawIconGrid(Graphics graphics) {
        int cellWidth = (this.contentWidth - 2 * this.padding) / 3;
        this.drawY = 0;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.contentWidth, this.contentHeight);
        this.title = this.selected >= 0 && this.selected < 9 ? this.itemTexts.elementAt(this.selected).toString() : "SuperPages";
        this.drawHeader(graphics);
        this.drawY += this.lineHeight - 9;
        int index = 0;
        for (int row = 0; row < 3; ++row) {
            int cellX = this.padding;
            for (int column = 0; column < 3; ++column) {
                try {
                    Image image = this.owner.getImage((byte)(AppCommands.keyOrder[index] + 29));
                    int x = cellX + (cellWidth - 32) / 2;
                    if (index == this.selected) {
                        graphics.setColor(16764006);
                        graphics.fillRect(x, this.drawY, 32, 32);
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(x + 4, this.drawY + 4, 24, 24);
                    }
                    if (image != null) {
                        graphics.drawImage(image, x + (32 - image.getWidth()) / 2, this.drawY + (32 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                catch (Exception exception) {
                }
                cellX += cellWidth;
                ++index;
            }
            this.drawY += 32;
        }
    }

    private void notifyChoice(int choice) {
        String listingId;
        int index = this.savedSelected;
        if (this.subMode == 19) {
            listingId = ((BusinessRecord)this.owner.recordStore.get(index)).listingId;
        } else {
            listingId = ((Business)this.owner.recordStore.get(index)).listingId;
        }
        this.showMenu(false);
        this.repaint();
        this.listener.action(choice == 1 ? 937 : 936, this.selected, listingId);
    }

    private void openMap() {
        String latitude;
        String longitude;
        this.screenState = this.previousState;
        if (this.pendingPrev) {
            Business business = (Business)this.owner.recordStore.get(this.selected - 1);
            latitude = business.latitude;
            longitude = business.longitude;
        } else if (this.subMode != 0) {
            if (!this.usesCast) {
                this.owner.changeCast(this.subMode, this.savedSelected);
            }
            Business business = this.owner.currentBusiness;
            latitude = business.latitude;
            longitude = business.longitude;
        } else {
            int index = this.requestId == 0 ? this.owner.requestCode : this.savedSelected;
            if (this.owner.menuPhase == 6) {
                BusinessRecord businessRecord = (BusinessRecord)this.owner.recordStore.get(index);
                latitude = businessRecord.latitude;
                longitude = businessRecord.longitude;
            } else {
                Business business = (Business)this.owner.recordStore.get(index);
                latitude = business.latitude;
                longitude = business.longitude;
            }
        }
        long[] coordinates = new long[2];
        try {
            coordinates[0] = Long.parseLong(latitude);
            coordinates[1] = Long.parseLong(longitude);
        }
        catch (NumberFormatException numberFormatException) {
            coordinates = new long[]{-1L, -1L};
        }
        this.owner.mapClient.loadMapAt(this.listener, coordinates, 7);
    }

    private void sendSms(int mode) {
        String name = null;
        String address = null;
        String city = null;
        String state = null;
        String zip = null;
        String phone = null;
        this.showMenu(false);
        this.previousState = this.screenState;
        if (mode != 2) {
            if (this.subMode == 19) {
                int index = this.owner.detailColumn;
                if (index < 0) {
                    return;
                }
                try {
                    BusinessRecord businessRecord = (BusinessRecord)this.owner.recordStore.get(index);
                    name = businessRecord.name;
                    phone = businessRecord.phone;
                    address = businessRecord.address;
                    city = businessRecord.city;
                    state = businessRecord.state;
                    zip = businessRecord.zip;
                }
                catch (Exception exception) {
                }
            } else if (this.owner.menuPhase != 7) {
                int index = this.owner.detailColumn;
                if (index < 0) {
                    return;
                }
                try {
                    Business business = (Business)this.owner.recordStore.get(index);
                    name = business.name;
                    phone = business.phone;
                    address = business.address;
                    city = business.city;
                    state = business.state;
                    zip = business.zip;
                }
                catch (Exception exception) {
                }
            }
        }
        String message = "";
        if (mode == 2) {
            message = "";
        } else if (this.owner.menuPhase != 7) {
            if (name != null) {
                message = new StringBuffer().append(message).append(name).toString();
            }
            if (phone != null) {
                message = new StringBuffer().append(message).append(" (").append(phone).append(")").toString();
            }
            if (address != null) {
                message = new StringBuffer().append(message).append(",").append(address).toString();
            }
            if (city != null) {
                message = new StringBuffer().append(message).append(",").append(city).toString();
            }
            if (state != null) {
                message = new StringBuffer().append(message).append(",").append(state).toString();
            }
            if (zip != null) {
                message = new StringBuffer().append(message).append(",").append(zip).toString();
            }
        } else {
            for (int i = 0; i < 20; i += 4) {
                if (message.length() > 0) {
                    message = new StringBuffer().append(message).append(",").toString();
                }
                message = new StringBuffer().append(message).append(this.itemTexts.elementAt(i)).append(",").append(this.itemTexts.elementAt(i + 2)).toString();
            }
        }
        this.owner.savedMode = this.screenState;
        this.owner.performSMS(this, message, mode);
        this.repaint();
    }

    private void selectAndReturn() {
        int index = this.selected;
        this.showMenu(false);
        if (this.requestId == 0) {
            this.selected = index;
        }
        this.repaint();
        this.owner.listSelection = this.selected;
        this.owner.listScrollTop = this.scrollTop;
        this.listener.action(99, this.selected, null);
    }

    private void dialNumber() {
        int index = this.requestId == 0 ? this.owner.requestCode : (this.requestId == 8 ? this.savedSelected : this.savedSelected);
        if (this.usesCast && this.subMode != 0) {
            this.owner.changeCast(this.subMode, index);
        }
        Business business = this.subMode != 0 && this.usesCast ? this.owner.currentBusiness : (Business)this.owner.recordStore.get(index);
        this.showMenu(false);
        this.repaint();
        try {
            String phone = business.phone;
            if (phone != null) {
                int open = phone.indexOf("(");
                if (open >= 0) {
                    phone = new StringBuffer().append(open > 0 ? phone.substring(0, open) : "").append(phone.substring(open + 1)).toString();
                }
                int close = phone.indexOf(")");
                if (close > 0) {
                    phone = new StringBuffer().append(phone.substring(0, close)).append(phone.substring(close + 1)).toString();
                }
                int dash;
                while ((dash = phone.indexOf("-")) > 0) {
                    phone = new StringBuffer().append(phone.substring(0, dash)).append(phone.substring(dash + 1)).toString();
                }
                this.owner.MakeVoiceCall(phone);
            }
        }
        catch (Exception exception) {
        }
    }

    private void jumpToLetter(char key, int digit) {
        int count = this.altMenuItems != null ? this.altMenuItems.size() : 0;
        if (this.lastLetter != key) {
            this.letterIndex = -1;
            this.lastLetter = key;
        }
        char letter = AppCommands.keypadLabels[digit].charAt(++this.letterIndex % AppCommands.keypadLabels[digit].length());
        int i;
        for (i = 0; i < count; ++i) {
            if (this.altMenuItems.elementAt(i).toString().charAt(0) == letter
                    || this.altMenuItems.elementAt(i).toString().charAt(0) == Character.toUpperCase(letter)) {
                this.selected = i;
                break;
            }
        }
        if (i == count) {
            return;
        }
        if (this.selected - this.scrollTop >= this.visibleRows || this.scrollTop > this.selected) {
            this.scrollTop = this.selected > this.visibleRows / 2 ? this.selected - this.visibleRows / 2 : this.selected;
        }
    }

    private int drawWrappedText(Graphics graphics, int x, int y, int maxWidth, int lineStep, String text) {
        int wordEnd = 0;
        int lineStart = 0;
        int lineY = y;
        String padded = new StringBuffer().append(text).append(" ").toString();
        int space;
        while ((space = padded.indexOf(" ", wordEnd)) >= 0) {
            if (wordEnd > lineStart && SpQueryHelper.measureWidth(padded, lineStart, space - 1, graphics.getFont()) > maxWidth) {
                drawLabel(graphics, padded.substring(lineStart, wordEnd), x, lineY, 0);
                lineStart = wordEnd;
                lineY += lineStep;
            } else {
                wordEnd = space + 1;
            }
            if (wordEnd >= padded.length()) break;
        }
        if (padded.substring(lineStart).trim().length() > 0) {
            drawLabel(graphics, padded.substring(lineStart), x, lineY, 0);
            lineY += lineStep;
        }
        return lineY;
    }

    private static void drawLabel(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    private static void drawValue(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    private void drawImageResource(Graphics graphics, String name, int x, int y) {
        try {
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString());
            if (stream == null) {
                return;
            }
            graphics.drawImage(Image.createImage(stream), x, y, Graphics.TOP | Graphics.LEFT);
            stream.close();
        }
        catch (IOException iOException) {
        }
    }

    private void clearJumpState() {
        this.owner.idleCount = 0;
        this.owner.lastSlot = -1;
        this.owner.jumpLetterIndex = 0;
    }
}
