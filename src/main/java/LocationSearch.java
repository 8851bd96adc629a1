/*
 * Drives a multi-screen flow for picking a search location: a summary menu, a history menu of past
 * locations, and paths by saved input, ZIP, city and state, state only, or street address. Screens
 * call back into action with their screen code, the selected row and any entered text, and into
 * back when the user leaves a screen; action routes each code to a handler that fills
 * locationForm. finishStep then copies searchMode into the static AddressParser.formatMode and
 * hands control to parentHandler through back(backCode). City and street lookups run through
 * SpQueryHelper.startPagedQuery into locationInfo, and results either finishes the flow or lists
 * the fetched entries. commitSearch later writes the chosen location into the SearchHistory slots
 * and recent lists.
 */
import java.util.Vector;

public final class LocationSearch implements SpEventHandler, AppCommands {

    /**
     * Keys 0 to 14 below are passed as the second argument of superPages.getData((byte) 16, key)
     * to fetch screen titles and row labels; Primary and Alt pairs are picked by searchMode < 1 or
     * by isCitySearch.
     */
    public byte cityKeyPrimary = 0;

    public byte cityKeyAlt = 1;

    public byte stateKeyPrimary = 2;

    public byte stateKeyAlt = 3;

    public byte phoneKey = 4;

    public byte zipKey = 5;

    public byte nameKey = 6;

    public byte categoryKey = 7;

    public byte streetKeyPrimary = 8;

    public byte streetKeyAlt = 9;

    public byte addressKey = 10;

    public byte addressLineKey = 11;

    public byte cityListKey = 12;

    public byte stateListKey = 13;

    public byte zipListKey = 14;

    /**
     * Appended before the state value in both lookup URLs; streetParam comes before the street
     * text in the street URL.
     */
    public String stateParam = "&STATE=";

    public String streetParam = "&STREET=";

    public ListCanvas mainScreen;

    public SuperPages superPages;

    public AddressParser locationForm;

    public MultiTapInputCanvas infoScreen;

    public SpEventHandler parentHandler;

    public boolean handlerSet = true;

    /**
     * Shared with superPages.urlBuffer, and both showSummary and buildStreetUrl clear and rebuild
     * it, so its contents only hold until the next of those calls.
     */
    public StringBuffer buffer;

    /**
     * Filled by the paged city and street lookups; results reads line4, line6 and the items from
     * it.
     */
    public DetailCache locationInfo;

    /**
     * Code handed to parentHandler.back when the flow ends or is cancelled.
     */
    public int backCode = -1;

    /**
     * Step 0 to 5 chosen on the summary screen, or -1 when no step is active; finishStep copies it
     * into AddressParser.formatMode, and the values 4 and 5 change where a state or city pick
     * leads.
     */
    public int searchMode = -1;

    /**
     * Row 0 to 3 chosen on screen 12; applyStateName and applyCityName compare it with 2 and 3 the
     * same way they compare searchMode with 4 and 5.
     */
    public int lastSearchType = -1;

    // History slot (1, 2 or 3) of each entry shown after "New Location"
    public Vector optionSources;

    /**
     * Set by the two lookups: true after fetchCitiesInState, false after fetchStreets; results and
     * back use it to pick screen 31 or 61, the title, and which form to return to.
     */
    public boolean isCitySearch;

    /**
     * Screens and the buffer are read from superPages once here, so superPages must have them set
     * before this runs, and a later reassignment there is not seen here.
     */
    public LocationSearch(SuperPages superPages) {
        this.superPages = superPages;
        this.buffer = this.superPages.urlBuffer;
        this.mainScreen = superPages.mainScreen;
        this.locationForm = superPages.locationInput;
        this.infoScreen = superPages.formScreen;
        this.locationInfo = new DetailCache();
        this.optionSources = new Vector();
    }

    /**
     * Does nothing for any code.
     */
    public void task(int code) {
    }

    /**
     * Called when the user leaves a screen, with that screen's code. A numbered-row view is undone
     * first and the history menu redrawn, ignoring the code; otherwise each code returns to the
     * screen that led to it.
     */
    public void back(int code) {
        this.superPages.waiting = false;
        if (this.mainScreen.numberedRows) {
            this.mainScreen.numberedRows = false;
            this.mainScreen.setScreenState(0);
            this.showLocationMenu();
        } else {
            // Cleared so that a later state or city pick does not follow the state-only or street
            // path of an abandoned screen 12 choice.
            this.lastSearchType = -1;
            switch (code) {
                case -2:
                    if (this.parentHandler != null) {
                        this.parentHandler.back(this.backCode);
                    }
                    break;
                case -1:
                    // Leaving the summary reaches the history menu only when the last menu build
                    // found history entries; otherwise control goes to the parent.
                    if (this.optionSources.size() != 0) {
                        this.showLocationMenu();
                    } else {
                        if (this.parentHandler != null) {
                            this.parentHandler.back(this.backCode);
                        }
                    }
                    break;
                case 30:
                    this.showStatePicker();
                    break;
                case 31:
                    this.showCityNameForm();
                    break;
                // With line6 set, screen 61 always goes back to the street form; without it the
                // case falls into 62, which does so only for a street lookup, so screen 61 after a
                // city lookup with no line6 leaves the current screen up.
                case 61:
                    if (this.locationInfo.line6 != null) {
                        this.showStreetOptions();
                        break;
                    }
                    // falls through
                case 62:
                    if (!this.isCitySearch) {
                        this.showStreetOptions();
                    }
                    break;
                case 88:
                    if (this.isCitySearch) {
                        this.showCityNameForm();
                    } else {
                        this.showStreetOptions();
                    }
                    break;
                default:
                    this.mainScreen.setScreenState(0);
                    this.showSummary();
            }
        }
    }

    /**
     * Routes a selection or entry by screen code: index is the chosen row and value its text or
     * the typed input. Codes with no case, such as the summary's -1, go to dispatchStep; for
     * example, summary row 3 reaches dispatchStep(3) and the ZIP history list.
     */
    public void action(int code, int index, String value) {
        switch (code) {
            case -2:
                this.applyChosenValue(index, value);
                return;
            case 0:
                return;
            case 3:
                this.onCityChosen(index, value);
                return;
            case 4:
                this.onZipChosen(index, value);
                return;
            case 5:
                this.applyStateName(value);
                return;
            case 6:
                this.onStreetChosen(index, value);
                return;
            case 11:
                this.handleOption(index);
                return;
            case 12:
                this.handleStepSelection(index);
                return;
            case 30:
                this.fetchCitiesInState(value);
                return;
            case 31:
                // When results showed line6 as the first line, a pick on screens 31 and 61 is
                // ignored and falls out of the switch.
                if (this.locationInfo.line6 == null) {
                    this.applyFoundCity(value);
                    return;
                }
                break;
            case 40:
                this.applyZip(value);
                return;
            case 60:
                this.fetchStreets(value);
                return;
            case 61:
                if (this.locationInfo.line6 == null) {
                    this.applyAddress(value, false);
                    return;
                }
                break;
            case 62:
                this.applyHouseNumber(value);
                return;
            default:
                this.dispatchStep(index);
                break;
        }
    }

    /**
     * Row 0 of the history menu is "New Location", so row n reads optionSources at n - 1; source 1
     * is a saved ZIP, 2 a city and state pair, 3 a street address. For example, with two saved
     * ZIPs and one city, row 3 reads element 2, which is "2", and the value is parsed as city and
     * state.
     */
    private void applyChosenValue(int index, String value) {
        if (index > 0) {
            // The entries are the String.valueOf values written by showLocationMenu, so parseInt
            // always sees "1", "2" or "3".
            int source = Integer.parseInt((String) this.optionSources.elementAt(index - 1));
            this.locationForm.clearFields();
            if (source == 1) {
                this.locationForm.zipCode = value;
            } else {
                if (source == 2) {
                    this.locationForm.parseCityState(value);
                } else {
                    if (source == 3) {
                        this.locationForm.parseStreetAddress(value);
                    }
                }
            }

            this.finishStep();
        } else {
            this.showSummary();
        }

    }

    /**
     * Code 2 ends the flow, or raises an alert with screen code 90 when SpQueryHelper holds an
     * error message. Any other code lists the cached lookup entries under the screen id of the
     * lookup that ran.
     */
    public void results(int code) {
        if (code == 2) {
            this.superPages.promoCount = 0;
            this.superPages.waiting = false;
            if (SpQueryHelper.errorMessage != null) {
                SpQueryHelper.showAlert(this, 90, SpQueryHelper.errorMessage);
            } else {
                this.finishStep();
            }
        } else {
            byte screenId;
            if (this.isCitySearch) {
                screenId = 31;
            } else {
                screenId = 61;
            }

            this.mainScreen.open(this, screenId);
            this.mainScreen.listStyle = 42;
            this.mainScreen.title = this.superPages.getData( (byte) 16,
                    this.isCitySearch ? this.categoryKey : this.streetKeyAlt);
            this.mainScreen.setScreenState(0);
            SpQueryHelper.addCommands(this.mainScreen, 99999);
            String heading = this.locationInfo.line4;
            int count = this.locationInfo.size();
            // line6, when present, replaces the line4 heading as the first line; entries whose
            // toString gives null are skipped.
            if (this.locationInfo.line6 != null) {
                this.mainScreen.addLine(this.locationInfo.line6);
            } else {
                if (heading != null) {
                    this.mainScreen.addLine(heading);
                }
            }

            for (int i = 0; i < count; ++i) {
                String item = this.locationInfo.get(i).toString();
                if (item != null) {
                    this.mainScreen.addItem(item);
                }
            }

            this.superPages.waiting = false;
            this.superPages.show(this.mainScreen);
        }

    }

    /**
     * The handler receives back(backCode) when the flow completes or is cancelled, and marks
     * handlerSet true again.
     */
    public void setParentHandler(SpEventHandler handler) {
        this.parentHandler = handler;
        this.handlerSet = true;
    }

    /**
     * Resets all mode state and builds the summary menu from getData(4): element 0 becomes the
     * title and is removed, so the old elements 1 and 2 become rows 0 and 1, which dispatchStep
     * sends to runCitySearch with slot one or slot two.
     */
    private void showSummary() {
        AddressParser.formatMode = -1;
        this.searchMode = -1;
        this.lastSearchType = -1;
        this.mainScreen.open(this, -1);
        this.mainScreen.listStyle = 35;
        this.mainScreen.helpIndex = 3;
        this.mainScreen.setScreenState(0);
        this.mainScreen.trimSuffix = false;
        SpQueryHelper.addCommands(this.mainScreen, 3);
        Vector items = this.superPages.getData(4);
        String saved;
        // A non-empty saved slot is shown under its row label on a second line; for example label
        // "A" and slot text "X" give the row "A\nX".
        if ((saved = SearchHistory.getSlotOne()) != null && saved.length() > 0) {
            // The buffer is shared, so it is emptied before each label is rebuilt.
            this.buffer.delete(0, this.buffer.length());
            this.buffer.append(items.elementAt(1)).append('\n').append(saved);
            items.setElementAt(this.buffer.toString(), 1);
        }

        if ((saved = SearchHistory.getSlotTwo()) != null && saved.length() > 0) {
            this.buffer.delete(0, this.buffer.length());
            this.buffer.append(items.elementAt(2)).append('\n').append(saved);
            items.setElementAt(this.buffer.toString(), 2);
        }

        this.mainScreen.title = items.elementAt(0).toString();
        items.removeElementAt(0);
        // The separator goes before row 4 when the parent is a ListingController or when
        // handlerSet is false.
        if (this.parentHandler != null && this.parentHandler instanceof ListingController) {
            this.mainScreen.separatorIndex = 4;
        }

        if (!this.handlerSet) {
            this.mainScreen.separatorIndex = 4;
        }

        this.mainScreen.addItems(items);
        this.superPages.show(this.mainScreen);
    }

    /**
     * Builds the history menu: "New Location" then saved ZIPs, city and state pairs and street
     * addresses, in that order, recording in optionSources the source of each row in the same
     * order for applyChosenValue. With no history at all it shows the summary instead.
     */
    public void showLocationMenu() {
        Vector items = new Vector();
        if (this.optionSources.size() > 0) {
            // Emptied first so its positions stay aligned with the rows rebuilt below.
            this.optionSources.removeAllElements();
        }

        AddressParser.formatMode = -1;
        this.searchMode = -1;
        this.lastSearchType = -1;
        this.mainScreen.open(this, -2);
        this.mainScreen.listStyle = 35;
        this.mainScreen.helpIndex = 3;
        this.mainScreen.setScreenState(0);
        this.mainScreen.trimSuffix = false;
        SpQueryHelper.addCommands(this.mainScreen, 3);
        items.addElement("New Location");
        Vector history;
        int size;
        int i;
        if ((history = SearchHistory.parseItems(3)) != null) {
            size = history.size();

            for (i = 0; i < size; ++i) {
                items.addElement(history.elementAt(i));
                this.optionSources.addElement(String.valueOf(1));
            }
        }

        if ((history = SearchHistory.parseItems(4)) != null) {
            size = history.size();

            for (i = 0; i < size; ++i) {
                items.addElement(history.elementAt(i));
                this.optionSources.addElement(String.valueOf(2));
            }
        }

        if ((history = SearchHistory.parseItems(5)) != null) {
            size = history.size();

            for (i = 0; i < size; ++i) {
                items.addElement(history.elementAt(i));
                this.optionSources.addElement(String.valueOf(3));
            }
        }

        // More than one item means at least one history entry was added after "New Location".
        if (items.size() > 1) {
            if (this.mainScreen.altMenuItems.size() > 0) {
                this.mainScreen.altMenuItems.removeAllElements();
            }

            for (i = 0; i < items.size(); ++i) {
                this.mainScreen.altMenuItems.addElement(items.elementAt(i));
            }

            this.mainScreen.setScreenState(800);
            this.mainScreen.attach(this, -2, 10, 10);
            this.mainScreen.scrollTop = 0;
            this.mainScreen.selected = 0;
            this.mainScreen.listStyle = 42;
            this.mainScreen.selected = 0;
            this.mainScreen.addItems(items);
            this.superPages.show(this.mainScreen);
        } else {
            this.showSummary();
        }

    }

    /**
     * Saves the form's display text into slot one when formatMode is 0 and slot two when it is 1,
     * pushes the location onto recent lists by AddressParser.activeMode, and stores slot zero for
     * any formatMode of 0 or more.
     */
    public void commitSearch() {
        String display = this.locationForm.toDisplayString();
        if (AddressParser.formatMode == 0) {
            SearchHistory.setSlotOne(display);
        } else {
            if (AddressParser.formatMode == 1) {
                SearchHistory.setSlotTwo(display);
            }
        }

        switch (AddressParser.activeMode) {
            case 2:
                // City and state are joined with a comma; this is the text list 4 holds and that
                // later comes back to parseCityState from the history screens.
                SearchHistory.pushRecent(4, new StringBuffer().append( this.locationForm.city).append(',').append( this.locationForm.state).toString());
                break;
            case 3:
                SearchHistory.pushRecent(3, this.locationForm.zipCode);
                break;
            case 4:
            default:
                break;
            // Mode 5 adds the full address to list 5 and also its city and state to list 4; modes
            // 4 and others add nothing.
            case 5:
                SearchHistory.pushRecent(5, this.locationForm.toDisplayString());
                SearchHistory.pushRecent(4, new StringBuffer().append( this.locationForm.city).append(',').append( this.locationForm.state).toString());
        }

        if (AddressParser.formatMode >= 0) {
            SearchHistory.setSlotZero(display);
        }

        // Reset so a second call with no new finishStep writes no slot.
        AddressParser.formatMode = -1;
    }

    /**
     * Only steps 0 to 5 set searchMode; any other step leaves it as it was and matches no case.
     * For example, step 1 sets searchMode 1, so runCitySearch works from slot two.
     */
    private void dispatchStep(int step) {
        if (step >= 0 && step <= 5) {
            this.searchMode = step;
        }

        switch (step) {
            case 0:
            case 1:
                this.runCitySearch();
                break;
            case 2:
                this.showCityStateHistory();
                break;
            case 3:
                this.showZipHistory();
                break;
            case 4:
                this.showStatePicker();
                break;
            case 5:
                this.showStreetOptionsList();
        }

    }

    /**
     * With non-blank saved text the user is offered to reuse it on screen 11; otherwise screen 12
     * lists the search types.
     */
    private void runCitySearch() {
        String input;
        if ((input = this.currentInput()) != null && input.trim().length() > 0) {
            this.showCityPrompt(input);
        } else {
            this.showStreetPrompt();
        }

    }

    /**
     * searchMode 0, and -1, read slot one; every mode of 1 or more reads slot two.
     */
    private String currentInput() {
        return this.searchMode < 1 ? SearchHistory.getSlotOne() : SearchHistory.getSlotTwo();
    }

    private void acceptCurrentInput() {
        this.locationForm.parseLocation(this.currentInput());
        this.finishStep();
    }

    /**
     * Screen 12 lists getData(4) without its first three elements; handleStepSelection routes rows
     * 0 to 3.
     */
    private void showStreetPrompt() {
        this.mainScreen.open(this, 12);
        this.mainScreen.listStyle = 35;
        this.mainScreen.setScreenState(0);
        this.mainScreen.title = this.superPages.getData( (byte) 16,
                this.searchMode < 1 ? stateKeyPrimary : stateKeyAlt);
        if (this.parentHandler != null && this.parentHandler instanceof ListingController) {
            this.mainScreen.separatorIndex = 2;
        }

        Vector items;
        (items = this.superPages.getData(4)).removeElementAt(2);
        items.removeElementAt(1);
        items.removeElementAt(0);
        this.mainScreen.addItems(items);
        SpQueryHelper.addCommands(this.mainScreen, 1010);
        this.superPages.show(this.mainScreen);
    }

    /**
     * Screen 11 shows the saved text and two choices; handleOption maps selection 0 to reusing the
     * text and 1 to screen 12.
     */
    private void showCityPrompt(String input) {
        this.mainScreen.open(this, 11);
        this.mainScreen.listStyle = 35;
        this.mainScreen.setScreenState(0);
        this.mainScreen.title = this.superPages.getData( (byte) 16,
                this.searchMode < 1 ? cityKeyPrimary : cityKeyAlt);
        this.mainScreen.addLine(input);
        this.mainScreen.addItem(this.superPages.getData( (byte) 16, phoneKey));
        this.mainScreen.addItem(this.superPages.getData( (byte) 16, zipKey));
        SpQueryHelper.addCommands(this.mainScreen, 1010);
        this.superPages.show(this.mainScreen);
    }

    private void handleOption(int option) {
        switch (option) {
            case 0:
                this.acceptCurrentInput();
                break;
            case 1:
                this.showStreetPrompt();
        }

    }

    /**
     * The selection is kept in lastSearchType so the later state or city pick knows whether to end
     * the flow or continue to the street form.
     */
    private void handleStepSelection(int selection) {
        this.lastSearchType = selection;
        switch (selection) {
            case 0:
                this.showCityStateHistory();
                break;
            case 1:
                this.showZipHistory();
                break;
            case 2:
                this.showStatePicker();
                break;
            case 3:
                this.showStreetOptionsList();
        }

    }

    /**
     * A header row is inserted at index 0, so picking it gives index 0 and leads to the state
     * picker. The count is taken before that insert, and with no saved pairs the list is skipped
     * as if the header were picked.
     */
    private void showCityStateHistory() {
        Vector items;
        int count = (items = SearchHistory.parseItems(4)) != null ? items.size() : 0;
        if (items == null) {
            items = new Vector();
        }

        items.insertElementAt(this.superPages.getData( (byte) 16, categoryKey), 0);
        if (count > 0) {
            SpQueryHelper.showPagedList(this, 3, items, this.mainScreen);
        } else {
            this.onCityChosen(0, (String) null);
        }

    }

    private void onCityChosen(int index, String value) {
        if (index > 0) {
            this.applyCityName(value);
        } else {
            this.showStatePicker();
        }

    }

    /**
     * A size above 1 means at least one saved ZIP beside the header row; with none the ZIP entry
     * form opens directly.
     */
    private void showZipHistory() {
        Vector items;
        if ((items = SearchHistory.parseItems(3)) == null) {
            items = new Vector();
        }

        items.insertElementAt(this.superPages.getData( (byte) 16, streetKeyPrimary), 0);
        if (items.size() > 1) {
            SpQueryHelper.showPagedList(this, 4, items, this.mainScreen);
        } else {
            this.onZipChosen(0, (String) null);
        }

    }

    private void onZipChosen(int index, String value) {
        if (index > 0) {
            this.applyZip(value);
        } else {
            this.showZipCodeForm();
        }

    }

    /**
     * When getData(2) returns null nothing is shown and the current screen stays up.
     */
    private void showStatePicker() {
        Vector items;
        if ((items = this.superPages.getData(2)) != null) {
            SpQueryHelper.showPagedList(this, 5, items, this.mainScreen);
            this.mainScreen.trimSuffix = true;
            this.mainScreen.letterJump = true;
        }

    }

    /**
     * Row 0 leads to the city and state history, since a new street needs a city first; the city
     * pick then continues to the street form because searchMode is 5 or lastSearchType is 3.
     */
    private void onStreetChosen(int index, String value) {
        if (index > 0) {
            this.applyAddress(value, true);
        } else {
            this.returnToCityStateHistory();
        }

    }

    private void returnToCityStateHistory() {
        this.showCityStateHistory();
    }

    /**
     * With no saved addresses this goes straight to the city and state history.
     */
    private void showStreetOptionsList() {
        Vector items;
        if ((items = SearchHistory.parseItems(5)) == null) {
            items = new Vector();
        }

        items.insertElementAt(this.superPages.getData( (byte) 16, nameKey), 0);
        if (items.size() > 1) {
            SpQueryHelper.showPagedList(this, 6, items, this.mainScreen);
        } else {
            this.onStreetChosen(0, (String) null);
        }

    }

    /**
     * Screen 30 takes a city name of at least 3 characters; action sends it to fetchCitiesInState.
     */
    private void showCityNameForm() {
        this.showFormScreen( 30, 3, 0, false, 0,
                this.superPages.getData( (byte) 16, categoryKey),
                this.superPages.getData( (byte) 16, addressKey), "Use # for space.");
    }

    /**
     * A zero, false or null argument skips that setting, leaving the screen as its open call left
     * it.
     */
    private void showFormScreen(int screen, int minLength, int maxLength,
            boolean numeric, int boxWidth, String title, String subtitle, String footer) {
        this.infoScreen.open(this, screen);
        if (minLength > 0) {
            this.infoScreen.setMinLength(minLength);
        }

        if (maxLength > 0) {
            this.infoScreen.setMaxLength(maxLength);
        }

        if (numeric) {
            this.infoScreen.mode = MultiTapInputCanvas.NUMERIC_MODE;
        }

        if (boxWidth > 0) {
            this.infoScreen.boxWidth = boxWidth;
        }

        if (title != null) {
            this.infoScreen.setTitle(title);
        }

        if (subtitle != null) {
            this.infoScreen.setSubtitle(subtitle);
        }

        if (footer != null) {
            this.infoScreen.footer = footer;
        }

        this.infoScreen.message = "Press * for Home";
        this.superPages.show(this.infoScreen);
    }

    /**
     * Screen 40 takes exactly 5 numeric characters, which applyZip stores as the ZIP.
     */
    private void showZipCodeForm() {
        showFormScreen( 40, 5, 5, true, 48,
                this.superPages.getData( (byte) 16, streetKeyPrimary),
                this.superPages.getData( (byte) 16, addressLineKey), null);
    }

    /**
     * Screen 60 takes street text of at least 1 character, which action sends to fetchStreets.
     */
    private void showStreetOptions() {
        showFormScreen( 60, 1, 0, false, 0,
                this.superPages.getData( (byte) 16, streetKeyAlt),
                this.superPages.getData( (byte) 16, cityListKey), "Use # for space.");
    }

    /**
     * Screen 62 takes a numeric entry with no length limits, which becomes the house number.
     */
    private void showResultForm() {
        showFormScreen( 62, 0, 0, true, 0,
                this.superPages.getData( (byte) 16, stateListKey),
                this.superPages.getData( (byte) 16, zipListKey), null);
    }

    /**
     * The street path (searchMode 5 or lastSearchType 3) keeps the parsed city and state and asks
     * for a street; every other path ends the flow.
     */
    private void applyCityName(String value) {
        this.locationForm.clearFields();
        this.locationForm.parseCityState(value);
        if (this.searchMode != 5 && this.lastSearchType != 3) {
            this.finishStep();
        } else {
            this.showStreetOptions();
        }

    }

    /**
     * Only the state is kept after clearing; the state-only path (searchMode 4 or lastSearchType
     * 2) ends here, while other paths ask for a city, which is then looked up within this state.
     */
    private void applyStateName(String value) {
        this.locationForm.clearFields();
        this.locationForm.state = value;
        if (this.searchMode != 4 && this.lastSearchType != 2) {
            this.showCityNameForm();
        } else {
            this.finishStep();
        }

    }

    /**
     * Added to the street name already set by applyAddress, with the city and state still in the
     * form.
     */
    private void applyHouseNumber(String value) {
        this.locationForm.houseNumber = value;
        this.finishStep();
    }

    private void applyZip(String value) {
        this.locationForm.clearFields();
        this.locationForm.zipCode = value;
        this.finishStep();
    }

    /**
     * The same choice as applyCityName, for a city picked from the lookup results on screen 31.
     */
    private void applyFoundCity(String value) {
        this.locationForm.clearFields();
        this.locationForm.parseCityState(value);
        if (this.searchMode != 5 && this.lastSearchType != 3) {
            this.finishStep();
        } else {
            this.showStreetOptions();
        }

    }

    /**
     * A saved address replaces the whole form and ends the flow; a street picked from lookup
     * results only sets streetName, keeping the city and state, and asks for the house number.
     */
    private void applyAddress(String value, boolean fromHistory) {
        if (fromHistory) {
            this.locationForm.clearFields();
            this.locationForm.parseStreetAddress(value);
            this.finishStep();
        } else {
            this.locationForm.streetName = value;
            this.showResultForm();
        }

    }

    /**
     * formatMode is set before the parent's back runs, so code reached from there reads this
     * flow's mode; the step fields are reset only afterwards.
     */
    private void finishStep() {
        AddressParser.formatMode = (byte) this.searchMode;
        if (this.parentHandler != null) {
            this.parentHandler.back(this.backCode);
        }

        this.searchMode = -1;
        this.lastSearchType = -1;
        this.superPages.fatalError = false;
    }

    /**
     * Takes the last two characters of locationForm.state as the state value, so the state must
     * hold at least two characters or substring throws; for example a state ending in "TX" sends
     * "&STATE=TX". Spaces in the city become '+'.
     */
    private void fetchCitiesInState(String city) {
        String state;
        int stateLength = (state = this.locationForm.state).length();
        String encodedCity = city.replace(' ', '+');
        StringBuffer unusedUrl = new StringBuffer();
        unusedUrl.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=find_citiesinstate&CITY=").append( encodedCity).append( this.stateParam).append( state.substring(stateLength - 2)).toString();
        // Marks a city lookup, so results uses screen 31 and back(88) returns to the city name
        // form.
        this.isCitySearch = true;
        this.mainScreen.trimSuffix = false;
        StringBuffer url = new StringBuffer();
        url.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=find_citiesinstate&CITY=").append( encodedCity).append( this.stateParam).append( state.substring(stateLength - 2)).toString();
        SpQueryHelper.startPagedQuery(this, 88, url.toString(),
                (String) null, this.locationInfo, (byte) 11);
    }

    /**
     * Marks a street lookup, so results uses screen 61 and back(88) returns to the street form.
     */
    private void fetchStreets(String street) {
        this.isCitySearch = false;
        SpQueryHelper.startPagedQuery(this, 88, this.buildStreetUrl(street),
                (String) null, this.locationInfo, (byte) 10);
    }

    /**
     * Built in the shared buffer from the form's city and state and the entered street; toString
     * copies the text out before the buffer is next cleared.
     */
    private String buildStreetUrl(String street) {
        this.buffer.delete(0, this.buffer.length());
        this.buffer.append(
                "http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=find_streets&CITY=");
        this.buffer.append(this.locationForm.city);
        this.buffer.append(this.stateParam).append( this.locationForm.state);
        this.buffer.append(this.streetParam).append( street);
        return this.buffer.toString();
    }
}
