/*
 * Presents a list of commands for one contact, either for an incoming contact request (no "ROOM"
 * entry in the params) or for a chat room, and acts on the soft-key result. The constructor picks
 * the command labels for the community and builds the screen. onResult matches the selected
 * label's text against the localized label strings to choose an action. onTransition records the
 * form that was showing before the first transition, and restoreScreen returns to that form on
 * "Cancel_Back". The screen shares notification state with the NotificationManager singleton: it
 * calls finishNotice when built and tryLock on each transition.
 */
package unnamed;

import java.util.Hashtable;

public final class ContactMenu extends BaseScreen implements ResultListener {
    private OptionField commandList;
    /**
     * Taken from the "contact" param. It is the target of every contact action and, in chat-room
     * mode, the recipient of the conversation that is found or created.
     */
    private String contactId;

    // 0: contact request, 1: chat room
    private int mode;
    /**
     * The labels shown in the list, in display order. onResult chooses an action by comparing
     * label text, not position, so each community can order its labels differently without
     * changing onResult.
     */
    private String[] commandLabels;
    /**
     * Null in contact-request mode. It is only dereferenced on paths that exist in chat-room mode,
     * such as the leave command and "Cancel_Back" with mode 1.
     */
    private ChatRoomData room;

    private boolean pending;

    /**
     * Captured on the first onTransition only, so later transitions cannot replace it with this
     * menu. restoreScreen puts it back on screen.
     */
    private BaseScreen previousScreen = null;

    public ContactMenu(int communityId, Hashtable params) {
        super(communityId, null);
        String titleText = "";
        room = (ChatRoomData) params.get("ROOM");
        // The mode depends only on whether a "ROOM" object was passed. A "text" param is read as
        // the title only in chat-room mode.
        if (room == null) {
            mode = 0;
        } else {
            mode = 1;
        }
        contactId = (String) params.get("contact");
        if (mode == 0) {
            if (communityId == AppController.msnIndex || communityId == AppController.ocIndex) {
                commandLabels = new String[2];
                commandLabels[0] = Strings.getString(communityId, Strings.labelFirst);
                commandLabels[1] = Strings.getString(communityId, Strings.labelSecond);
            } else if (communityId == AppController.yahooIndex) {
                // When showErrorFlag is set, the first label (the one onResult treats as adding
                // the contact with a transaction) is left out, so the list shrinks from four
                // entries to three.
                if (!CommunityUIHandler.showErrorFlag) {
                    commandLabels = new String[4];
                    commandLabels[0] = Strings.getString(communityId, Strings.labelFirst);
                    commandLabels[1] = Strings.getString(communityId, Strings.labelThird);
                    commandLabels[2] = Strings.getString(communityId, Strings.labelSecond);
                    commandLabels[3] = Strings.getString(communityId, Strings.labelFourth);
                } else {
                    commandLabels = new String[3];
                    commandLabels[0] = Strings.getString(communityId, Strings.labelThird);
                    commandLabels[1] = Strings.getString(communityId, Strings.labelSecond);
                    commandLabels[2] = Strings.getString(communityId, Strings.labelFourth);
                }
            } else if (communityId == AppController.icqIndex) {
                commandLabels = new String[3];
                commandLabels[0] = Strings.getString(communityId, Strings.labelFirst);
                commandLabels[1] = Strings.getString(communityId, Strings.labelThird);
                commandLabels[2] = Strings.getString(communityId, Strings.labelSecond);
            } else if (communityId == AppController.aimIndex) {
                commandLabels = new String[3];
                commandLabels[0] = Strings.getString(communityId, Strings.labelFirst);
                commandLabels[1] = Strings.getString(communityId, Strings.labelSecond);
                commandLabels[2] = Strings.getString(communityId, Strings.labelFourth);
            }

            // The title is the contact id followed by a localized suffix. For example, "alice"
            // plus the suffix string.
            titleText = new StringBuffer().append(contactId).append(Strings.getString(communityId, Strings.contactSuffix)).toString();
        } else {
            if (mode == 1) {
                commandLabels = new String[2];
                commandLabels[0] = Strings.getString(communityId, Strings.labelLeave);
                commandLabels[1] = Strings.getString(communityId, Strings.labelSecond);
                titleText = (String) params.get("text");
            }
        }

        // These two soft keys produce the "OK" and "Cancel_Back" results that onResult handles.
        softKeys = new SoftKeyBar(new Link(Strings.getString(communityId, Strings.cmdOk), new ResultAction("OK")), new Link(Strings.getString(communityId, Strings.cmdCancel), new ResultAction("Cancel_Back")));
        refresh();

        // The list is built from whatever commandLabels the branches above produced. The same
        // array is indexed later through getSelectedIndex.
        commandList = new OptionField(communityId, 0, commandLabels, 0, titleText, true);

        // When showHeaderBar is false, the first component slot is passed as null and only the
        // title label is set.
        headerBar.setComponents(new Component[]{(showHeaderBar ? new HeaderBar(communityId) : null), new TitleLabel(communityId, Strings.getString(communityId, Strings.titleName))});
        titleBar.setComponents(new Component[]{commandList});
        titleBar.setBackground(new ScreenBackground(communityId, 3));

        // Focus goes to the bar that holds the command list, so key input reaches the list
        // selection.
        setFocus(titleBar);
        rootLayer.relayout();

        pending = false;
        // finishNotice dispatches a deferred action, releases this community's notice slot (and
        // the foreground notice if it matches), dismisses it and refreshes the app.
        NotificationManager.getInstance().finishNotice(communityId);

    }

    /**
     * userId is used as the community index for every lookup in this method, matching the
     * communityId given to the constructor.
     */
    public final void onResult(Object resultObj) {
        if (resultObj.equals("OK")) {
            if (commandLabels[commandList.getSelectedIndex()].equals(Strings.getString(userId, Strings.labelFirst))) {

                CommunityController community = AppController.getCommunity(userId);

                CommunityUIHandler communityData = AppController.getCommunityData(userId);

                // The index returned by addNewContact is stored as the community's transaction id.
                // A value of -1 sends control into the error branch below.
                int index = communityData.addNewContact(contactId, true);

                community.setTransactionId(index);

                NotificationManager.getInstance().clearSlot(userId, false);
                CallLogScreen.getInstance(userId).setPending(false);
                // Of the error codes, only MAX_CONTACTS gets a notice here. Other codes fall
                // through without posting anything.
                if (AppController.getCommunity(userId).getTransactionId() == -1) {
                    int errorCode = AppController.getCommunityData(userId).getErrorCount(-1);
                    Hashtable noticeHash = new Hashtable();
                    String errormsg = AppController.getCommunityData(userId).getErrorText(errorCode);
                    if (errorCode == ErrorCodes.MAX_CONTACTS) {
                        CallLogScreen.getInstance(userId).setPending(false);
                        // The "%" placeholder is replaced with the configured maximum, which
                        // defaults to 150. For example, "Limit % reached" becomes "Limit 150
                        // reached".
                        errormsg = StringUtil.replace(errormsg, "%", String.valueOf(ConfigManager.getInstance().getInt(userId, "maxContactsNumber", 150)));
                        noticeHash.put("title", Strings.getString(userId, Strings.titleError));
                        // Codes above 99 get a suffix. For example, code 503 yields the message
                        // followed by "\n(code: 503)".
                        if(errorCode > 99){
                            errormsg = errormsg + "\n(code: " + errorCode + ")";
                        }
                        noticeHash.put("text", errormsg);
                        noticeHash.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(userId, Strings.cmdOk), new ActionTask(userId, 100)), null));
                        // Posted as a type-32 notice that is shown immediately when
                        // NotificationManager's lock and canShow checks allow it.
                        NotificationManager.getInstance().postNoticeNow(userId, 32, noticeHash);
                    }
                } else {
                    // On success, the current screen is replaced by a progress screen, kind 4. Its
                    // only soft key is a cancel action.
                    Hashtable hash = new Hashtable();
                    String text = null;
                    hash = new Hashtable();
                    text = Strings.getString(userId, Strings.progressText);
                    hash.put("messageText", text);
                    hash.put("progressMode", new Integer(0));
                    hash.put("commandLine", new SoftKeyBar(new Link(Strings.getString(userId, Strings.cmdCancel), new ActionTask(userId, 18)), null));
                    AppController.getInstance().replaceScreen(userId, 4, hash);
                    AppController.getInstance().refresh();                   
                }
            } else if (commandLabels[commandList.getSelectedIndex()].equals(Strings.getString(userId, Strings.labelSecond))) {
                // The second label means something different in each mode. In contact-request mode
                // it handles authorization; in chat-room mode it opens a conversation with the
                // contact.
                switch (mode) {
                    case 0:
                        // This menu is popped before the follow-up notice or action, so the
                        // follow-up does not appear on top of it.
                        AppController.getInstance().popScreen(userId);
                        AppController.getInstance().refresh();
                        String title;
                        String text;
                        String command1;
                        String command2;
                        boolean requestHandled;
                        // The config flag is assigned and tested in one step. When it is set, the
                        // user is asked through a notice whose two commands carry action codes 46
                        // and 47 for the contact, with link2 passed first. When it is unset,
                        // action 46 is dispatched directly.
                        if (requestHandled = ConfigManager.getInstance().getBoolean(userId, "ignoreAuthorizationRequest", false)) {
                            title = Strings.getString(userId, Strings.titleError);
                            text = Strings.getString(userId, Strings.textAuthorize);
                            command1 = Strings.getString(userId, Strings.labelAccept);
                            command2 = Strings.getString(userId, Strings.labelDecline);
                            Hashtable errorTable = new Hashtable();
                            errorTable.put("title", title);
                            errorTable.put("text", text);
                            ActionTask task1 = new ActionTask(userId, 46, contactId);
                            ActionTask task2 = new ActionTask(userId, 47, contactId);
                            Link link1 = new Link(command1, task1);
                            Link link2 = new Link(command2, task2);
                            errorTable.put("cmdLine", new SoftKeyBar(link2, link1));
                            NotificationManager.getInstance().postNotice(userId, 8, true, errorTable);
                        } else {
                            Action.dispatch(new ActionTask(userId, 46, contactId));
                        }
                        break;

                    case 1:
                        Hashtable param = new Hashtable();
                        // The room id and the conversation for this contact are passed to
                        // navigation code 45.
                        param.put("ID", room.getId());

                        ChatController chatController = ChatController.getInstance();

                        param.put("RECIPIENT", chatController.findOrCreateConversation(contactId, userId));
                        Action.dispatch(new NavigationTask(userId, 45, param));
                        break;

                    default:
                        break;
                }
            } else if (commandLabels[commandList.getSelectedIndex()].equals(Strings.getString(userId, Strings.labelThird))) {
                CommunityUIHandler communityData = AppController.getCommunityData(userId);

                // The return value is ignored here. Unlike the first label, this path sets no
                // transaction id and shows no progress screen.
                communityData.addNewContact(contactId, false);

                NotificationManager.getInstance().dismiss(userId);
                CallLogScreen.getInstance(userId).setPending(false);
                Action.dispatch(new ActionTask(userId, 99));

            } else if (commandLabels[commandList.getSelectedIndex()].equals(Strings.getString(userId, Strings.labelFourth))) {

                // Executed synchronously through execute(), unlike the other branches, which go
                // through Action.dispatch.
                new ActionTask(userId, 47, contactId).execute();
                NotificationManager.getInstance().dismiss(userId);
            } else if (commandLabels[commandList.getSelectedIndex()].equals(Strings.getString(userId, Strings.labelLeave))) {
                    // The leave label exists only in chat-room mode, so room is non-null here.
                    Action.dispatch(new ActionTask(userId, 48, room.getId()));
            }

            // Chat-room mode keeps the notice slot. Otherwise the slot is cleared without showing
            // the next notice.
            if (mode != 1) {
                NotificationManager.getInstance().clearSlot(userId, false);
            }
        } else {
            // The constructor's soft keys never produce "CANCEL". When this result arrives, a
            // cancelling progress screen is shown. If changeStatus on the current transaction id
            // returns false, control returns to the form.
            if (resultObj.equals("CANCEL")) {
                Hashtable hash = new Hashtable();
                String text = Strings.getString(userId, Strings.cancellingText);
                hash.put("messageText", text);
                hash.put("progressMode", new Integer(0));
                hash.put("commandLine", new SoftKeyBar(null, null));
                AppController.getInstance().replaceScreen(userId, 4, hash);
                AppController.getInstance().refresh();

                CommunityUIHandler data = AppController.getCommunityData(userId);
                boolean executed = data.changeStatus(AppController.getCommunity(userId).getTransactionId(), true);
                if (!executed) {
                    ScreenManager.getInstance().returnToForm();
                }
            } else if (resultObj.equals("Cancel_Back")) {
                // dismiss clears the slot and lets NotificationManager show its next notice before
                // the previous form is restored.
                NotificationManager.getInstance().dismiss(userId);
                CallLogScreen.getInstance(userId).setPending(false);
                restoreScreen();
                if (mode == 1) {
                    // In chat-room mode the room is flagged as pending again after backing out.
                    AppController.getInstance().getCommunityData(userId).setPending(room.getId(), true);
                }
            }
        }

    }

    /**
     * tryLock marks this community's notice slot as visible, which blocks most later posts from
     * NotificationManager until the slot is cleared. The contact's messages are then fetched, and
     * the conversation panel is deselected.
     */
    public final void onTransition(BaseScreen2 screen, boolean show, int timedOut) {
        NotificationManager.getInstance().tryLock(userId);
        if (previousScreen == null) {
            previousScreen = ScreenManager.getInstance().getPreviousForm();
        }
        CommunityUIHandler data = AppController.getInstance().getCommunityData(userId);
        data.getMessageFor(contactId);
        ConversationPanel panel = ConversationPanel.getInstance(userId);
        panel.onSelect(false);
    }

    /**
     * Relies on onTransition having run first to capture previousScreen.
     */
    public final void restoreScreen() {
        AppController.setScreen(userId, previousScreen);
        AppController.getInstance().refresh();
    }
}
