/*
 * Runs a search for people by last name: a confirmation list collects a location and a name,
 * search builds a paged query from them, and results passes the filled resultList to the shared
 * list screen. Each screen is opened with a code (0 confirmation, 1 recent names, 3 name entry, 9
 * query), and action and back route on that code. Screens, URL buffer and result cache all come
 * from the app's single instance. pageIndex and pageStack carry the paging state from one search
 * to the next.
 */
import java.util.Vector;

/**
 * Search for People: a last name in a place, answered with residential
 * listings (requestType 2) that open in the Listing Details screen.
 */
public final class ListPage implements SpEventHandler, AppCommands {

    /**
     * The fields are copied from the app instance when this object is built, so the instance and
     * its screens must already exist.
     */
    public SuperPages app = SuperPages.instance;
    public StringBuffer urlBuffer = app.urlBuffer;
    public ListCanvas displayForm = app.mainScreen;
    public MultiTapInputCanvas nameScreen = app.formScreen;
    public LocationSearch navigator = app.locationSearch;
    public AddressParser queryModel = app.locationInput;
    public DetailCache resultList = app.recordStore;
    public ListingController detailLoader = app.listingController;
    /**
     * Holds earlier page offsets. Next pushes one and back code 8 pops one.
     */
    public Vector pageStack = new Vector();
    public String lastName;
    /**
     * This is the offset sent as PI. At 0 the PI parameter is left out.
     */
    public int pageIndex;

    public final void start() {
        // Only the name is forgotten; the location in queryModel is kept.
        lastName = null;
        showConfirmation();
    }

    public final void task(int code) {}

    public final void results(int code) {
        // Clears the wait flag so that back and action accept input again.
        app.waiting = false;
        // Passes whether resultList.title is set, the value the Next branch reads as the next
        // offset. Type 2 asks for residential rows.
        SpQueryHelper.showListScreen(this, false, resultList.title != null, resultList, displayForm, (byte) 2, lastName, null);
    }

    public final void back(int code) {
        if (app.waiting) {
            return;
        }
        app.scorch_earth();
        // Codes -3 and -4 show the current list again, unchanged.
        if (code == -3 || code == -4) {
            app.show(displayForm);
        } else if (code == 7 && resultList.size() > 0) {
            results(1);
        } else if (code == 8 && pageStack.size() > 0) {
            pageIndex = ((Integer) pageStack.lastElement()).intValue();
            pageStack.removeElementAt(pageStack.size() - 1);
            search();
        } else if (code < 0) {
            app.goHome();
        } else {
            showConfirmation();
        }
    }

    public final void action(int code, int index, String text) {
        if (app.waiting) {
            return;
        }
        if (code == 0 && index == 0) {
            navigator.locationForm = queryModel;
            // The location menu hands back through back with code 9, which rebuilds the
            // confirmation.
            navigator.backCode = 9;
            navigator.setParentHandler(this);
            navigator.showLocationMenu();
        } else if (code == 0 && index == 1) {
            Vector names = SearchHistory.parseItems(7);
            // Null means no recent names, so the name entry opens directly.
            if (names == null) {
                showNameEntry();
                return;
            }
            // Row 0 becomes the new-name entry, which is why code 1 with index 0 opens name entry.
            names.insertElementAt(app.getData((byte) 14, (byte) 1), 0);
            SpQueryHelper.showPagedList(this, 1, names, displayForm);
        } else if (code == 0) {
            pageStack.removeAllElements();
            pageIndex = 0;
            search();
        } else if (code == 1 && index == 0) {
            showNameEntry();
        } else if (code == 1 || code == 3) {
            lastName = text;
            showConfirmation();
        } else if (code == 8 && index < resultList.size()) {
            app.lastQuery = ((Business) resultList.get(index)).listingId;
            app.requestCode = index;
            detailLoader.showListing(this, 7000, (Business) resultList.get(index), null, null);
        } else if (code == 8) {
            // The current offset is pushed before it is replaced. A title of "10" gives &PI=10.
            pageStack.addElement(new Integer(pageIndex));
            pageIndex = Integer.parseInt(resultList.title);
            search();
        } else if (code == 937) {
            SpQueryHelper.startAddressAction(this, text, 2);
        }
    }

    private void showConfirmation() {
        // Old results are dropped, so a later back with code 7 finds none and rebuilds this
        // screen.
        resultList.clear();
        displayForm.open(this, 0);
        displayForm.title = app.getData((byte) 14, (byte) 4);
        displayForm.listStyle = '#';
        displayForm.setScreenState(0);
        displayForm.trimSuffix = false;
        SpQueryHelper.addCommands(displayForm, 1010);
        String location = queryModel.toDisplayString();
        displayForm.addItem(location.length() > 0 ? "Location\n" + location : "Location");
        String label = app.getData((byte) 14, (byte) 2);
        displayForm.addItem(lastName != null ? label + '\n' + lastName : label);
        // Location is selected by default, or the Search row (row 2) once both values are set.
        displayForm.selected = 0;
        if (location.length() > 0 && lastName != null) {
            displayForm.addItem("Search");
            displayForm.selected = 2;
        }
        app.show(displayForm);
    }

    private void showNameEntry() {
        nameScreen.open(this, 3);
        nameScreen.setTitle(app.getData((byte) 14, (byte) 0));
        nameScreen.setSubtitle(app.getData((byte) 14, (byte) 3));
        nameScreen.setMaxLength(14);
        nameScreen.setMinLength(2);
        nameScreen.message = "Press * for Home";
        app.show(nameScreen);
    }

    private void search() {
        // The buffer is shared with other screens, so it is emptied first.
        urlBuffer.delete(0, urlBuffer.length());
        urlBuffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_submit_wp&PS=10");
        // Zip beats street, and street beats city and state. For example, zip 62701 and name smith
        // add &RZ=62701&N=smith.
        if (queryModel.zipCode.length() > 0) {
            urlBuffer.append("&RZ=").append(queryModel.zipCode);
        } else if (queryModel.streetName.length() > 0) {
            urlBuffer.append("&RE=").append(queryModel.streetName).append("&RT=").append(queryModel.city).append("&RS=").append(queryModel.state);
        } else {
            urlBuffer.append("&T=").append(queryModel.city).append("&S=").append(queryModel.state);
        }
        urlBuffer.append("&N=").append(lastName);
        if (pageIndex > 0) {
            urlBuffer.append("&PI=").append(pageIndex);
        }
        app.backCode = 9;
        SpQueryHelper.startPagedQuery(this, 9, urlBuffer.toString(), null, resultList, (byte) 2);
    }
}
