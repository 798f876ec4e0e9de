/*
 * Runs billing events for each community and for a general (-1) context, choosing between a notice
 * prompt, a billing screen, bubble alerts or an automatic finish. Instances live in a static array
 * indexed by community id plus one and are created lazily by forCommunity; slot 0 holds the
 * general instance. The static flags generalActive and idleActive are shared by every instance.
 * While either is set, screens are shown as alerts, and messages and error lookups go through the
 * session handler opened by startGeneralBilling or onIdle. A request enters through
 * onBillingResult or onConnectionLost, builds a message from the stored error id, and ends in
 * finishBilling, which drops the instance and puts a screen back.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class BillingManager
{
    /**
     * Shared controller used to save settings, read the idle timestamp and refresh or restore
     * screens.
     */
    private static AppController appController =
        AppController.getInstance();;
    /**
     * Set while general billing runs; static, so it is shared by every instance and read by
     * isBillingActive.
     */
    private static boolean generalActive = false;
    /**
     * Set by onIdle while idle billing runs; cleared by resetState and by every constructor call.
     */
    private static boolean idleActive = false;
    /**
     * One slot per community plus slot 0 for the general (-1) instance; community c lives at c +
     * 1, so with three communities community 2 uses slot 3.
     */
    private static BillingManager[] instances =
        new BillingManager[AppController.communityCount + 1];

    /**
     * Tracks whether the billing notice was already posted for this instance: the first request
     * posts a notice, later ones navigate straight to the billing screen. Cleared by
     * finishBilling.
     */
    private boolean promptShown = false;
    /**
     * Session handler opened for general or idle billing; used instead of the community handler
     * while billing is active, and nulled by resetState.
     */
    private CommunityUIHandler udh = null;
    /**
     * Target community for alerts shown during general or idle billing; it starts at -1 and
     * nothing in this class reassigns it.
     */
    private int communityOverride = -1;
    private int communityId;
    /**
     * Screen captured on the first showBillingScreen call so that finishBilling can put it back.
     */
    private BaseScreen screen;
    private CommunityController cc;

    /**
     * Error id of the last request or billing-info query; buildBillingMessage looks messages up by
     * it, and resetState sets it to -1.
     */
    private int errorId;
    /**
     * Chosen in showBillingScreen: imEnabled applies when the community is connected, loginEnabled
     * when it is not.
     */
    private boolean imEnabled;
    private boolean loginEnabled;

    /**
     * Private constructor; instances are obtained through forCommunity().
     * 
     * @param communityId 
     *            Community Id, we have a separate BillingManager instance for
     *            every community to manage separate Billing Events and Settings.
     *            There is also a General Billing instance, use -1 (no dependency)
     *            for General Billing
     */
    private BillingManager(
        int communityId)
    {
        // Creating any instance clears the shared active flags, so a fresh lookup after
        // finishBilling starts from an inactive state.
        generalActive = false;
        idleActive = false;
        promptShown = false;
        udh = null;
        this.communityId = communityId;

        // The general instance reads no per-community config, so both login paths are enabled for
        // it.
        if(communityId == -1)
        {
            imEnabled = true;
            loginEnabled = true;
        }
        else
        {
            imEnabled = ConfigManager.getInstance().getBoolean(communityId,
                    "billingIMEnabled",
                    true);

            loginEnabled = ConfigManager.getInstance().getBoolean(communityId,
                "billingLoginEnabled",
                true);
        }
    }

    /**
     * Returns a Billing Manager instance to manage the billing events of the
     * community specified by the parameter. Every community, as well as
     * general, has a separate billing manager. The configuration and settings
     * for billing are also managed at a per-community basis
     * 
     * @param communityId 
     *             Community ID, use -1 to get the General Billing instance
     * @return the Billing Manager for the community.
     */
    public static BillingManager forCommunity(
        int communityId)
    {
        // With a single community every request is folded onto the general instance; for example
        // forCommunity(0) with one community returns slot 0.
        if((communityId != -1) && 
                (AppController.communityCount == 1))
        {
            communityId = -1;
        }

        // Created on first use and reused until finishBilling clears the slot.
        if(instances[communityId + 1] == null)
        {
            instances[communityId + 1] = new BillingManager(communityId);
        }
        return instances[communityId + 1];
    }

    /**
     * Hands the queued messages to the current UI handler and shows a
     * progress screen.
     * 
     * @param messages
     *            queue of messages to send
     */
    public final void sendMessages(
        Vector messages)
    {
        String message = null;

        // During general or idle billing the queue goes to the billing session handler with a true
        // flag; otherwise it goes to the community's own handler with false.
        if(isBillingActive())
        {
            udh.setMembers(messages, true);
            message = Strings.get(Strings.BILLING_PROGRESS);
        }
        else
        {
            message = Strings.getForCommunity(communityId, Strings.SENDING_MESSAGES);
            AppController.getCommunityData(communityId).setMembers(messages,
                false);
        }

        // Both branches end on the same screen 4 with progress mode 0 and an empty soft key bar;
        // sendBillingCommand decides whether it appears as an alert or replaces the community
        // screen.
        Hashtable data = new Hashtable();
        data.put("messageText",
                 message);
        data.put("progressMode",
                 new Integer(0));
        data.put("commandLine",
                 new SoftKeyBar(null, null));
        sendBillingCommand(communityId,
                           4,
                           data,
                           1);
    }

    /**
     * Shows the billing screen or acts authomatically on the billing event
     * if there's no billing URL defined.
     * 
     * @param connectionLost
     *             true if connection lost error, false for any other error
     */
    private void showBillingScreen(
        boolean connectionLost)
    {
        boolean billingURL;

        // Cached only once, so later calls keep the screen that was showing when billing first
        // reached this method.
        if(screen == null)
        {
            screen = (BaseScreen) AppController.getScreen(communityId);
        }

        // determine if some url is associated with billing
        billingURL = !ConfigManager.getInstance().getString(communityId,
                "billingURL",
                "").equals("");

        // An empty billingURL setting, which is also the default, skips the screen entirely and
        // finishes billing as a non-idle exit.
        if(!billingURL)
        {
            // behave as if user asked to go back when the billing
            // screen is not shown
            finishBilling(false);
        }
        else
        {
            CommunityUIHandler uiHandler = 
                AppController.getCommunityData(communityId);

            // May be null when no message exists for the error id; the message key is then left
            // out and the later navigation step is skipped.
            ChatMessage msg = buildBillingMessage(connectionLost);

            // Connected users get the imEnabled rule and disconnected ones the loginEnabled rule;
            // when allowed, the action navigates to screen 23 with this same data table, otherwise
            // it runs action 56.
            boolean loginAllowed = false;
            Hashtable data = new Hashtable();
            if(msg != null)
            {
                data.put("message",
                         msg);
            }
            // The title comes from the general strings unless isGeneralBillingTitle is set false
            // for the community.
            String title;
            // title can be either generic or community-specific
            if(ConfigManager.getInstance().getBoolean(communityId,
                                                 "isGeneralBillingTitle",
                                                 true))
            {
                title = Strings.get(Strings.BILLING_TITLE);
            }
            else
            {
                title = Strings.getForCommunity(communityId,
                                  Strings.COMMUNITY_BILLING_TITLE);
            }
            data.put("title",
                     title);
            // The body text is the handler's error text for id 902, not for the stored error id.
            data.put("text",
                     uiHandler.getErrorText(902));

            // whether login is allowed depends on the connection state
            if(uiHandler.isConnected())
            {
                loginAllowed = imEnabled;
            }
            else
            {
                loginAllowed = loginEnabled;
            }

            SoftKeyBar cmdLine;

            if(loginAllowed)
            {
                cmdLine = new SoftKeyBar(new Link(Strings.getForCommunity(communityId,
                                Strings.BILLING_ACTION_LABEL),
                                new NavigationTask(communityId,
                                                   23,
                                                   data)),
                                null);
            }
            else
            {
                cmdLine = new SoftKeyBar(new Link(Strings.getForCommunity(communityId,
                                Strings.BILLING_ACTION_LABEL),
                                new ActionTask(communityId,
                                               56)),
                                null);
            }

            data.put("cmdLine",
                     cmdLine);

            // The first showing posts notice 16; later calls navigate directly to billing screen
            // 23, and only when there is a message.
            if(!promptShown)
            {
                promptShown = true;
                NotificationManager.getInstance().postNotice(communityId,
                    16,
                    true,
                    data);
            }
            else
            {
                if(msg != null)
                {
                    Action.dispatch(new NavigationTask(communityId,
                                                       23,
                    data));
                }
                else
                {
                    promptShown = true;
                }
            }
        }

    }

    /**
     * Shows the billing screen.
     */
    public final void showBilling()
    {
        showBillingScreen(false);
    }

    /**
     * Handles a billing request.
     * 
     * @param errorId error id
     * @param connectionLostError true if connection lost error
     */
    private void onBillingRequest(
        int errorId, boolean connectionLostError)
    {
        int showLoginBoolean;
        boolean billingURL;
        CommunityUIHandler uiHandler;

        // Stored before branching so that buildBillingMessage, reached from either branch, looks
        // up the message for this id.
        this.errorId = errorId;

        new StringBuffer().append("Billing: onBillingRequest. Community ID:").
            append(communityId).append(". ID:").append(errorId).
            append(". Connection Lost Error? ").append(connectionLostError).
            toString();

        // While general or idle billing is active the community prompt logic is bypassed and the
        // message is shown as an alert.
        if(generalActive || idleActive)
        {
            showOnGeneralBilling(connectionLostError);
        }
        else
        {
            uiHandler = AppController.getCommunityData(communityId);
            // 1 only when showErrorOnLoginAskBilling is true and the community is disconnected;
            // otherwise 0.
            showLoginBoolean = ConfigManager.getInstance().getBoolean(communityId,
                "showErrorOnLoginAskBilling",
                false) &&
                !uiHandler.isConnected() ?
                1 :
                0;

            // determine if some url is associated with billing
            billingURL = !ConfigManager.getInstance().getString(communityId,
                                               "billingURL",
                                               "").equals("");

            // The notice path needs three things: no billing URL or the disconnected-login case,
            // no prompt yet, and no lost connection. Example: with a URL set, the community
            // connected and the prompt already shown, control falls through to showBillingScreen.
            if(((billingURL == false) || (showLoginBoolean == 1)) &&
                (promptShown == false) && !connectionLostError)
            {
                // The notice carries an empty ChatMessage and the community error text, not a
                // message looked up by error id.
                Hashtable data = new Hashtable();
                data.put("message",
                         new ChatMessage());
                data.put("title",
                         Strings.getForCommunity(communityId,
                                   Strings.COMMUNITY_BILLING_TITLE));
                data.put("text",
                         Strings.getForCommunity(communityId,
                                   Strings.BILLING_ERROR_TEXT));

                SoftKeyBar cmdLine;
                // Reads billingLoginEnabled from config again instead of the cached field; true
                // gives action 62, false gives action 56.
                if(ConfigManager.getInstance().getBoolean(communityId,
                    "billingLoginEnabled",
                    true))
                {
                    cmdLine = new SoftKeyBar(new Link(Strings.getForCommunity(communityId,
                                    Strings.BILLING_ACTION_LABEL),
                                    new ActionTask(communityId,
                                                   62)),
                                    null);
                }
                else
                {
                    cmdLine = new SoftKeyBar(new Link(Strings.getForCommunity(communityId,
                                    Strings.BILLING_ACTION_LABEL),
                                    new ActionTask(communityId,
                                                   56)),
                                    null);
                }

                data.put("cmdLine",
                         cmdLine);
                NotificationManager.getInstance().postNotice(communityId,
                    16,
                    true,
                    data);

                // Set after posting, so a repeat request goes to showBillingScreen, which then
                // navigates instead of posting again.
                promptShown = true;
            }
            else
            {
                showBillingScreen(connectionLostError);
            }
        }
    }

    /**
     * Captures OnBilling result.
     * 
     * @param errorCode error code
     */
    public final void onBillingResult(
        int errorCode)
    {
        // Delegates with connectionLost false, so the message comes from getMessage(errorId).
        onBillingRequest(errorCode, false);
    }

    /**
     * Enters general billing and queries the billing info from the
     * general community.
     */
    public final void startGeneralBilling()
    {
        // activate billing state
        generalActive = true;
        // With more than one community, slot 1 (community 0) points at the general instance while
        // billing runs, so forCommunity(0) returns the same object; finishBilling clears that
        // slot.
        if(AppController.communityCount > 1)
        {
            instances[1] = instances[0];
        }

        // When general billing is disabled in config, billing ends at once. Because generalActive
        // is already set, finishBilling takes the general branch and dispatches action 1.
        if(!ConfigManager.getInstance().getBoolean("generalBillingEnabled",
            false))
        {
            finishBilling(true);
        }
        else
        {
            // get billing info from general community.
            SessionManager.init();
            udh = SessionManager.openCommunity(0);
            cc = new CommunityController(0,
                                                        udh);
            udh.setView(cc);
            errorId = udh.getBillingInfo();
        }

    }

    /**
     * Shows the billing message while general or idle billing is active.
     */
    private void showOnGeneralBilling(
        boolean connectionLost)
    {
        Hashtable data = new Hashtable();
        // Built from udh, since billing is active whenever onBillingRequest routes here.
        ChatMessage msg = buildBillingMessage(connectionLost);
        String message = null;
        // Bubble messages go to alert screen 11 with a confirm link that navigates to screen 23
        // carrying the same data; a lost connection or a non-bubble message opens screen 23
        // directly.
        if(!connectionLost && msg.isBubble())
        {
            if(msg != null)
            {
                if(msg.isBubble())
                {
                    promptShown = true;
                    data.put("message",
                             msg);
                    message =
                            Strings.get(Strings.BILLING_TITLE);

                    data.put("messageTitle",
                             message);
                    data.put("messageText",
                             Strings.getForCommunity(0,
                                                     Strings.BILLING_BUBBLE_TEXT));
                    SoftKeyBar cmdLine = new SoftKeyBar(new Link(Strings
                                    .get(
                                      Strings.CONFIRM_LABEL),
                                    new NavigationTask(communityOverride,
                                                       23,
                                                       data)),
                                    null);
                    data.put("commandLine",
                             cmdLine);

                    sendBillingCommand(communityOverride,
                                       11,
                                       data,
                                       1);
                }
                else
                {
                    data.put("message",
                             msg);
                    sendBillingCommand(communityOverride,
                                       23,
                                       data,
                                       1);
                }
            }
        }
        else
        {
            data.put("message",
                     msg);
            sendBillingCommand(communityOverride,
                               23,
                               data,
                               1);
        }
    }

    /**
     * Clears the billing session objects and the shared flags. After this isBillingActive returns
     * false, so sendBillingCommand goes back to replacing screens.
     */
    private void resetState()
    {
        udh = null;
        cc = null;
        generalActive = false;
        idleActive = false;
        errorId = -1;
    }

    /**
     * Leaves the billing state and returns to the previous screen.
     * 
     * @param fromIdle selects which screen is shown next
     */
    public final void finishBilling(
        boolean fromIdle)
    {
        promptShown = false;
        // The instance removes itself from the array, so the next forCommunity call builds a new
        // one, whose constructor also clears the shared flags.
        if(AppController.communityCount > 0)
        {
            instances[communityId + 1] = null;
        }
        // The general and idle branches clear the slot-1 alias before resetState. A true fromIdle
        // dispatches action 1 for general billing and 67 for idle billing; false dispatches a
        // deferred action 0.
        if(generalActive)
        {
            if(AppController.communityCount > 1)
            {
                instances[1] = null;
            }
            screen = null;
            resetState(); // reset global variables

            if(fromIdle)
            {
                Action.dispatch(new ActionTask(-1,
                                               1));
            }
            else
            {
                Action.dispatch(new DeferredAction(0)); 
            }

        }
        else if(idleActive)
        {
            if(AppController.communityCount > 1)
            {
                instances[1] = null;
            }
            screen = null;
            resetState(); // reset global variables

            if(fromIdle)
            {
                Action.dispatch(new ActionTask(-1,
                    67));
            }
            else
            {
                Action.dispatch(new DeferredAction(0));
            }
        }
        else
        {
            if(fromIdle)
            {
                // Outside general or idle billing the cached screen is restored unless it is
                // missing or a progress screen; failing that, an idle exit dispatches action 2 for
                // the community.
                if(screen != null && 
                    !(screen instanceof ProgressScreen))
                {
                    AppController.setScreen(communityId, screen);
                    screen = null;
                    appController.refresh();
                }
                else
                {
                    Action.dispatch(new ActionTask(communityId,
                                                   2));
                }
            }
            else
            {
                if(screen != null && 
                    !(screen instanceof ProgressScreen))
                {
                    AppController.setScreen(communityId, screen);
                    screen = null;
                    appController.refresh();
                }
                else
                {
                    // A non-idle exit with nothing to restore gives a connected community its
                    // saved screen back, and a disconnected one screen 2 through
                    // sendBillingCommand.
                    if(AppController.getCommunity(communityId).isConnected())
                    {
                        appController.restoreScreen(communityId);
                        appController.refresh();
                    }
                    else
                    {
                        sendBillingCommand(communityId,
                                           2,
                                           null,
                                           1);
                    }
                }
            }
        }
        // Runs on every path, so any overlay left visible by billing is hidden.
        AppController.getInstance().setOverlayVisible(false);

    }

    /**
     * Returns true when the Billing Manager is processing a Billing Event,
     * false otherwise.
     */
    public static boolean isBillingActive()
    {
        // True when either shared flag is set, whichever instance set it.
        if(generalActive || idleActive)
        {
            return true;
        }

        return false;
    }

    /**
     * While billing is active the screen appears as an alert over the current one and communityId
     * is not used; otherwise it replaces that community's screen and refreshes with the given
     * type.
     */
    public static void sendBillingCommand(int communityId, int scr,
                                          Hashtable data, int refreshType)
    {
        if(isBillingActive())
        {
            AppController.getInstance().showAlertWithData(scr,
                data,
                refreshType);
        }
        else
        {
            AppController.getInstance().replaceScreen(communityId, scr, data);
            AppController.getInstance().refreshCurrent(refreshType);
        }
    }

    /**
     * Handles a billing request caused by a lost connection.
     * 
     * @param errorCode error code
     */
    public final void onConnectionLost(
        int errorCode)
    {
        // Delegates with the connection-lost flag, which builds an error-count message and skips
        // the notice path.
        onBillingRequest(errorCode, true);
    }

    /**
     * Builds a ChatMessage to be displayed in a bubble or the billing screen
     * based on the current error id.
     * 
     * @param connectionLostError
     *            is a connection lost error ?
     * @return a message to be presented to the user
     */
    private ChatMessage buildBillingMessage(
        boolean connectionLostError)
    {
        ChatMessage msg;
        
        CommunityUIHandler uiHandler;
        
        // Reads from the billing session while billing is active, since that is where
        // startGeneralBilling and onIdle got errorId from.
        if (isBillingActive())
        {
            uiHandler = udh;
        }
        else
        {
            uiHandler = AppController.getCommunityData(communityId);
        }

        // on a lost connection the message is built from the error text
        if(connectionLostError)
        {
            // The sender text is the error text for the count followed by the count in
            // parentheses; with a count of 3 it is the text for id 3 followed by (3).
            int count = uiHandler.
                        getErrorCount(errorId);
            String cmdLine = uiHandler.
                getErrorText(count) +
                "(" + count + ")";
            msg = new ChatMessage();
            msg.setSender(cmdLine);
        }
        else
        {
            // Looks up the message for the stored errorId; showBillingScreen handles a null
            // result.
            msg = uiHandler.getMessage(errorId);
        }

        return msg;
    }

    /**
     * On idle timer timeout, show appropiate billing screen or message
     */
    public final void onIdle()
    {
        // Exit on idle stays off unless BillingOnIdleExitEnabled is set.
        boolean exitEnabled = ConfigManager.getInstance().getBoolean(
            "BillingOnIdleExitEnabled", false);
        // Counts as idle when at least IdleBillingCheckRate milliseconds have passed since the
        // saved timestamp; the default of 1380000 ms is 23 minutes.
        boolean byIdle = (System.currentTimeMillis() - 
            appController.getLastTimestamp())
                        >= 
                        ConfigManager.getInstance()
                        .getInt("IdleBillingCheckRate", 1380000);

        // A new call while idle billing runs is ignored.
        if(idleActive)
        {
            return;
        }
        else
        {
            // Set before either branch, so finishBilling(true) below takes the idle branch and
            // dispatches action 67.
            idleActive = true;
            // Same slot-1 alias as in startGeneralBilling.
            if(AppController.communityCount > 1)
            {
                instances[1] = instances[0];
            }
            // Needs both the config switch and the elapsed time; the timestamp is saved first, so
            // the next check measures from now.
            if(exitEnabled && byIdle)
            {
                // save the last timestamp
                appController.setLastTimestamp(
                    System.currentTimeMillis());
                appController.saveSettings();

                // Because idleActive is already true, this progress screen is shown as an alert,
                // with refresh type 0.
                String message = Strings.get(
                    Strings.BILLING_PROGRESS);

                Hashtable data =
                        new Hashtable();
                data.put("messageText",
                         message);
                data.put("progressMode",
                         new Integer(0));
                data.put("commandLine",
                         new SoftKeyBar(null, null));
                // show a progress screen while we perform the operation
                sendBillingCommand(communityId,
                                   4,
                                   data,
                                   0);

                // Opens the session for -1, where startGeneralBilling uses community 0.
                udh = SessionManager.openCommunity(
                        -1);
                cc = new CommunityController
                (-1,
                                                            udh);
                udh.setView(cc);

                errorId = udh.getBillingInfo();

            }
            else
            {
                finishBilling(true);
            }
        }
    }
}
