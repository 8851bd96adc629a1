/**
 * Shows a confirmation screen for a weather location and, once a location is set, queries weather
 * for it and lists the returned rows. action sends rows of the confirmation screen to
 * handleOption, which opens the location menu or starts requestWeather; code 8 from the result
 * list goes to handleDayChoice, which opens the chosen row through the listing controller.
 * requestWeather starts a promotion, sets the app back code to 9 and starts a batch query, whose
 * answer reaches results and is drawn by SpQueryHelper.showDetails. back returns to the
 * confirmation screen, the result list or home depending on its code. The screen, URL buffer,
 * result cache and location search are shared objects from the app instance.
 */
public final class WeatherHandler implements SpEventHandler, ScreenModule {
    public SuperPages app = SuperPages.instance;
    public StringBuffer urlBuffer = this.app.urlBuffer;
    public ListCanvas resultForm;
    public DetailCache resultList;
    public ListingController navigator;
    public AddressParser location;
    public LocationSearch locationSearch;
    public String requestUrl;

    public WeatherHandler() {
        this.resultForm = this.app.mainScreen;
        this.resultList = this.app.historyRecords;
        this.navigator = this.app.listingController;
        this.locationSearch = this.app.locationSearch;
        // The location form is captured once here, and later reassignments of
        // locationSearch.locationForm do not change this reference.
        this.location = this.locationSearch.locationForm;
    }

    public final void results(int code) {
        // A code-0 callback while the promotion counter is positive only resets the counters and
        // draws nothing.
        if (this.app.promoCount > 0 && code == 0) {
            this.app.promoTotal = 1;
            this.app.promoCount = 0;
            return;
        }
        SpQueryHelper.showDetails(this, this.resultList, this.resultForm);
        this.app.waiting = false;
    }

    public final void back(int code) {
        this.app.waiting = false;
        // Code 9 is the back code set by requestWeather, and it returns to the confirmation
        // screen.
        if (code == 9) {
            this.showLocationConfirm();
            return;
        }
        // Code 7 keeps the current screens, so scorch_earth is skipped for it.
        if (code != 7) {
            this.app.scorch_earth();
        }
        this.resultForm.screenState = 0;
        this.resultForm.setScreenState(0);
        if (code < 0) {
            this.app.goHome();
            return;
        }
        // Code 7 with more than one row shows the weather results again instead of the
        // confirmation screen.
        if (code == 7 && this.resultList.size() > 1) {
            this.results(1);
            return;
        }
        this.showLocationConfirm();
    }

    public final void action(int code, int index, String text) {
        // Code 8 comes from the result list; any other code is a row of the confirmation screen.
        if (code != 8) {
            this.handleOption(index);
            return;
        }
        this.handleDayChoice(index, text);
    }

    public final void task(int code) {
    }

    private void handleOption(int option) {
        String locationText;
        // With no location text, every option opens the location menu with back code 5.
        if ((locationText = this.location.toDisplayString()) == null || locationText != null && locationText.length() <= 0) {
            this.locationSearch.setParentHandler(this);
            this.locationSearch.handlerSet = false;
            this.locationSearch.backCode = 5;
            this.locationSearch.showLocationMenu();
            return;
        }
        switch (option) {
            case 0: {
                this.locationSearch.setParentHandler(this);
                this.locationSearch.handlerSet = false;
                this.locationSearch.backCode = 5;
                this.locationSearch.showLocationMenu();
                return;
            }
            case 1: {
                this.requestWeather();
                return;
            }
        }
    }

    private void handleDayChoice(int index, String text) {
        // Only indexes 0 to 9 are handled. An empty row returns to confirmation unless line6 is
        // set.
        if (index >= 0 && index < 10) {
            if (this.resultList.get(index) != null) {
                this.navigator.showResultList(this, 7, text);
                return;
            }
            if (this.resultList.line6 != null) return;
            this.showLocationConfirm();
        }
    }

    public final void reset() {
        this.requestUrl = null;
        // Both branches show the confirmation screen; with numberedRows and help topic 3 the
        // location menu is also opened at once.
        if (!this.resultForm.numberedRows) {
            this.showLocationConfirm();
        } else {
            this.showLocationConfirm();
            if (this.app.helpTopic == 3) {
                this.handleOption(0);
            }
        }
    }

    private void showLocationConfirm() {
        this.resultList.clear();
        this.locationSearch.locationForm = this.app.locationInput;
        this.resultForm.open(this, -1);
        this.resultForm.title = "Confirmation";
        this.resultForm.listStyle = '#';
        this.resultForm.setScreenState(0);
        SpQueryHelper.addCommands(this.resultForm, 1010);
        this.resultForm.helpIndex = 7;
        this.resultForm.trimSuffix = false;
        String locationText = this.location.toDisplayString();
        if (locationText != null && locationText.length() > 0) {
            this.resultForm.addItem(new StringBuffer().append("Location").append('\n').append(locationText).toString());
        } else {
            this.resultForm.addItem("Location");
        }
        // The Search row exists only when a location is set, and the selection is placed on it;
        // otherwise the selection is on Location.
        if (locationText != null && locationText.length() > 0) {
            this.resultForm.addItem("Search");
            this.resultForm.selected = 1;
        } else {
            this.resultForm.selected = 0;
        }
        this.app.show(this.resultForm);
    }

    private void requestWeather() {
        this.urlBuffer.delete(0, this.urlBuffer.length());
        this.urlBuffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&FAV_TYPE=&BREW_ID=&SRC=j2me&PROC=brew_weather&");
        // City, state and zip are appended as stored on the location form, without trimming or
        // encoding.
        this.urlBuffer.append("T=").append(this.location.city);
        this.urlBuffer.append("&S=").append(this.location.state);
        this.urlBuffer.append("&Z=").append(this.location.zipCode);
        this.requestUrl = this.urlBuffer.toString();
        // The promotion starts before the query, which is why results ignores a code-0 callback
        // while promoCount is positive.
        this.app.startPromotion(this);
        this.app.backCode = 9;
        SpQueryHelper.startBatchQuery(this, 9, this.requestUrl, null, this.resultList, (byte)4);
    }
}
