/**
 * Runs a multi-level movie browser: a root menu of four categories and a location row, result
 * lists fetched by paged HTTP queries, and drill-down into movie details, theater listings and the
 * theaters showing a movie. The action, back and results callbacks share a six-slot navigation
 * stack of parallel arrays, where entry depth - 1 is the level on screen. They also share two
 * saved result pages used to rebuild an earlier list. An action fills entry depth, increments
 * depth and starts a query; the results callback then picks the view from the root category in
 * historyTargetId[0] and the depth, and adds the rows received to that level's counter.
 */
public final class MovieFinder implements SpEventHandler, AppCommands {
    public ListCanvas screen;
    public SuperPages app = SuperPages.instance;
    public LocationSearch navigator;
    public AddressParser location;
    public ListingController connector;
    public DetailCache resultList;
    public Listing loader;

    // Navigation stack, one slot per level
    public String[] urls;
    /**
     * Screen type per level; slot 0 holds the root category (12 to 15) set by resetStack, and
     * results dispatches on it.
     */
    public byte[] historyTargetId;
    public String[] labels;
    public String[] keys;
    /**
     * Row that was selected in the parent list when this level was opened; -1 after a reset or
     * pop.
     */
    public int[] indexes;
    /**
     * Running count of rows loaded for the level across pages; loadCategory and back derive the
     * next and previous page offsets from it.
     */
    public int[] counts;
    public int depth; // navigation depth: 0=root

    // Two saved result pages, restored on back navigation
    public String[] historyUrls;
    public String[] historyTitles;
    public String[] historyLine3;
    public String[] historyLine4;
    public byte[] historyTypes;
    public boolean[] historyPageMode;
    public int[] historyReturnIndex;

    /**
     * When true, the next loadCategory call fetches the following page of the current level
     * instead of the category's first page; action clears it each time.
     */
    public boolean pageMode;
    public String currentUrl;
    /**
     * The app's shared buffer; each request URL is built here by clearing and appending, so its
     * content is only valid until the next build.
     */
    public StringBuffer urlBuilder = app.urlBuffer;
    /**
     * Set from the extra data of action 98 and reset to -1 on every action; at depth 2 of New
     * Arrivals or What Is Playing, a value of 0 or more makes results show a list instead of movie
     * details.
     */
    public int pendingIndex;
    /**
     * Holds pendingIndex from before the last action so a forward page at a type 19 level can
     * bring it back.
     */
    public int previousIndex;

    /**
     * Wires to the app singleton's shared screen, record store, controllers and location form, and
     * allocates stack arrays of six slots and history arrays of two; it draws nothing itself.
     */
    public MovieFinder() {
        this.screen = this.app.mainScreen;
        this.resultList = this.app.recordStore;
        this.connector = this.app.listingController;
        this.navigator = this.app.locationSearch;
        this.location = this.navigator.locationForm;
        this.loader = new Listing();

        this.historyUrls = this.app.pendingParams;
        this.historyTitles = new String[2];
        this.historyTypes = new byte[2];
        this.historyLine3 = new String[2];
        this.historyLine4 = new String[2];
        this.historyPageMode = new boolean[2];
        this.historyReturnIndex = new int[2];

        this.depth = 0;
        this.historyTargetId = new byte[6];
        this.labels = new String[6];
        this.urls = new String[6];
        this.keys = new String[6];
        this.counts = new int[6];
        this.indexes = new int[6];
        this.pendingIndex = -1;
    } // end MovieFinder.new

    /**
     * No scheduled tasks are handled here.
     */
    public final void task(int taskId) {}

    // ========== HTTP callback ==========

    public final void results(int resultCode) {
        this.app.pendingHome = false;

        // A non-null title is parsed as an integer and stored as the list position for the current
        // level; a non-numeric title throws NumberFormatException.
        if (this.resultList.title != null) {
            this.app.slotIndexes[this.depth - 1] = Integer.parseInt(this.resultList.title);
        }

        this.app.listOffset = this.depth - 1;
        // A pending promotion count collapses to a total of 1 and a count of 0.
        if (this.app.promoCount > 0) {
            this.app.promoTotal = 1;
            this.app.promoCount = 0;
        }

        // With code 937 the current screen is shown again as is, with no new view and no count
        // update.
        if (resultCode == 937) {
            this.app.waiting = false;
            this.app.show(this.screen);
            return;
        }

        // Dispatch on root category, then depth. Example: with the Theaters root (14) at depth 4
        // the loader is shown as movie details and the counter is left unchanged.
        switch (this.historyTargetId[0]) {
            // Under these roots depth 2 is the type 16 detail level pushed by selectItem, so the
            // loader is shown as details unless action 98 set pendingIndex; depth 3 is the type 19
            // theater list for a movie.
            case 12: // New Arrivals
            case 13: // What Is Playing
                switch (this.depth) {
                    case 2:
                        if (this.pendingIndex >= 0) {
                            SpQueryHelper.showResultScreen(this, this.resultList, this.screen, (byte) 19, this.labels[this.depth - 1]);
                        } else {
                            this.connector.showMovieDetails(this, 9, this.loader, (byte) 1);
                        }
                        break;
                    case 3:
                        SpQueryHelper.showResultScreen(this, this.resultList, this.screen, (byte) 19, this.labels[this.depth - 1]);
                        break;
                    default:
                        SpQueryHelper.showResultScreen(this, this.resultList, this.screen, this.historyTargetId[this.depth - 1], null);
                        break;
                }
                // Detail responses fill the loader, not the result list, so only list levels add
                // the rows just received, e.g. 10 after the first page and 20 after the second.
                if (this.depth != 2) {
                    this.counts[this.depth - 1] += this.resultList.size();
                }
                break;

            // At depths other than 3 and 4 the Theaters list is saved into history slot 0 before
            // it is shown, so back can replay it; depth 3 shows the type 18 list and depth 4 the
            // movie details.
            case 14: // Theaters
                switch (this.depth) {
                    case 3:
                        SpQueryHelper.showResultScreen(this, this.resultList, this.screen, (byte) 18, this.labels[this.depth - 1]);
                        break;
                    case 4:
                        this.connector.showMovieDetails(this, 7, this.loader, (byte) 0);
                        break;
                    default:
                        saveState(0, this.historyTargetId[this.depth - 1]);
                        SpQueryHelper.showResultScreen(this, this.resultList, this.screen, this.historyTargetId[this.depth - 1], null);
                        break;
                }
                if (this.depth != 4) {
                    this.counts[this.depth - 1] += this.resultList.size();
                }
                break;

            // Under Movie Genres, depth 2 is the genre's movie list (type 17), depth 3 the movie
            // details and depth 4 the type 19 theater list.
            case 15: // Movie Genres
                switch (this.depth) {
                    case 2:
                        SpQueryHelper.showResultScreen(this, this.resultList, this.screen, (byte) 17, this.labels[this.depth - 1]);
                        break;
                    case 3:
                        this.connector.showMovieDetails(this, 7, this.loader, (byte) 1);
                        break;
                    case 4:
                        SpQueryHelper.showResultScreen(this, this.resultList, this.screen, (byte) 19, this.labels[this.depth - 1]);
                        break;
                    default:
                        SpQueryHelper.showResultScreen(this, this.resultList, this.screen, this.historyTargetId[this.depth - 1], null);
                        break;
                }
                if (this.depth != 3) {
                    this.counts[this.depth - 1] += this.resultList.size();
                }
                break;

            default:
                break;
        }

        // Clearing waiting is what lets back and action respond again, since both return at once
        // while it is set.
        this.screen.usesCast = false;
        this.app.waiting = false;
        System.gc();
    } // end MovieFinder.results

    // ========== Left/Back key ==========

    public final void back(int code) {
        if (this.app.waiting) return;
        if (code < 0) {
            this.app.goHome();
            return;
        }
        if (code > 1000) code -= 1000;

        this.app.waiting = false;
        this.app.scorch_earth();

        // Code 9 steps up one level, with the popped level's type deciding how the parent is
        // rebuilt.
        if (code == 9) { // navigate back one level
            if (this.depth <= 0) return;
            switch (this.historyTargetId[this.depth - 1]) {
            // From a detail level the parent is replayed from slot 0, unless the parent is type
            // 18, and shown with its own label.
            case 16:
                popState();
                if (this.historyTargetId[this.depth - 1] != 18)
                    restoreState(0);
                SpQueryHelper.showResultScreen(this, this.resultList, this.screen, this.historyTargetId[this.depth - 1], this.labels[this.depth - 1]);
                return;
            case 17:
                popState();
                break;
            case 18:
                popState();
                restoreState(0);
                // Reopens the listing for the row stored at this level's index in the replayed
                // list; the row must be a Business.
                this.connector.showListing(this, 7, (Business) this.resultList.get(this.indexes[this.depth - 1]), "moviemap", "junkdir");
                this.screen.subMode = 14;
                return;
            case 19:
                popState();
                this.connector.showMovieDetails(this, 7, this.loader, (byte) 1);
                this.screen.usesCast = false;
                return;
            default:
                // A list level with no rows counted returns to the menu; a list deeper than the
                // first stays as it is.
                if (this.counts[this.depth - 1] <= 0) {
                    resetToMenu();
                    return;
                }
                if (this.depth != 1) return;
                break;
            }
            // Reached from a type 17 level or a first-level list with rows: replay slot 0 and
            // redraw the parent.
            restoreState(0);
            SpQueryHelper.showResultScreen(this, this.resultList, this.screen, this.historyTargetId[this.depth - 1], null);
            return;
        }

        // Code 5 is the back code given to the location navigator in start and handleAction, so
        // coming back from it rebuilds the menu.
        if (code == 5) {
            resetToMenu();
            return;
        }

        if (this.depth == 0) {
            this.app.goHome();
        } else if (this.counts[this.depth - 1] >= 0 &&
                this.historyTargetId[this.depth - 1] != 16 &&
                this.historyTargetId[this.depth - 1] != 22) {
            // Codes 7 and 99 only redraw the current level with its label.
            if (code == 7 || code == 99) {
                SpQueryHelper.showResultScreen(this, this.resultList, this.screen, this.historyTargetId[this.depth - 1], this.labels[this.depth - 1]);
                return;
            }
            // Example: counts 25 gives (25 + 9) / 10 - 2 = 1, so offset 10, page index 11 and
            // counts 10; counts 20 gives offset 0 and page index 1. results then adds the rows
            // returned to the new offset.
            if (this.counts[this.depth - 1] > 11 && code != 7) {
                // Page backward by one page of ten results
                int pageOffset = 10 * ((this.counts[this.depth - 1] + 9) / 10 - 2);
                this.currentUrl = SpQueryHelper.setPageIndex(this.urls[this.depth - 1], pageOffset + 1);
                this.counts[this.depth - 1] = pageOffset;
                this.urls[this.depth - 1] = this.currentUrl;
                this.app.startPromotion(this);
                // pendingHome stays set until results clears it.
                this.app.pendingHome = true;
                SpQueryHelper.startPagedQuery(this, 9, this.currentUrl, null, this.resultList, this.historyTargetId[this.depth - 1]);
            } else if (this.depth > 1) {
                // With 11 or fewer rows beyond the first level, the level type decides whether to
                // pop and replay, reopen a listing or details, or stay.
                boolean reload = false;
                switch (this.historyTargetId[this.depth - 1]) {
                case 13:
                case 17:
                    popState();
                    reload = true;
                    break;
                case 18:
                    popState();
                    restoreState(0);
                    this.connector.showListing(this, 7, this.app.currentBusiness, "moviemap", "junkdir");
                    this.screen.subMode = 14;
                    break;
                case 19:
                    popState();
                    // A type 19 level popped back to depth 1 replays the saved list instead of
                    // showing movie details.
                    if (this.depth == 1) {
                        reload = true;
                        break;
                    }
                    this.connector.showMovieDetails(this, 7, this.loader, (byte) 1);
                    this.screen.usesCast = false;
                    break;
                default:
                    break;
                }
                if (reload) {
                    restoreState(0);
                    SpQueryHelper.showResultScreen(this, this.resultList, this.screen, this.historyTargetId[this.depth - 1], null);
                }
            } else {
                // A first-level list with at most 11 rows returns to the menu.
                resetToMenu();
            }
        } else {
            // Levels of type 16 or 22, or a negative count, pop and rebuild the parent from
            // history.
            popState();
            // At depth 1 slot 0 is replayed; under Movie Genres at depth 3 slot 1, the genre movie
            // list saved by openTheaters, is replayed.
            if (this.depth <= 1) {
                restoreState(0);
            } else if (this.historyTargetId[0] == 15 &&
                    this.depth > 2 && this.depth < 4) {
                restoreState(1);
            }

            // Restore the saved genre movie list
            if (this.historyUrls[1] != null && this.depth == 2) {
                SpQueryHelper.runQuery(this.historyUrls[1], this.resultList, (byte) 17);
                this.historyUrls[1] = null;
            }

            byte type;
            switch (this.historyTargetId[this.depth - 1]) {
            case 13:
            case 16:
                if (this.loader != null) this.loader.clear();
                this.loader = null;
                // Under Movie Genres at depth 2 the parent is shown as type 17, matching how
                // selectItem queried it.
                type = this.historyTargetId[0] == 15 && this.depth == 2 ? (byte) 17 : this.historyTargetId[this.depth - 1];
                break;
            default:
                // A type 22 level is drawn with the Theaters list type 14.
                type = this.historyTargetId[this.depth - 1] == 22 ? (byte) 14 : this.historyTargetId[this.depth - 1];
                break;
            }
            SpQueryHelper.showResultScreen(this, this.resultList, this.screen, type, this.labels[this.depth - 1]);
        }
        System.gc();
    } // end MovieFinder.back

    // ========== Action / select ==========

    public final void action(int actionType, int selectedIndex, String extraData) {
        if (this.app.waiting) return;
        // Kept so loadCategory can bring pendingIndex back when paging a type 19 list.
        this.previousIndex = this.pendingIndex;
        this.pendingIndex = -1;
        this.pageMode = false;

        switch (actionType) {
        case 0:
            handleAction(selectedIndex);
            break;

        case 8:
            selectItem(selectedIndex);
            break;

        case 98: {
            String movieKey;
            // "index|label" keeps the current level's key and takes the label after the bar, so
            // "3|Title" sets pendingIndex 3 and label "Title"; a bare index takes key and name
            // from the selected row, which must be a Business.
            if (extraData.indexOf("|") > 0) {
                // "index|label"
                int separator = extraData.indexOf("|");
                this.pendingIndex = Integer.parseInt(extraData.substring(0, separator));
                movieKey = this.keys[this.depth - 1];
                this.labels[this.depth - 1] = extraData.substring(separator + 1);
            } else {
                Business biz = (Business) this.resultList.get(selectedIndex);
                this.pendingIndex = Integer.parseInt(extraData);
                this.labels[this.depth - 1] = biz.name;
                movieKey = biz.key;
            }
            openTheaters(movieKey);
            break;
        }

        case 99:
            try {
                // Type 14 is used under the Theaters root and 19 otherwise; any exception is
                // caught, leaving the current screen.
                int targetId = this.historyTargetId[0] == 14 ? 14 : 19;
                this.app.changeCast((byte) targetId, selectedIndex);
                this.app.directionsPage.start(this, this.app.currentBusiness, 99);
            } catch (Exception ex) {}
            break;

        case 936:
            SpQueryHelper.startAddressAction(this, extraData, 3);
            break;

        case 937:
            SpQueryHelper.startAddressAction(this, extraData, 1);
            break;

        default:
            handleAction(selectedIndex);
            break;
        }

        System.gc();
    } // end MovieFinder.action

    /**
     * Rows 0 to 3 match the order of menu items added in resetToMenu and start the matching
     * category at depth 1; 98 and 99 use the current level's key.
     */
    private void handleAction(int selectedIndex) {
        switch (selectedIndex) {
        case 0:
            resetStack((byte)12);
            loadCategory((byte)12);
            break;

        case 1:
            resetStack((byte)13);
            loadCategory((byte)13);
            break;

        case 2:
            resetStack((byte)14);
            loadCategory((byte)14);
            break;

        case 3:
            resetStack((byte)15);
            loadCategory((byte)15);
            break;

        case 4:
            this.navigator.setParentHandler(this);
            this.navigator.backCode = 5;
            this.navigator.handlerSet = false;
            this.navigator.showLocationMenu();
            // Depth 0 makes the next back at this point go home.
            this.depth = 0;
            break;

        case 98:
            openTheaters(this.keys[this.depth - 1]);
            break;

        case 99:
            openTheaterDetails(this.keys[this.depth - 1]);
            break;

        default:
            break;
        }
    }

    // Select item -- open detail, drill into category, or load the next page

    private void selectItem(int selectedIndex) {
        // An index equal to itemCount means the row after the last item, which loads the next
        // page; larger or negative indexes are ignored.
        int itemCount = this.resultList.size();
        if (selectedIndex < 0 || selectedIndex > itemCount) return;

        if (selectedIndex < itemCount) {
            // A null row returns to the menu only when line6 is also null.
            if (this.resultList.get(selectedIndex) == null) {
                if (this.resultList.line6 == null) {
                    resetToMenu();
                }
                return;
            }
            switch (this.historyTargetId[this.depth - 1]) {
            case 12:
            case 13:
            case 18:
                // Under the Theaters root the row is a Listing and its sourceKey is used with no
                // label; otherwise the row is a Business.
                if (this.historyTargetId[0] == 14) {
                    this.keys[this.depth] = ((Listing) this.resultList.get(selectedIndex)).sourceKey;
                    this.labels[this.depth] = null;
                } else {
                    this.keys[this.depth] = ((Business) this.resultList.get(selectedIndex)).key;
                    this.labels[this.depth] = ((Business) this.resultList.get(selectedIndex)).name;
                }
                // A type 16 detail level is pushed and a fresh Listing replaces the loader, which
                // the query fills.
                this.historyTargetId[this.depth] = (byte)16;
                this.indexes[this.depth] = selectedIndex;
                this.urlBuilder.delete(0, this.urlBuilder.length());
                this.urlBuilder.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=find_MovieDetailPage&").append("key=").append(this.keys[this.depth]);
                this.urls[this.depth] = this.urlBuilder.toString();
                this.depth++;
                if (this.loader != null) this.loader.clear();
                this.loader = null;
                this.loader = new Listing();
                System.gc();
                SpQueryHelper.startListQuery(this, 9, this.urlBuilder.toString(), null, this.loader, (byte)16);
                return;
            case 14:
            case 19:
                // At depth 1 the Theaters row becomes the app's current business through
                // changeCast; deeper, the row is a BusinessRecord whose fields are copied into a
                // new Business. Either way a type 22 level with no URL is pushed.
                this.app.requestCode = selectedIndex;
                if (this.depth == 1) {
                    this.indexes[this.depth] = selectedIndex;
                    this.labels[this.depth] = ((Business) this.resultList.get(selectedIndex)).name;
                    this.keys[this.depth] = ((Business) this.resultList.get(selectedIndex)).key;
                    this.historyTargetId[this.depth] = (byte)22;
                    this.urls[this.depth] = null;
                    this.depth++;
                    System.gc();
                    this.app.changeCast((byte)14, selectedIndex);
                    this.connector.showListing(this, 7, this.app.currentBusiness, "moviemap", "junkdir");
                    this.screen.subMode = 14;
                } else {
                    Business biz = new Business();
                    BusinessRecord rec = (BusinessRecord) this.resultList.get(selectedIndex);
                    biz.name = rec.name;
                    biz.address = rec.address;
                    biz.city = rec.city;
                    biz.zip = rec.zip;
                    biz.state = rec.state;
                    biz.phone = rec.phone;
                    biz.latitude = rec.latitude;
                    biz.longitude = rec.longitude;
                    this.app.currentBusiness = null;
                    this.app.currentBusiness = biz;
                    this.indexes[this.depth] = selectedIndex;
                    this.keys[this.depth] = rec.key;
                    this.labels[this.depth] = rec.name;
                    this.historyTargetId[this.depth] = (byte)22;
                    this.urls[this.depth] = null;
                    this.depth++;
                    System.gc();
                    this.connector.showListing(this, 7, biz, "junkmap", "junkdir");
                    this.screen.subMode = 19;
                }
                return;
            case 15:
                // The genre list is saved to slot 0 only when the slot is empty, so later genre
                // selections keep the first saved page.
                if (this.historyUrls[0] == null) {
                    saveState(0, (byte)15);
                }
                // The level is pushed as type 13 but queried as 17; restoreState maps type 13 at
                // depth 2 under Movie Genres back to 17.
                this.historyTargetId[this.depth] = (byte)13;
                this.labels[this.depth] = ((Business) this.resultList.get(selectedIndex)).name;
                this.keys[this.depth] = ((Business) this.resultList.get(selectedIndex)).key;
                this.indexes[this.depth] = selectedIndex;
                this.urlBuilder.delete(0, this.urlBuilder.length());
                this.urlBuilder.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=find_MovieGenresDetails&").append("key=").append(this.keys[this.depth]);
                this.urls[this.depth] = this.urlBuilder.toString();
                this.depth++;
                System.gc();
                this.app.startPromotion(this);
                SpQueryHelper.startPagedQuery(this, 9, this.urlBuilder.toString(), null, this.resultList, (byte)17);
                return;
            default:
                return;
            }
        } else {
            // Forward page
            this.pageMode = true;
            // The next page is fetched with the current level's own type.
            loadCategory(this.historyTargetId[this.depth - 1]);
        }
    } // end MovieFinder.selectItem

    // ========== Category loading ==========

    public final void start() {
        String prompt = this.location.toDisplayString();

        if (prompt == null || prompt.length() <= 0) {
            this.navigator.locationForm = this.app.locationInput;
            this.navigator.setParentHandler(this);
            this.navigator.backCode = 5;
            this.navigator.handlerSet = false;
            this.navigator.showLocationMenu();
            return;
        }

        this.pageMode = false;
        this.currentUrl = null;
        resetToMenu();
    }

    /**
     * resetStack sets depth to 1, so depth is forced back to 0 afterwards to mark the root menu.
     */
    private void resetToMenu() {
        resetStack((byte)0);
        this.depth = 0;
        this.app.listOffset = 0;

        for (int i = 0; i < this.app.slotIndexes.length; i++) {
            this.app.slotIndexes[i] = 0;
        }

        this.resultList.clear();
        if (this.loader != null) this.loader.clear();

        // Both history slots are emptied so no later back replays a query from a previous session.
        this.historyUrls[0] = null;
        this.historyUrls[1] = null;
        this.historyLine3[0] = null;
        this.historyLine3[1] = null;
        this.historyTitles[0] = null;
        this.historyTitles[1] = null;
        this.historyLine4[0] = null;
        this.historyLine4[1] = null;
        this.historyPageMode[0] = false;
        this.historyPageMode[1] = false;
        this.historyReturnIndex[0] = 0;
        this.historyReturnIndex[1] = 0;

        this.screen.open(this, -1);
        this.screen.title = "Movie Finder";
        this.screen.listStyle = '#';
        this.screen.setScreenState(0);
        this.screen.usesCast = false;
        this.screen.trimSuffix = false;
        this.screen.helpIndex = 5;

        SpQueryHelper.addCommands(this.screen, 1010);

        this.navigator.locationForm = this.app.locationInput;

        // The order of these rows must match the indexes in handleAction, with the location row at
        // index 4.
        this.screen.addItem("New Arrivals");
        this.screen.addItem("What is Playing");
        this.screen.addItem("Theaters");
        this.screen.addItem("Movie Genres");

        String prompt = this.location.toDisplayString();
        if (prompt != null && prompt.length() > 0) {
            // The location row reads "Location", a newline, then the current location text.
            prompt = new StringBuffer().append("Location\n").append(prompt).toString();
        } else {
            prompt = "Location";
        }
        this.screen.addItem(prompt);

        this.app.show(this.screen);
    }

    /**
     * Stores the request URL in the current level, so depth must be at least 1, which resetStack
     * ensures.
     */
    private void loadCategory(byte mode) {
        if (this.pageMode) {
            if (this.historyTargetId[this.depth - 1] == 19) {
                // The action that led here reset pendingIndex, so it is brought back to keep a
                // type 19 list displayed as a list.
                this.pendingIndex = this.previousIndex;
                this.previousIndex = -1;
            }
            // Example: counts 20 gives PI=21, and counts below 10 give PI=11.
            int pageNumber = 11;
            if (this.counts[this.depth - 1] >= 10) {
                pageNumber = this.counts[this.depth - 1] + 1;
            }
            this.currentUrl = SpQueryHelper.appendParam(this.urls[this.depth - 1], "&PI=", Integer.toString(pageNumber));
        } else {
            // A first page is built from the category base plus the city, state and ZIP from the
            // location form, appended unencoded.
            this.urlBuilder.delete(0, this.urlBuilder.length());
            if (mode == 12) {
                this.urlBuilder.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=find_NewArrivals&");
            } else if (mode == 13) {
                this.urlBuilder.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=find_WhatPlaying&");
            } else if (mode == 14) {
                this.urlBuilder.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=find_Theaters&");
            } else if (mode == 15) {
                this.urlBuilder.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=find_MovieGenres&");
            }
            this.urlBuilder.append("city=").append(this.location.city);
            this.urlBuilder.append("&state=").append(this.location.state);
            this.urlBuilder.append("&zip=").append(this.location.zipCode);
            this.currentUrl = this.urlBuilder.toString();
        }

        // Saved so paging and back can rebuild this level from its URL.
        this.urls[this.depth - 1] = this.currentUrl;
        this.app.startPromotion(this);
        SpQueryHelper.startPagedQuery(this, 9, this.currentUrl, null, this.resultList, mode);
    }

    // ========== History stack ==========

    private void saveState(int slot, byte stateId) {
        this.historyUrls[slot] = null;
        this.historyTitles[slot] = null;
        this.historyLine3[slot] = null;
        this.historyUrls[slot] = this.app.messageBuffer.toString();
        this.historyTypes[slot] = stateId;
        this.historyTitles[slot] = this.resultList.title;
        this.historyLine3[slot] = this.resultList.line3;
        this.historyLine4[slot] = this.resultList.line4;
        this.historyPageMode[slot] = this.pageMode;
        this.historyReturnIndex[slot] = this.app.listOffset;
        System.gc();
    }

    private void restoreState(int slot) {
        // Does nothing at depth 0; otherwise the query type comes from the current level.
        if (this.depth <= 0) return;
        byte stateId = this.historyTargetId[this.depth - 1];
        // In slot 0 a type 22 level is replayed as the Theaters list type 14.
        if (slot == 0 && stateId == 22) stateId = (byte)14;
        if (stateId == 13 && this.depth == 2 &&
            this.historyTargetId[0] == 15) stateId = 17;
        // Only slot 1 clears the list before replaying; slot 0 replays over it.
        if (this.resultList != null && slot > 0) this.resultList.clear();
        SpQueryHelper.runQuery(this.historyUrls[slot], this.resultList, stateId);
        // Saved title and line4 replace the replayed ones only when they are non-null.
        if (this.historyLine4[slot] != null) {
            this.resultList.line4 = this.historyLine4[slot];
        }
        if (this.historyTitles[slot] != null) {
            this.resultList.title = this.historyTitles[slot];
        }
        this.pageMode = this.historyPageMode[slot];
        this.app.listOffset = this.historyReturnIndex[slot];
        System.gc();
    }

    // ========== Detail navigation ==========

    private void openTheaterDetails(String theaterKey) {
        saveState(0, (byte)14);
        this.historyTargetId[this.depth] = (byte)18;
        this.keys[this.depth] = theaterKey;
        this.labels[this.depth] = this.labels[this.depth - 1];
        this.counts[this.depth] = 0;
        this.depth++;
        this.urlBuilder.delete(0, this.urlBuilder.length());
        this.urlBuilder.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=find_TheatersDetailsMovies&").append("key=").append(theaterKey);
        this.currentUrl = this.urlBuilder.toString();
        this.urls[this.depth - 1] = this.currentUrl;
        this.app.startPromotion(this);
        SpQueryHelper.startPagedQuery(this, 9, this.urlBuilder.toString(), null, this.resultList, (byte)18);
    }

    private void openTheaters(String movieKey) {
        // Under Movie Genres the genre movie list at level 1 goes to slot 1, leaving the top-level
        // genre list in slot 0.
        if (this.historyTargetId[0] == 15) {
            saveState(1, this.historyTargetId[1]);
        } else {
            saveState(0, this.historyTargetId[0]);
        }
        // Pushes a type 19 level with a zero count and the parent's label, then requests the
        // theaters for the movie key.
        this.historyTargetId[this.depth] = (byte)19;
        this.keys[this.depth] = movieKey;
        this.labels[this.depth] = this.labels[this.depth - 1];
        this.counts[this.depth] = 0;
        this.depth++;
        this.urlBuilder.delete(0, this.urlBuilder.length());
        this.urlBuilder.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=find_MovieTheaters&").append("key=").append(movieKey);
        this.currentUrl = this.urlBuilder.toString();
        this.urls[this.depth - 1] = this.currentUrl;
        this.app.startPromotion(this);
        SpQueryHelper.startPagedQuery(this, 9, this.urlBuilder.toString(), null, this.resultList, (byte)19);
    }

    // ========== Stack helpers ==========

    private void resetStack(byte rootType) {
        this.depth = 1;
        for (int i = 0; i < 6; i++) {
            this.counts[i] = 0;
            this.historyTargetId[i] = 0;
            this.labels[i] = null;
            this.keys[i] = null;
            this.indexes[i] = -1;
            this.urls[i] = null;
        }
        this.historyTargetId[0] = rootType;
    }

    /**
     * At depth 0 nothing changes; otherwise the level being left is cleared, including the app's
     * position for it, while its type entry is kept.
     */
    private void popState() {
        if (this.depth > 0) {
            this.depth--;
            this.app.slotIndexes[this.depth] = 0;
            this.counts[this.depth] = 0;
            this.keys[this.depth] = null;
            this.labels[this.depth] = null;
            this.indexes[this.depth] = -1;
            this.urls[this.depth] = null;
        }
    }

} // end MovieFinder
