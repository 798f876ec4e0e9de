/*
 * Connects each community's conversation data (reached by community index through AppController)
 * to the app's screens. It opens conversation and chat screens, reacts to an incoming message with
 * call-log, sound, vibration, notice and panel updates, and enforces the "maxConversationsNumber"
 * config limit. It also decides from config flags whether text or pictures may be sent. The class
 * is a lazily created singleton. Its instance fields keep the community and contact of the last
 * message from another contact for openLastConversation, the result of the latest unread scan, and
 * one saved screen per community. initScreens must run before setScreen, clearScreen or
 * sendTextMessage, because they index the screens array directly.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ChatController {
    private static ChatController instance;
    private Contact2 conversation = null; // contact of the newest unread message
    /**
     * Community index of the conversation chosen by findNextUnreadScreen; it is reset to -1 at the
     * start of each scan and stays -1 when no message qualifies.
     */
    private int communityIndex = -1;
    /**
     * One slot per community index, allocated by initScreens with AppController.communityCount
     * entries; it stays null until then, so any slot access before that throws
     * NullPointerException.
     */
    private BaseScreen[] screens;
    /**
     * Set only by onMessageReceived when the message is not matched to the current contact, and
     * read by openLastConversation; it defaults to 0.
     */
    private int communityId;
    /**
     * Starts empty, so openLastConversation before any qualifying message looks up the contact key
     * "" and normally finds none.
     */
    private String lastContact = "";

    /**
     * Instances are meant to come from getInstance, which keeps one shared object.
     */
    protected ChatController() {
    }

    /**
     * Allocates only on the first call; later calls keep the existing array even if communityCount
     * has changed since.
     */
    public final void initScreens() {
        if (screens == null) {
            screens = new BaseScreen[AppController.communityCount];
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ChatController getInstance() {
        if (instance == null) {
            instance = new ChatController();
        }
        return instance;
    }

    /**
     * Returns the stored contact for contactData when the community knows it. Otherwise it builds
     * a placeholder whose name and display name are both contactData, with type 2 and fixed
     * domain, group and device strings. The code here only returns the placeholder, so callers
     * must not assume it is registered in the community data.
     */
    public static Contact2 findOrCreateConversation(String contactData, int userId) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        Contact2 contact = data.getContact(contactData);
        if (contact == null) {
            contact = new Contact2(contactData, contactData, "Domain", "Group", "Device", true, 2);
            contact.setDisplayName(contactData);
        }
        return contact;
    }

    public static Vector getContacts(int userId) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        return data.getAllContacts();
    }

    /**
     * Looks up the conversation profile stored under key and may return null, which
     * checkConversationLimit handles by falling back to another lookup.
     */
    public static Conversation getContactList(int userId, String key) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        Conversation conversation = data.getProfile(key);
        return conversation;
    }

    /**
     * Switches the app to the remembered community, shows screen 5 and refreshes screen 0 there.
     * When lastContact still resolves to a contact, it also runs ActionTask 10 for that contact;
     * otherwise it stops at that screen.
     */
    public final void openLastConversation() {
        AppController app = AppController.getInstance();
        AppController.setCurrentIndex(communityId);
        app.showScreen(communityId, 5);
        app.refreshScreen(communityId, 0);
        CommunityUIHandler data = AppController.getCommunityData(communityId);
        Contact2 contact = data.getContact(lastContact);
        if (contact != null) {
            ActionTask task = new ActionTask(communityId, 10, contact);
            task.execute();
        }
    }

    /**
     * Adds the sizes of four collections and skips any that are null. For example, 3 contacts, 2
     * saved names, 1 recent entry and no history list give 6.
     */
    public static int countAllEntries(int userId) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        int count = 0;
        if (data.getAllContacts() != null) {
            count += data.getAllContacts().size();
        }
        if (data.getSavedNames() != null) {
            count += data.getSavedNames().length;
        }
        if (data.getRecentList() != null) {
            count += data.getRecentList().size();
        }
        if (data.getHistory() != null) {
            count += data.getHistory().size();
        }
        return count;
    }

    /**
     * Counts only contacts and recent entries, so it is at most countAllEntries for the same
     * community.
     */
    public static int countEntries(int userId) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        int count = 0;
        if (data.getAllContacts() != null) {
            count += data.getAllContacts().size();
        }
        if (data.getRecentList() != null) {
            count += data.getRecentList().size();
        }
        return count;
    }

    /**
     * When the first check blocks, openScreen is never called, so the limit notice is posted once.
     * Otherwise openScreen repeats the check before pushing the screen.
     */
    public final void ensureConversation(Contact2 contact2, int userId) {
        boolean blocked = checkConversationLimit(userId, contact2);
        if (!blocked) {
            openScreen(contact2, userId, 0);
        }
    }

    /**
     * The limit check comes first so that a blocked contact gets neither a screen nor a group
     * entry. Only after the screen is pushed and refreshed is the contact's name added to the
     * community group.
     */
    public final void openScreen(Contact2 contact2, int userId, int refresh) {
        boolean blocked = checkConversationLimit(userId, contact2);
        if (!blocked) {
            AppController app = AppController.getInstance();
            AppController.pushScreenObject(new ConversationScreen(userId, contact2));
            app.refreshCurrent(refresh);
            CommunityUIHandler data = AppController.getCommunityData(userId);
            data.addConversationToGroup(contact2.getName());
        }
    }

    /**
     * The room comes from getRoom with a true flag, and the ChatScreen is pushed before the
     * refresh is requested with the given refresh value.
     */
    public final void openChatScreen(String contactData, int userId, int refresh) {
        AppController app = AppController.getInstance();
        ChatRoomData room = findContact(contactData, userId);
        AppController.pushScreenObject(new ChatScreen(userId, room));
        app.refreshCurrent(refresh);
    }

    public final void onMessageReceived(String contactData, int userId) {
        // Marks the call log of every community as pending, not just the receiving one.
        int bit = 0;
        int count = AppController.communityCount;
        while (bit < count) {
            CallLogScreen screen = CallLogScreen.getInstance(bit);
            screen.setPending(true);
            bit++;
        }
        CommunityUIHandler messageStore = AppController.getCommunitySession(userId).getMessageStore();
        // Takes the newest message of the profile stored under contactData. The profile must exist
        // and hold at least one message, because lastElement throws NoSuchElementException on an
        // empty Vector.
        ChatMessage chatMessage = (ChatMessage) messageStore.getProfile(contactData).getMessages().lastElement();
        Contact2 current = AppController.getCommunityData(userId).getCurrentContact();
        String ownName = current.getName();
        String contactName = chatMessage.getBody();
        // Compares the message body with the name of the community's current contact. When they
        // match, later steps skip several alerts and notices and leave the remembered community
        // and contact unchanged.
        boolean isSameContact = StringUtil.isSameContact(contactName, ownName, userId);
        // Nudge rewriting happens only when nudges are enabled, the message is not matched to the
        // current contact, and its sender equals the session's nudge pattern.
        if (AppController.getCommunitySession(userId).isNudgeEnabled()) {
            if (!isSameContact) {
                String fromIndex = AppController.getCommunitySession(userId).getNudgePattern();
                String fromField = chatMessage.getSender();
                if (fromIndex.equals(fromField)) {
                    ChatMessage fixedItem = chatMessage;
                    Contact2 contact = AppController.getInstance().getCommunityData(userId).getContact(fixedItem.getBody());
                    // Uses the contact's display name, and falls back to the message body when no
                    // contact is found or the display name is empty.
                    String symbol = contact == null ? "" : contact.getDisplayName();
                    if (symbol.equals("")) {
                        symbol = fixedItem.getBody();
                    }
                    String pattern = Strings.getString(userId, Strings.EMOTE_FORMAT);
                    // Keeps the text after the first '$' of the emote format. With the format "$
                    // nudged you" and symbol "Ann", the sender becomes "Ann nudged you". A format
                    // with no '$' gives indexOf -1, so the whole format becomes the suffix.
                    String suffix = pattern.substring(pattern.indexOf('$') + 1, pattern.length());
                    fixedItem.setSender(symbol + suffix);
                    fixedItem.markRead();
                    // Vibrates for 1000 ms only when the message reads as read after markRead and
                    // nudge vibration is enabled for the session.
                    if (fixedItem.isRead()) {
                        if (AppController.getCommunitySession(userId).isNudgeVibration()) {
                            SoundPlayer sound = SoundPlayer.getInstance();
                            sound.vibrate2(1000);
                        }
                    }
                }
            }
        }
        boolean enabled = AppController.getCommunitySession(userId).isEnabled();
        boolean visible = AppController.getCommunitySession(userId).isVisible();
        ScreenManager manager = ScreenManager.getInstance();
        // Notices of type 1 are posted below only while this is false, that is, while the
        // manager's displayable is the manager itself.
        boolean displayable = manager.getDisplayable() != ScreenManager.getInstance();
        ScreenManager screenManager = ScreenManager.getInstance();
        BaseScreen sentBy = screenManager.getCurrentForm();
        // When an image viewer covers the screen, the screen beneath it is used if it is a
        // BaseScreen, so that an open conversation under the image is still recognised.
        if (sentBy instanceof ImageViewer) {
            BaseScreen2 nested = ImageViewer.getCurrentScreen();
            if (nested instanceof BaseScreen) {
                sentBy = (BaseScreen) nested;
            }
        }

        if (sentBy instanceof ConversationScreen) {
            String currentName = ((ConversationScreen) sentBy).getContact().getName();
            boolean conversationActive = StringUtil.isSameContact(currentName, contactData, userId);
            // The conversation for this sender is open, so the alert plays only when the sender is
            // not the current contact, alerts are enabled and the session is visible. No notice is
            // posted, and the open screen is asked to refresh.
            if (conversationActive) {
                if (!isSameContact && enabled) {
                    if (visible) {
                        SoundPlayer soundPlayer = SoundPlayer.getInstance();
                        soundPlayer.playPrimaryAlert();
                    }
                }
                ((ConversationScreen) sentBy).requestRefresh(true);
            } else {
                // A different conversation is open. The alert depends only on the enabled flag,
                // and the conversation panel of that screen's community is refreshed in addition
                // to the one below.
                if (enabled) {
                    SoundPlayer player = SoundPlayer.getInstance();
                    player.playPrimaryAlert();
                }
                if (!isSameContact && !displayable) {
                    NotificationManager notificationManager = NotificationManager.getInstance();
                    notificationManager.postNoticeNow(userId, 1, null);
                }
                ConversationPanel panel = ConversationPanel.getInstance(((ConversationScreen) sentBy).userId);
                panel.onSelect(true);
            }
        } else {
            // No conversation screen is in front, so alerts and notices are skipped when the
            // message's size value is 16.
            int type = chatMessage.getSize();
            if (type != 16) {
                if (enabled) {
                    SoundPlayer soundPlayer = SoundPlayer.getInstance();
                    soundPlayer.playPrimaryAlert();
                }
                if (!isSameContact && !displayable) {
                    NotificationManager notificationManager = NotificationManager.getInstance();
                    notificationManager.postNoticeNow(userId, 1, null);
                }
            }
        }
        // The receiving community's conversation panel is refreshed on every path.
        ConversationPanel panel = ConversationPanel.getInstance(userId);
        panel.onSelect(true);
        ConfigManager configManager = ConfigManager.getInstance();
        // The default of -1 means any counter of 0 or more exceeds the limit. With a limit of 5
        // and a counter of 6, an ActionTask 57 is dispatched and a type 16 notice is posted, both
        // carrying the open count, title and text in the table.
        int limit = configManager.getInt(userId, "maxConversationsNumber", -1);
        CommunityUIHandler profileData = AppController.getCommunityData(userId);
        int openCount = profileData.getCounter();
        if (openCount > limit) {
            Hashtable table = new Hashtable();
            Integer openValue = new Integer(openCount);
            table.put("currentOpenConversations", openValue);
            String title = Strings.getString(userId, Strings.TITLE);
            table.put("title", title);
            String text = Strings.getString(userId, Strings.TEXT);
            table.put("text", text);
            ActionTask action = new ActionTask(userId, 57, table);
            Action.dispatch(action);
            NotificationManager.getInstance().postNoticeNow(userId, 16, table);
        }
        // Only messages not matched to the current contact become the target of
        // openLastConversation.
        if (!isSameContact) {
            setCommunityId(userId);
            setLastContact(contactData);
        }
    }

    public final void removeConversation(int userIndex, Contact2 contact) {
        String nameKey = contact.getName();
        removeContact(userIndex, nameKey);
    }

    /**
     * When the conversation screen in front belongs to this contact by exact name match, it is
     * sent "BACK". Afterwards the panel is refreshed and the call log is marked pending.
     */
    public static void removeContact(int userId, String contactName) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        data.isContactAvailable(contactName);
        ScreenManager screenManager = ScreenManager.getInstance();
        BaseScreen currentForm = screenManager.getCurrentForm();
        if (currentForm instanceof ConversationScreen) {
            ConversationScreen conversationScreen = (ConversationScreen) currentForm;
            String screenName = conversationScreen.getContact().getName();
            if (contactName.equals(screenName)) {
                conversationScreen.onResult((Object) "BACK");
            }
        }
        AppController.getCommunitySession(userId).getMessageById(contactName);
        ConversationPanel panel = ConversationPanel.getInstance(userId);
        panel.onSelect(true);
        CallLogScreen callLog = CallLogScreen.getInstance(userId);
        callLog.setPending(true);
    }

    /**
     * Scans every message of every conversation in communities that allow offline use. It keeps
     * the newest message whose size value is 1, and the strict comparison lets the first one
     * scanned win a timestamp tie. The contact comes from the conversation's second name, so each
     * matching conversation needs at least two names. When nothing matches, the returned screen
     * gets community -1 and a null contact.
     */
    public final BaseScreen findNextUnreadScreen() {
        communityIndex = -1;
        conversation = null;
        long latestTime = Long.MIN_VALUE;
        for (int userId = 0; userId < AppController.communityCount; userId++) {
            if (AppController.getCommunitySession(userId).isOfflineAllowed()) {
                Vector contacts = getContacts(userId);
                for (int groupIndex = 0; groupIndex < contacts.size(); groupIndex++) {
                    Conversation conv = (Conversation) contacts.elementAt(groupIndex);
                    Vector threads = conv.getMessages();
                    for (int threadIndex = 0; threadIndex < threads.size(); threadIndex++) {
                        ChatMessage msg = (ChatMessage) threads.elementAt(threadIndex);
                        long msgTime = msg.getTimestamp();
                        if (msgTime > latestTime && msg.getSize() == 1) {
                            latestTime = msgTime;
                            communityIndex = userId;
                            Vector ids = conv.getNames();
                            String id = (String) ids.elementAt(1);
                            Contact2 contact2 = findOrCreateConversation(id, userId);
                            conversation = contact2;
                        }
                    }
                }
            }
        }
        return new ConversationScreen(communityIndex, conversation);
    }

    /**
     * Resolves the contact's conversation in up to three steps. It blocks only when that
     * conversation is missing or empty and the open count has reached the limit. For example, with
     * a limit of 3 and a counter of 3, a new contact is blocked while a contact with earlier
     * messages is not. A null contact skips the lookup, so only the counter decides. With the
     * default limit of -1, every new conversation is blocked.
     */
    public final boolean checkConversationLimit(int userId, Contact2 contact2) {
        ConfigManager configManager = ConfigManager.getInstance();
        int limitValue = configManager.getInt(userId, "maxConversationsNumber", -1);
        CommunityUIHandler data = AppController.getCommunityData(userId);
        int ownedCount = data.getCounter();
        Conversation conversation = null;
        if (contact2 != null) {
            conversation = contact2.getConversation();
            if (conversation == null) {
                conversation = getContactList(userId, contact2.getName());
            }
            if (conversation == null) {
                conversation = data.getProfile(contact2.getName());
            }
        }
        boolean limitReached = false;

        if ((conversation == null || conversation.getMessages().size() == 0) && ownedCount >= limitValue) {
            limitReached = true;
            Hashtable table = new Hashtable();
            Integer current = new Integer(ownedCount);
            table.put("currentOpenConversations", current);
            String title = Strings.getString(userId, Strings.TITLE);
            table.put("title", title);
            String text = Strings.getString(userId, Strings.LIMIT_TEXT);
            table.put("text", text);
            // The notice's OK key runs ActionTask 98 with the same table, so
            // "currentOpenConversations" reaches closeExcessConversations through processRequest.
            SoftKeyBar cmdBar = new SoftKeyBar(new Link(Strings.getString(userId, Strings.OK_LABEL), new ActionTask(userId, 98, table)), null);
            table.put("cmdLine", cmdBar);
            NotificationManager notifier = NotificationManager.getInstance();
            notifier.postNoticeNow(userId, 16, table);
        }
        return limitReached;
    }

    public final void closeExcessConversations(int userId, Hashtable arguments) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        ConfigManager configManager = ConfigManager.getInstance();
        int limit = configManager.getInt(userId, "maxConversationsNumber", -1);
        int totalOpen;
        // A non-null table must hold an Integer under "currentOpenConversations", or the cast and
        // intValue fail; a null table falls back to the live counter.
        if (arguments == null) {
            totalOpen = data.getCounter();
        } else {
            totalOpen = ((Integer) arguments.get("currentOpenConversations")).intValue();
        }
        // Runs once for each conversation above the limit, so 7 open against a limit of 5 runs
        // twice. Each pass reads the server list afresh: entry 0 decides the action and entry 1
        // names the contact.
        for (int i = totalOpen; i > limit; i--) {
            String[] contactLists = data.getServerList();
            String offlineMessages = contactLists[0];
            String name = contactLists[1];
            int offlineId = offlineMessages.indexOf("0");
            // Entry 0 containing the character '0' leads to removeContact; otherwise only the chat
            // screen is closed with closeContactScreen.
            if (offlineId != -1) {
                removeContact(userId, name);
            } else {
                closeContactScreen(userId, name);
            }
        }
    }

    public static int getUnreadCount(int userId) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        int unreadCount = data.getTotalCount();
        return unreadCount;
    }

    /**
     * Sums the totals of every community except the excluded one; an index of -1 or out of range
     * includes them all.
     */
    public static int getTotalUnreadCount(int excludedUserId) {
        int totalCount = 0;
        for (int i = 0; i < AppController.communityCount; i++) {
            if (i == excludedUserId) {
                continue;
            }
            CommunityUIHandler data = AppController.getCommunityData(i);
            totalCount += data.getTotalCount();
        }
        return totalCount;
    }

    public static boolean isOfflineSendingEnabled(int userId) {
        ConfigManager configManager = ConfigManager.getInstance();
        // Defaults to true when the community has no setting, unlike the false default used for
        // the same key in canSendPicture.
        return configManager.getBoolean(userId, "enableSendingToOffline", true);
    }

    public static boolean canSendToContact(Contact2 target, int userId) {
        String contactId = target.getName();
        CommunityUIHandler data = AppController.getCommunityData(userId);
        // Refuses only when all three hold: the community's getType check is true for the name,
        // offline sending is disabled, and the contact type is 2 or 5. Any other combination
        // returns true.
        if (data.getType(contactId) && !isOfflineSendingEnabled(userId)
                && (target.getType() == 2 || target.getType() == 5)) {
            return false;
        }
        return true;
    }

    public static boolean isSendingWhenInvisibleAllowed(int userId) {
        ConfigManager configManager = ConfigManager.getInstance();
        boolean enabled = configManager.getBoolean(userId, "enableSendingWhenInvisible", true);
        CommunityUIHandler data = AppController.getCommunityData(userId);
        Contact2 contact = data.getCurrentContact();
        int type = contact.getType();
        // Only types 5 and 2 count as invisible here, the same pair that canSendToContact checks.
        boolean isInvisible = type == 5
                || type == 2;
        // Equivalent to !isInvisible || enabled, so it is false only for an invisible current
        // contact while "enableSendingWhenInvisible" is false.
        return (enabled && isInvisible) || !isInvisible;
    }

    public static ChatRoomData findContact(String screenName, int userId) {
        CommunityUIHandler data = AppController.getCommunityData(userId);
        ChatRoomData room = data.getRoom(screenName, true);
        return room;
    }

    /**
     * Removes the name from the community group and closes a chat screen in front whose room name
     * matches exactly. It then clears the call log's pending flag, which removeContact sets
     * instead.
     */
    public static void closeContactScreen(int bitIndex, String contactName) {
        CommunityUIHandler data = AppController.getCommunityData(bitIndex);
        data.removeFromGroup(contactName);
        ScreenManager screenManager = ScreenManager.getInstance();
        BaseScreen screen = screenManager.getCurrentForm();
        if (screen instanceof ChatScreen) {
            ChatScreen chatScreen = (ChatScreen) screen;
            String roomName = chatScreen.getRoom().getRoomName();
            if (contactName.equals(roomName)) {
                chatScreen.onResult((Object) "BACK");
            }
        }
        CallLogScreen callLogScreen = CallLogScreen.getInstance(bitIndex);
        callLogScreen.setPending(false);
    }

    public final void sendTextMessage(int communityId, String displayName, String messageBody) {
        // Records the current form in this community's slot before anything else, so it needs
        // initScreens to have run.
        setScreen(communityId, ScreenManager.getInstance().getCurrentForm());
        CommunityUIHandler data = AppController.getCommunityData(communityId);
        // An empty body shows an error alert whose OK runs DeferredAction 3, and nothing is
        // queued.
        if (messageBody.length() == 0) {
            AlertPanel alertView = new AlertPanel(communityId,
                    Strings.getString(communityId, Strings.ERROR_TITLE),
                    Strings.getString(communityId, Strings.ERROR_TEXT),
                    4,
                    new SoftKeyBar(new Link("OK", new DeferredAction(3)), null));
            ScreenManager.getInstance().setScreen(alertView);
            return;
        }
        // A saved name is opened as a chat screen instead of being sent to.
        if (data.isSaved(displayName)) {
            openChatScreen(displayName, communityId, 0);
            return;
        }
        // Queues the result of updateContact for the session, then replaces the screen with screen
        // 4 showing the sending text in progress mode 0.
        AppController.getCommunitySession(communityId).addPendingMessage(data.updateContact(displayName, messageBody));
        Hashtable arguments = new Hashtable();
        arguments.put("messageText", Strings.getString(communityId, Strings.SENDING_TEXT));
        arguments.put("progressMode", new Integer(0));
        arguments.put("commandLine", SoftKeyBar.defaultBar);
        AppController.getInstance().replaceScreen(communityId, 4, arguments);
        AppController.getInstance().refresh();
    }

    public final void addContact(int communityId, String roomName, String user, String group) {
        // The arguments go to sendEmailMessage in the order room, group, user, which differs from
        // this method's parameter order.
        AppController.getCommunityData(communityId).sendEmailMessage(roomName, group, user);
        openChatScreen(roomName, communityId, 0);
    }

    public static boolean isRoomsEnabled(int userId) {
        ConfigManager configManager = ConfigManager.getInstance();
        boolean enabled = configManager.getBoolean(userId, "isRoomsSupportEnabled", false);
        return enabled;
    }

    public static boolean canSendPicture(int userId, Contact2 contact2) {
        ConfigManager configManager = ConfigManager.getInstance();
        // The global flag is read without a community index and, when false, refuses before any
        // per-community setting is read.
        boolean globalAllowed = configManager.getBoolean("enableSendPicture", true);
        if (!globalAllowed) {
            return false;
        }
        boolean isOnline = contact2.isOnline();
        int clientType = contact2.getClientType();
        boolean isMobileClient = clientType == 1;
        boolean allowNonMobilePictures = configManager.getBoolean(userId, "enableSendIMPictureToNonMobile", false);
        boolean offline = AppController.getCommunitySession(userId).isOffline();
        // Picture transfer needs the session to be online and "enableSendIMPicture" set for the
        // community.
        boolean pictureTransferEnabled = !offline
                && configManager.getBoolean(userId, "enableSendIMPicture", false);
        boolean offlineAllowed = configManager.getBoolean(userId,
                "enableSendingToOffline", false);
        // Offline contacts also need "enableSendingToOffline", read here with a default of false.
        boolean canSendToOfflineContact = pictureTransferEnabled
                && offlineAllowed
                && !isOnline;
        // An online contact qualifies when its client type is 1 or non-mobile pictures are
        // allowed. For example, an online contact with client type 3 needs
        // "enableSendIMPictureToNonMobile".
        boolean canSendToNonMobile = pictureTransferEnabled
                && isOnline
                && (isMobileClient || allowNonMobilePictures);
        return canSendToOfflineContact || canSendToNonMobile;
    }

    /**
     * Replaces the slot and reports whether it already held a screen; it throws when initScreens
     * has not run or the index is out of range.
     */
    public final boolean setScreen(int screenIndex, BaseScreen screen) {
        boolean existed = false;
        if (screens[screenIndex] != null) {
            existed = true;
        }
        screens[screenIndex] = screen;
        return existed;
    }

    public final boolean clearScreen(int screenIndex) {
        boolean hadScreen = false;
        // Notifies the stored screen of the focus change and empties the slot. Then it hands the
        // screen to AppController for that index and refreshes screen 0 there. It returns false
        // and does nothing when the slot is empty.
        if (null != screens[screenIndex]) {
            hadScreen = true;
            BaseScreen screen = screens[screenIndex];
            screen.onFocusChanged(true);
            screens[screenIndex] = null;
            AppController.setScreen(screenIndex, screen);
            AppController session2 = AppController.getInstance();
            session2.refreshScreen(screenIndex, 0);
        }
        return hadScreen;
    }

    public final int getCommunityId() {
        return communityId;
    }

    public final void setCommunityId(int communityId) {
        this.communityId = communityId;
    }

    public final String getLastContact() {
        return lastContact;
    }

    public final void setLastContact(String lastContact) {
        this.lastContact = lastContact;
    }

    /**
     * Joins the room under the given nick as the alias screen does: the room's screen opens once
     * the join answer has brought its members (a joined room opens at once).
     */
    public final void openChatRoom(int communityId, String roomName, String nick) {
        // The room name becomes the display name and the nick becomes the message body. So an
        // empty nick stops at the error alert, and a saved room name opens its chat screen at
        // once.
        sendTextMessage(communityId, roomName, nick);
    }

    // The names other files use for the members above.

    public static Contact2 findOrCreateMessageSource(String contactData, int userId) {
        return findOrCreateConversation(contactData, userId);
    }

    public static Vector getContactList(int userId) {
        return getContacts(userId);
    }

    public static Conversation findConversation(int userId, String key) {
        return getContactList(userId, key);
    }

    public static Conversation getConversation(int userId, String key) {
        return getContactList(userId, key);
    }

    public final BaseScreen getCurrentScreen() {
        // Runs the full unread scan, which also resets communityIndex and conversation.
        return findNextUnreadScreen();
    }

    public final void processRequest(int userId, Hashtable arguments) {
        // A null table makes the limit use the community's live counter.
        closeExcessConversations(userId, arguments);
    }

    public final void closeAll() {
        // Delegates to openLastConversation, which switches community and may open the remembered
        // contact's conversation.
        openLastConversation();
    }

    public final void endConversation(int userIndex, Contact2 contact) {
        removeConversation(userIndex, contact);
    }

    public static void clearCache(int bitIndex, String roomName) {
        // Closes the room's chat screen and group entry via closeContactScreen.
        closeContactScreen(bitIndex, roomName);
    }

    public static boolean canMessage(Contact2 target, int userId) {
        return canSendToContact(target, userId);
    }

    public static boolean isConnected(int userId) {
        // Returns the invisible-sending permission of the current contact, not a connection state.
        return isSendingWhenInvisibleAllowed(userId);
    }

    public static int getUnreadConversationCount(int userId) {
        return getUnreadCount(userId);
    }
}
