/*
 * A MIDlet that drives the app's screens and its multi-step forms, and shares one timer among
 * several background tasks. On first launch startApp checks the record store and reloads the saved
 * account, phone and credentials. It then either shows a loading screen or starts activation.
 * results(Vector) takes a 38-entry data vector, builds every screen and controller, and opens the
 * home icon menu. Menu picks pass through action and handleAction to the feature controllers. The
 * login, activation and SMS forms are run by the context and step fields: action stores each entry
 * and decrements step, and advanceFlow shows the form for the new step. setTask schedules an
 * SpTimerTask carrying a code in one of four slots, and task(int) handles the same codes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * One MIDlet object is both the lifecycle owner and the event handler for its screens, which are
 * opened with this as their handler, so their callbacks come back to results, back and action.
 */
public class SuperPages extends MIDlet implements SpEventHandler, AppCommands
{    
    /**
     * While this stays positive, as its initial 1, startApp's loading search passes -2 rather than
     * -1.
     */
    private int pendingStep = 1;
    /**
     * Values compared against context; advanceFlow and action pick the login, activation, home or
     * SMS flow by them.
     */
    public int contextLogin = 101;
    public int contextActivation = 102;
    public int contextHome = 100;
    public int contextSms = 103;
    
    
    /**
     * Texts for the corruption alert, the exit button, the home footer and the labels of the
     * loading screens.
     */
    public String exitLabel = "Exit";
    public String homeHint = "Press * for Home";
    public String corruptMessage = "Sp-Data corrupted...";
    public String launchingMessage = "Launching SuperPages...";
    public String verizonLabel = "Log onto Carrier...";
    public String ppcLabel = "Log PPC call...";
    public String logoutLabel = "Log off My Directory...";
    
    /**
     * When set, a -44 result schedules task 7, which starts this URL as a follow-up request with
     * code -444.
     */
    public String childUrl;

    /**
     * Steps left in the current flow; action consumes the entry for the current step, decrements
     * it, then advanceFlow shows the form for the new value.
     */
    private int step;
    /**
     * Also takes 101 for login and 103 for SMS; it starts as contextActivation in the constructor.
     */
    private int context; // 100 = normal, 102 = activation
    /**
     * Set to true in results(Vector) once valid data arrives and cleared by destroyApp; startApp
     * uses it to tell a first launch from a resume.
     */
    private boolean started;   
    /**
     * Becomes true only at the end of initScreens, after every controller and the images exist.
     */
    public boolean really_started;    
    public boolean directoryMode;
    private Display display;
    
    // data vector delivered by results()
    private Vector resultsData;    
    
    /**
     * The account id, phone, user name and password are read from SearchHistory slots 1 to 4 in
     * startApp and written back to the same slots.
     */
    private String accountId;    
    private String activationCode;
    private String phone;    
    public String userName;
    public String password;
	
    
    public boolean fatalError;
    public boolean pendingHome;
    public String extraText;    
    public Vector cachedList;
    public String addressLine;
    public String cityLine;
    public String stateLine;
    public String zipLine;
        
    public String searchLine;
    public int loginPhase;
    /**
     * Time of the last map key that mapclient forwarded, used for its 750 ms throttle.
     */
    public long lastMapRequestTime;
    public int helpTopic;
    public int displayWidth;
    public int pendingCount;
    public int savedFocus;
    public int backCode;
    public int menuPhase;    
    public String lastQuery;
    public int requestCode;
    public int pauseState;
    public int initStage;
    public int pageState;
    public int idleCount;
    public int lastSlot;
    public int jumpLetterIndex;
    public char jumpLetter;
    
 // Promotions vars:
    public Vector promoList;
    /**
     * Each entry holds text, and renderPromotion shows only the part after its first '|'.
     */
    public Vector promoMessages;
    /**
     * Number of promotions to rotate through; promoCursor wraps to 0 when it reaches this count.
     */
    public int promoCount;
    public int promoCursor;
    /**
     * Timer slot for tasks 2, 3 and 4; killWatcher sends every id other than 1, 5, 6, 7 and 8 to
     * this slot.
     */
    public SpTimerTask secondaryTask;    
    /**
     * Holds the task 77 scheduled by goodbye; killWatcher never cancels this slot.
     */
    public SpTimerTask goodbyeTask;
    /**
     * Handler that task 2/3 reports to when promoTotal is positive and that task 4 calls back; it
     * is set by startPromotion and goodbye.
     */
    public SpEventHandler returnHandler;
    /**
     * Holds the delayed task 6 that switches to the map canvas.
     */
    public SpTimerTask mapTask;    
    /**
     * 9999 means no key is pending; setTask(6) forwards a smaller value to
     * mapClient.navigateByKey, and task 6 resets it to 9999.
     */
    public int pendingZoom;
    /**
     * When positive, the next promotion tick restores focus and reports results(1) to
     * returnHandler instead of showing another message.
     */
    public int promoTotal;
    public int scrollOffset;
    public int retries;
    public int listOffset;
    public int listSelection;
    public int listScrollTop;
    public int savedMode;
    /**
     * -2 means no task-1 watch is pending and -1 means one is waiting; setRC stores any other
     * code, which makes task 1 skip cancelling the request.
     */
    public int watchState;
    public int spareCounter;
    public int detailColumn;
    public int detailRow;
    public boolean detailPending;    
    
    public boolean waiting;
    public boolean pendingDraw;
    /**
     * When set, results(Vector) skips the data and sets lastCode to -99 with this object as
     * returnHandler, so back(-99) then handles the failure.
     */
    public boolean directoryFailed;
    public boolean searching;
    public int selectedRow;
    public boolean busy;
    public int [] slotIndexes;
    public boolean mapMode;
    public StringBuffer urlBuffer;
    /**
     * One Timer runs every scheduled task. destroyApp cancels it, and a cancelled Timer throws
     * IllegalStateException on schedule, which setTask's catch swallows.
     */
    public Timer taskTimer;
    public SpTimerTask primaryTask;
    
    // Controllers:
    public CategoryBrowser searchPage;
    public ListPage listPage;
    public ReversePhoneHandler reversePhonePage;
    public WeatherHandler weatherPage;
    public MovieFinder moviesPage;
    public MapCanvas mapClient;
 
    
    
    // UI:
    public ListCanvas mainScreen;
    public AlertScreen alertScreen;
    public LocationSearch locationSearch;
    public MultiTapInputCanvas formScreen;
    public AddressParser locationInput;
    public AddressParser locationBackup;
    public ListingController listingController;
    public DetailCache recordStore;
    public DirectionsHandler directionsPage;
    public SmsSender smsFields;
    public Business currentBusiness;
    public BusinessRecord selectedBusiness;
    /**
     * Static reference to the running MIDlet, assigned first in the constructor.
     */
    public static SuperPages instance;
    public Business detailBusiness;
    public Listing selectedMovie;
    public BusinessRecord detailRecord;
    public SpEventHandler detailHandler;
    public DetailCache historyRecords;
    /**
     * Two slots that resetSession and destroyApp null out; the array itself stays allocated.
     */
    public String [] pendingParams;
    public StringBuffer messageBuffer;
    public DetailCache listRecords;
    public String statusText;
    public String detailKey;   
    public String detailLabel;
    public Vector images;
        
    /**
     * Sets only in-memory defaults; screens that need the data vector are built later by
     * initScreens.
     */
    public SuperPages()
    {
    	instance = this;
    	display = Display.getDisplay(this);   	
    	
        urlBuffer = new StringBuffer();
        taskTimer = new Timer();
        pendingDraw = false;
        really_started = false;
        pendingHome = false;
        mapClient = new MapCanvas();
        alertScreen = new AlertScreen();
        currentBusiness = new Business();
        selectedBusiness = new BusinessRecord();
        new AppSetup();
        activationCode = "";
        childUrl = null;
    	accountId = "";
    	userName = "";
    	busy = false;
    	waiting = false;
    	detailPending = false;
    	password = "";
    	displayWidth = 0;
    	scrollOffset = 0;
    	retries = 0;
    	// Starts with no task-1 watch pending.
    	watchState = -2;   
    	pauseState = 0;
    	initStage = 0;
    	pageState = 0;
    	primaryTask = null;
    	pendingCount = 0;		 
    	savedFocus = 0;
    	detailBusiness = null;
    	detailRecord = null;
    	selectedMovie = null;    	    	
    	spareCounter = 1;
    	detailColumn = -1;
    	detailLabel = null;
    	statusText = null;
    	loginPhase = 2;
    	lastMapRequestTime = System.currentTimeMillis();
    	directoryMode = false;
    	lastQuery = null;
    	requestCode = -1;
    	promoList = new Vector();
    	promoMessages = new Vector();
    	promoCount = 0;
    	promoCursor = 0;
    	promoTotal = 0;
    	idleCount = 0;
    	lastSlot = -1;    	
    	jumpLetter = 0;
    	secondaryTask = null;
    	cachedList = null;
    	addressLine = null;
    	cityLine = null;
    	stateLine = null;
    	zipLine = null;   
    	helpTopic = -1;
    	searchLine = null;
    	pendingParams = new String[2];
    	pendingParams[0] = null;
    	pendingParams[1] = null;    	  	
    	mapMode = false;
    	step = 1;
        // Starting in activation context with step 1 means startApp's fallback advanceFlow call
        // goes straight to showActivation.
        context = contextActivation;
        messageBuffer = new StringBuffer();
        menuPhase = -1;
        slotIndexes = new int[20];
        listOffset = 0;
        images = null; // we create this in loadImages not in constructor
        mapTask = null;
        // 9999 is the "no pending key" value that setTask(6) checks for.
        pendingZoom = 9999;
    }    

    /**
     * The first call does the stored-data check and either starts loading or starts activation.
     * Later calls only clear pauseState and refresh the screen given by pageState.
     */
    public void startApp() throws MIDletStateChangeException
    {
        if(!started)
        {
            try
            {
                // The form canvas is built here rather than in initScreens because activation and
                // login forms may be needed before the data vector arrives.
                formScreen = new MultiTapInputCanvas();

                // Fewer than 38 stored records is treated as incomplete data, so both stores are
                // deleted and the checks below fall through to activation.
                if (SpQueryHelper.countStoredRecords() < 38)
                {
                    SpQueryHelper.deleteStore("sp11.data");
                    SpQueryHelper.deleteStore("History");
                }

                // SearchHistory slot 1 holds the account id, 2 the phone, 3 the user name and 4
                // the password.
                accountId = SearchHistory.getEntry(1);                
                phone = SearchHistory.getEntry(2);                
                userName = SearchHistory.getEntry(3);
                // A blank user name becomes null, so each later null check treats it as missing;
                // the password gets the same treatment.
                if((userName != null) && userName.trim().length() <= 0)
                    userName = null;
                password = SearchHistory.getEntry(4);
                if((password != null) && password.trim().length() <= 0)
                	password = null;
                // if .data is corrupted or accountId is null let it flow to activation
                if((accountId != null) && (SpQueryHelper.countStoredRecords() >= 38))
                {   // bypass activation
                    // Step 0 means no activation is needed. If phone, user name and password are
                    // all stored the context becomes login; otherwise it stays activation, and
                    // only a loading screen is started.
                    step = 0;
                    
                    // make login flow action happen 
                    if (phone != null && userName != null && password != null)
                    {   //if not null on first boot then mydir not a guest.
                        context = contextLogin;
                    }                                      
                    // Just show a loading screen:
                    SpQueryHelper.startSearch(null, pendingStep > 0 ? -2 : -1, null, launchingMessage, null); 
                }
                else
                {   // we should  do auto activation here.            	
                    // With contextActivation and step 1, advanceFlow calls showActivation using
                    // the still-empty activationCode.
                    advanceFlow();
                }            	
            }
            catch (Exception e)
            {
                // Any failure during launch ends in the corruption alert with an Exit button;
                // fatalError makes later action or goHome calls exit the MIDlet.
                alertScreen.configure(this, -1);
                alertScreen.setMessage(corruptMessage);
                alertScreen.backLabel = exitLabel;
                fatalError = true;
                show(alertScreen);
            }
            return;
        }
        else
            pauseState = 0;

            // We are already started (resume from pause)
            Canvas canvas = null;
            // On resume, pageState 1 shows the main list again, 2 and 3 repaint the form or alert
            // canvas, and any other value leaves the display untouched. Only the pauseState
            // assignment sits in the else, but the first-launch branch always returns, so this
            // runs only on resume.
            switch(pageState)
            {
                case 1:
                    if(mainScreen != null)
                        show(mainScreen);
                    return;
                case 2:
                    if(formScreen != null)
                        canvas = formScreen;
                    else
                        return;
                    break;
                case 3:  
                    if(alertScreen != null)
                        canvas = alertScreen;
                    else
                        return;
                    break;
                default: 
                    return;
            }
            canvas.repaint();        
    }
    
    public void pauseApp()
    {
        // Only records the pause; startApp reads pageState, not this flag, when deciding what to
        // redraw.
        pauseState = 1;
    }
    
    /**
     * Drops references to screens and caches and cancels the timer and each task slot, so no timer
     * callback runs after shutdown. started goes back to false, so a later startApp takes the
     * first-launch path.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        urlBuffer = null;    
        resultsData = null;
        mapClient = null;
        mainScreen = null;
    	locationInput = null;
    	locationBackup = null;
    	recordStore = null;
    	listRecords = null;
    	formScreen = null;
    	listingController = null;
    	locationSearch = null;
    	// Cancelling the Timer also discards any task still queued on it, including goodbyeTask.
    	if(taskTimer != null)
    		taskTimer.cancel();
    	taskTimer = null;
    	searchPage = null;
    	listPage = null;
    	reversePhonePage = null;
    	moviesPage = null;
    	directionsPage = null;
    	currentBusiness = null;
    	selectedBusiness = null;
    	historyRecords = null;
    	messageBuffer = null;
    	cachedList = null;
    	addressLine = null;
    	cityLine = null;
    	stateLine = null;
    	zipLine = null;
        
    	if(primaryTask != null)
    		primaryTask.cancel();
    	
    	primaryTask  = null;
    	
    	if(secondaryTask != null)
    		secondaryTask.cancel();
    	
    	secondaryTask = null;
    	
    	if(mapTask != null)
    		mapTask.cancel();
    	
    	mapTask = null;
    	
        if(promoList != null)
            promoList = null;

        if(promoMessages != null)
            promoMessages = null;   
        
    	pendingParams[0] = null;
    	pendingParams[1] = null;
    	
        // Resets the query helper's own state along with the fields above.
        SpQueryHelper.reset();        
        fatalError = false;   
        started = false;   
        slotIndexes = null;
        detailHandler = null;
        detailKey = null;
    }  
               
    /**
     * Receives the data vector. It accepts it only when it holds exactly 38 entries, then builds
     * the screens, applies any saved location and opens the home menu in either the home or the
     * login context.
     */
    public void results(Vector svc)
    {
    	try{
            waiting = false;
            
            // A failed directory call stops here; the -99 code routes the alert's back action to
            // back(-99).
            if(directoryFailed)
            {
                // a My Directory call failed: its alert hands back to back(-99)
                returnHandler = this;
                SpQueryHelper.lastCode = -99;
                return;
            }

            // A null vector or any size other than 38 marks the data as corrupt; fatalError makes
            // the next action exit.
            if((svc == null)||(svc.size() != 38))
            {
                // show something in ui.
                alertScreen.configure(this, -1);
                alertScreen.setMessage(corruptMessage);
                alertScreen.backLabel = exitLabel;
                fatalError = true;
                return;
            }

            resultsData = svc;
                                            
    		// started is set before initScreens, so a failure there still leaves startApp treating
    		// the app as started.
    		started = true;    			
            
    		// create all screens under session management:
            initStage = 1;
    		// initStage becomes 1 just before this, so back no longer exits the MIDlet once
    		// screens exist.
    		initScreens();
    		
			// push access data up to screens
			String spg = SearchHistory.getSlotZero();
			
			// Slot zero of the search history holds a saved location string that pre-fills the
			// location form.
			if(spg != null)
			    locationSearch.locationForm.parseLocation(spg);
			

            // Stored credentials skip login. Without them the login context starts at step 3, the
            // user-name form, ready for the My Directory menu item.
            if (userName!= null && password != null)
            {
               context = contextHome;
            }
            else
            {	
                context = contextLogin;
                step  = 3;
            }        
            showIconPage();
    	}
    	catch(Exception e)
    	{
            alertScreen.configure(this, -1);
            alertScreen.setMessage(corruptMessage);
            alertScreen.backLabel = exitLabel;
            fatalError = true;
    	}    	
    }

    /**
     * Handles completion codes from requests started elsewhere. -22 returns home; -44 and -444
     * follow a PPC call; -47 follows logout; -8989 restores the saved list state.
     */
    public void results(int scrollcode)
    {
        fatalError = false;

        if(scrollcode == -22)
        {
            waiting = false;
            showIconPage();
        }
        else if (scrollcode == -44)
        {        	            
            // Child call
            if(childUrl != null)
                setTask(7);
        	else 
        	{
        	    // With no follow-up URL, the detail action saved by execDetailPage runs now with
        	    // its stored row, column and key.
        	    waiting = false;
	        	detailPending = false;
	    		detailHandler.action(detailRow,detailColumn,detailKey);
        	}
        }
        else if (scrollcode == -444)
        {                
            // The -444 code comes from launchPPC_child, so the follow-up is done and the saved
            // detail action resumes.
            waiting = false;
            detailPending = false;
            detailHandler.action(detailRow,detailColumn,detailKey);
        }
        else if (scrollcode == -47)
        {        	
        	// After logout the credentials are cleared in memory and overwritten with empty
        	// strings in slots 3 and 4. startApp turns those blanks back into null on the next
        	// launch.
        	waiting = false;
        	userName = null;
        	password = null;
            directoryMode = false;
                    	
        	SearchHistory.setEntry("", (byte) 3);
            SearchHistory.setEntry("", (byte) 4);
            
            // Step 3 means the next My Directory login starts again at the user-name form.
            step = 3;
            showIconPage();

        }
        else if(scrollcode == -8989)
        {
        	// savedMode restores both the current and previous list state before the list is shown
        	// again.
        	waiting = false;
        	detailPending = false;
    		mainScreen.screenState = savedMode;
    		mainScreen.previousState = savedMode;
    		mainScreen.repaint();
    		show(mainScreen);
    		
        }
    }

    /**
     * Stores whichever of the two values is non-null, in memory and in slots 1 and 2. waiting is
     * cleared only when an account id arrives.
     */
    public void results(String spgAccountId, String phoneNumber )
    {    	
    	try{
            if(spgAccountId != null)
            {
            	
                waiting = false;
                accountId = spgAccountId;                
                SearchHistory.setEntry(accountId, (byte) 1);
            }
            if(phoneNumber != null)
            {
                phone = phoneNumber;
                SearchHistory.setEntry(phoneNumber, (byte) 2);
            }
    	}
    	catch(Exception e)
    	{
    		// If a write fails, the in-memory value is already updated and the error is dropped.
    		return;
    	}
    }    
            
    /**
     * Runs the work for a fired timer task. The codes match setTask: 1 watch timeout, 2/3
     * promotion tick, 4 deferred back, 5 and 7 PPC calls, 6 show map, 8 repaint, 77 goodbye
     * message.
     */
    public void task(int taskCode)
    {
        switch(taskCode)
        {
        case 5: 
        {
        	killWatcher(5);
            launchPPC();
            return;
        }
        // -2 means no watch is pending, so there is nothing to cancel.
        case 1: {
            if(watchState == -2)
            {
                break;
            }
            killWatcher(1);

            // Still -1 means no response code arrived through setRC before the timeout, so the
            // outstanding request is cancelled.
            if(	watchState == -1 )
            {
                SpQueryHelper.cancelRequest();
            }

            watchState = -2;            
            break;
        }
        // Promotion tick. If promoTotal is positive, focus is restored and the handler is told the
        // rotation ended. Otherwise, while promoCount is positive, the next message is shown and
        // task 3 is rescheduled, repeating every 2 seconds until a kill.
        case 2:
        case 3: {
        	killWatcher(taskCode);        	
        	if(promoTotal > 0)
        	{        		
        		mainScreen.requestId = savedFocus;
        		promoCount = 0;
        		
        		returnHandler.results(1);
        		break;
        	}
            if(promoCount <= 0)
            {
                break;
            }
            renderPromotion();
            setTask(3);
            return;
        }
        // pendingZoom is reset because any pending key was already applied when setTask(6)
        // scheduled this.
        case 6: {
            killWatcher(6);            
			pendingZoom = 9999;
            show(mapClient);
            break;
        }
        case 8: 
                killWatcher(8);
                mainScreen.repaint();
                break;            
        // Shows the stored error text on returnHandler's behalf and relabels the alert's button to
        // Back.
        case 77:
            waiting = false;
            killWatcher(77);
            SpQueryHelper.showMessage(returnHandler, SpQueryHelper.errorMessage);
            alertScreen.backLabel = "Back";
            break;
        // The back call is deferred through the timer; backCode is the field, not a parameter
        // passed here.
        case 4:        
        {        	
        	returnHandler.back(backCode);
        	break;
        }
        case 7: 
        {        	
        	killWatcher(7);
            launchPPC_child();
            return;
        }
        }
    }

    /**
     * Shows the message at promoCursor and advances the cursor. For "id|Save now" it shows "Save
     * now"; with no '|', indexOf gives -1, so pos is 0 and the whole string is shown.
     */
    public void renderPromotion()
    { 
    	try
        {
    		Vector msgList = new Vector(1);
    		
    		String itemMessage = (String) promoMessages.elementAt(promoCursor);
    		int pos = itemMessage.indexOf("|") + 1;
    		msgList.addElement(itemMessage.substring(pos));
            
            SpQueryHelper.showPagedList(this, 13, msgList, mainScreen );
    		
    		promoCursor++;
    		
    		// Wraps the cursor, so with promoCount 3 the order is 0, 1, 2, 0.
    		if(promoCursor >= promoCount)
    			promoCursor = 0;
    		
    	}
    	catch (Exception e)
    	{
    		// An empty promoMessages or a cursor past its end throws here, and the tick is skipped
    		// silently.
    		return;
    	}
    }

    /**
     * Schedules the task for an id after cancelling whatever occupies that id's slot, so each slot
     * holds at most one pending task.
     */
    public void setTask(int id)
    {
        try
        {    
           // The cancel goes by slot, not by id: setTask(5) also cancels a pending task 1, 7 or 8,
           // and setTask(77) cancels a pending task 2, 3 or 4.
           killWatcher(id);
           
            switch(id)
            {
            // Marks the watch as waiting and arms a timeout of 30 s, or 60 s when no account id is
            // stored yet.
            case 1:
            	{
            		watchState = -1;            	
	                int delay = 30000;                
	
	                if(accountId == null || accountId.length() <= 0)
	                    delay = 60000;
	                
	                primaryTask = getTimerTask(this);
	                primaryTask.taskCode = id;
	                taskTimer.schedule(primaryTask, delay);  
                    return;
            	}
            // Case 2 resets the rotation and falls into case 3. The first message shows at once,
            // and the next tick follows after 5 s for case 2 or 2 s for case 3.
            case 2:
            	promoTotal = 0;
            	promoCursor = 0;
            case 3:          
            	{
	            	int delay = 2000;
	            	
	            	if(id == 2)
	            		delay = 5000;              	
	            	
	                secondaryTask = getTimerTask(this);
	                secondaryTask.taskCode = id;
	                taskTimer.schedule(secondaryTask, delay);       
	                
	                renderPromotion();

            	}
                
                return;
            // A 10 ms delay runs the back call from the timer thread instead of the current call
            // stack.
            case 4:
                secondaryTask = getTimerTask(this);
                secondaryTask.taskCode = id;
                taskTimer.schedule(secondaryTask, 10);
                return;
            case 5:
            	{
	            	primaryTask = getTimerTask(this);
	            	primaryTask.taskCode = id;
	            	taskTimer.schedule(primaryTask, 200);
	            	return;
            	}
            // Any pending map key is applied now, and the switch to the map canvas follows 750 ms
            // later.
            case 6:
            	{
	            	mapTask = getTimerTask(this);
	            	mapTask.taskCode = id;
                    if(mapClient != null && pendingZoom < 9999)
                        mapClient.navigateByKey(pendingZoom);                        
	                taskTimer.schedule(mapTask, 750);
	            	return;
            	}
            // Goodbye uses its own slot with a 200 ms delay before task 77 shows the message.
            case 77:
                goodbyeTask = getTimerTask(this);
                goodbyeTask.taskCode = id;
                taskTimer.schedule(goodbyeTask, 200);
                return;
            case 7:
            {
            	primaryTask = getTimerTask(this);
            	primaryTask.taskCode = id;
            	taskTimer.schedule(primaryTask, 200);
            	return;
            }
            case 8:        
	            {
	            	primaryTask = getTimerTask(this);
	            	primaryTask.taskCode = id;
	                taskTimer.schedule(primaryTask, 100);
	                return;
	            }
            }
        }
        catch (Exception e)
        {
            
        }
    }

    /**
     * Maps a task id to its slot: 1, 5, 7 and 8 use primaryTask, 6 uses mapTask, and every other
     * id uses secondaryTask.
     */
    public void killWatcher(int id)
    {
        try
        {
            switch(id)
            {
                case 1:
                case 5:
                case 7:
                case 8:
                	if(primaryTask != null)
                        primaryTask.cancel();
                    primaryTask = null;
                    break;
                    
                case 6:
                {
                	if(mapTask != null)
                		mapTask.cancel();
                	mapTask = null;
                	
                	break;
                }
                default:     
                	if(secondaryTask != null)
                	{
                        secondaryTask.cancel();
                        // Cancelling a pending promotion tick also restores the list's request id
                        // saved when the promotion started.
                        mainScreen.requestId = savedFocus; 
                	}                    
                    secondaryTask = null;
                    break;
            }
        }
        catch (Exception e)
        {}
    }    
    
    /**
     * Stops the watch and promotion timers and the outstanding request; ids 2 and 0 both map to
     * the secondary slot. The map task slot is left untouched.
     */
    public void scorch_earth()
    {
        killWatcher(1);
        killWatcher(2);
        killWatcher(0);
        SpQueryHelper.cancelRequest();
        fatalError = false;
        pendingCount = 0;        
    }

    /**
     * Storing any code other than -1 keeps task 1 from cancelling the request. Killing slot 1 also
     * drops a pending 5, 7 or 8 task.
     */
    public void setRC(int code)
    {
        watchState = code;
        killWatcher(1);
    }
     
    public void results() {
        
    }
    
    /**
     * Routes a back press by code. Before the screens exist it exits. 13 tears down timers then
     * defers to task 4, -6565 and -8989 return to the list, and -99 handles directory failures. In
     * map mode code 0 returns to the map form, 555 opens the icon page, and anything else goes
     * home.
     */
    public void back(int backcode)
    {   
        waiting = false;
        if(initStage == 0)
        {
            exit();
            return;
        }
        
        if(backcode == 13)
        {
            scorch_earth();
            setTask(4);
            return;
        }
                
        if(backcode == -6565 || backcode == -8989)
        {
        	if(backcode == -6565)
        		mainScreen.screenState = savedMode;
        	
            show(mainScreen);
            return;
        }
        
        if(backcode == -99)
        {
        	// An error text containing "is empty" after its first character returns home. Any
        	// other directory error restarts the login flow.
        	if(SpQueryHelper.errorMessage.indexOf("is empty") > 0)
        	{	   
        		fatalError = false;
        		showIconPage();
        		return;
        	}
        	
        	// With contextLogin, action turns step 4 into 3 and advanceFlow clears the password
        	// and shows the user-name form.
        	step = 4;
        	action(-1, -1, "mydirLogin");
        	return;
        }
        
        if( mapMode)
        {
        	// Code 0 is the backCode the location menu was given in handleAction, so leaving it
        	// goes back to the map form.
        	if(backcode == 0)
            {
        		showMapForm();
                return;
            }
        	else
        	{
                // Any other back in map mode leaves map mode and falls through to goHome.
                mapMode = false;
        	}
        }        
        else if(backcode == 555)
        {        	
            showIconPage();
            return;
        }
        
        
        goHome();        
    }            

    /**
     * Takes input from forms and lists. -1/-1 with steps left is a login or activation form entry,
     * -6565 is an SMS form entry, and everything else is a menu pick whose index is backState.
     */
    public void action(int currentIndex, int backState, String itemText)
    {
        if(currentIndex == -1 && backState == -1 && step > 0)
        {
        	if(context == contextActivation)
        	{        		
                 switch(step)        		
		         {
		            case 1:
	            	// The activation code is saved to slot 0 and kept for the activation URL; step
	            	// then drops to 0 and showActivation runs again.
	            	SearchHistory.setEntry(itemText, (byte) 0);
	            	
	            	activationCode = itemText;
	            	break;	
	            	
		         }
            
            if(step > 0)
                step--;		           
            
            advanceFlow();
            return;
        	}
        	else if(context == contextLogin)
        	{
        		switch(step)
        		{
        			case 3:
        						// Both credentials are lowercased. For example, "JSmith" at step 3
        						// becomes "jsmith", step drops to 2, and advanceFlow shows the
        						// password form.
        						userName = itemText.toLowerCase();
        			            break;
        			case 2:
        					password = itemText.toLowerCase();
        					break;
        					
        			case 1:
        					//Log in as guest with a fake number.
        					phone = "5555550100";
        					break;
        					
        		}
                
                // After the password, step 1 makes advanceFlow enter search mode instead of
                // showing another form.
                if(step > 0)
                    step--;

                advanceFlow();
        	}
        	return;
        }
        else if(currentIndex == -6565)
        {
        	// Step 2 is the phone form and step 1 the message form, matching showSmsForm; the
        	// message is kept in smsFields.name.
        	switch(step)
            {
	        	case 1:   		        		
				        	smsFields.name = itemText;
				        	break;
				case 2:
				        	smsFields.phoneNumber = itemText;
				        	break;
				        }
            
            if(step > 0)
                step--;
            
            advanceFlow();
            return;
        }
        else if(fatalError)
        {
            // After a fatal error, any other action ends the MIDlet.
            exit();
            return;
        }
        handleAction(backState);
    }
    
    public Vector getData(int id)
    {
        // Entries of the data vector are parsed into lists on each call, so edits to the returned
        // Vector do not change resultsData.
        return SpQueryHelper.parseList(resultsData.elementAt(id));
    }
    
    /**
     * Returns the i-th parsed item as a string, or "" when the entry has no such item.
     */
    public String getData(byte id, byte i)
    {
        Vector data = getData(id);
        if(data != null && data.size() > i)
            return data.elementAt(i).toString();
        return "";
    }
    
    /**
     * Decodes entry i of the data vector as an image, or returns null when the vector is missing
     * or too short.
     */
    public Image getImage(byte i)
    {
        if(resultsData != null && resultsData.size() > i)
            return SpQueryHelper.decodeImage(resultsData.elementAt(i));
        return null;
    }
    
    public String getPhone()
    {
        return phone;
    }
       
    public SpTimerTask getTimerTask( SpEventHandler cp )
    {            
        return new SpTimerTask(cp);
    }
                    
    /**
     * Every displayable passed here must be a Canvas; it is repainted before it becomes current.
     */
    public void show(Displayable canvas)
    {
    	((Canvas)canvas).repaint();
    	display.setCurrent(canvas);    		
    }
    
    public void goHome()
    {    		
        pendingHome = false;
        // After a fatal error, going home ends the MIDlet instead of resetting the session.
        if(fatalError)
        {
            exit();
            return;
        }        
        resetSession();
    }
    
    /**
     * MIDP does not call destroyApp when a MIDlet ends itself, so cleanup is run first and
     * notifyDestroyed follows.
     */
    public void exit()
    {
        try
        {
            destroyApp(true);
        }
        catch(MIDletStateChangeException e)
        {}
        notifyDestroyed();
    }
        
    /**
     * Builds every controller that needs the data vector, then loads the images; only after both
     * does really_started turn true.
     */
    private void initScreens()
    {
        mainScreen  = new ListCanvas();   
    	
    	locationInput = new AddressParser();
    	locationBackup = new AddressParser();        
        locationSearch = new LocationSearch(this);
        recordStore = new DetailCache();
        listRecords = new DetailCache();
        directionsPage = new DirectionsHandler();

      	historyRecords = new DetailCache();
      	
    	listingController = new ListingController();    		
    	searchPage = new CategoryBrowser();
    	
    	listPage = new ListPage();

    	reversePhonePage = new ReversePhoneHandler();
    	
    	weatherPage = new WeatherHandler();
    	
    	moviesPage = new MovieFinder();
    	
    	
        
    	loadImages();
    	really_started = true;
    }
    
    /**
     * Dispatches a menu pick. In map mode 0 opens the location menu and 1 requests the map.
     * Otherwise indices 0 to 8 match the icon-page rows and set menuPhase to index + 1, 9 shows
     * detail text, and other values redraw the icon page.
     */
    private void handleAction(int index)
    {
        byte ca = (byte)index;
        // Garbage collection runs before a feature's screen is built, and the idle counter
        // restarts on every pick.
        Runtime.getRuntime().gc();
        idleCount = 0;
        
        // map form entries
        if(mapMode)
        {
           switch(index)
 	       {
				// The location menu edits locationInput and reports back here with backCode 0,
				// which back treats as a return to the map form.
				case 0: if(locationSearch != null)
					    {
							locationSearch.setParentHandler(this);

							locationSearch.backCode = 0;  // to help in returning.
				    		locationSearch.locationForm = locationInput;
				    		locationSearch.handlerSet = false; 
							locationSearch.showLocationMenu();
							mainScreen.setScreenState(-1);						 						
					    }					 
						break;
					                                                       
				case 1:
						requestMap();
				break;      
		   }
           return;
        }
        
        // Every home pick except My Directory clears directory mode; case 4 sets it again.
        directoryMode = false;
        
        switch (ca)
        {
        case 0: 
            menuPhase = 1;
            if(searchPage != null)
                searchPage.enterMode(false,0);
            return;
            
        case 1: 
            menuPhase = 2;
            if(searchPage != null)
                searchPage.enterMode(true,0);
            return;
            
        case 2:
            menuPhase = 3;
            if(listPage != null)
                listPage.start();                
            return;
            
        case 3: 
            menuPhase = 4;
            if(reversePhonePage != null)
                reversePhonePage.reset();
            return;
        case 4: 
            menuPhase = 5;            
            // My Directory switches to the login context and continues from the current step, for
            // example step 3 after results(Vector) found no credentials.
            context = contextLogin;
            directoryMode  = true;
            advanceFlow();
            return;
        case 5: 
            menuPhase = 6;
            
            if(moviesPage != null)
                moviesPage.start();
            return;
            
        case 6: menuPhase = 7; weatherPage.reset(); return;
        case 7:
            menuPhase = 8;
            showMapForm(); 
            return;
        case 8: menuPhase = 9;
            if(directionsPage != null)
                directionsPage.start(this, null, 991);
            
            return;
        // Index 9 has no row on the icon page and shows the text from data entry 1.
        case 9: showDetailText(); return;
        }



        showIconPage();
        return;    
    }
    
    /**
     * Clears per-session caches and shows the home menu. An exception at any step skips the
     * remaining steps silently, including the icon page and the directions reset.
     */
    private void resetSession()
    {
        try
        {        		
        	pendingCount = 0;
            savedFocus = 0;
            urlBuffer.delete(0, urlBuffer.length());

            recordStore.clear();
            listRecords.clear();
            
            listingController.releaseData();
            mapClient.releaseImage();
            historyRecords.clear();
            
            cachedList = null;            
            
            pendingParams[0] = null;
            pendingParams[1] = null;
            showIconPage();
            directionsPage.reset();
            lastQuery = null;
            return;
        }            
        catch (Exception e) {}
    }

    /**
     * Before initScreens has run, mainScreen is null; the exception is swallowed and nothing is
     * shown.
     */
    public void showIconPage()    
    {
        try
        {
            mapMode = false;
            mainScreen.open(this, -1);
            mainScreen.setScreenState(999);
            mainScreen.title = "SuperPages";        
            mainScreen.footer = homeHint;
            
            SpQueryHelper.addCommands(mainScreen, 411);
            
            Vector list = new Vector();

            // Row positions 0 to 8 are the indices handleAction switches on, so inserting or
            // reordering rows changes which feature each pick opens.
            list.insertElementAt("Search by Biz. Name..", 0);
            list.insertElementAt("Search by Biz. Type", 1);
            list.insertElementAt("Search for People", 2);
            list.insertElementAt("Search by Phone #", 3);
            list.insertElementAt("My Directory", 4);
            
            
            list.insertElementAt("Movies",5);
            list.insertElementAt("Weather", 6);
            list.insertElementAt("Maps", 7);
            list.insertElementAt("Driving Directions", 8);
            
            mainScreen.listStyle = '#';
            mainScreen.addItems(list);
            mainScreen.helpIndex = 0;                
            show(mainScreen);
        }
        catch (Exception e)
        {}

    }
    
    private void showDetailText()
    {    
        Vector ui = getData(1);
        
        // replace cr with copyright symbol
        
        String copyright = String.valueOf('\u00A9');
        String reportSubtitle = ui.firstElement().toString();
        String temp = ui.elementAt(1).toString();
        int pos;
        while( (pos = temp.indexOf("<cr>")) >= 0)
        {
            temp = temp.substring(0,pos) +copyright +temp.substring(pos+ 4);
        }

        ui.setElementAt(temp, 1);
        
        // The title is removed so that only body lines are added to the list.
        ui.removeElementAt(0);
        Runtime.getRuntime().gc();
        mainScreen.open(this, 7);
        mainScreen.setScreenState(7);
        mainScreen.title = reportSubtitle;
        mainScreen.addLines(ui);
        mainScreen.repaint();
    }
    
    
    /**
     * Sets map mode and builds the two-row form. Row 0 opens the location menu and row 1 requests
     * the map, matching the map-mode cases in handleAction.
     */
    private void showMapForm()
    {
        mapMode = true;
        
        mainScreen.open(this, 1);
        mainScreen.title = "Show Map";
        mainScreen.listStyle = '#';
        mainScreen.setScreenState(992);
        mainScreen.helpIndex = 4;
        mainScreen.trimSuffix = false;        
        SpQueryHelper.addCommands(mainScreen, 4);
        String text = locationInput.toDisplayString();
        
        if (text != null && text.length() > 0)
        {
        	text = "Location [" + text + "]";
        	mainScreen.addItem(text);
        }
        else
        	mainScreen.addItem("Location");
        
        mainScreen.addItem("Get Map");
        // Row 1, "Get Map", starts selected.
        mainScreen.selected = 1;                                 
        show(mainScreen);        
    }
    
    /**
     * Builds the map URL from locationInput. A zip of at least 5 characters is used alone.
     * Otherwise street, city and state are sent with spaces turned into '+'.
     */
    private void requestMap()
    {
        if(locationInput.toDisplayString() == null || locationInput.toDisplayString().length() == 0)
        {
            SpQueryHelper.showMessage(this, "Please choose a zip, street or city & state location first.");
            return;
        }
    	try
    	{		
    		String zipCode = locationInput.zipCode;
    		
    		urlBuffer.delete(0, urlBuffer.length());
    		urlBuffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me21&SRC=j2me&PROC=brew_map&NUM=&XSLT=0");
    		if(zipCode != null && zipCode.length() >= 5)
    		{
    			urlBuffer.append("&ZIP=").append(zipCode);
    		}
    		else
    		{
    			String streetName = locationInput.streetName;
    			int pos;
    			// leading house number goes into its own parameter
    			if((pos =streetName.indexOf(" ")) > 0  
    					&& SpQueryHelper.isNumeric(streetName.substring(0,pos)))
    			{
    				// A numeric leading word is split off as the house number. For example, "12
    				// Oak Ave" gives NUM=12 and STR=Oak+Ave.
    				urlBuffer.append("&NUM=").append(streetName.substring(0, pos ).trim());
    				streetName = streetName.substring(pos).trim();
    			}
    			
    			urlBuffer.append("&STR=").append(streetName.replace(' ', '+'));
    			
    			urlBuffer.append("&T=").append(locationInput.city.replace(' ', '+'));
    			urlBuffer.append("&S=").append(locationInput.state.replace(' ', '+'));
    		}
            
            
            mapClient.startQueryLoad(this, urlBuffer.toString(), 0);            

        }
        catch(Exception e)
        {
            // A missing street, city or state ends here with a logged message and no request.
            SpQueryHelper.log("Map Error: "+ e.getMessage());
        }
    }
    
    
    
    /**
     * Shows the next form or action for the current context and step. Login step 3 clears the
     * password and shows the user-name form, and step 2 shows the password form. SMS step 2 clears
     * both fields before showing the phone form, and step 0 schedules the task-8 repaint.
     */
    private void advanceFlow()
	{
    	if(context == contextActivation)
    	{    		    		
	    	switch(step)
	    	{
	    	// Steps 1 and 0 both restart the activation request.
	    	case 1:
	    	case 0:            
	        	showActivation();
	        	return;
	    	}
    	}
    	else if(context == contextLogin) 
    	{
    		switch(step)
            {            	                
            	case 3:
            			password = null;
                     
            	case 2:            	
		            	showLoginForm(step);
		                return;
		                
		        // Steps 0 and 1 have no form, so search mode opens, as it also does for the home
		        // context.
		        case 0:
		        case 1:
                       if(searchPage != null)
                       		searchPage.enterMode(true,2);					
            }
    	}
    	else if (context == contextSms)
    	{
    		switch(step)
            {        		
	    		case 2:            	
	        		
        			smsFields.name = "";
        			smsFields.phoneNumber = "";
        			
	            case 1:      
	                    showSmsForm(step);
	                    return;
		                
		        case 0:
		        	
		        	setTask(8);
		        		            
		                return;
		                

            }
    	}
    	else if(context == contextHome)
    	{
            searchPage.enterMode(true,2);
    	}
	}
    
    /**
     * Phase 2 asks for an exact 10-digit phone number in input mode 2. Phase 1 asks for a 4 to 80
     * character message in a box 10 pixels narrower than displayWidth.
     */
    private void showSmsForm(int phase)
    {   	
    	if(formScreen == null)
    		return;
        
    	
    	String title = null;
    	byte formTypes = 0;    	
		
		// -6565 is the index that action recognises as an SMS form entry.
		formScreen.open(this, -6565);		
		
		switch(phase)
		{
			case 2: 
					title ="Enter cell phone #";
					formTypes  = 2;
					break;
				
			case 1:
					title ="Enter message";					
					break;
					
		}
		
		formScreen.setSubtitle(title);
		formScreen.mode = formTypes;
		formScreen.setTitle("Send SMS");
			
		
		switch(phase)
		{
			case 1:   	   			
		    	formScreen.setMaxLength(80);
		    	formScreen.setMinLength(4);
		    	formScreen.boxWidth = displayWidth  - 10;
				formScreen.setText(smsFields.name);
				break;
			case 2:
			
		    	formScreen.setMaxLength(10);
	        	formScreen.setMinLength(10);
				formScreen.boxWidth = 108;
				formScreen.setText(smsFields.phoneNumber);
				break;			
		}   
		

		
		show(formScreen);           
    }
    
    /**
     * Phase 3 asks for the user name (up to 32 chars), phase 2 for the password (up to 16), and
     * phase 1 for an exact 10-digit phone. Stored values are pre-filled.
     */
    private void showLoginForm(int phase)
    {   	
    	if(formScreen == null)
    		return;
    	
    	String title = null;
    	byte formTypes = 0;    	
		
		// Opened with index -1, so a submission reaches action as a login or activation step.
		formScreen.open(this, -1);
		
		
		switch(phase)
		{
			case 1: 
					title ="Enter cell phone #";
					formTypes  = 2;
					break;
				
			case 2:
					title ="Password";					
					break;
					
			case 3:
					title ="User Name (e.g. jsmith@xyz.com)";
					formTypes  = 3;
					break;
		}
		
		formScreen.setSubtitle(title);
		formScreen.mode = formTypes;
		formScreen.setTitle("My Directory");
			
		
		switch(phase)
		{
			case 1:   	   			
		    	formScreen.setMaxLength(10);
				break;
				
			case 2:
				formScreen.setMaxLength(16);
				
				if(password != null)
					formScreen.setText(password);
				break;			
				
			case 3:
		                formScreen.setMaxLength(32);
		                
				if(userName!= null)
					formScreen.setText(userName);
				
				break;
        }
		
		formScreen.setMinLength(phase == 1 ? 10 : 3);
		
		// Only the user-name box scales with the display, at displayWidth minus 40; the others use
		// a fixed 78.
		formScreen.boxWidth = ((phase == 3) ? displayWidth - 40 : 78);
		show(formScreen);           
    }
    
    /**
     * Starts the activation request with activationCode appended, under the carrier-login label,
     * using code -2.
     */
    private void showActivation()
    {
        urlBuffer.delete(0, urlBuffer.length());
        
        urlBuffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&PROC=j2me_activation&acode=").append(activationCode);        
        SpQueryHelper.startSearch(null, -2, urlBuffer.toString(), verizonLabel, null);        
    }

    /**
     * Cast 14 replaces currentBusiness with the stored entry. Cast 19 copies name, phone, city,
     * address, zip, distance and rating from the stored record into it. Any other value does
     * nothing.
     */
    public void changeCast(byte cast, int castTo)
    {    	
        if(cast == 14)
        {
            currentBusiness = (Business) recordStore.get(castTo);
        }
        else if(cast == 19)
        {
        	// A stored entry of another type throws ClassCastException to the caller.
        	selectedBusiness = (BusinessRecord) recordStore.get(castTo);            
        	if(selectedBusiness != null  && currentBusiness != null)
        	{
        		currentBusiness.name = selectedBusiness.name;
				currentBusiness.phone = selectedBusiness.phone;
				currentBusiness.city = selectedBusiness.city;
				currentBusiness.address = selectedBusiness.address;				
				currentBusiness.zip = selectedBusiness.zip;
				currentBusiness.distance = selectedBusiness.distance;
				currentBusiness.rating = selectedBusiness.rating;
        	}
        }
    }
    
    public void handleHelp(int helpCode)
    {
    	// Positive codes are ignored; codes 0 or below pick data entry 17 plus the code, so 0
    	// reads entry 17 and -3 reads entry 14.
    	if(helpCode > 0 )
            return;

        try
        {
            // local help codes always have negative numbers.
            Vector list =  getData(17 + helpCode);
            helpTopic = helpCode;
            
	        mainScreen.open(this, 2);
	        mainScreen.setScreenState(0);
	        mainScreen.numberedRows = true;
	        mainScreen.title = "Online Help";

            int size = list.size();
            for(int i = 0 ; i < size; i++ )
                mainScreen.addLine(list.elementAt(i).toString());

            show(mainScreen);           
        }
        catch(Exception e)
        {
        }
    }

      
    public void startPromotion(SpEventHandler cp)
    {                   
        // Nothing starts when no promotions are stored or before the main screen exists.
        if(promoList.size() <= 0)
            return;
        
    	promoCount = 1;
        
        if(promoCount <= 0)
            return;
        
        if(mainScreen == null)
        	return; 
        
        this.returnHandler = cp;
        
        // The current focus is saved so that killWatcher and task 2/3 can restore it when the
        // rotation ends.
        savedFocus = mainScreen.requestId;
        alertScreen.promoShown = true;
        
        renderPromotion();
        // The first message shows at once, and task 2 follows after 5 seconds.
        setTask(2);
    }
        
    public void storePromotion(byte[] promo, String description)
    {
    }
    
    public boolean getHomePageContext()
    {
    	if(context == contextHome)
    		return true;
    	
    	return false;
    }

    public void setNormal()
    {
    	context = contextHome;    	
    }

    /**
     * Login restarts at the user-name step 3; every other context restarts at 0.
     */
    public void resetContext()
	{
    	step = (context == contextLogin ? 3 : 0);
	}
    
    public boolean hasBegun()
    {
    	return started;
    }
    
    
	/**
	 * The stored error message appears on the alert after 200 ms, on behalf of the given handler.
	 */
	public void goodbye(SpEventHandler cp)
    {           
        this.returnHandler = cp; 
        setTask(77);
    }
	
    /**
     * Reads the whole resource into one array and cuts it into 18 images, using
     * AppCommands.imageSizes as consecutive lengths. For sizes 100 and 250, image 0 spans bytes 0
     * to 99 and image 1 spans bytes 100 to 349.
     */
    private void loadImages()
    {
        InputStream is = null;
        Image img = null;
        int i = 0;
        int offset = 0;
        images = new Vector();
        try
        {
        is = getClass().getResourceAsStream("omnibus1.dat");
        byte[] data = new byte[is.available()];
        
        is.read(data);
        is.close();
        // the resource holds 18 images back to back
        while (i < 18)
        {
        	// An IOException stops loading, leaving only the images decoded so far in the vector.
        	img = Image.createImage(data,offset, AppCommands.imageSizes[i]);
    		images.addElement(img);
    		offset +=AppCommands.imageSizes[i];
    		i++;
        }
       
        }
        catch (IOException e)
        {
        }
        	
    }
	
    /**
     * Returns 1 when a follow-up URL exists and its request started with code -444, otherwise 0.
     */
    public int launchPPC_child()
    {        
        int handled = 0;        
        
        if(childUrl != null)
        {
            handled = 1;
            SpQueryHelper.startSearch(null, -444, childUrl, ppcLabel, null);            
        }
        return handled;
    }    
    
    
    /**
     * Returns 1 when the detail business has a PPC URL and the request started. Code -44 brings
     * control back through results(int).
     */
    public int launchPPC()
    {        
    	int handled = 0;
        String uri = null;
        
        if(detailBusiness != null)
        	uri = detailBusiness.ppcUrl;
        
        if(uri != null)
        {
        	handled = 1;
        	detailPending = true;
        	SpQueryHelper.startSearch(null, -44, uri, ppcLabel, null);        	
        }
        return handled;
    }    
    
    /**
     * Saves the handler, row, column and key, which results(-44) or results(-444) uses to run the
     * detail action later. Without a PPC URL the action runs immediately.
     */
    public void execDetailPage(SpEventHandler cp, int catalog, int bprofile, String prefix)
    {
    	detailRow = catalog; 
    	detailHandler = cp;
    	detailColumn = bprofile;
    	detailKey = prefix;
    	if(launchPPC() > 0) // call placed
    		return;
    	
    		
    	cp.action(catalog, bprofile,prefix);
    }
    

    
    public void MakeVoiceCall(String phnum)
    {
        try
        {
            String phonenumber="tel:" + phnum;
            boolean status;
            
            // platformRequest returning true means the MIDlet must exit before the platform places
            // the call, so exit runs right away.
            status = platformRequest(phonenumber);
            if (status)
            {
                // post phone call
                exit();                   
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * True only for a business-type search (menuPhase 2) with an empty street and zip, a new
     * category and no confirmation showing.
     */
    public boolean useJumpTo()
    {
    	if(searchPage.queryModel.streetName.length() == 0  && searchPage.queryModel.zipCode.length() == 0  &&
				menuPhase == 2 && searchPage.newCategory && searchPage.showingConfirm == false )
		{
    		return true;
		}
    	
    	return false;
    }

    public boolean getStarted() {
        return started;
    }

    
    /**
     * Forwards at most one map key per 750 ms. With the last forward at t=0, a key at t=500 is
     * dropped and one at t=900 is sent.
     */
    public void mapclient(int code)
    {
    	// throttle map requests here.
    	long currentTime = System.currentTimeMillis();
    	
    	if( (currentTime - lastMapRequestTime) > 750)
    	{
    		lastMapRequestTime = currentTime;
    		mapClient.navigateByKey(code);
    	}
    	
    }
    
    public void performSMS(SpEventHandler cpr, String initdata, int mode)
    {
        // Starts the SMS flow at step 2, the phone form, with the given text as the message body.
        step = 2;
        smsFields.clear();
        context = contextSms;        
        smsFields.body = initdata;
        
        advanceFlow();
    }

	public void execLogout() {
		
		// The logout URL carries the user name and password joined by an underscore in DEV. Its
		// -47 completion clears the stored credentials.
		urlBuffer.delete(0, urlBuffer.length());        
		urlBuffer.append("http://wap.listings.example/cgi/cs_client.cgi?TPL=j2me_21&SRC=j2me&PROC=wap_abook_logout&OP=logout");
		urlBuffer.append("&DEV=");
        urlBuffer.append(userName).append("_").append(password);
        
        SpQueryHelper.startSearch(null, -47, urlBuffer.toString(), logoutLabel, null);        
		
	}
}
