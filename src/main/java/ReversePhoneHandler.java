/*
 * Looks up listings for a ten-digit phone number and pages through the results. reset offers
 * earlier numbers headed by a new-number entry, or shows the number entry screen when there is no
 * history. The chosen or typed text comes back through action's negative-code branch to
 * handlePhoneInput, which starts searchByPhone. The query calls results, which works out whether
 * another page exists and shows the list; action then opens a listing, directions or the next
 * page, and back shows the results again, pages with &PI= or returns home.
 */
import java.util.Vector;

public final class ReversePhoneHandler implements SpEventHandler, ScreenModule {
    /**
     * These four bytes are keys into string table 15 of app.getData, for the error footer, prompt,
     * new-number label and title.
     */
    public byte errorKey = 3;
    public byte promptKey = 2;
    public byte newNumberKey = 1;
    public byte titleKey = 0;
    public SuperPages app = SuperPages.instance;
    public StringBuffer urlBuffer;
    public ListCanvas resultForm;
    public MultiTapInputCanvas inputScreen;
    public DetailCache resultList;
    public ListingController navigator;
    public String requestUrl;
    public boolean pageContinued;
    public String phoneNumber;
    /**
     * resultCount holds the total reported by the last result page and is reset to 0 for each new
     * search.
     */
    public int resultCount;

    public ReversePhoneHandler() {
        this.resultForm = this.app.mainScreen;
        this.resultList = this.app.recordStore;
        this.inputScreen = this.app.formScreen;
        this.navigator = this.app.listingController;
        this.urlBuffer = this.app.urlBuffer;
        this.resultCount = 0;
    }

    public final void results(int code) {
        int previousCount = this.resultCount;
        // Code 937 only shows the result screen again without reading the cache.
        if (code == 937) {
            this.app.waiting = false;
            this.app.show(this.resultForm);
            return;
        }
        this.pageContinued = false;
        if (this.resultList.title != null) {
            this.resultCount = Integer.parseInt(this.resultList.title);
            // Example: going from 0 to a title of 10 gives a gain of 10, so another page is
            // assumed. Going from 20 to 25 gives 5, so it is not.
            if (this.resultCount - previousCount >= 10) {
                this.pageContinued = true;
            }
        } else {
            // Without a numeric title, line4 decides whether more pages exist.
            this.pageContinued = SpQueryHelper.hasMorePages(this.resultList.line4);
        }
        SpQueryHelper.showListScreen(this, false, this.pageContinued, this.resultList, this.resultForm, (byte) 3, this.phoneNumber, null);
        this.app.waiting = false;
    }

    public final void back(int code) {
        this.app.waiting = false;
        this.app.scorch_earth();
        if (code == 7 && this.resultList.size() > 0) {
            this.results(1);
            return;
        }
        // DirectionsHandler calls back(99) when its form is left after action code 99, so the list
        // is shown again with the scroll position and selection saved in the app.
        if (code == 99 && this.resultList.size() > 1) {
            this.results(1);
            this.resultForm.scrollTop = this.app.listScrollTop;
            this.resultForm.selected = this.app.listSelection;
            return;
        }
        String pageIndex;
        // For codes 7 and 8, a non-empty remaining count from the &PI= value starts another page
        // query with it.
        if ((code == 7 || code == 8) && (pageIndex = SpQueryHelper.remainingCount(this.requestUrl, "&PI=", 10)) != null && pageIndex.length() > 0) {
            this.requestUrl = SpQueryHelper.appendParam(this.requestUrl, "&PI=", pageIndex);
            SpQueryHelper.startPagedQuery(this, 9, this.requestUrl, null, this.resultList, (byte) 3);
            return;
        }
        if (code == 8 && this.resultList.line6 != null) {
            this.showPhoneEntry();
            return;
        }
        this.app.goHome();
    }

    public final void action(int code, int index, String text) {
        if (code < 0) {
            if (text != null) {
                this.handlePhoneInput(text);
            }
            return;
        }
        if (code == 99) {
            // The record is read from app.recordStore, the same cache that resultList refers to,
            // and directions start with type 99.
            Business listing = (Business) this.app.recordStore.get(index);
            this.app.directionsPage.start(this, listing, 99);
            return;
        }
        if (code == 937) {
            SpQueryHelper.showAlert(this, 1, text);
            return;
        }
        if (code == 936) {
            SpQueryHelper.showAlert(this, 3, text);
            return;
        }
        if (index < 0) {
            return;
        }
        // Indexes 0 to 9 are the visible rows. An empty row goes home unless line6 is set.
        if (index < 10) {
            if (this.resultList.get(index) != null) {
                this.app.lastQuery = ((Business) this.resultList.get(index)).listingId;
                this.app.requestCode = index;
                this.navigator.showListing(this, 7, (Business) this.resultList.get(index), this.resultList.line2, this.resultList.line5);
                return;
            }
            if (this.resultList.line6 != null) return;
            this.app.goHome();
            return;
        }
        // an index past the visible rows requests the next page
        this.pageContinued = true;
        this.searchByPhone("");
    }

    public final void task(int code) {
    }

    public final void reset() {
        Vector vector = this.buildPhoneList();
        this.resultCount = 0;
        if (vector.size() > 1) {
            SpQueryHelper.showPagedList(this, -1, vector, this.resultForm);
            return;
        }
        this.showPhoneEntry();
    }

    private void handlePhoneInput(String input) {
        this.pageContinued = false;
        this.resultCount = 0;
        this.resultList.clear();
        // The history list's first entry is the new-number label, so choosing it opens the number
        // entry screen instead of searching.
        if (input.equals(this.app.getData((byte) 15, this.newNumberKey))) {
            this.showPhoneEntry();
            return;
        }
        // Only exactly ten characters start a search; anything else shows the error footer on the
        // input screen.
        if (input != null && input.length() == 10) {
            this.searchByPhone(input);
            return;
        }
        this.inputScreen.footer = this.app.getData((byte) 15, this.errorKey);
        this.app.show(this.inputScreen);
    }

    private Vector buildPhoneList() {
        Vector vector;
        if ((vector = SearchHistory.parseItems(6)) == null) {
            vector = new Vector();
        }
        // The label sits at index 0, so reset's size test above 1 means at least one stored number
        // exists.
        vector.insertElementAt(this.app.getData((byte) 15, this.newNumberKey), 0);
        return vector;
    }

    private void showPhoneEntry() {
        this.inputScreen.open(this, -1);
        this.inputScreen.setSubtitle(this.app.getData((byte) 15, this.promptKey));
        this.inputScreen.mode = 2;
        this.inputScreen.setTitle(this.app.getData((byte) 15, this.titleKey));
        this.inputScreen.setMaxLength(10);
        this.inputScreen.boxWidth = 78;
        this.inputScreen.message = "Press * for Home";
        this.app.show(this.inputScreen);
    }

    private void searchByPhone(String number) {
        if (this.pageContinued) {
            // The next page reuses the last URL and sets &PI= to the cache title.
            this.requestUrl = SpQueryHelper.appendParam(this.requestUrl, "&PI=", this.resultList.title);
        } else {
            this.phoneNumber = number;
            this.urlBuffer.delete(0, this.urlBuffer.length());
            this.urlBuffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=brew_reverse_phone&PS=10&PP=NA&A=");
            // Example: 5551234567 is split into A=555, X=123 and P=4567.
            this.urlBuffer.append(number.substring(0, 3)).append("&X=").append(number.substring(3, 6));
            this.urlBuffer.append("&P=").append(number.substring(6));
            this.requestUrl = this.urlBuffer.toString();
        }
        SpQueryHelper.startSearch(this, 9, this.requestUrl, null, this.resultList);
    }
}
