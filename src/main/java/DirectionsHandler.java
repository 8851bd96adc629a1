/**
 * Builds a driving-directions screen whose From and To rows come from the shared location forms or
 * from a listing's address, then fetches the directions page by page and lists them. start records
 * the caller, listing and request type and shows the form. handleAction sends rows 0 and 1 to the
 * location menu and row 2 to requestDirections, which builds the query URL and passes it through
 * fetchResults to SpQueryHelper. The query answers by calling results, which fills the shared
 * result screen, while back and action handle paging and returning to the caller. The URL buffer,
 * result screen, location search and result cache are shared objects taken from the app instance,
 * so urlBuffer is cleared here before each use.
 */
public final class DirectionsHandler implements ScreenModule, SpEventHandler {
    public StringBuffer urlBuffer;
    public String requestUrl;
    public DetailCache resultList;
    public Business address;
    public int requestType;
    public boolean loadMore;
    public int pageOffset;
    public SuperPages app = SuperPages.instance;
    public ListCanvas resultForm;
    public LocationSearch locationSearch;
    public SpEventHandler callback;
    public String[] stateKeys;
    public String[] streetKeys;
    public String[] zipKeys;
    public String[] cityKeys;
    public String paramSeparator;
    public String indexParam;
    public String title;

    public DirectionsHandler() {
        this.title = "Directions";
        this.streetKeys = new String[]{"st1=", "st2="};
        this.cityKeys = new String[]{"c1=", "c2="};
        this.stateKeys = new String[]{"s1=", "s2="};
        this.zipKeys = new String[]{"z1=", "z2="};
        this.indexParam = "&INDX=";
        this.paramSeparator = "&";
        this.urlBuffer = this.app.urlBuffer;
        this.resultForm = this.app.mainScreen;
        this.locationSearch = this.app.locationSearch;
        this.resultList = this.app.listRecords;
    }

    public final void results(int code) {
        this.app.pendingHome = false;
        // While the promotion counter is positive, this callback only resets the promotion
        // counters and returns without drawing any results.
        if (this.app.promoCount > 0) {
            this.app.promoTotal = 1;
            this.app.promoCount = 0;
            return;
        }
        // With no rows and neither line4 nor line6 set, error screen 9 is shown instead of an
        // empty list.
        if (this.resultList.size() < 1 && this.resultList.line4 == null && this.resultList.line6 == null) {
            SpQueryHelper.showErrorScreen(this, 9);
            this.app.waiting = false;
            return;
        }
        // pageOffset holds the start index of the page on screen: the first call turns 0 into 1,
        // and each later call gives 11, 21 and so on. back with code 2 lowers it by 20 before
        // re-querying, so that this step lands on the previous page.
        this.pageOffset = this.pageOffset == 0 ? 1 : this.pageOffset + 10;
        this.resultForm.open(this, 2);
        this.resultForm.setScreenState(0);
        this.resultForm.title = this.title;
        SpQueryHelper.addCommands(this.resultForm, 1010);
        if (this.resultList.line6 != null) {
            this.resultForm.addLine(this.resultList.line6);
        }
        int count = this.resultList.size();
        // The search in locationSearch is committed only for a first page that has rows, not when
        // more rows are being loaded.
        if (!this.loadMore && count > 0) {
            this.locationSearch.commitSearch();
        }
        int i = 0;
        while (i < count) {
            // the first row may hold a "From:" header followed by the origin line
            if (i < 1 && this.resultList.get(i).toString().trim().indexOf("From:") >= 0) {
                // Row 1 holds the origin text, and the To line is rebuilt from the local
                // destination. After this branch i is 3 and the ++i below makes it 4, so rows 2
                // and 3 are not added.
                String line = this.resultList.get(++i).toString();
                this.resultForm.addItem(new StringBuffer().append("From: ").append(line).toString());
                line = this.requestType == 991 ? this.app.locationInput.toDisplayString() : this.formatAddress(true);
                this.resultForm.addItem(new StringBuffer().append("To: ").append(line).toString());
                i+=2;
            } else {
                this.resultForm.addItem(this.resultList.get(i).toString());
            }
            ++i;
        }
        // Next is offered only when the cache carries a title, which fetchResults later sends as
        // the &INDX= value for the following page.
        if (this.resultForm.getItemCount() > 0 && this.resultList.title != null) {
            this.resultForm.addItem("Next");
        }
        this.app.waiting = false;
        this.app.show(this.resultForm);
    }

    public final void back(int code) {
        // Input is ignored while a query is still running.
        if (this.app.waiting) {
            return;
        }
        this.app.waiting = false;
        this.app.scorch_earth();
        // Code 1 with a caller hands control back to it. The location form is first set back to
        // app.locationInput, which handleAction may have switched to locationBackup, and
        // requestType is passed as the caller's back code.
        if (code == 1 && this.callback != null) {
            this.locationSearch.locationForm = this.app.locationInput;
            this.callback.back(this.requestType);
            return;
        }
        if (code == 2 && this.pageOffset >= 11) {
            // step back to the start index of the previous page of ten
            int page = (this.pageOffset + 10 - 1) / 10;
            // Example: with pageOffset 21, page is (21+9)/10 = 3, startIndex is 11 and pageOffset
            // drops to 1, which results raises to 11 again. From 11, page is 2, startIndex is 1
            // and pageOffset becomes -9, which results turns into 1.
            int startIndex = (page - 2) * 10 + 1;
            this.pageOffset-=20;
            int indexPos = this.requestUrl.indexOf("&INDX=");
            // The URL is cut at the first &INDX= and that parameter is added back with startIndex,
            // which drops anything that followed it.
            this.requestUrl = new StringBuffer().append(this.requestUrl.substring(0, indexPos)).append("&INDX=").append(String.valueOf(startIndex)).toString();
            // pendingHome stays true only until results runs, because results clears it first
            // thing.
            this.app.pendingHome = true;
            SpQueryHelper.startPagedQuery(this, 9, this.requestUrl, null, this.resultList, (byte)8);
            return;
        }
        // Any other code redraws the From/To form.
        this.showDirections();
    }

    public final void action(int code, int index, String text) {
        if (this.app.waiting) {
            return;
        }
        switch (code) {
            case 1: {
                this.handleAction(index);
                return;
            }
            case 2: {
                // Only the Next row of the result screen does anything here; the other rows fall
                // out of the switch with no effect.
                if (text != null && text.equals("Next")) {
                    this.loadMore = true;
                    this.fetchResults();
                    return;
                }
            }
        }
    }

    public final void task(int code) {
    }

    /**
     * Dropping the cache means fetchResults must build a new DetailCache before the next query.
     * The object, taken from app.listRecords, is cleared first.
     */
    public final void reset() {
        if (this.resultList != null) {
            this.resultList.clear();
            this.resultList = null;
        }
        Runtime.getRuntime().gc();
    }

    public final void start(SpEventHandler handler, Business listing, int type) {
        this.callback = handler;
        this.address = listing;
        this.requestType = type;
        // locationBackup is cleared so the From row starts empty each time directions are started.
        this.app.locationBackup.clearFields();
        this.showDirections();
    }

    /**
     * option is the row of the From/To form: 0 is From, 1 is To, 2 is Get Directions, which is
     * only present when both ends are set.
     */
    private void handleAction(int option) {
        switch (option) {
            case 0: {
                this.locationSearch.setParentHandler(this);
                this.locationSearch.backCode = this.requestType == 991 ? 9 : 3;
                // From edits go into locationBackup and To edits into locationInput, the same
                // roles requestDirections reads them in.
                this.locationSearch.locationForm = this.app.locationBackup;
                this.locationSearch.handlerSet = false;
                this.locationSearch.showLocationMenu();
                this.resultForm.setScreenState(-1);
                return;
            }
            case 1: {
                // The To row is editable only for request type 991. Otherwise the destination is
                // always the listing's address.
                if (this.requestType != 991) return;
                this.locationSearch.setParentHandler(this);
                this.locationSearch.backCode = this.requestType == 991 ? 9 : 3;
                this.locationSearch.locationForm = this.app.locationInput;
                this.locationSearch.handlerSet = false;
                this.locationSearch.showLocationMenu();
                this.resultForm.setScreenState(-1);
                return;
            }
            case 2: {
                // Resetting pageOffset to 0 makes the first results call start counting at 1.
                this.pageOffset = 0;
                this.requestDirections();
                return;
            }
        }
    }

    private void showDirections() {
        boolean hasFrom = false;
        boolean hasTo = false;
        // reset nulls resultList, so this form must be shown before any query, and fetchResults
        // recreates the cache.
        this.reset();
        this.resultForm.open(this, 1);
        if (this.requestType != 991) {
            this.resultForm.highlightIndex = 1;
        }
        this.resultForm.title = "Driving Directions";
        this.resultForm.listStyle = '#';
        this.resultForm.trimSuffix = false;
        this.resultForm.helpIndex = 2;
        this.resultForm.setScreenState(this.requestType == 991 ? 991 : 0);
        if (this.requestType != 991) {
        }
        SpQueryHelper.addCommands(this.resultForm, 1010);
        String locationText = this.app.locationBackup.toDisplayString();
        if (locationText != null && locationText.length() > 0) {
            this.resultForm.addItem(new StringBuffer().append("From [").append(locationText).append("]").toString());
            hasFrom = true;
        } else {
            this.resultForm.addItem("From");
        }
        locationText = this.requestType == 991 ? this.app.locationInput.toDisplayString() : this.formatAddress(true);
        if (locationText != null && locationText.length() > 0) {
            this.resultForm.addItem(new StringBuffer().append("To [").append(locationText).append("]").toString());
            hasTo = true;
        } else {
            this.resultForm.addItem("To");
        }
        // Selection goes to the first row that still needs input. With both ends set it is row 2
        // (Get Directions); with only To set it is row 0; with To missing it is row 1.
        if (hasFrom == true && hasTo == true) {
            this.resultForm.addItem("Get Directions");
            this.resultForm.selected = 2;
        } else {
            this.resultForm.selected = hasTo == true ? 0 : 1;
        }
        this.app.show(this.resultForm);
    }

    /**
     * Example: address 12 Main St, city Austin, state TX, zip 78701 gives "12 Main St, Austin, TX
     * 78701" when spaceBeforeZip is true and "12 Main St, Austin, TX78701" when it is false. The
     * text is built in the shared urlBuffer, and a copy is returned.
     */
    private String formatAddress(boolean spaceBeforeZip) {
        this.urlBuffer.delete(0, this.urlBuffer.length());
        if (this.address.address != null && this.address.address.trim().length() > 0) {
            this.urlBuffer.append(this.address.address.trim()).append(',').append(' ');
        }
        // The city is used only together with a state, so a city without a state is dropped.
        if (this.address.city != null && this.address.city.trim().length() > 0 && this.address.state != null && this.address.state.trim().length() > 0) {
            this.urlBuffer.append(this.address.city.trim()).append(',').append(' ').append(this.address.state.trim());
        } else if (this.address.state != null && this.address.state.trim().length() > 0) {
            this.urlBuffer.append(this.address.state.trim());
        }
        if (this.address.zip != null && this.address.zip.trim().length() > 0) {
            if (spaceBeforeZip && this.urlBuffer.length() > 0) {
                this.urlBuffer.append(' ');
            }
            this.urlBuffer.append(this.address.zip.trim());
        }
        return this.urlBuffer.toString();
    }

    private void requestDirections() {
        int i;
        String from = this.app.locationBackup.toDisplayString();
        // formatAddress writes into urlBuffer, so its String must be taken here, before the buffer
        // is cleared below for the URL.
        String to = this.requestType == 991 ? this.app.locationInput.toDisplayString() : this.formatAddress(false);
        // Both ends need at least five characters of text; otherwise only a message is shown and
        // no query starts.
        if (from != null && from.length() >= 5 && to != null && to.length() >= 5) {
            AddressParser[] locationArray = new AddressParser[2];
            locationArray[0] = this.app.locationBackup;
            if (this.requestType == 991) {
                locationArray[1] = this.app.locationInput;
            } else {
                // The listing's address text is parsed again into street, city, state and zip
                // parts so that it fits the same keys as the origin.
                locationArray[1] = new AddressParser();
                locationArray[1].parseLocation(to);
            }
            this.urlBuffer.delete(0, this.urlBuffer.length());
            this.urlBuffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_direction");
            this.loadMore = false;
            i = 0;
            // Index 0 is the origin and 1 the destination, matching the key arrays' 1 and 2
            // suffixes. All four keys are written for each end, even when the value is empty.
            while (i < locationArray.length) {
                this.urlBuffer.append(this.paramSeparator).append(this.streetKeys[i]);
                if (locationArray[i].streetName != null && locationArray[i].streetName.length() > 0) {
                    if (locationArray[i].houseNumber != null && locationArray[i].houseNumber.length() > 0) {
                        this.urlBuffer.append(locationArray[i].houseNumber).append(' ');
                    }
                    // A '#' in the street becomes a space, and every space in the finished URL
                    // becomes '+'.
                    this.urlBuffer.append(locationArray[i].streetName.replace('#', ' '));
                }
                this.urlBuffer.append(this.paramSeparator).append(this.cityKeys[i]);
                if (locationArray[i].city != null && locationArray[i].city.length() > 0) {
                    this.urlBuffer.append(locationArray[i].city);
                }
                this.urlBuffer.append(this.paramSeparator).append(this.stateKeys[i]);
                if (locationArray[i].state != null && locationArray[i].state.length() > 0) {
                    this.urlBuffer.append(locationArray[i].state);
                }
                this.urlBuffer.append(this.paramSeparator).append(this.zipKeys[i]);
                if (locationArray[i].zipCode != null && locationArray[i].zipCode.length() > 0) {
                    this.urlBuffer.append(locationArray[i].zipCode);
                }
                ++i;
            }
            // Destination coordinates are added only when the listing carries both values.
            if (this.address != null && this.address.latitude != null && this.address.longitude != null) {
                this.urlBuffer.append("&x2=").append(this.address.latitude);
                this.urlBuffer.append("&y2=").append(this.address.longitude);
            }
            // requestUrl is kept so that back and fetchResults can rewrite its index for other
            // pages.
            this.requestUrl = this.urlBuffer.toString().replace(' ', '+');
            this.fetchResults();
        } else {
            SpQueryHelper.showMessage(this, "Please choose a zip, street or city & state location first.");
        }
    }

    private void fetchResults() {
        if (this.resultList == null) {
            this.resultList = new DetailCache();
        }
        // When loading more, the cache title from the last page becomes the &INDX= value before
        // the same cache is queried again.
        if (this.loadMore) {
            this.requestUrl = SpQueryHelper.appendParam(this.requestUrl, this.indexParam, this.resultList.title);
        }
        SpQueryHelper.startPagedQuery(this, 9, this.requestUrl, null, this.resultList, (byte)8);
    }
}
