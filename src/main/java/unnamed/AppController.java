/*
 * Keeps one lazily created controller whose constructor loads the persisted settings, plus static
 * per-community arrays of controllers, current screens and one-deep back screens that
 * reloadCommunities builds. initServiceIndexes must run first, because it sets communityCount,
 * which sizes those arrays and bounds the loops here. Screen methods either take a community index
 * or act on the static currentIndex, and a community screen reaches ScreenManager only when it
 * belongs to the current community. readState and writeState move the settings, the flag array and
 * chat contact info in one fixed order through the record store.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ui.Main;

/**
 * Application-wide controller holding the controller and screens of each
 * community. Its state is persisted as a single record.
 */
public final class AppController implements Persistable {
	
	private static AppController instance = null;
	private static CommunityController[] communities;

	/**
	 * Holds the screen each community shows now; reloadCommunities creates the array, so screen
	 * calls before it fail on null.
	 */
	private static BaseScreen2[] screens;
	/**
	 * At most one screen per community to go back to; replaceScreen and pushScreen fill it,
	 * restoreScreen empties it.
	 */
	private static BaseScreen2[] previousScreens;
	/**
	 * One flag per community; readState sets its length from the record, reloadCommunities resizes
	 * it and writeState stores it.
	 */
	private static boolean[] flags;
	public static int communityCount = 0;
	/**
	 * The service indexes start at distinct negative values, so two services that got no list
	 * position never share an index.
	 */
	public static int msnIndex = -2;
	/**
	 * Index of the yahoo community, negative if it is not in the list.
	 */
	public static int yahooIndex = -3;
	
	public static int icqIndex = -4;
	public static int aimIndex = -5;
    public static int ocIndex = -6;

	private int mAlertVolume;
	private boolean overlayVisible;
	private boolean pendingSignIn = false;
	private boolean apnAlertOn = false;
	private boolean trailingEnabled = true;
	private boolean active = true;

	/**
	 * Persisted as the last field of the record.
	 */
	public static String savedState = "";
	/**
	 * Community that methods without an index parameter act on, such as getCurrentScreen and
	 * pushScreen.
	 */
	private static int currentIndex = 0;
	public static int primaryCommunity = 0;
    private NavigationTask navTask = null;
    
    //MESSAGING DEFAULTS
    /**
     * Writing language
     */
    private int defaultWritingLanguage;
    private boolean availible;
    private boolean initialized;
    private long lastReconnectedTime;
	/**
	 * Subscription status
	 */
	private boolean subscribed;
    /**
     * Set by setOnlineState and read by isOverlayCarouselEnabled.
     */
    private boolean overlayShown = false;
	private ThumbnailStrip overlayMenu;
	private CommunityBar alertManager;
	private boolean dmcDisabledAlertEnabled;

    public static void initServiceIndexes() {
        communityCount = ConfigManager.getEnabledCommunityCount();
        
        String communityIdString = ConfigManager.getEnabledCommunities();
        // Loop position i, passed to splitField as i + 1, becomes the index of the matched id; ids
        // compare ignoring case and any other id is skipped.
        for(int i = 0; i < communityCount; i++) {
        	final String communityId = StringUtil.splitField(communityIdString, ',', i + 1);
            if (Main.equalsIgnoreCase(communityId, "OC")) {
                ocIndex = i;
            }
            else if (Main.equalsIgnoreCase(communityId, "MSN")) {
                msnIndex = i;
            }
            else if(Main.equalsIgnoreCase(communityId, "YAHOO")){
                yahooIndex = i;
            }
            else if(Main.equalsIgnoreCase(communityId, "ICQ")){
                icqIndex = i;
            }
            else if(Main.equalsIgnoreCase(communityId, "AIM")){
                aimIndex = i;
            }  
        }    
    }
    
    public final boolean isActive() { return active; }
    public final void setActive(final boolean value) { active = value; }

	/**
	 * Private constructor, loads the stored state and sets up the screen factory.
	 */
	private AppController() {
        //Load data from record store
        try {
			// Any failure while loading is ignored, so construction always succeeds and fields
			// that were not read keep their declared initial values.
			RmsPersistence.loadRecord(this);
		}
        catch (Exception e) {
		}
        // Created after loading; every screen this controller makes comes from this task.
        navTask = new NavigationTask();
	}
	
	/**
	 * Rebuilds the controllers and screens of all communities, keeping the
	 * existing flags, and starts the sign-in of each community.
	 */
	public final void reloadCommunities() {
		communities = new CommunityController[communityCount];
		
		screens = new BaseScreen2[communityCount];
		previousScreens = new BaseScreen2[communityCount];
		
		// Keeps stored flags across a change in community count: with three stored and two
		// communities, entries 0 and 1 are kept; with one stored and three communities, entry 0 is
		// kept and entries 1 and 2 start false.
		if ((flags == null) || (flags.length == 0)) {
			flags = new boolean[communityCount];
		} else {
			boolean[] newFlags = new boolean[communityCount];
		        for (int i = 0; i < Math.min(flags.length, communityCount); i++) {
		            newFlags[i] = flags[i];
		        }
		        flags = newFlags;
		}
		boolean satd = false;
		CirManager.getInstance();
		// The registry size is used as the last used community index, with -1 meaning none.
		int lastUsedCommunity = CirManager.getRegistrySize();
		int firstSetCommunity = -1;
		
		SessionManager.init();
		// First pass opens each session, wires its controller as the view and gives it a type 2
		// screen; currentIndex follows the loop so methods that use it, such as pushScreen, act on
		// community i during setup.
		for (int i = 0; i < communityCount; i++) {
			currentIndex = i;
			CommunityUIHandler app = SessionManager.openCommunity(i);
			previousScreens[i] = null;
			communities[i] = new CommunityController(i, app);
			
			app.setView(communities[i]);
			screens[i] = navTask.createScreen(i, 2);
			
			SignInScreen.markReload(i);
		}
		// Second pass starts each connection: a transaction id other than -1 shows a rebind
		// message with a link, a seamless-login community with a pending login dispatches action
		// 33, any other pending login dispatches action 2, and the rest get a fresh type 2 screen.
		for (int i = 0; i < communityCount; i++) {
		    currentIndex = i;
	        int txnId = communities[i].getSession().connect();
	        if (txnId != -1) {
	            communities[i].setTransactionId(txnId);
			    ("*** rebind: community id=" + i).toString();
			    if (firstSetCommunity == -1) firstSetCommunity = i;
			    {
			    	// Show a message with a link that runs the view
			        ActionTask.showMessageScreen(
			                i, Strings.lookupString(i, Strings.REBIND_MESSAGE),
			        	    0, new SoftKeyBar(null, new Link(
			        	        Strings.lookupString(i, Strings.REBIND_LINK_LABEL),
			        	        new ActionTask(i, 5)
			        	    )), false);
			    }
			    // satd makes only the first community that takes one of the three sign-in branches
			    // get selected on the overlay.
			    if (!satd)
			    {
			        getOverlay().selectCommunity(i);
			    	satd = true;
			    }
            }
			else if (ConfigManager.getInstance()
			    .getBoolean(i, "seamlessLogin", false) &&
			        communities[i].isLoginPending())
		    {
		        ("*** seamless sign-at: community id=" + i).toString();
		    	if (firstSetCommunity == -1) firstSetCommunity = i;
		    	Action.dispatch(new ActionTask(i, 33, Main.FALSE));
		    	if (!satd)
		    	{
			        getOverlay().selectCommunity(i);
		    		satd = true;
		    	}
		    }
			else if (communities[i].isLoginPending())
			{
				("*** auto sign-in: community id=" + i).toString();
				if (firstSetCommunity == -1) firstSetCommunity = i;
				Action.dispatch(new ActionTask(
				    i, 2, Main.FALSE));
                if (!satd)
                {
			        getOverlay().selectCommunity(i);
                	satd = true;
                }
			}
			else
			{
				("*** sign-in: community id=" + i).toString();
                screens[i] = navTask.createScreen(i, 2);
            }
        }
		// Pick the last used community, else the first one signing in, else the first one
		if (lastUsedCommunity != -1)
			currentIndex = lastUsedCommunity;
		else if (firstSetCommunity != -1)
			currentIndex = firstSetCommunity;
		else
			currentIndex = 0;

		// Go straight to the community when there is only one or the selection screen is off
		if (((communityCount > 0) &&
		        (communityCount < 2)) ||
		    !ConfigManager.getInstance().getBoolean("CommSelScreen", true)) {
		            // setCurrentIndex writes only on change, and currentIndex already holds the
		            // chosen community, so this keeps it; otherwise nothing is shown here and the
		            // choice is left to the selection screen.
		            setCurrentIndex(currentIndex);
		            showCurrentScreen(1);
		    }
	}

	/**
	 * Returns a reference to the Application Controller
	 * 
	 * @return The Application Controller
	 */
	public static AppController getInstance() {
		if (instance == null)
			instance = new AppController();

		return instance;
	}

	/**
	 * Called when a community connection has changed; switches the overlay
	 * on, or off once all communities are disconnected.
	 */
	public final void setOnlineState(final int communityId, final boolean on) {
		
		// Any one connection going online starts the idle monitor and shows the overlay; going
		// offline changes nothing until every community is disconnected.
		if (on)    {
			IdleTimerThread.startIdleMonitor(false);
			overlayShown = true;
			getOverlay().setState("ON");
			return;
		}
		boolean allOffline = true;
		int size = AppController.communityCount;
		for (int i = 0; i < size; i++) {
			CommunityController app = communities[i];
			// Null controllers count as offline; one connected community out of three leaves the
			// monitor and overlay as they are.
			if (app != null && app.isConnected()) {
				allOffline = false;
				break;
			}
		}
		if (allOffline)    {
			IdleTimerThread.stopMonitor();
			overlayShown = false;
			getOverlay().setState("OFF");
		}
	}
	
	public final void setCommunityFlag(final boolean active) {
		availible = true;
	}

	public final boolean isAvailible() { return availible; }

	public final boolean isSubscribed() { return subscribed; }
	
    /**
     * Returns the screen of the current community.
     */
    public static BaseScreen2 getCurrentScreen() { return screens[currentIndex]; }
    public static BaseScreen2 getScreen(final int index) { return screens[index]; }
    /** The screen under the community's progress screen (what a finished request returns to). */
    public final BaseScreen2 getTopScreen(final int index) { return peekScreen(index); }

    public final void showScreen(final int communityId, final int type) { replaceScreen(communityId, type, null); }
    public final void switchScreen(final int communityId, final int type) { showScreen(communityId, type); }
    public final void openScreen(final int communityId, final int type, final Hashtable data) { replaceScreen(communityId, type, data); }
	public static void setScreen(final int communityId, final BaseScreen screen) {
		screens[communityId] = screen;
	}
	
	/**
	 * Replace the current screen of the community with a new one, keeping the
	 * old one unless it is a progress screen.
	 */
	public final void replaceScreen(final int communityId, final int screenType, final Hashtable data) {
		// Progress screens are never kept as the back screen: going list, then progress, then
		// result leaves the list as the back screen, so restoring skips the progress screen.
		if(!(screens[communityId] instanceof ProgressScreen))
			previousScreens[communityId] = screens[communityId];
		screens[communityId] = navTask.createScreen(communityId, screenType, data);
	}
	
	public final void showAlert(final int screenType, final int mode) {
	    ScreenManager screenMgr = ScreenManager.getInstance();
		// Alert screens are created with community -1 and shown directly without being stored in
		// the screen arrays.
		BaseScreen2 screen = navTask.createScreen(-1, screenType);
		screenMgr.show(screen, 1);
	}
	
	public final void showAlertWithData(final int screenType, final Hashtable data, final int mode) {
	    ScreenManager screenMgr = ScreenManager.getInstance();
		BaseScreen2 screen = navTask.createScreen(-1, screenType, data);
		screenMgr.show(screen, mode);
	}

	/**
	 * Replace the screen of the current community with a new one of the given type.
	 * 
	 * @param type
	 *            Screen type
	 */
	public final void pushScreen(final int type) {
		// Unlike replaceScreen, this always saves the current screen, even a progress screen.
		previousScreens[currentIndex] = screens[currentIndex];
		screens[currentIndex] = navTask.createScreen(currentIndex, type);
	}
	public static void pushScreenObject(final BaseScreen screen) {		
		previousScreens[currentIndex] = screens[currentIndex];
		screens[currentIndex] = screen;
	}
	public final void refreshCurrent() { showCurrentScreen(0); }
	public final void refreshCurrent(final int orientation) { showCurrentScreen(orientation); }
	public final void refresh() { refreshCurrent(); }
	public final void postRefresh() { refreshCurrent(); }
    public final void refreshScreen(final int index, final int orientation) {
        BaseScreen2 screen;
        // Shows the current community's screen only when index is the current index and that
        // screen exists; updates for other communities are not shown.
        if ((((screen = screens[currentIndex]) != null) && (currentIndex == index))) {
        	    ScreenManager.getInstance().show(screen, orientation);
        }
    }
    public final void updateScreen(final int index, final int orientation) { refreshScreen(index, orientation); }
    public final void showCurrentScreen(final int orientation) { refreshScreen(currentIndex, orientation); }
    public static void clearScreen(final BaseScreen screen) { previousScreens[currentIndex] = null; }

	/**
	 * Restores the previous screen of the community, or creates a new one.
	 */
	public final void restoreScreen(final int index) {
		// Going back is one level deep: the slot is emptied after restoring, so a second call
		// creates a new type 5 screen through replaceScreen, which saves the restored screen as
		// the new back screen.
		if(previousScreens[index] != null) {
			screens[index] = previousScreens[index];
			previousScreens[index] = null;
		}
		else
		    replaceScreen(index, 5, null);
	}
	public final void popScreen(final int index) { restoreScreen(index); }
	public final BaseScreen2 peekScreen(final int index) {
	    // Changes no state; with no back screen it builds a new type 5 screen on each call without
	    // storing it.
	    if(previousScreens[index] != null) {
	        return previousScreens[index];
	    }
	    else {
	        return navTask.createScreen(index, 5, null);
	    }
	}

	/**
	 * Takes any value, including -1, without a range check.
	 */
	public static void setCurrentIndex(final int value) {
	    if(value != currentIndex) {
	        currentIndex = value;
	    }	
	}
	public static CommunityUIHandler getCommunityData(final int index) { return communities[index].getSession(); }
	public static CommunityController getCommunity(final int index) { return communities[index]; }
	public static CommunityController getCommunitySession(final int index) { return getCommunity(index); }
	public static int getCurrentIndex() { return currentIndex; }

	public final void saveSettings() {
		try {
			RmsPersistence.saveRecord(this);
		}
		catch (Exception e) {
		}
	}
	
	public final String getName() { return "AppCtrl"; }

	public final void reset() { loadDefaults(); }

	/**
	 * The auto-start setting is true only when both config keys are true; enableAutoStart defaults
	 * to false, so it is off unless configured.
	 */
	public final void loadDefaults() {
		//Messaging
		defaultWritingLanguage = ConfigManager.getInstance().getInt("DefaultWritingLanguage", 0);
		availible = false;
		initialized = true;
		mAlertVolume = ConfigManager.getInstance().getInt("alertVolume", 0);
		boolean autoStartEnabled = ConfigManager.getInstance().getBoolean("enableAutoStart", false);
		boolean autoStartOn = ConfigManager.getInstance().getBoolean("isAutoStartOn", true);
		dmcDisabledAlertEnabled = autoStartEnabled && autoStartOn;
		apnAlertOn = ConfigManager.getInstance().getBoolean("APNAlertOn", true);
		lastReconnectedTime = 0;
	}
	
	/**
	 * Reads the stored state.
	 */
	public final void readState(final DataInputStream dis) throws IOException {
		//Read from file
		subscribed = dis.readBoolean();
		// Fields must be read in exactly the order writeState writes them; a record with fewer
		// fields makes the DataInputStream read throw EOFException.
		defaultWritingLanguage = dis.readInt();
		availible = dis.readBoolean();
		T9TextInput.setT9Enabled(dis.readBoolean());
		mAlertVolume = dis.readInt();
		pendingSignIn = dis.readBoolean();
		initialized = dis.readBoolean();
		// The flag count comes first, so two flags are stored as the int 2 followed by two
		// booleans.
		int length = dis.readInt();
		flags = new boolean[length];
		for(int i = 0; i < length; i++) flags[i] = dis.readBoolean();
		//IM contact info
		ChatController.getInstance().setCommunityId(dis.readInt());
		ChatController.getInstance().setLastContact(dis.readUTF());
		dmcDisabledAlertEnabled = dis.readBoolean();
		apnAlertOn = dis.readBoolean();
		lastReconnectedTime = dis.readLong();
		trailingEnabled = dis.readBoolean();
		savedState = dis.readUTF();
	}
	public final void writeState(final DataOutputStream dos) throws IOException {
		//Record to file
		dos.writeBoolean(subscribed);
		dos.writeInt(defaultWritingLanguage);
		dos.writeBoolean(availible);
		dos.writeBoolean(T9TextInput.isT9Enabled());
		dos.writeInt(mAlertVolume);
		dos.writeBoolean(pendingSignIn);
		dos.writeBoolean(initialized);
		//Flags
		int length = (flags == null ? 0 : flags.length);
		dos.writeInt(length);
		for(int i = 0; i < length; i++)
			dos.writeBoolean(flags[i]);
		//IM contact info
		dos.writeInt(ChatController.getInstance().getCommunityId());
		dos.writeUTF(ChatController.getInstance().getLastContact());
		dos.writeBoolean(dmcDisabledAlertEnabled);
		dos.writeBoolean(apnAlertOn);
		dos.writeLong(lastReconnectedTime);
		dos.writeBoolean(trailingEnabled);
		dos.writeUTF(savedState);
	}
	
	public static void resumeScreen() {
		BaseScreen screen = ScreenManager.getInstance().getActiveScreen();
		if (screen != null)
		{
			// getInstance makes sure the controller exists before the static arrays are used;
			// pushScreenObject then puts the screen ScreenManager shows now on the current
			// community and keeps the old one as its back screen.
			getInstance();
			pushScreenObject(screen);
		}
		getInstance().showCurrentScreen(0);
	}	
	
	public static boolean hasActiveMessages() {
		ChatController.getInstance();
	  	int commCount = AppController.communityCount;
		for(int i = 0; i < commCount; i++) {
			getInstance();
			Vector messageList;
			// True as soon as one connected community has a non-empty contact list; disconnected
			// communities are skipped before their list is fetched.
			if((!communities[i].isConnected()) || ((messageList = 
			    ChatController.getContactList(i)) == null) || (messageList.size() <= 0))
				continue;
	 		return true;
		}
		return false;
	}
	public static BaseScreen getPendingMessage() { return ChatController.getInstance().getCurrentScreen(); }

	public final boolean isOverlayCarouselEnabled() {
		// Needs both the config key, which defaults to true, and an online community, since
		// setOnlineState sets overlayShown.
		if (ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel", true) && overlayShown) {
			return true;
		}
		return false;
	}

	public final ThumbnailStrip getOverlay() {
		// Created on first use and reused afterwards.
		if(overlayMenu == null) overlayMenu = new ThumbnailStrip(new LogoCarousel());
		return overlayMenu;
	}
	public final CommunityBar getAlertManager() {
		if(alertManager == null) alertManager = new CommunityBar();
		return alertManager;
	}
	public final ThumbnailStrip getBottomView() { return getOverlay(); }

	public final int getAlertVolume() { return mAlertVolume; }
	public final void setAlertVolume(final int volume) { mAlertVolume = volume; }

	/**
	 * Counts the communities whose connection state is not zero.
	 */
	public final int getActiveCommunityCount() {
		if (communities == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < communityCount; i++) {
			// A connection state of 0 counts as inactive; the loop uses communityCount, so
			// communityCount must still match the built array.
			if (getCommunityData(i).getConnectionState() != 0) {
				count++;
			}
		}
		return count;
	}
	public final int countActive() { return getActiveCommunityCount(); }

	public final void startCommunities() { startCommunityThread(false); }
	/**
	 * Each call starts a new SessionStartThread.
	 */
	public final void startCommunityThread(boolean flag) { new SessionStartThread(this, flag).start(); }
	/**
	 * Signs every community out on the session start thread, which exits the app once all are
	 * signed out.
	 */
	public final void signOutAll(boolean flag) { startCommunityThread(flag); }
	/**
	 * Exits at once when no community is signed in; otherwise signOutAll's thread exits.
	 */
	public final void finishSignOut() {
		if (getActiveCommunityCount() == 0) destroyApp();
	}
	/**
	 * notifyDestroyed ends the MIDlet without the platform calling its destroyApp method.
	 */
	public static void destroyApp() { ((MIDlet) Main.instance).notifyDestroyed(); }

	public final boolean isOverlayVisible() { return this.overlayVisible; }
	public final void setOverlayVisible(final boolean value) {
	    this.overlayVisible = value;
	}
	public final void setInConversation(final boolean value) { setOverlayVisible(value); }
	
	public final void setInitialized(final boolean value) { initialized = value; }

	public final String getDescription() { return "AppController"+VersionController.getVersionTag(); }

	public final boolean isPending() { return pendingSignIn; }
	public final void clearPending(boolean pending) { pendingSignIn = false; }

	public final boolean tryReadState(final DataInputStream input) throws IOException {
	    //Read from file
	    readState(input);
	    // Saves right after reading so the record is rewritten in the layout writeState uses;
	    // returns true whenever readState does not throw.
	    saveSettings();
	    return true;
	}
	
	/**
	 * Sets the community flag value at given index and saves the state
	 * if it has changed.
	 * 
	 * @param communityIndex
	 * @param flag
	 */
	public final void setCommunityFlagAt(final int communityIndex, final boolean flag) {
	    // The record is written only when the flag changes; the index must be within the flag
	    // array.
	    if (flags[communityIndex] != flag) { flags[communityIndex] = flag; this.saveSettings(); }
	}

	/**
	 * Checks if any of the communities have a flag set.
	 * 
	 * @return True if any community has a flag set
	 */
	public static boolean anyFlagSet() {
		int i = 0;
		// A null flag array gives false.
		while (flags != null && i < flags.length){
		    if(flags[i]) return true;
		    i++;
		}
		return false;
	}
	
	public final boolean isAutoStartOn() { return this.dmcDisabledAlertEnabled; }
	public final void setAutoStartOn(final boolean value) { this.dmcDisabledAlertEnabled = value; }
	
	public final void applyAutoStart() {
        boolean start = this.dmcDisabledAlertEnabled;
        // Applies the stored setting through StringUtil; setAutoStartOn alone does not apply it.
        if(start) StringUtil.enableAutoStart();
        else StringUtil.disableAutoStart();
	}
	
	public final boolean isApnAlertOn() { return this.apnAlertOn; }
	public final void setApnAlertOn(final boolean apnOn) { this.apnAlertOn = apnOn; }
	
	public final long getLastTimestamp() { return this.lastReconnectedTime; }
	public final void setLastTimestamp(final long timeMs) { this.lastReconnectedTime = timeMs; }

	public final boolean isTrailingEnabled() { return trailingEnabled; }
	public final void setTrailingEnabled(final boolean value) { this.trailingEnabled = value; }

	public final void updateAlerts(final int value) {
		// Until getAlertManager has created the manager, these alert calls do nothing.
		if(alertManager != null) alertManager.update(value);
	}
	public final void flushAlerts() {
		if(alertManager != null) alertManager.pause();
	}
	public final void clearAlerts() {
		if(alertManager != null) alertManager.resume();
	}
    
	public final void subscribeSms() {
	    // The result is stored and persisted as the subscription status, the current index is set
	    // to -1, and alert 53 is shown on success or 52 on failure.
	    boolean result = sendSubscriptionSms();
	    subscribed = result;
	    saveSettings();
	    setCurrentIndex(-1);
	    if(result) {
	        showAlert(53, 1);
	    } else {
	        showAlert(52, 1);
	    }
	}

	/**
	 * Sends a subscription SMS.
	 * 
	 * @return true if SMS sent, false otherwize
	 */
	private static boolean sendSubscriptionSms()
	{
		try
		{
			String number = ConfigManager.getInstance().getString(
			    "smsSubscriptionNumber", null);
            // A missing or empty number returns false before any connection is opened.
            if ((number == null) || (number.length() <= 0)) return false;
            // Keep only digits after the first character
            for (int i = 1; i < number.length(); i++)
            {
                if ((number.charAt(i) < '0') || (number.charAt(i) > '9'))
                {
                    number = number.substring(0, i) + number.substring(i + 1);
                    i--;
                }
			}
			String address = "sms://" + number;
			MessageConnection connection =
			    (MessageConnection) Connector.open(address);
			TextMessage tm = (TextMessage)connection.newMessage(
			    MessageConnection.TEXT_MESSAGE);
			tm.setAddress(address);
			String message = ConfigManager.getInstance().getString(
			    "smsSubscriptionMessageText", null);
			// A missing or empty message text also returns false.
			if ((message == null) || (message.length() <= 0)) return false;
			tm.setPayloadText(message);
			connection.send(tm);
			connection.close();
			("Subscription SMS has been sent to " + number).toString();
			return true;
        }
		catch (Exception e)
		{
		    // Any exception while opening, building or sending counts as not sent.
		    return false;
		}
	}

	/**
	 * Marks the overlay as visible on behalf of the session start thread.
	 */
	static boolean markOverlayVisible(final AppController controller, final boolean value) {
		controller.overlayVisible = true;
		return true;
	}
}
