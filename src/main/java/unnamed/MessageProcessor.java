/*
 * Runs a background loop that takes protocol packets queued by other threads, walks each
 * transaction in them, and turns each parsed server response into changes to the contact, room and
 * message store and calls on the community UI handler. Producers append through enqueue, and the
 * loop removes packets from the front under a shared static lock and handles them outside it.
 * While packets wait, updateQueuedMessages can flag transactions as acknowledged and disabled,
 * which makes them silent: the store is still updated but most UI calls are skipped. The loop also
 * saves the store periodically while dirty is set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

/**
 * Extends Thread and does not start itself: run begins only after a caller invokes start(), and
 * its loop has no exit path.
 */
public final class MessageProcessor extends Thread {
    /**
     * The store every handler writes into. run also calls saveIfDirty on it once dataSaveWaitTime
     * has passed while dirty is set, and a few handlers save at once after bulk changes.
     */
    private ContactModel store;
    private CommunityUIHandler ui;
    /**
     * FIFO of ProtocolPacket objects: enqueue appends at the end, run removes index 0, and
     * updateQueuedMessages edits packets in place. Each of these touches it only while holding
     * lock.
     */
    private Vector queue;
    /**
     * Start of the current save interval. It is set at construction and after each periodic save,
     * so the first save can come no sooner than dataSaveWaitTime after the processor is created.
     */
    private long lastSaveTime;
    /**
     * Static, so one monitor guards the queues of all MessageProcessor instances. It is created in
     * the static initializer, before any constructor can run.
     */
    private static Object lock;
    /**
     * Set when the disconnect response (type 9) is handled or an invite error 601 is shown (type
     * 60), and cleared by the connect responses (types 0 and 49). While it is set, further type 9
     * responses are ignored entirely and further 601 invite errors are not shown.
     */
    private boolean reconnecting = false;
    /**
     * Static. Holds the last non-empty group URL listed by a contact-list response (type 11). When
     * a type 17 response for that same group arrives, handleContactsAdded treats the contact
     * download as finished and sets this back to null.
     */
    private static String pendingUrl;
    /**
     * Running total of contacts added across type 41 responses. A response with its reset flag
     * zeroes it, and one with its completion flag reports it. It is touched only for transactions
     * that are not silent.
     */
    private int pendingCount;
    /**
     * Gates two things. The periodic save in run happens only while it is true, and
     * handleContactsAdded runs its one-time completion step only while it is false. Types 30 (no
     * login pending) and 49, and that completion step, set it true. Types 9 and 47 and fatal type
     * 56 errors set it false.
     */
    private boolean dirty;
    /**
     * Armed by handleContactsAdded at the end of the contact download. The next type 8 error whose
     * source is "SR" and whose code is not 600, 601 or 604 is consumed with no message and disarms
     * it.
     */
    private boolean awaitingSelfReply;

    static {
        new Integer(0);
        new Integer(1);
        new Integer(2);
        new Integer(3);
        new Integer(4);
        // Created at class load, so enqueue and run can synchronize on it without any setup order
        // between instances.
        lock = new Object();
    }

    /**
     * Only stores the collaborators and creates an empty queue. No packet is processed until the
     * thread is started.
     */
    public MessageProcessor(ContactModel store, CommunityUIHandler ui) {
        this.store = store;
        this.ui = ui;
        this.queue = new Vector();
        this.lastSaveTime = System.currentTimeMillis();
    }

    @Override
    public final void run() {
        // Both settings are read once, when the thread starts, so later configuration changes do
        // not alter the save delay or the poll interval. The defaults are 10000 ms between saves
        // and 2000 ms of sleep per pass.
        long dataSaveWaitTime = ConfigManager.getInstance().getLong("dataSaveWaitTime", 10000L);
        int coreThreadsSleepingTime = ConfigManager.getInstance().getInt("coreThreadsSleepingTime", 2000);
        while (true) {
            try {
                // A save needs both conditions: more than dataSaveWaitTime since the last save,
                // and dirty set. With the defaults, a store marked dirty 3 s after the previous
                // save is written on the first pass after 10 s. lastSaveTime does not advance
                // while dirty is false, so the first pass after dirty turns on may save at once.
                // If saveIfDirty throws, the outer Throwable handler logs it, lastSaveTime stays
                // unchanged, and the save is tried again on the next pass.
                if (System.currentTimeMillis() - this.lastSaveTime > dataSaveWaitTime && this.dirty) {
                    this.store.saveIfDirty();
                    this.lastSaveTime = System.currentTimeMillis();
                }
                try {
                    // Drains every packet present, including those enqueued while earlier ones are
                    // being handled, before sleeping again. An exception from any transaction ends
                    // the drain for this pass. The packet being handled has already been removed,
                    // so its remaining transactions are dropped, while later packets stay queued
                    // for the next pass.
                    while (this.queue != null && this.queue.size() != 0) {
                        ProtocolPacket packet;
                        // Only the removal happens under lock. Handling runs outside it so
                        // producers are not blocked, and from this point updateQueuedMessages can
                        // no longer change this packet's flags.
                        synchronized (lock) {
                            packet = (ProtocolPacket) this.queue.elementAt(0);
                            this.queue.removeElementAt(0);
                        }
                        // A packet carries one type, label and source for all its transactions. It
                        // also holds, per index k, the result set, transaction id and
                        // acknowledged/enabled flags read here.
                        int packetSize = packet.getSize();
                        for (int k = 0; k < packetSize; k++) {
                            // The packet type is passed on as the ci argument of the
                            // ConfigManager, Strings and StringUtil calls below.
                            int ci = packet.getType();
                            Vector parsedResponse = packet.getResultSet(k);
                            int transaction = packet.getTransaction(k);
                            boolean acknowledged = packet.isAcknowledged(k);
                            boolean wasEnabled = packet.isEnabled(k);
                            // acknowledged but disabled transactions are processed without updating the UI
                            boolean silent = acknowledged && !wasEnabled;
                            // -1 marks a missing or empty result set. It matches no case below, so
                            // such a transaction changes nothing. A non-empty set must hold an
                            // Integer at index 0, and every payload field read below starts at
                            // index 1.
                            int responseType = -1;
                            if (parsedResponse != null && parsedResponse.size() > 0) {
                                responseType = ((Integer) parsedResponse.elementAt(0)).intValue();
                            } else if (parsedResponse != null) {
                                new StringBuffer().append("STRANGE: parsedResponse.size=").append(parsedResponse.size()).toString();
                            }
                            String label = packet.getLabel();
                            boolean fromCir = packet.getSource().equals("CIR");
                            new StringBuffer().append("processing message [").append(ProtocolPacket.getResponseName(responseType)).append("]...").toString();
                            // The CIR stop-sync call happens before the switch for any real
                            // response type, whether or not the transaction is silent.
                            if (packet.getSource().equals("CIR") && responseType != -1) {
                                this.ui.stopSync();
                            }
                            // Each case reads fields by fixed position from parsedResponse. A
                            // result set shorter than the case expects, or one holding another
                            // class, throws and ends the pass as described at the drain loop. Many
                            // cases update the store first and skip only the UI calls when silent.
                            switch (responseType) {
                                case 0: {
                                    // The status call for an unlabelled transaction comes before
                                    // the silent check, so it happens even for silenced
                                    // transactions. The user id, own alias and own status from
                                    // elements 3 and 6 are likewise set unconditionally.
                                    if (label == null || label.length() == 0) {
                                        this.ui.showStatus(transaction, 0);
                                    }
                                    String userName = (String) parsedResponse.elementAt(3);
                                    boolean shutdownAfterLogin = ((Boolean) parsedResponse.elementAt(4)).booleanValue();
                                    int accountStatus = ((Integer) parsedResponse.elementAt(6)).intValue();
                                    this.store.setUserId(userName);
                                    Contact2 ownContact = this.store.getOwnContact();
                                    ownContact.setAlias(userName);
                                    ownContact.setStatus(accountStatus);
                                    if (silent) {
                                        break;
                                    }
                                    // Skipped when silent, so a silenced type 0 response neither
                                    // marks the UI connected nor clears reconnecting. Type 9
                                    // responses then stay ignored until another connect response
                                    // arrives.
                                    this.ui.setStatusTextUnused(userName);
                                    this.ui.setConnected(true);
                                    this.reconnecting = false;
                                    if (shutdownAfterLogin) {
                                        this.ui.shutdown();
                                    }
                                    break;
                                }
                                case 1:
                                    setRefreshInterval(parsedResponse);
                                    break;
                                case 2:
                                    handleBatchPresence(parsedResponse, ci);
                                    break;
                                case 6: {
                                    // The read state is passed to the UI and the message is stored
                                    // even when silent. Only the event for the stored message id
                                    // is suppressed.
                                    boolean isRead = ((Boolean) parsedResponse.elementAt(1)).booleanValue();
                                    ChatMessage message = (ChatMessage) parsedResponse.elementAt(2);
                                    this.ui.setReadState(transaction, isRead);
                                    this.store.addMessageById(message);
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.handleEvent(message.getId());
                                    break;
                                }
                                case 7:
                                    // Uses the acknowledged flag alone, not silent: an
                                    // acknowledged transaction is dismissed whether or not it is
                                    // enabled.
                                    if (!acknowledged) {
                                        this.ui.showMainScreen(transaction);
                                        break;
                                    }
                                    this.ui.dismiss(transaction);
                                    break;
                                case 8: {
                                    String source = (String) parsedResponse.elementAt(1);
                                    String code = (String) parsedResponse.elementAt(2);
                                    String text = (String) parsedResponse.elementAt(3);
                                    // Codes 600, 601 and 604 skip the error message entirely. For
                                    // non-silent transactions they only clear the busy state,
                                    // passing true when the packet has no label.
                                    if (!code.equals("600") && !code.equals("601") && !code.equals("604")) {
                                        // One "SR" error is swallowed after the contact download
                                        // (see awaitingSelfReply). Errors from other sources leave
                                        // the flag armed.
                                        if (this.awaitingSelfReply && source.equals("SR")) {
                                            this.awaitingSelfReply = false;
                                            break;
                                        }
                                        new StringBuffer().append("uponError ").append(source).append("; code=").append(code).append("; msg=").append(text).toString();
                                        // The error is recorded as a type 16 message with body
                                        // "/2". Disconnects, login failures and the other error
                                        // responses below use the same shape, and the UI receives
                                        // it by its store id.
                                        ChatMessage errorMessage = new ChatMessage();
                                        errorMessage.setType(16);
                                        errorMessage.setText(text);
                                        errorMessage.setBody("/2");
                                        errorMessage.setTime(System.currentTimeMillis());
                                        this.store.addMessageById(errorMessage);
                                        if (!silent) {
                                            this.ui.handleEvent(errorMessage.getId());
                                        }
                                        if (silent) {
                                            break;
                                        }
                                        int index = errorMessage.getId();
                                        // The code must parse as an int, so a non-numeric code
                                        // throws and ends the pass. Code 5031 only attaches the
                                        // stored message id to the transaction, and every other
                                        // code goes to acknowledge with the code, message id and
                                        // text. continue moves to the next transaction k, where a
                                        // break would also lead, since nothing follows the switch.
                                        int errorCode = Integer.parseInt(code);
                                        switch (errorCode) {
                                            case 5031:
                                                this.ui.setIndex(transaction, index);
                                                continue;
                                            default:
                                                this.ui.acknowledge(transaction, errorCode, index, text);
                                                continue;
                                        }
                                    }
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.setBusy(label == null, transaction);
                                    break;
                                }
                                case 9: {
                                    // Handled once until a connect response clears reconnecting.
                                    // The first type 9 response records the message, marks the UI
                                    // disconnected, clears dirty so that periodic saving stops,
                                    // and resets the store session. Repeats are ignored.
                                    if (!this.reconnecting) {
                                        this.reconnecting = true;
                                        String text = (String) parsedResponse.elementAt(1);
                                        ChatMessage message = new ChatMessage();
                                        message.setType(16);
                                        message.setText(text);
                                        message.setBody("/2");
                                        message.setTime(System.currentTimeMillis());
                                        this.store.addMessageById(message);
                                        // The busy flag is true only for an unlabelled transaction
                                        // that did not come from CIR. It is passed on only when
                                        // the transaction is not silent.
                                        boolean busyFlag = label == null && !fromCir;
                                        this.ui.setConnected(false);
                                        if (!silent) {
                                            this.ui.setBusy(busyFlag, transaction);
                                        }
                                        this.dirty = false;
                                        this.store.resetSession();
                                    }
                                    break;
                                }
                                case 10: {
                                    String code = (String) parsedResponse.elementAt(1);
                                    String orgname = (String) parsedResponse.elementAt(3);
                                    // Any code other than "200" becomes a notification whose body
                                    // is element 3 and whose text is the code itself. It is stored
                                    // through addMessage rather than addMessageById.
                                    if (!code.equals("200")) {
                                        ChatMessage message = new ChatMessage();
                                        message.setType(16);
                                        message.setBody(orgname);
                                        message.setNotification(true);
                                        message.setText(code);
                                        message.setTime(System.currentTimeMillis());
                                        this.store.addMessage(message, null);
                                        this.ui.notifyMessageSent(orgname);
                                    }
                                    break;
                                }
                                case 11:
                                    applyContactListDiff(parsedResponse, transaction, acknowledged, wasEnabled, ci);
                                    break;
                                case 12:
                                    handleSendResponse(parsedResponse, acknowledged, wasEnabled, ci);
                                    break;
                                case 13:
                                    handlePresenceUpdate(parsedResponse, ci);
                                    break;
                                case 14:
                                    applyContactProperties(parsedResponse, acknowledged, wasEnabled, ci);
                                    break;
                                case 15: {
                                    String notes = (String) parsedResponse.elementAt(2);
                                    // The notes from element 2 are copied onto the room data. The
                                    // invitation is stored only for a room the store does not
                                    // already hold, so a repeat for a known room changes nothing.
                                    ChatRoomData roomData = (ChatRoomData) parsedResponse.elementAt(4);
                                    roomData.setNotes(notes);
                                    String name = roomData.getRoomId();
                                    if (!this.store.hasRoom(name)) {
                                        this.store.addInvitation(roomData);
                                    }
                                    break;
                                }
                                case 16: {
                                    String contactId = (String) parsedResponse.elementAt(1);
                                    String nickName = (String) parsedResponse.elementAt(2);
                                    String roomKey = (String) parsedResponse.elementAt(3);
                                    boolean ownChange = ((Boolean) parsedResponse.elementAt(4)).booleanValue();
                                    String roomId;
                                    // A nickname change is posted only when the room key resolves
                                    // to a non-empty room id and element 4 does not mark the
                                    // change as the user's own. The member's display name is used
                                    // when the contact is known, otherwise the raw contact id.
                                    if ((roomId = this.store.getAlias(roomKey)) != null && roomId.length() != 0 && !ownChange) {
                                        ChatMessage message = new ChatMessage();
                                        Contact2 member = this.store.getContact(contactId);
                                        String name = member != null ? member.getDisplayName() : contactId;
                                        String text = Strings.format(ci, Strings.NICK_CHANGED, name, nickName);
                                        message.setType(256);
                                        message.setText(text);
                                        message.setNotification(true);
                                        message.setTime(System.currentTimeMillis());
                                        this.store.addRoomMessage(message, roomId, null);
                                        this.ui.notifyMessageDelivered(roomId);
                                    }
                                    break;
                                }
                                case 17:
                                    handleContactsAdded(parsedResponse, transaction, acknowledged, wasEnabled, ci);
                                    break;
                                case 18:
                                    buildPrivacyEntries(parsedResponse, acknowledged, wasEnabled);
                                    break;
                                case 19: {
                                    boolean supported = ((Boolean) parsedResponse.elementAt(1)).booleanValue();
                                    Hashtable blockedList = (Hashtable) parsedResponse.elementAt(2);
                                    boolean quickLogin = ((Boolean) parsedResponse.elementAt(3)).booleanValue();
                                    new StringBuffer().append("processBlockedListResponse bquickLogin ").append(quickLogin).toString();
                                    // The block list is replaced only when element 1 reports
                                    // support and the community enables "supportBlockList".
                                    if (supported && ConfigManager.getInstance().getBoolean(this.ui.getCommunityId(), "supportBlockList", false)) {
                                        this.store.setBlockList(blockedList);
                                    }
                                    break;
                                }
                                case 20: {
                                    String room = (String) parsedResponse.elementAt(1);
                                    Hashtable membersAdded = (Hashtable) parsedResponse.elementAt(2);
                                    String reason = (String) parsedResponse.elementAt(3);
                                    if (reason == null) {
                                        reason = "";
                                    }
                                    String nickName = (String) parsedResponse.elementAt(4);
                                    boolean rejoin = ((Boolean) parsedResponse.elementAt(5)).booleanValue();
                                    ChatRoomData invitation;
                                    String notes;
                                    // A join consumes a pending invitation: when the stored room
                                    // carries non-empty notes, those notes are the key for the
                                    // invitation removal. A null reason in element 3 was turned
                                    // into "" above, so the reason part of the join text never
                                    // reads "null".
                                    if ((invitation = this.store.getRoom(room)) != null && (notes = invitation.getNotes()) != null && !notes.equals("")) {
                                        this.store.removeInvitation(notes);
                                        this.ui.notifyStatus(false, room);
                                    }
                                    // A room unknown to the store is created from the name alone.
                                    // addRoom below stores either the found object or the new one.
                                    ChatRoomData roomData = this.store.getRoom(room);
                                    if (roomData == null) {
                                        roomData = new ChatRoomData();
                                        roomData.setName(room);
                                    }
                                    Conversation conversation = roomData.getSettings();
                                    ChatMessage joinMessage = new ChatMessage();
                                    joinMessage.setNotification(true);
                                    // The type 128 join notice is added only for a first join, not
                                    // when element 5 marks a rejoin.
                                    if (!rejoin) {
                                        joinMessage.setText(new StringBuffer().append(Strings.get(ci, Strings.ROOM_JOINED)).append(" ").append(nickName).append(". ").append(reason).toString());
                                        joinMessage.setType(128);
                                        conversation.addMessage(joinMessage, this.ui.getCommunityId());
                                    }
                                    // The nickname from element 4 is removed from the added-member
                                    // table before the rest are added. This edits the Hashtable
                                    // held in the response itself.
                                    if (membersAdded.containsKey(nickName)) {
                                        membersAdded.remove(nickName);
                                    }
                                    roomData.addMembers(membersAdded);
                                    this.store.addRoom(roomData);
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.showCommand(room);
                                    break;
                                }
                                case 21: {
                                    String room = (String) parsedResponse.elementAt(1);
                                    boolean left = ((Boolean) parsedResponse.elementAt(2)).booleanValue();
                                    // Only a confirmed leave removes the room from the UI and
                                    // drops any sent invitation recorded for it.
                                    if (left) {
                                        this.ui.removeRoom(room);
                                        ChatRoomData sentInvitation;
                                        if ((sentInvitation = this.store.findSentInvitation(room)) != null) {
                                            String notes = sentInvitation.getNotes();
                                            this.store.removeSentInvitation(notes);
                                            this.ui.notifyStatus(false, room);
                                        }
                                    }
                                    break;
                                }
                                case 22:
                                    notifyListChange(ci, parsedResponse);
                                    break;
                                case 23: {
                                    ChatMessage associateMessage = (ChatMessage) parsedResponse.elementAt(1);
                                    this.store.addMessageById(associateMessage);
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.handleEvent(associateMessage.getId());
                                    break;
                                }
                                case 24: {
                                    boolean joined = ((Boolean) parsedResponse.elementAt(1)).booleanValue();
                                    String room = (String) parsedResponse.elementAt(3);
                                    Hashtable properties = (Hashtable) parsedResponse.elementAt(4);
                                    String description = (String) parsedResponse.elementAt(5);
                                    boolean listed = ((Boolean) parsedResponse.elementAt(6)).booleanValue();
                                    String creator = (String) parsedResponse.elementAt(7);
                                    String roomKey = (String) parsedResponse.elementAt(8);
                                    String roomType;
                                    // The properties use the keys TY, NM, TO and AU, and TY equal
                                    // to "Public" marks a public room. The NM name is kept only
                                    // for public or listed rooms, otherwise "" is passed on. A
                                    // missing AU leaves the access level at -1, and a non-numeric
                                    // AU throws.
                                    boolean isPublic = (roomType = (String) properties.get("TY")) != null && roomType.equals("Public");
                                    String roomName = "";
                                    if (isPublic || listed) {
                                        roomName = (String) properties.get("NM");
                                    }
                                    String topic = (String) properties.get("TO");
                                    int accessLevel = -1;
                                    if (properties.containsKey("AU")) {
                                        accessLevel = Integer.parseInt((String) properties.get("AU"));
                                    }
                                    // Read before updateRoomInfo, so it reflects the store as it
                                    // was before this response.
                                    boolean joinRequested = this.store.hasJoinRequest(room);
                                    this.store.updateRoomInfo(joined, room, isPublic, roomName, description, topic, accessLevel);
                                    this.ui.notifyStatus(joined, room);
                                    // An unlisted, not-joined room that the store knows gets a
                                    // room-info notice when it is public. In either case the
                                    // listing branch below is skipped.
                                    if (!listed && !joined && this.store.hasRoom(room)) {
                                        ChatRoomData roomData;
                                        if ((roomData = this.store.getRoom(room)) == null) {
                                            roomData = new ChatRoomData();
                                            roomData.setName(room);
                                        }
                                        Conversation conversation = roomData.getSettings();
                                        ChatMessage infoMessage = new ChatMessage();
                                        infoMessage.setNotification(true);
                                        if (isPublic) {
                                            // The "%" markers of the localized template are
                                            // replaced three times, with title, topic and
                                            // description in that order. With an empty topic, the
                                            // character before the first "(" is cut out together
                                            // with the "(" and the character after it, so a text
                                            // "Lobby () info" becomes "Lobby info". This needs the
                                            // text to contain "(" at index 1 or later.
                                            String text = StringUtil.replace(StringUtil.replace(StringUtil.replace(Strings.get(ci, Strings.ROOM_INFO), "%",
                                                    roomData.getTitle()), "%", topic), "%", description);
                                            if ("".equals(topic)) {
                                                int indexOf = text.indexOf("(");
                                                text = new StringBuffer().append(text.substring(0, indexOf - 1))
                                                        .append(text.substring(indexOf + 2)).toString();
                                            }
                                            infoMessage.setText(text);
                                            infoMessage.setType(128);
                                            conversation.addMessage(infoMessage, this.ui.getCommunityId());
                                            this.ui.notifyMessageDelivered(room);
                                        }
                                        break;
                                    }
                                    // A listed room not yet in the store gets a directory entry.
                                    // If the user had asked to join it, the room is opened now and
                                    // the request flag is cleared.
                                    if (listed && !this.store.hasRoom(room)) {
                                        this.store.addRoomEntry(roomKey, roomName, description, creator, isPublic);
                                        if (joinRequested) {
                                            this.ui.openRoom(room);
                                            this.store.setJoinRequested(room, false);
                                        }
                                    }
                                    break;
                                }
                                case 25:
                                    setContactList(parsedResponse);
                                    break;
                                case 27:
                                    handleSendResponse(parsedResponse, acknowledged, wasEnabled, ci);
                                    break;
                                case 29:
                                    updateCapabilities(parsedResponse);
                                    break;
                                case 30: {
                                    boolean loginPending = ((Boolean) parsedResponse.elementAt(2)).booleanValue();
                                    // Status 2 is shown for an unlabelled transaction or while a
                                    // login is pending, unless the transaction is silent.
                                    if ((label == null || loginPending) && !silent) {
                                        this.ui.showStatus(transaction, 2);
                                    }
                                    // With no login pending, the home view is shown and dirty is
                                    // set. This turns on periodic saving and disables the one-time
                                    // completion step in handleContactsAdded.
                                    if (!loginPending) {
                                        if (!silent) {
                                            this.ui.showHome();
                                        }
                                        this.dirty = true;
                                        break;
                                    }
                                    // Element 3 is read only while a login is pending. When it is
                                    // false, the own status code is set to 1.
                                    boolean statusUpdate = ((Boolean) parsedResponse.elementAt(3)).booleanValue();
                                    if (!statusUpdate) {
                                        this.store.setOwnStatusCode(1);
                                    }
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.refreshPanel();
                                    break;
                                }
                                case 32: {
                                    ChatMessage message = (ChatMessage) parsedResponse.elementAt(1);
                                    // Removing before adding replaces the stored copy with the
                                    // same id by the new message.
                                    this.store.removeMessageById(message.getId());
                                    this.store.addMessageById(message);
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.handleEvent(message.getId());
                                    break;
                                }
                                case 33: {
                                    // Unlike type 6, the read state here is passed on only when
                                    // not silent, and nothing is stored.
                                    boolean isRead = ((Boolean) parsedResponse.elementAt(1)).booleanValue();
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.setReadState(transaction, isRead);
                                    break;
                                }
                                case 34:
                                    handleLoginFailed(parsedResponse, transaction);
                                    break;
                                case 35: {
                                    int error = ((Integer) parsedResponse.elementAt(1)).intValue();
                                    String errMsg = (String) parsedResponse.elementAt(2);
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.showError(transaction, error, errMsg);
                                    break;
                                }
                                case 36:
                                    parsedResponse.elementAt(1);
                                    break;
                                case 37: {
                                    String uuType = (String) parsedResponse.elementAt(1);
                                    // "UP", "CA" and "DA" lead to no call. "OR" calls handleLogout
                                    // with false, and "IR" forwards the text and recipient names.
                                    // Any other type enables chat for the transaction only when
                                    // the result set has exactly three elements and the third is
                                    // true.
                                    if (!uuType.equals("UP")) {
                                        if (uuType.equals("OR")) {
                                            this.ui.handleLogout(false);
                                            break;
                                        }
                                        if (uuType.equals("IR")) {
                                            String textMessage = (String) parsedResponse.elementAt(2);
                                            String[] names = (String[]) parsedResponse.elementAt(3);
                                            this.ui.sendToRecipients(textMessage, names);
                                            break;
                                        }
                                        if (!uuType.equals("CA") && !uuType.equals("DA")) {
                                            boolean forPublic = false;
                                            if (parsedResponse.size() == 3) {
                                                forPublic = ((Boolean) parsedResponse.elementAt(2)).booleanValue();
                                            }
                                            if (forPublic) {
                                                this.ui.enableChat(transaction);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 39:
                                    handleContactsRemoved(parsedResponse, transaction, acknowledged, wasEnabled);
                                    break;
                                case 40: {
                                    int statusCode = ((Integer) parsedResponse.elementAt(1)).intValue();
                                    String updatedUserMessage = (String) parsedResponse.elementAt(2);
                                    this.store.getOwnContact().setStatus(statusCode);
                                    this.store.getOwnContact().setStatusMessage(updatedUserMessage);
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.hideView();
                                    break;
                                }
                                case 41:
                                    handleContactsSynced(parsedResponse, transaction, acknowledged, wasEnabled, ci);
                                    break;
                                case 42: {
                                    String contactId = (String) parsedResponse.elementAt(1);
                                    String groupId = (String) parsedResponse.elementAt(2);
                                    boolean member = ((Boolean) parsedResponse.elementAt(3)).booleanValue();
                                    boolean notify = ((Boolean) parsedResponse.elementAt(4)).booleanValue();
                                    boolean isBatch = false;
                                    // A result set longer than five elements counts as hasMore,
                                    // and a non-null true element 5 marks a batch. Membership is
                                    // stored even when silent. A non-batch entry is shown only
                                    // when there is no element 5 and element 4 is true.
                                    boolean hasMore = parsedResponse.size() > 5;
                                    if (hasMore && parsedResponse.elementAt(5) != null) {
                                        isBatch = ((Boolean) parsedResponse.elementAt(5)).booleanValue();
                                    }
                                    this.store.setGroupMember(contactId, groupId, member);
                                    if (silent) {
                                        break;
                                    }
                                    if (isBatch) {
                                        this.ui.showInfo(transaction, contactId, true);
                                        break;
                                    }
                                    if (!hasMore && notify) {
                                        this.ui.showMessage(transaction, contactId);
                                    }
                                    break;
                                }
                                case 43: {
                                    String name = (String) parsedResponse.elementAt(1);
                                    String displayName = (String) parsedResponse.elementAt(2);
                                    // The contact is archived before its display name changes and
                                    // unarchived after the resort, the same bracket the presence
                                    // handlers put around status changes. The contact must exist:
                                    // a missing one throws and ends the pass.
                                    this.store.archiveContact(name);
                                    Contact2 contact = this.store.getContact(name);
                                    contact.setDisplayName(displayName);
                                    this.store.resortConversation(name);
                                    this.store.unarchiveContact(name);
                                    this.store.markDirty();
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.queueNotice(name);
                                    this.ui.flushPresence();
                                    break;
                                }
                                case 44: {
                                    String contact = (String) parsedResponse.elementAt(1);
                                    boolean isBatch = false;
                                    // As in type 42, an element beyond index 2 sets hasMore, and a
                                    // non-null true element 3 marks a batch. The block is stored
                                    // only when "supportBlockList" is on, and the id shown to the
                                    // UI is cut at WvProtocolHandler.delimiter. A hasMore entry
                                    // that is not a batch shows nothing.
                                    boolean hasMore = parsedResponse.size() > 3;
                                    if (hasMore && parsedResponse.elementAt(3) != null) {
                                        isBatch = ((Boolean) parsedResponse.elementAt(3)).booleanValue();
                                    }
                                    if (ConfigManager.getInstance().getBoolean(this.ui.getCommunityId(), "supportBlockList", false)) {
                                        this.store.addBlockedContact(contact, hasMore);
                                    }
                                    if (silent) {
                                        break;
                                    }
                                    int delimPos;
                                    if ((delimPos = contact.indexOf(WvProtocolHandler.delimiter)) != -1) {
                                        contact = contact.substring(0, delimPos);
                                    }
                                    if (hasMore && isBatch) {
                                        this.ui.showInfo(transaction, contact, true);
                                        break;
                                    }
                                    if (!hasMore) {
                                        this.ui.showInfo(transaction, contact, false);
                                    }
                                    break;
                                }
                                case 45: {
                                    int updateType;
                                    // The short-circuit order matters: a silent transaction leaves
                                    // before element 8 is read. Only update types 22 and 43 reach
                                    // handleUpdate.
                                    if (silent || (updateType = ((Integer) parsedResponse.elementAt(8)).intValue()) != 22
                                            && updateType != 43) {
                                        break;
                                    }
                                    this.ui.handleUpdate(parsedResponse, transaction);
                                    break;
                                }
                                case 46:
                                    if (silent) {
                                        break;
                                    }
                                    this.ui.refreshView();
                                    break;
                                case 47: {
                                    // The optional element 2 requests the service shutdown. When
                                    // element 1 is true, the UI is marked disconnected and
                                    // periodic saving stops, and handleLogout is called only when
                                    // not silent.
                                    if (parsedResponse.size() > 2 && ((Boolean) parsedResponse.elementAt(2)).booleanValue()) {
                                        this.ui.shutdownService();
                                    }
                                    boolean alreadyDown = ((Boolean) parsedResponse.elementAt(1)).booleanValue();
                                    if (alreadyDown) {
                                        if (!silent) {
                                            this.ui.handleLogout(false);
                                        }
                                        this.ui.setConnected(false);
                                        this.dirty = false;
                                    }
                                    break;
                                }
                                case 48: {
                                    String text = "";
                                    // The text in element 3 is optional and defaults to "". An
                                    // acknowledged transaction is dismissed, otherwise the stored
                                    // error message id is attached to it.
                                    if (parsedResponse.size() > 3) {
                                        text = (String) parsedResponse.elementAt(3);
                                    }
                                    ChatMessage errorMsg = new ChatMessage();
                                    errorMsg.setType(16);
                                    errorMsg.setText(text);
                                    errorMsg.setBody("/2");
                                    errorMsg.setTime(System.currentTimeMillis());
                                    this.store.addMessageById(errorMsg);
                                    if (acknowledged) {
                                        this.ui.dismiss(transaction);
                                        break;
                                    }
                                    this.ui.setIndex(transaction, errorMsg.getId());
                                    break;
                                }
                                case 49: {
                                    String ownAlias = (String) parsedResponse.elementAt(1);
                                    // There is no silent check here, so every call runs even for a
                                    // silenced transaction. Setting dirty enables periodic saving,
                                    // and clearing reconnecting lets the next type 9 response be
                                    // handled.
                                    this.dirty = true;
                                    this.reconnecting = false;
                                    this.store.getOwnContact().setAlias(ownAlias);
                                    this.ui.setConnected(true);
                                    this.ui.submitQueuedContacts();
                                    this.ui.shutdown();
                                    this.ui.showHome();
                                    break;
                                }
                                case 50:
                                    this.ui.setConnected(false);
                                    this.ui.notifyViewReady();
                                    break;
                                case 51:
                                    handleTransferStatus(parsedResponse);
                                    break;
                                case 52:
                                    processDownloadDataResponse(transaction, parsedResponse);
                                    break;
                                case 56: {
                                    int errCode = ((Integer) parsedResponse.elementAt(1)).intValue();
                                    String formatted = ErrorCodes.getMessage(errCode, this.ui.getCommunityId());
                                    // Hint and warning codes only show a hint, and IGNORED_ERROR
                                    // does nothing. Every other code calls handleLogout with true,
                                    // acknowledges with -1 in place of a stored message id, marks
                                    // the UI disconnected, stops periodic saving, and notifies
                                    // threads waiting on this object.
                                    if (errCode != ErrorCodes.HINT_ERROR && errCode != ErrorCodes.HINT_WARNING) {
                                        if (errCode != ErrorCodes.IGNORED_ERROR) {
                                            this.ui.handleLogout(true);
                                            this.ui.acknowledge(transaction, errCode, -1, formatted);
                                            this.ui.setConnected(false);
                                            this.dirty = false;
                                            wakeUp();
                                        }
                                        break;
                                    }
                                    this.ui.showHint(transaction, errCode, formatted);
                                    break;
                                }
                                case 58: {
                                    String type = (String) parsedResponse.elementAt(1);
                                    this.ui.onStatusTextRejected(transaction, type);
                                    break;
                                }
                                case 59:
                                    updateContactAttributes(transaction, parsedResponse);
                                    break;
                                case 60: {
                                    String code = (String) parsedResponse.elementAt(2);
                                    String text = (String) parsedResponse.elementAt(3);
                                    if (!silent) {
                                        // The code is parsed whenever the transaction is not
                                        // silent, before the 601 check, so a non-numeric code
                                        // throws. Code 601 is shown once and sets reconnecting,
                                        // and further 601 errors stay hidden until a connect
                                        // response clears it.
                                        int errorCode = Integer.parseInt(code);
                                        if (!code.equals("601") || !this.reconnecting) {
                                            if (code.equals("601")) {
                                                this.reconnecting = true;
                                            }
                                            this.ui.showInvite(transaction, errorCode, text);
                                        }
                                    }
                                    // Builds a nine-element vector in the layout that type 45
                                    // reads: 0 at index 0, null at 1, the target at 2, empty
                                    // strings at 3 to 6, false at 7 and update type 22 at 8.
                                    // Unlike a real type 45, it reaches handleUpdate even when
                                    // silent.
                                    String target = (String) parsedResponse.elementAt(4);
                                    Vector update = new Vector(9);
                                    update.addElement(new Integer(0));
                                    update.addElement(null);
                                    update.addElement(target);
                                    update.addElement("");
                                    update.addElement("");
                                    update.addElement("");
                                    update.addElement("");
                                    update.addElement(new Boolean(false));
                                    update.addElement(new Integer(22));
                                    this.ui.handleUpdate(update, transaction);
                                    break;
                                }
                                case 61: {
                                    String contactAlias = (String) parsedResponse.elementAt(1);
                                    String errCodeStr = (String) parsedResponse.elementAt(2);
                                    String text = (String) parsedResponse.elementAt(3);
                                    new StringBuffer().append("uponError ").append(contactAlias).append("; code=").append(errCodeStr).append("; msg=").append(text).toString();
                                    ChatMessage errorMessage = new ChatMessage();
                                    errorMessage.setType(16);
                                    errorMessage.setText(text);
                                    errorMessage.setBody("/2");
                                    errorMessage.setTime(System.currentTimeMillis());
                                    this.store.addMessageById(errorMessage);
                                    if (!silent) {
                                        this.ui.handleEvent(errorMessage.getId());
                                    }
                                    String room = (String) parsedResponse.elementAt(4);
                                    ChatRoomData roomData;
                                    // A failed room invitation clears both sides: an invitation
                                    // stored for the room, removed by its notes, and any sent
                                    // invitation recorded for the room. Each removal is followed
                                    // by a status refresh for that room.
                                    if ((roomData = this.store.getRoom(room)) != null) {
                                        String notes = roomData.getNotes();
                                        this.store.removeInvitation(notes);
                                        this.ui.notifyStatus(false, room);
                                    }
                                    ChatRoomData pendingInvitation;
                                    if ((pendingInvitation = this.store.findSentInvitation(room)) != null) {
                                        String notes = pendingInvitation.getNotes();
                                        this.store.removeSentInvitation(notes);
                                        this.ui.notifyStatus(false, room);
                                    }
                                    if (silent) {
                                        break;
                                    }
                                    int index = errorMessage.getId();
                                    int errorCode = Integer.parseInt(errCodeStr);
                                    this.ui.acknowledge(transaction, errorCode, index, text);
                                    break;
                                }
                                case 62: {
                                    String source = (String) parsedResponse.elementAt(1);
                                    String errCode = (String) parsedResponse.elementAt(2);
                                    String text = (String) parsedResponse.elementAt(3);
                                    new StringBuffer().append("uponSearchError ").append(source).append("; code=").append(errCode).append("; msg=").append(text).toString();
                                    ChatMessage errorMessage = new ChatMessage();
                                    errorMessage.setType(16);
                                    errorMessage.setText(text);
                                    errorMessage.setBody("/2");
                                    errorMessage.setTime(System.currentTimeMillis());
                                    this.store.addMessageById(errorMessage);
                                    if (!silent) {
                                        this.ui.handleEvent(errorMessage.getId());
                                    }
                                    if (silent) {
                                        break;
                                    }
                                    // Search errors store the same type 16 message as the other
                                    // errors, but prompt with the numeric code instead of
                                    // acknowledging. A non-numeric code throws.
                                    int errorCode = Integer.parseInt(errCode);
                                    this.ui.showPrompt(transaction, errorCode);
                                    break;
                                }
                                case 63:
                                    this.ui.showLoading();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from handling end only the current drain. The loop then continues
                    // with the sleep and the next pass's save check.
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                // Catches what the inner handler does not, such as Errors and anything thrown by
                // the periodic save, and also logs it to DebugForm.
                e.printStackTrace();
                DebugForm.logError(this, e, "Can't process message");
            }
            try {
                // enqueue does not wake this thread, so a queued packet waits up to one sleep
                // interval before handling. An interrupt only cuts the current sleep short.
                Thread.sleep((long) coreThreadsSleepingTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Element 2 maps each contact alias to a String array. Index 0 becomes the primary attribute,
     * index 1 becomes the secondary one only when non-empty, and a null array clears both. Aliases
     * missing from the store are skipped. A null table does nothing; otherwise the store is marked
     * dirty and saved at once rather than on the periodic timer.
     */
    private void updateContactAttributes(int transactionId, Vector response) {
        Hashtable attributes = (Hashtable) response.elementAt(2);
        if (attributes != null) {
            Enumeration en = attributes.keys();
            while (en.hasMoreElements()) {
                String alias = (String) en.nextElement();
                Contact2 contact = this.store.getContact(alias);
                if (contact != null) {
                    String[] attrs = (String[]) attributes.get(alias);
                    if (attrs != null) {
                        contact.setPrimaryAttribute(attrs[0]);
                        if (attrs.length > 1 && attrs[1] != null && attrs[1].length() > 0) {
                            contact.setSecondaryAttribute(attrs[1]);
                        }
                    } else {
                        contact.setPrimaryAttribute("");
                        contact.setSecondaryAttribute("");
                    }
                }
            }
            this.store.markDirty();
            this.store.saveIfDirty();
        }
    }

    /**
     * Element 1 is the room id, and elements 2 and 3 are Hashtables of added and removed users
     * whose values are nicknames. Each non-null table updates the store and posts one type 256
     * notification into that room.
     */
    private void notifyListChange(int ci, Vector response) {
        String listId = (String) response.elementAt(1);
        Hashtable usersAdded = (Hashtable) response.elementAt(2);
        Hashtable usersRemoved = (Hashtable) response.elementAt(3);
        if (usersAdded != null) {
            this.store.updateRoomFields(listId, usersAdded);
            this.ui.notifyStatus(false, listId);
            Enumeration el = usersAdded.elements();
            ChatMessage joinedMessage = new ChatMessage();
            String joinedNickName = "";
            while (el.hasMoreElements()) {
                String s = (String) el.nextElement();
                // Every nickname is followed by ", ", so adding "Ann" and "Bob" yields "Ann, Bob,
                // " before the localized suffix. The order follows Hashtable enumeration, which is
                // not sorted.
                joinedNickName = new StringBuffer().append(joinedNickName).append(s).append(", ").toString();
            }
            String chatMessage = new StringBuffer().append(joinedNickName).append(Strings.get(ci, Strings.USERS_JOINED)).toString();
            joinedMessage.setType(256);
            joinedMessage.setText(chatMessage);
            joinedMessage.setNotification(true);
            joinedMessage.setTime(System.currentTimeMillis());
            this.store.addRoomMessage(joinedMessage, listId, null);
            this.ui.notifyMessageDelivered(listId);
        }
        if (usersRemoved != null) {
            this.store.removeRoomKeys(listId, usersRemoved);
            Enumeration el2 = usersRemoved.elements();
            ChatMessage leftMessage = new ChatMessage();
            String leftNickName = "";
            while (el2.hasMoreElements()) {
                String s2 = (String) el2.nextElement();
                leftNickName = new StringBuffer().append(leftNickName).append(s2).append(", ").toString();
            }
            String str = new StringBuffer().append(leftNickName).append(Strings.get(ci, Strings.USERS_LEFT)).toString();
            leftMessage.setType(256);
            leftMessage.setText(str);
            leftMessage.setNotification(true);
            leftMessage.setTime(System.currentTimeMillis());
            this.store.addRoomMessage(leftMessage, listId, null);
            this.ui.notifyMessageDelivered(listId);
        }
    }

    /**
     * Element 1 selects the list type: 0 to 3 keep their value, and anything else becomes -1. An
     * empty result (element 5 equal to zero) clears the list of that type. Types 1 and 3 build
     * room entries from the names. Every other type builds contacts with status 2 after
     * stripWvPrefix, stored as type 0. Only the empty path and the room path call flushView.
     */
    private void setContactList(Vector response) {
        int count = ((Integer) response.elementAt(5)).intValue();
        String[] contacts2 = (String[]) response.elementAt(2);
        int requestedType = ((Integer) response.elementAt(1)).intValue();
        int listType = -1;
        switch (requestedType) {
            case 0:
                listType = 0;
                break;
            case 1:
                listType = 1;
                break;
            case 2:
                listType = 2;
                break;
            case 3:
                listType = 3;
                break;
            default:
                break;
        }
        if (count == 0) {
            this.store.setCurrentList(new Vector(), listType);
            this.ui.flushView();
            return;
        }
        if (listType == 1 || listType == 3) {
            Vector users2 = new Vector();
            for (int i = 0; i < contacts2.length; i++) {
                ChatRoomData room = new ChatRoomData();
                room.setName(contacts2[i]);
                users2.addElement(room);
            }
            this.store.setCurrentList(users2, listType);
            this.ui.flushView();
            return;
        }
        Vector members = new Vector();
        for (int i2 = 0; i2 < contacts2.length; i2++) {
            String alias = WvProtocolHandler.stripWvPrefix(contacts2[i2]);
            Contact2 c = new Contact2();
            c.setAlias(alias);
            c.setStatus(2);
            members.addElement(c);
        }
        this.store.setCurrentList(members, 0);
    }

    /**
     * Element 1 is a number of seconds, handed to the UI in milliseconds, so "30" gives 30000. A
     * missing, non-string or non-numeric value is ignored.
     */
    private void setRefreshInterval(Vector response) {
        try {
            String interval = (String) response.elementAt(1);
            this.ui.playSound(Integer.parseInt(interval) * 1000);
        } catch (Exception e) {
        }
    }

    /**
     * Applies one presence table to a contact, or to the user's own contact when alias is null.
     * The keys UA, OS, ST and AI are each applied independently when present, and each notifies
     * the UI for that contact or for the own view. An OS value of "T" means online.
     */
    private void updateContactPresence(String alias, Hashtable presence, int ci) {
        String fa;
        boolean hideStatusText = ConfigManager.getInstance().getBoolean(ci, "noPresenceStatusText", false);
        if (alias != null) {
            fa = alias;
        } else {
            fa = "";
        }
        String userAgent = (String) presence.get("UA");
        String onlineStatus = (String) presence.get("OS");
        String state = (String) presence.get("ST");
        String stateExtended = "";
        String stateMessage = "";
        if (state != null) {
            // ST is split at its first ';', so "away;Lunch" gives extended state "away" and
            // message "Lunch", and text without ';' is all extended state. With
            // "noPresenceStatusText" on, the whole text becomes the message and the extended state
            // stays "", so "away;Lunch" is kept as the message.
            int index = state.indexOf(59);
            if (index == -1 || hideStatusText) {
                if (hideStatusText) {
                    stateMessage = state;
                } else {
                    stateExtended = state;
                }
            } else {
                stateExtended = state.substring(0, index);
                stateMessage = state.substring(index + 1);
            }
        }
        if (alias == null) {
            if (state != null) {
                this.store.getOwnContact().setStatusMessage(stateMessage);
            }
            this.ui.hideView();
        } else {
            Contact2 c = this.store.getContact(fa);
            if (c != null) {
                if (state != null) {
                    c.setStatusMessage(stateMessage);
                }
                this.ui.notifyContactAdded(fa);
            }
        }
        if (onlineStatus != null) {
            Contact2 buddy2 = this.store.getContact(fa);
            if (alias != null && buddy2 != null) {
                // Online changes are bracketed by archiveContact and unarchiveContact. "T" maps to
                // status 1 and anything else to status 2. The own contact is not changed by OS
                // here.
                this.store.archiveContact(fa);
                if (onlineStatus.equals("T")) {
                    buddy2.setOnline(true);
                    buddy2.setStatus(1);
                } else {
                    buddy2.setOnline(false);
                    buddy2.setStatus(2);
                }
                this.store.unarchiveContact(fa);
                this.ui.notifyContactRemoved(fa);
            }
        }
        if (userAgent != null) {
            // A UA value without OS counts as online. ConfigManager derives the status id from the
            // triple of online flag, UA value and extended state. For a contact, the conversation
            // is detached and regrouped around the status change.
            if (onlineStatus == null) {
                onlineStatus = "T";
            }
            String[] stateInfo = {onlineStatus, userAgent, stateExtended};
            int statusId = ConfigManager.getInstance().getStatusId(stateInfo, ci);
            if (alias != null) {
                Contact2 buddy3 = this.store.getContact(fa);
                if (buddy3 != null) {
                    this.store.detachConversation(fa);
                    this.store.addConversationToGroup(fa, buddy3.getGroupId());
                    buddy3.setStatus(statusId);
                    this.store.attachConversation(fa);
                    this.store.syncConversationGroup(fa, buddy3.getGroupId());
                    this.ui.notifyContactRemoved(fa);
                }
            } else {
                this.store.getOwnContact().setStatus(statusId);
                this.ui.hideView();
            }
        }
        String aliasInfo;
        if ((aliasInfo = (String) presence.get("AI")) != null) {
            if (alias == null) {
                this.store.getOwnContact().setDisplayName(aliasInfo);
                this.ui.showPanel();
                return;
            }
            // An AI value always applies to the own contact, then the method returns. For other
            // contacts it applies only when "enableRenameContact" is off, and is followed by a
            // resort of the conversation.
            boolean supportAlias = ConfigManager.getInstance().getBoolean(ci, "enableRenameContact", false);
            Contact2 buddy;
            if (!supportAlias && (buddy = this.store.getContact(fa)) != null) {
                buddy.setDisplayName(aliasInfo);
                this.store.resortConversation(fa);
                this.ui.notifyContactRemoved(fa);
            }
        }
    }

    /**
     * Handles two layouts. With more than two elements, element 2 is an alias and element 3 its
     * presence; otherwise element 1 is a presence table with no alias.
     */
    private void handleBatchPresence(Vector response, int ci) {
        String alias = null;
        Hashtable presence = null;
        if (response.size() > 2) {
            alias = (String) response.elementAt(2);
            if (response.elementAt(3) != null) {
                presence = (Hashtable) response.elementAt(3);
            }
        } else if (response.elementAt(1) != null) {
            presence = (Hashtable) response.elementAt(1);
        }
        String thisAlias = this.store.getOwnContact().getAlias();
        // a presence update about ourselves (e.g. from another login) is treated as own presence
        if (alias != null && (StringUtil.isSameId(alias, thisAlias, ci) || StringUtil.isSameId(alias, this.ui.getStatusText(), ci))) {
            alias = null;
        }
        // Own presence is applied once. Any other case walks the result set as alias/presence
        // pairs from index 1, and the first exception ends the walk for all remaining pairs.
        // flushPresence runs either way.
        if (presence != null && alias == null) {
            updateContactPresence(alias, presence, ci);
        } else {
            try {
                for (int i = 1; i < response.size(); i += 2) {
                    updateContactPresence((String) response.elementAt(i), (Hashtable) response.elementAt(i + 1), ci);
                }
            } catch (Exception e) {
            }
        }
        this.ui.flushPresence();
    }

    /**
     * Element 1 says whether the list is complete, element 2 holds contacts, and element 3 holds
     * groups as triples whose second and third entries are the group URL and a visibility Boolean.
     * A partial list is passed to retainContacts. UI calls run only when !viewOut || fullView,
     * which is false exactly for acknowledged, disabled transactions.
     */
    private void applyContactListDiff(Vector response, int transactionId, boolean viewOut, boolean fullView, int ci) {
        boolean fullList = ((Boolean) response.elementAt(1)).booleanValue();
        Vector contacts = (Vector) response.elementAt(2);
        Vector groups = (Vector) response.elementAt(3);
        Vector knownGroups = this.store.getGroups();
        if (!fullList) {
            this.store.retainContacts(contacts);
        }
        if (!viewOut || fullView) {
            this.ui.hidePanel();
        }
        int size = groups.size();
        for (int i = 0; i < size; i += 3) {
            String groupUrl = (String) groups.elementAt(i + 1);
            if (groupUrl != null && groupUrl.length() != 0) {
                // Recorded before the "~pep1.0_" filter, so after the loop it holds the last
                // non-empty URL in the list, whichever kind it is.
                pendingUrl = groupUrl;
                int lastSlash = groupUrl.lastIndexOf(47);
                int lastAt = groupUrl.lastIndexOf(64);
                String name;
                // The name is the text between the last '/' and the last '@' when the '/' comes
                // first, so "wv:bob/friends@host" gives "friends". Otherwise it is everything
                // after the first '/', or the whole URL when there is no '/'. A leading "wv:" is
                // then removed.
                if (lastSlash != -1 && lastAt != -1 && lastSlash < lastAt) {
                    name = groupUrl.substring(lastSlash + 1, lastAt);
                } else {
                    name = groupUrl.substring(groupUrl.indexOf("/") + 1);
                }
                if (name != null && name.startsWith("wv:")) {
                    try {
                        name = name.substring(3);
                    } catch (Exception e) {
                    }
                }
                boolean visible = ((Boolean) groups.elementAt(i + 2)).booleanValue();
                int index;
                // On a full list, a group the store already knows is struck from knownGroups so
                // that it survives the removal pass below, and it keeps the key of its stored
                // group as its name.
                if (fullList && (index = knownGroups.indexOf(StringUtil.normalizeId(groupUrl, ci))) > -1) {
                    knownGroups.removeElementAt(index);
                    name = this.store.getGroup(groupUrl).getKey();
                }
                this.store.setGroupVisible(groupUrl, visible);
                // Visibility is set for every listed group, but the two "~pep1.0_" lists are not
                // added as groups and get no name or status call.
                if (groupUrl.indexOf("~pep1.0_privatelist") == -1 && groupUrl.indexOf("~pep1.0_blocklist") == -1) {
                    this.store.addGroup(groupUrl);
                    this.store.setGroupDisplayName(groupUrl, name);
                    if (!viewOut || fullView) {
                        this.ui.showStatus(transactionId, 3);
                    }
                }
            }
        }
        if (fullList) {
            // groups not present in a full list anymore are removed
            for (int i = 0; i < knownGroups.size(); i++) {
                String group = (String) knownGroups.elementAt(i);
                this.store.removeGroup(group);
            }
        }
    }

    /**
     * Passes the status code from element 1, the text from element 3 and the id from element 4 to
     * showText. A type other than 51, or any cast or index failure, reports status 8 with no id or
     * text.
     */
    private void handleTransferStatus(Vector response) {
        try {
            if (((Integer) response.elementAt(0)).intValue() != 51) {
                throw new Exception("Unknown response type");
            }
            int statusCode = ((Integer) response.elementAt(1)).intValue();
            String tID = (String) response.elementAt(4);
            this.ui.showText(tID, statusCode, (String) response.elementAt(3));
        } catch (Exception e) {
            this.ui.showText(null, 8, null);
        }
    }

    /**
     * Element 2 is the id, element 1 the status and element 5 the data. Only status 37 with
     * non-null data passes the bytes, with code 0. Otherwise the code in element 4 is passed
     * without data, and any failure is logged and reported as code 53.
     */
    private void processDownloadDataResponse(int transId, Vector response) {
        try {
            if (((Integer) response.elementAt(0)).intValue() != 52) {
                throw new Exception("Unknown response type");
            }
            String tID = (String) response.elementAt(2);
            int statusCode = ((Integer) response.elementAt(1)).intValue();
            byte[] data = (byte[]) response.elementAt(5);
            if (data == null || statusCode != 37) {
                this.ui.handleData(transId, true, ((Integer) response.elementAt(4)).intValue(), tID, null);
            } else {
                this.ui.handleData(transId, true, 0, tID, data);
            }
        } catch (Exception e) {
            DebugForm.logError(this, e, "Error in MessageProcessor.processDownloaddataResponse()");
            this.ui.handleData(transId, true, 53, null, null);
        }
    }

    /**
     * Shared by types 12 and 27. Element 1 is a Vector whose element 1 is the message, element 2 a
     * marker string, element 3 a type string passed to the store, and element 4 a recipient table.
     * A message with no body is dropped. Type 1 messages marked "SE" are stored and announced only
     * when not silent. Type 512 messages marked "SM" are always stored in the room named by the
     * table's first key ("" when the table is empty), and announced only when not silent.
     */
    private void handleSendResponse(Vector response, boolean viewOut, boolean fullView, int ci) {
        ChatMessage message = (ChatMessage) ((Vector) response.elementAt(1)).elementAt(1);
        String recipient = message.getBody();
        if (recipient == null) {
            return;
        }
        String who = (String) response.elementAt(2);
        String type = (String) response.elementAt(3);
        ConfigManager.getInstance().getInt(ci, "maxConversationsNumber", -1);
        if (message.getType() == 1) {
            if (who.equals("SE") && (!viewOut || fullView)) {
                this.store.countConversations();
                this.store.addMessage(message, type);
                this.ui.notifyMessageSent(recipient);
            }
        } else if (message.getType() == 512 && who.equals("SM")) {
            Hashtable recipients = (Hashtable) response.elementAt(4);
            Enumeration en = recipients.keys();
            String ownerId = "";
            if (en.hasMoreElements()) {
                ownerId = (String) en.nextElement();
            }
            this.store.addRoomMessage(message, ownerId, type);
            if (!viewOut || fullView) {
                this.ui.notifyMessageDelivered(ownerId);
            }
        }
    }

    /**
     * Sync mode is any non-null element 1 other than the Main.FALSE instance, compared by
     * reference. In that mode, pairs from index 2 update contacts of the store's current list: the
     * online flag, status 1 or 2, and the AI value as display name, even when null, unless
     * "ignoreAliasNotification" is on. The view is then flushed and nothing else runs.
     */
    private void handlePresenceUpdate(Vector response, int ci) {
        String alias = null;
        Hashtable presence = null;
        Boolean syncMode = (Boolean) response.elementAt(1);
        if (response.size() > 2) {
            alias = (String) response.elementAt(2);
            if (response.size() > 3 && response.elementAt(3) != null) {
                presence = (Hashtable) response.elementAt(3);
            }
        }
        String thisAlias = this.store.getOwnContact().getAlias();
        // a presence update about ourselves (e.g. from another login) is treated as own presence
        if (alias != null && (StringUtil.isSameId(alias, thisAlias, ci) || StringUtil.isSameId(alias, this.ui.getStatusText(), ci))) {
            alias = null;
        }
        if (syncMode != null && syncMode != Main.FALSE) {
            for (int i = 2; i < response.size(); i += 2) {
                String contactId = (String) response.elementAt(i);
                Hashtable attrs = (Hashtable) response.elementAt(i + 1);
                String onlineStatus = (String) attrs.get("OS");
                String aliasInfo = (String) attrs.get("AI");
                Contact2 buddy = this.store.findInCurrentList(contactId);
                if (buddy != null) {
                    buddy.setOnline(onlineStatus != null && onlineStatus.equals("T"));
                    if (buddy.isOnline()) {
                        buddy.setStatus(1);
                    } else {
                        buddy.setStatus(2);
                    }
                    boolean noAliasInfo = ConfigManager.getInstance().getBoolean(ci, "ignoreAliasNotification", false);
                    if (!noAliasInfo) {
                        buddy.setDisplayName(aliasInfo);
                    }
                }
            }
            this.ui.flushView();
            return;
        }
        // Outside sync mode, own presence is applied first, then every pair from index 2 goes to
        // updateContactPresence. Each pair has its own try, so a malformed pair skips only itself.
        if (presence != null && alias == null) {
            updateContactPresence(null, presence, ci);
        }
        for (int i2 = 2; i2 < response.size(); i2 += 2) {
            try {
                updateContactPresence((String) response.elementAt(i2), (Hashtable) response.elementAt(i2 + 1), ci);
            } catch (Exception e) {
            }
        }
        this.ui.flushPresence();
    }

    /**
     * Element 1 holds pairs from index 1: a Contact2 with the new values, and a Vector of changed
     * property ids. Element 2 holds per-contact status arrays, and pair i uses entry (i - 1) / 2,
     * so i = 1 uses 0 and i = 3 uses 1. Contacts missing from the store are skipped.
     */
    private void applyContactProperties(Vector response, boolean viewOut, boolean fullView, int ci) {
        Vector statuses = (Vector) response.elementAt(1);
        Vector imageInfos = (Vector) response.elementAt(2);
        for (int i = 1; i < statuses.size(); i += 2) {
            Contact2 buddy = (Contact2) statuses.elementAt(i);
            Vector ids = (Vector) statuses.elementAt(i + 1);
            String alias = buddy.getAlias();
            Contact2 buddy2 = this.store.getContact(alias);
            if (buddy2 != null) {
                this.store.archiveContact(alias);
                boolean statusChanged = false;
                int size = ids.size();
                for (int j = 0; j < size; j++) {
                    // Id 0 copies the online flag, and id 1 only marks a status change. Id 3
                    // copies the status message and counts as a change unless
                    // "noPresenceStatusText" is on. Id 4 copies the display name unless
                    // "enableRenameContact" is on, and id 5 copies the client type.
                    switch (((Integer) ids.elementAt(j)).intValue()) {
                        case 0:
                            buddy2.setOnline(buddy.isOnline());
                            statusChanged = true;
                            break;
                        case 1:
                            statusChanged = true;
                            break;
                        case 3:
                            buddy2.setStatusMessage(buddy.getStatusMessage());
                            if (!ConfigManager.getInstance().getBoolean(ci, "noPresenceStatusText", false)) {
                                statusChanged = true;
                            }
                            break;
                        case 4:
                            if (!ConfigManager.getInstance().getBoolean(ci, "enableRenameContact", false)) {
                                buddy2.setDisplayName(buddy.getDisplayName());
                                this.store.resortConversation(alias);
                            }
                            break;
                        case 5:
                            buddy2.setClientType(buddy.getClientType());
                            break;
                        default:
                            break;
                    }
                }
                String[] statusInfo;
                // The status is recomputed only when something status-related changed and an array
                // exists for this contact. Null entries are filled from the configured pattern for
                // the contact's status key, editing the response's array in place, so the pattern
                // must not be longer than the array.
                if (imageInfos != null && statusChanged && (statusInfo = (String[]) imageInfos.elementAt((i - 1) / 2)) != null) {
                    String[] pattern = ConfigManager.getInstance().getStatusPattern(buddy2.getStatusKey(), ci);
                    for (int p = 0; p < pattern.length; p++) {
                        if (statusInfo[p] == null) {
                            statusInfo[p] = pattern[p];
                        }
                    }
                    buddy2.setStatus(ConfigManager.getInstance().getStatusId(statusInfo, ci));
                }
                this.store.unarchiveContact(alias);
                if (!viewOut || fullView) {
                    this.ui.queueStatus(buddy2.getAlias());
                }
            }
        }
        this.ui.flushPresence();
    }

    /**
     * Element 1 is the group URL, element 2 a table whose "DN" entry renames the group, element 3
     * a flat array of alias/description pairs, and element 4 says whether this confirms the
     * group's full membership. At most "maxContactsNumber" pairs are processed (default 150).
     */
    private void handleContactsAdded(Vector response, int transactionId, boolean viewOut, boolean fullView, int ci) {
        String owner;
        Hashtable appIds = (Hashtable) response.elementAt(2);
        String[] contacts2 = (String[]) response.elementAt(3);
        String owner2 = (String) response.elementAt(1);
        boolean confirmation = ((Boolean) response.elementAt(4)).booleanValue();
        Vector members = this.store.getGroupMembers(owner2);
        boolean initialized = false;
        int sz = contacts2.length / 2;
        int maxLen = ConfigManager.getInstance().getInt(ci, "maxContactsNumber", 150);
        boolean hotList = false;
        // hotList is set when there are more pairs than the cap or, for a non-confirmation, when
        // stored contacts plus new pairs exceed the cap. For example, 200 array entries make 100
        // pairs; with 80 contacts stored and a cap of 150, 180 > 150 sets it.
        if (sz > maxLen) {
            sz = maxLen;
            hotList = true;
        } else if (!confirmation && sz + this.store.getContactList(true, false, false, false).size() > maxLen) {
            hotList = true;
        }
        // These two UI calls run even for silent transactions.
        this.ui.showStatus(transactionId, 4);
        this.ui.showHome();
        if (appIds != null && (owner = (String) appIds.get("DN")) != null && !"".equals(owner)) {
            this.store.setGroupDisplayName(owner2, owner);
        }
        // On a confirmation, current group members whose alias is absent from the received pairs
        // lose membership of this group.
        if (confirmation) {
            for (int i = 0; i < sz << 1; i += 2) {
                String alias = contacts2[i];
                Contact2 c = this.store.getContact(alias);
                if (c != null) {
                    members.removeElement(c);
                }
            }
            for (int i2 = 0; i2 < members.size(); i2++) {
                Contact2 cm = (Contact2) members.elementAt(i2);
                this.store.setGroupMember(cm.getAlias(), owner2, false);
            }
        }
        int i3 = 0;
        // The cap is checked again before every pair, so adding stops once the store's contact
        // list reaches it. Known contacts are reused and only get the group added, while new ones
        // take the description as display name.
        while (i3 < sz << 1 && this.store.getContactList(true, false, false, false).size() < maxLen) {
            String alias2 = contacts2[i3];
            String desc = contacts2[i3 + 1];
            Contact2 c2 = this.store.getContact(alias2);
            if (c2 == null) {
                c2 = new Contact2();
                c2.setAlias(alias2);
                c2.setDisplayName(desc);
            }
            c2.addToGroup(owner2, ci);
            this.store.addContact(c2);
            i3 += 2;
        }
        // A confirmation that fills the list exactly to the cap also sets hotList.
        if (confirmation && this.store.getContactList(true, false, false, false).size() == maxLen) {
            hotList = true;
        }
        this.store.saveIfDirty();
        // A match means the response for the last listed group has arrived (see pendingUrl). The
        // one-time step runs only while dirty is false, and setting dirty at the end starts
        // periodic saving and keeps the step from running again.
        if (StringUtil.isSameId(owner2, pendingUrl, ci)) {
            pendingUrl = null;
            if (!dirty) {
                initialized = true;
                if (!viewOut || fullView) {
                    if (!confirmation) {
                        this.ui.shutdown();
                    } else {
                        this.ui.onSyncComplete();
                    }
                    if (hotList) {
                        this.ui.setOnline(false);
                    }
                }
                // Arms the one-time swallowing of an "SR" error in the type 8 handling.
                this.awaitingSelfReply = true;
                Hashtable attributes = new Hashtable();
                attributes.put("UM", this.ui.getStatusText());
            }
        }
        if (initialized) {
            dirty = true;
        }
    }

    private void buildPrivacyEntries(Vector response, boolean viewOnly, boolean fullView) {
        Hashtable mlRooms = (Hashtable) response.elementAt(1);
        Vector results = new Vector();
        if (mlRooms != null) {
            Enumeration en = mlRooms.keys();
            while (en.hasMoreElements()) {
                String roomId = (String) en.nextElement();
                results.addElement(new String[]{WvProtocolHandler.stripWvPrefix(roomId), "1", "1"});
            }
        }
    }

    /**
     * Element 1 lists field names. Presence is marked limited unless both "UA" and "OS" appear, so
     * a null list also marks it limited.
     */
    private void updateCapabilities(Vector response) {
        String[] mlFields = (String[]) response.elementAt(1);
        boolean processUserAgent = false;
        boolean processStatus = false;
        if (mlFields != null) {
            for (int i = 0; i < mlFields.length; i++) {
                if (mlFields[i] != null) {
                    if (mlFields[i].equals("UA")) {
                        processUserAgent = true;
                    }
                    if (mlFields[i].equals("OS")) {
                        processStatus = true;
                    }
                }
            }
        }
        boolean missingFields = !processUserAgent || !processStatus;
        this.store.setLimitedPresence(missingFields);
    }

    /**
     * The failure is stored as a type 16 message first, so it remains even if the UI call fails. A
     * non-numeric code or a UI exception is only logged.
     */
    private void handleLoginFailed(Vector response, int transactionId) {
        String code = (String) response.elementAt(1);
        String msg = (String) response.elementAt(2);
        ChatMessage message = new ChatMessage();
        message.setType(16);
        message.setText(msg);
        message.setBody("/2");
        message.setTime(System.currentTimeMillis());
        this.store.addMessageById(message);
        try {
            this.ui.showWarning(transactionId, Integer.parseInt(code), msg);
        } catch (Exception e) {
            DebugForm.logError("processLoginFailedResponse", e, "UI doesn't handle error correctly");
        }
    }

    /**
     * Element 1 is the anonymous flag, element 2 the count n, and elements 3 to n + 2 are contact
     * ids. Each is removed from the block list. When the transaction is not silent and the flag is
     * false, a notice shows the id cut at WvProtocolHandler.delimiter.
     */
    private void handleContactsRemoved(Vector response, int transactionId, boolean viewOut, boolean fullView) {
        String contact;
        boolean anonymous = ((Boolean) response.elementAt(1)).booleanValue();
        int sz = ((Integer) response.elementAt(2)).intValue();
        for (int i = 0; i < sz; i++) {
            contact = (String) response.elementAt(i + 3);
            this.store.removeBlocked(contact);
            if (!viewOut || fullView) {
                int delimPos = contact.indexOf(WvProtocolHandler.delimiter);
                if (delimPos != -1) {
                    contact = contact.substring(0, delimPos);
                }
                if (!anonymous) {
                    this.ui.showNotice(transactionId, contact, anonymous);
                }
            }
        }
    }

    /**
     * Element 1 is the count n of entries at indexes 2 to n + 1, and entries that are not Contact2
     * are skipped. The last three elements are the alias flag (used only if it is a Boolean), the
     * reset flag and the completion flag.
     */
    private void handleContactsSynced(Vector response, int transactionId, boolean viewOut, boolean fullView, int ci) {
        int total = ((Integer) response.elementAt(1)).intValue();
        boolean hasAlias = false;
        boolean existed = false;
        boolean limitReached = false;
        String alias = null;
        int count = 0;
        int maxContacts = ConfigManager.getInstance().getInt(ci, "maxContactsNumber", 150);
        // The limit check is an equality against "maxContactsNumber" (default 150): when the store
        // count already equals it, setOnline(true) is called and the loop stops. alias and existed
        // describe the last contact processed, which is what a single-contact report shows.
        for (int i = 2; i < total + 2 && !limitReached; i++) {
            if (response.elementAt(i) instanceof Contact2) {
                Contact2 cd2 = (Contact2) response.elementAt(i);
                existed = false;
                if (this.store.getContact(cd2.getAlias()) != null) {
                    existed = true;
                }
                this.store.removeBlocked(cd2.getAlias());
                if (maxContacts == this.store.countContacts(false, false)) {
                    limitReached = true;
                    this.ui.setOnline(true);
                } else {
                    boolean added = this.store.addContact(cd2);
                    alias = cd2.getAlias();
                    if (added) {
                        count++;
                    }
                }
            }
        }
        this.store.saveIfDirty();
        if (response.elementAt(response.size() - 3) instanceof Boolean) {
            hasAlias = ((Boolean) response.elementAt(response.size() - 3)).booleanValue();
        }
        // Counts build up across responses until completion. For example, a reset response adding
        // 2 and then a completion response adding 1 give 3 and a summary through showEntry, while
        // exactly one added contact gives the detailed showContact instead.
        if (!viewOut || fullView) {
            boolean reset = ((Boolean) response.elementAt(response.size() - 2)).booleanValue();
            boolean syncComplete = ((Boolean) response.elementAt(response.size() - 1)).booleanValue();
            if (reset) {
                this.pendingCount = 0;
            }
            this.pendingCount += count;
            if (syncComplete) {
                if (this.pendingCount == 1) {
                    this.ui.showContact(transactionId, alias, hasAlias, existed);
                    return;
                }
                this.ui.showEntry(this.pendingCount);
            }
        }
    }

    /**
     * Called from other threads. It appends under lock and returns without waking the loop, so the
     * packet is handled on the next pass.
     */
    public final void enqueue(ProtocolPacket packet) {
        new StringBuffer().append("MessageProcessor enqueue:").append(packet.getSize()).toString();
        synchronized (lock) {
            this.queue.addElement(packet);
        }
    }

    /**
     * Wakes threads waiting on this object's monitor. notifyAll requires holding that monitor,
     * hence the synchronized block.
     */
    private void wakeUp() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Marks every transaction in the packet whose id matches as acknowledged and sets its enabled
     * flag. Returns whether any matched, and a null packet matches nothing.
     */
    private static boolean updateQueuedMessage(ProtocolPacket packet, int transactionId, boolean enable) {
        boolean updated = false;
        int size = -1;
        if (packet != null) {
            size = packet.getSize();
        }
        if (size != -1) {
            for (int i = 0; i < size; i++) {
                if (packet.getTransaction(i) == transactionId) {
                    packet.setAcknowledged(true, i);
                    packet.setEnabled(enable, i);
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Applies the flags to matching transactions in all packets still queued, under lock so run
     * cannot remove a packet mid-update. Passing enable false makes those transactions silent when
     * handled. Packets already taken by run are unaffected, and false is returned if nothing
     * matched.
     */
    public final boolean updateQueuedMessages(int transactionId, boolean enable) {
        boolean updated = false;
        synchronized (lock) {
            if (this.queue != null && this.queue.size() > 0) {
                for (int i = 0; i < this.queue.size(); i++) {
                    ProtocolPacket packet = (ProtocolPacket) this.queue.elementAt(i);
                    new StringBuffer().append(" pos. in queue: ").append(i).toString();
                    if (updateQueuedMessage(packet, transactionId, enable)) {
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }
}
