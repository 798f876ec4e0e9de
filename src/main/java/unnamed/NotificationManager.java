/*
 * Manages popup notices per community index, keeping one active notice slot, a visible flag and a
 * stack of pending notices for each. postNoticeFull builds a notice from params, then either shows
 * it at once through enqueueDisplay, which builds an AlertPanel and sets it as the screen, or
 * stores it as pending. showNotice picks the next thing to show, which can be an error, the newest
 * message from any allowed community, or a pending request. clearSlot, dismiss and finishNotice
 * release slots, and dismiss triggers showNotice again. A notice's getSize() is used as its type
 * code (1, 2, 8, 16, 32 or 128). foregroundNotice tracks the message, chat or contact-request
 * notice that is in front across communities.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class NotificationManager {
    /**
     * One slot per community. The same ChatMessage can sit in more than one slot, because
     * showNotice may place another community's message into slot i, so clearing compares by
     * reference across all slots.
     */
    private static ChatMessage[] activeNotices;
    private static NotificationManager instance;
    /**
     * Set by tryLock and cleared by clearSlot and finishNotice. While the visible community or the
     * target community is flagged, postNoticeFull only accepts types 8, 16 and 128 directly, and
     * it queues type 32.
     */
    private boolean[] visibleFlags;
    private static AppController core;
    /**
     * Read from config per community, defaulting to true. It widens showNotice's search to every
     * community and lets canShow display notices belonging to other communities.
     */
    private boolean[] acceptPopups;
    private ChatMessage foregroundNotice;
    /**
     * Used as stacks: pushPending appends, while popPending and peekPending read the last element,
     * so the newest pending notice comes out first.
     */
    private static Vector[] pendingQueues;

    public static NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    private NotificationManager() {

        foregroundNotice = null;
        visibleFlags = new boolean[AppController.communityCount];
        acceptPopups = new boolean[AppController.communityCount];
        for (int i = 0; i < AppController.communityCount; ++i) {
            acceptPopups[i] = ConfigManager.getInstance().getBoolean(i, "acceptPopupFromOthercommunity", true);
        }
    }

    /**
     * Returns true only when the flag changes from false to true. An index of -1 is ignored.
     */
    public final boolean tryLock(int index) {
        boolean requestReceived = false;
        if (index != -1) {
            if (!visibleFlags[index]) {
                visibleFlags[index] = true;
                requestReceived = true;
            }
        }
        return requestReceived;
    }

    public final void dismiss(int index) {
        if (index != -1) {
            clearSlot(index, true);
        }
    }

    public final void clearSlot(int index, boolean refresh) {
        if (index != -1) {
            if ((activeNotices[index] != null)) {
                // Type 1, 2, 8 and 128 notices and contact requests are released here. A plain
                // type-32 notice or a type-16 notice stays in its slot and keeps its flag.
                if (((activeNotices[index].getSize() != 32) || isContactRequest(activeNotices[index])) && activeNotices[index].getSize() != 16) {
                    ChatMessage message = activeNotices[index];
                    for (int i = 0; i < AppController.communityCount; ++i) {
                        if (activeNotices[i] == message) {
                            visibleFlags[i] = false;
                            activeNotices[i] = null;
                        }
                    }
                }
            } else {
                // With an empty slot, this loop matches every slot that is also null and resets
                // those communities' visible flags.
                ChatMessage message1 = activeNotices[index];
                for (int i = 0; i < AppController.communityCount; i++) {
                    if (activeNotices[i] == message1) {
                        visibleFlags[i] = false;
                        activeNotices[i] = null;
                    }
                }
            }
            // Refreshing calls showNotice with request code 0, which runs the full search for the
            // next notice.
            if (refresh) {
                showNotice(index, 0);
            }
        }
    }

    public final void showNext(int index) {
        showNotice(index, 0);
    }

    /**
     * Clears the slot without showing it again: the notice just posted stays on screen (a kept
     * type 16 stays until OK) and is not put up a second time.
     */
    public final void hide(int communityIndex) {
        clearSlot(communityIndex, false);
    }

    public final void onScreenReady(int index) {
        showNext(index);
    }

    public final void showWaitScreen(int index) {
        tryLock(index);
    }

    public final void hideWaitScreen(int index) {
        dismiss(index);
    }

    public final void showPopup(int communityIndex, int navCode, Hashtable params) {
        postNoticeNow(communityIndex, navCode, params);
    }

    public final void showNotice(int i, int requestCode) {
        // The slot is locked but empty. The method stops when nothing is in the foreground, or
        // when the foreground belongs to another community and this community refuses popups.
        if (visibleFlags[i] && activeNotices[i] == null) {
            if (foregroundNotice == null) {
                return;
            } else if (foregroundNotice.getPosition() != i && !acceptPopups[i]) {
                return;
            }
        }
        // No notice is shown while billing is active.
        if (BillingManager.isBillingActive()) {
            return;
        }
        // A notice that is already active is shown again as it is, without searching.
        if (activeNotices[i] != null && activeNotices[i].isVisibleFlag()) {
            if (activeNotices[i].getSize() == 2 || activeNotices[i].getSize() == 1 || isContactRequest(activeNotices[i])) {
                foregroundNotice = activeNotices[i];
            }
            enqueueDisplay(i, activeNotices[i].getSize(), false);
            return;
        }
        activeNotices[i] = null;
        int size = 32;
        int errorLog = AppController.getInstance().getCommunityData(i).getErrorLog();
        // set when another community's notice is already in the foreground
        boolean showForeground = false;
        // A logged error takes precedence and becomes a type-32 error notice. Error 503 gets a
        // navigation task as its OK command instead of action 98.
        if (errorLog != -1) {
            SoftKeyBar commandLine = new SoftKeyBar(new Link(Strings.getString(i, Strings.cmdOk), new ActionTask(i, 98)), null);
            if (errorLog == 503) {
                commandLine = new SoftKeyBar(new Link(Strings.getString(i, Strings.cmdOk), new NavigationTask(i, 2)), null);
            }

            activeNotices[i] = new ChatMessage();
            activeNotices[i].setBody(Strings.getString(i, Strings.titleError));
            String errorBody = AppController.getInstance().getCommunityData(i).getErrorText(errorLog);
            if (errorLog > 99) {
                errorBody = errorBody + "\n(code: " + errorLog + ")";
            }
            activeNotices[i].setSender(errorBody);
            activeNotices[i].setPosition(i);
            activeNotices[i].setPayload(commandLine);
            activeNotices[i].setSize(32);
            activeNotices[i].setTimestamp(System.currentTimeMillis());
        }
        // The newest candidate wins, because each comparison uses a strict > on timestamps, so
        // ties keep the earlier candidate. For example, an own pending notice at t=100 loses to a
        // community's last message at t=120 (type 2), which loses to that community's pending
        // request at t=130 (type 32, peeked).
        if (activeNotices[i] == null) {
            long newestTime = Long.MIN_VALUE;
            int bestType = 32;
            int bestIndex = i;
            boolean peekedRequest = false;
            int start = i;
            int end = i + 1;
            // With popups accepted, every community is searched. Otherwise only this one is.
            if (acceptPopups[i]) {
                start = 0;
                end = AppController.communityCount;
            }
            // Request code 1 skips the search, leaving type 32 at this index, so the switch below
            // pops this community's own pending stack.
            if (requestCode != 1) {
                if (foregroundNotice != null && foregroundNotice.getPosition() != i && acceptPopups[i]) {
                    showForeground = true;
                }
                if (!showForeground) {
                    ChatMessage invitationNotice = null;
                    if (pendingQueues[i] != null && pendingQueues[i].size() > 0) {
                        invitationNotice = (ChatMessage) pendingQueues[i].lastElement();
                    }
                    if (invitationNotice != null && invitationNotice.getTimestamp() > newestTime) {
                        bestType = 32;
                        newestTime = invitationNotice.getTimestamp();
                    }
                    for (int n = start; n < end; ++n) {
                        // Busy communities are not considered as sources.
                        if (!AppController.getCommunityData(n).isBusy()) {
                            ChatMessage tmp;
                            if ((tmp = (ChatMessage) AppController.getCommunityData(n).getLastMessage()) != null && tmp.getTimestamp() > newestTime) {
                                bestType = 2;
                                newestTime = tmp.getTimestamp();
                                bestIndex = n;
                            }
                            if ((tmp = (ChatMessage) AppController.getCommunityData(n).getLatestMessage()) != null && tmp.getTimestamp() > newestTime) {
                                bestType = 1;
                                newestTime = tmp.getTimestamp();
                                bestIndex = n;
                            }
                            if ((tmp = peekPending(n)) != null && tmp.getTimestamp() > newestTime) {
                                bestType = 32;
                                peekedRequest = true;
                                newestTime = tmp.getTimestamp();
                                bestIndex = n;
                            }
                        }
                    }
                }
            }
            if (!showForeground) {
                switch (bestType) {
                    case 1: {
                        ChatMessage latest;
                        // A latest message of type 16 is not used, and the slot stays empty.
                        if ((latest = (ChatMessage) AppController.getCommunityData(bestIndex).getLatestMessage()) != null && latest.getSize() != 16) {
                            activeNotices[i] = latest;
                            activeNotices[i].setPosition(bestIndex);
                            size = 1;
                        }
                        break;
                    }
                    case 2:
                        activeNotices[i] = (ChatMessage) AppController.getCommunityData(bestIndex).getLastMessage();
                        activeNotices[i].setPosition(bestIndex);
                        size = 2;
                        break;
                    case 32:
                        // A peeked request stays on its stack. In the other case, the top pending
                        // notice of bestIndex is removed.
                        if (peekedRequest) {
                            activeNotices[i] = peekPending(bestIndex);
                        } else {
                            activeNotices[i] = popPending(bestIndex);
                        }
                        if (activeNotices[i] != null) {
                            activeNotices[i].setPosition(bestIndex);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // When another community's notice is in front, the foreground notice's type is
                // shown again for this slot.
                size = foregroundNotice.getSize();
            }
        }
        if (showForeground && foregroundNotice != null) {
            enqueueDisplay(i, size, true);
            return;
        }
        // A chosen notice is displayed only while its owning community is connected.
        if (activeNotices[i] != null && activeNotices[i].isVisibleFlag()) {
            if (AppController.getInstance().getCommunityData(activeNotices[i].getPosition()).isConnected()) {
                if (activeNotices[i].getSize() == 2 || activeNotices[i].getSize() == 1 || isContactRequest(activeNotices[i])) {
                    foregroundNotice = activeNotices[i];
                }
                enqueueDisplay(i, size, false);
            }
        }
    }

    /**
     * Builds the panel for the given type from either foregroundNotice or the slot, then sets it
     * as the screen when canShow passes. The slot is always locked first, even when nothing is
     * shown.
     */
    private void enqueueDisplay(int idx, int type, boolean isQueued) {
        tryLock(idx);
        String body = "Empty Title";
        String msg = "Empty Text";
        Contact2 contact = null;
        SoftKeyBar cmdBar = new SoftKeyBar(new Link(Strings.getString(idx, Strings.cmdOk), new ActionTask(idx, 98)), null);
        ChatMessage chatMessage = null;
        int alertType = 0;
        int pos = -1;
        if (isQueued) {
            chatMessage = foregroundNotice;
        } else {
            chatMessage = activeNotices[idx];
        }
        alertType = 2;
        // A notice with no position is attributed to idx.
        if ((pos = chatMessage.getPosition()) == -1) {
            pos = idx;
        }
        switch (type) {
            case 1:
                body = Strings.getString(pos, Strings.titleMessage);
                alertType = 1;
                String token = chatMessage.getBody();
                contact = AppController.getInstance().getCommunityData(pos).getContact(token);
                if (contact == null) {
                    // An unknown sender gets a placeholder Contact2, so the panel can still show a
                    // contact.
                    contact = new Contact2(token, "", "domain", "group", "device", true, 1);
                }
                String payload = chatMessage.getSender();
                // Here the sender field holds a numeric error code. Integer.parseInt throws
                // NumberFormatException on any non-numeric value.
                if (chatMessage.getSize() == 16) {
                    body = token;
                    msg = ErrorCodes.formatError(Integer.parseInt(payload), pos);
                    alertType = 4;
                } else {
                    // The text is the contact's display name, the localized "from" label, a
                    // newline and the message text.
                    msg = StringUtil.displayName(contact) + " " + Strings.getString(pos, Strings.labelFrom) + "\n" + payload;
                    cmdBar.rightCommand = new Link(Strings.getString(pos, Strings.labelMore), new ActionTask(pos, 98));
                    cmdBar.leftCommand = new Link(Strings.getString(pos, Strings.labelEdit), new ActionTask(pos, 10, contact));
                }
                break;
            case 2:
                body = Strings.getString(pos, Strings.titleName);
                msg = chatMessage.getBody() + Strings.getString(pos, Strings.suffixCaption);
                String sender = chatMessage.getBody();
                // The body holds the sender id. The add command opens a contact menu task (code
                // 28) for that sender in the owning community.
                cmdBar.leftCommand = new Link(Strings.getString(pos, Strings.labelAdd), new ContactMenuTask(28, sender, pos));
                cmdBar.rightCommand = new Link(Strings.getString(pos, Strings.labelMore), new ActionTask(pos, 98));
                alertType = 3;
                break;
            case 8:
            case 128:
                body = chatMessage.getBody();
                msg = chatMessage.getSender();
                cmdBar = (SoftKeyBar) chatMessage.getPayload();
                if (type == 128) {
                    alertType = 6;
                } else {
                    alertType = 5;
                }
                break;
            case 16:
                body = chatMessage.getBody();
                msg = chatMessage.getSender();
                // When a profile exists for the body, the text is treated as an error code and
                // formatted, with a plain OK key. Otherwise the notice's stored soft keys are
                // used.
                Conversation uiGroup = AppController.getInstance().getCommunityData(idx).getProfile(body);
                if (uiGroup != null) {
                    msg = ErrorCodes.formatError(Integer.parseInt(msg), pos);
                    cmdBar = new SoftKeyBar(new Link(Strings.getString(idx, Strings.cmdOk), new ActionTask(idx, 98)), null);
                } else {
                    cmdBar = (SoftKeyBar) chatMessage.getPayload();
                }
                alertType = 4;
                break;
            case 32:
                body = chatMessage.getBody();
                msg = chatMessage.getSender();
                cmdBar = (SoftKeyBar) chatMessage.getPayload();
                alertType = 2;
                break;
        }
        AlertPanel panel = null;
        if (contact != null) {
            panel = new AlertPanel(pos, body, msg, alertType, contact, cmdBar);
        } else {
            panel = new AlertPanel(pos, body, msg, alertType, cmdBar);
        }
        // force is true here, so the connectivity test in canShow always passes, and only the
        // position and popup checks decide.
        if (canShow(chatMessage, chatMessage.getSize(), true)) {
            ScreenManager.getInstance().setScreen(panel);
        }
    }

    public final void postNotice(int communityIndex, int navCode, boolean showNow, Hashtable params) {
        postNoticeFull(communityIndex, navCode, showNow, params, false);
    }

    public final void postNoticeNow(int communityIndex, int navCode, Hashtable params) {
        postNoticeFull(communityIndex, navCode, true, params, false);
    }

    /**
     * navCode is both the kind of notice to build and the type passed to enqueueDisplay. force
     * bypasses the connectivity test in canShow.
     */
    public final void postNoticeFull(int communityIndex, int navCode, boolean showNow, Hashtable params, boolean force) {
        SoftKeyBar cmdBar = new SoftKeyBar(new Link(Strings.getString(communityIndex, Strings.cmdOk), new ActionTask(communityIndex, 98)), null);
        String msg = null;
        String title = null;
        SoftKeyBar cmdLine = null;
        int visibleCommunity = AppController.getCurrentIndex();
        // && binds before ||. For example, with the visible community locked, a type-32 post falls
        // to the else-if below and is queued, while type 8, 16 and 128 posts always enter this
        // branch.
        if (!visibleFlags[visibleCommunity] && !visibleFlags[communityIndex] || navCode == 8 || navCode == 16 || navCode == 128) {
            // A type-32 notice being replaced is saved to the pending stack instead of being lost.
            if (activeNotices[communityIndex] != null && activeNotices[communityIndex].getSize() == 32) {
                pushPending(communityIndex, activeNotices[communityIndex]);
            }
            activeNotices[communityIndex] = null;
            if (params != null) {
                msg = (String) params.get("text");
                title = (String) params.get("title");
                cmdLine = (SoftKeyBar) params.get("cmdLine");
            }
            switch (navCode) {
                case 1:
                    // Types 1 and 2 reuse the community's stored message, but only while it is
                    // connected.
                    if (AppController.getCommunity(communityIndex).isConnected()) {
                        activeNotices[communityIndex] = (ChatMessage) AppController.getCommunityData(communityIndex).getLatestMessage();
                    }
                    break;
                case 2:
                    if (AppController.getCommunity(communityIndex).isConnected()) {
                        activeNotices[communityIndex] = (ChatMessage) AppController.getCommunityData(communityIndex).getLastMessage();
                    }
                    break;
                case 8: {
                    String noticeTitle = title != null ? title : "Error";
                    String noticeText = msg != null ? msg : "ERROR";
                    SoftKeyBar noticeCommands = cmdLine != null ? cmdLine : cmdBar;

                    activeNotices[communityIndex] = new ChatMessage();
                    activeNotices[communityIndex].setBody(noticeTitle);
                    activeNotices[communityIndex].setSender(noticeText);
                    activeNotices[communityIndex].setPayload(noticeCommands);
                    activeNotices[communityIndex].setSize(8);
                    break;
                }
                case 16: {
                    String noticeTitle = title != null ? title : "Error";
                    String noticeText = msg != null ? msg : "ERROR";
                    if (cmdLine != null) {
                        Link leftCommand = null;
                        Link rightCommand = null;

                        // Each supplied command is rewrapped as action 98 carrying the original
                        // target. Missing sides stay null.
                        if (cmdLine.leftCommand != null) {
                            leftCommand = new Link(cmdLine.leftCommand.getLabel(), new ActionTask(communityIndex, 98, cmdLine.leftCommand.getTarget()));
                        }
                        if (cmdLine.rightCommand != null) {
                            rightCommand = new Link(cmdLine.rightCommand.getLabel(), new ActionTask(communityIndex, 98, cmdLine.rightCommand.getTarget()));
                        }
                        cmdLine = new SoftKeyBar(leftCommand, rightCommand);
                    }
                    SoftKeyBar noticeCommands = cmdLine != null ? cmdLine : cmdBar;
                    activeNotices[communityIndex] = new ChatMessage();
                    activeNotices[communityIndex].setBody(noticeTitle);
                    activeNotices[communityIndex].setSender(noticeText);
                    activeNotices[communityIndex].setPayload(noticeCommands);
                    activeNotices[communityIndex].setSize(16);
                    break;
                }
                case 32:
                case 128: {
                    String noticeTitle = title != null ? title : "Error";
                    String noticeText = msg != null ? msg : "ERROR";
                    SoftKeyBar noticeCommands = cmdLine != null ? cmdLine : cmdBar;
                    activeNotices[communityIndex] = new ChatMessage();
                    activeNotices[communityIndex].setBody(noticeTitle);
                    activeNotices[communityIndex].setSender(noticeText);
                    activeNotices[communityIndex].setPayload(noticeCommands);
                    activeNotices[communityIndex].setSize(32);

                    // The position must be set before the request check, because the request
                    // keyword is looked up for that position.
                    activeNotices[communityIndex].setPosition(communityIndex);

                    if (isContactRequest(activeNotices[communityIndex])) {
                        // A contact request is also pushed to the pending stack, so it can be
                        // found again after it leaves the slot.
                        pushPending(communityIndex, activeNotices[communityIndex]);
                    }
                    break;
                }
                default:
                    break;
            }
            // Every built notice is stamped with its community and current time, which showNotice
            // later compares.
            if (activeNotices[communityIndex] != null) {
                activeNotices[communityIndex].setPosition(communityIndex);
                activeNotices[communityIndex].setTimestamp(System.currentTimeMillis());
                if (showNow && canShow(activeNotices[communityIndex], navCode, force)) {
                    if (activeNotices[communityIndex].getSize() == 2 || activeNotices[communityIndex].getSize() == 1 || isContactRequest(activeNotices[communityIndex])) {
                        foregroundNotice = activeNotices[communityIndex];
                    }
                    enqueueDisplay(communityIndex, navCode, false);
                    return;
                }
            }
        } else if (navCode == 32) {
            if (params != null) {
                msg = (String) params.get("text");
                title = (String) params.get("title");
                cmdLine = (SoftKeyBar) params.get("cmdLine");
            }
            ChatMessage newMsg = new ChatMessage();
            String noticeTitle = title != null ? title : "Error";
            String noticeText = msg != null ? msg : "ERROR";
            SoftKeyBar noticeCommands = cmdLine != null ? cmdLine : cmdBar;
            newMsg.setBody(noticeTitle);
            newMsg.setSender(noticeText);
            newMsg.setPayload(noticeCommands);
            newMsg.setSize(32);
            newMsg.setTimestamp(System.currentTimeMillis());
            newMsg.setPosition(communityIndex);
            pushPending(communityIndex, newMsg);
        }
    }

    /**
     * The notice needs a connected owner, type 16, or force. It is then shown if it belongs to the
     * visible community, or if the visible community accepts popups and the notice is a message
     * (type 1 or 2) or a contact request. For example, visible 0, position 2, navCode 2 and
     * acceptPopups[0] true give true.
     */
    private boolean canShow(ChatMessage message, int navCode, boolean allRoamingAccess) {
        int visIdx = AppController.getCurrentIndex();
        boolean result = false;
        if (AppController.getInstance().getCommunityData(message.getPosition()).isConnected() || (navCode == 16) || allRoamingAccess) {
            if (visIdx == message.getPosition()) {
                result = true;
            } else if (acceptPopups[visIdx] && ((navCode == 1) || (navCode == 2) || isContactRequest(message))) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isContactRequest(ChatMessage m) {
        if (m != null) {
            if (m.getSize() == 32) {
                // A contact request is a type-32 notice whose body equals the localized request
                // keyword for its position.
                return Strings.getString(m.getPosition(), Strings.requestKeyword).equals(m.getBody());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static void pushPending(int communityIndex, ChatMessage notice) {
        if (pendingQueues[communityIndex] == null) {
            pendingQueues[communityIndex] = new Vector();
        }
        // Inserting at size() appends, making this notice the top of the stack.
        pendingQueues[communityIndex].insertElementAt(notice, pendingQueues[communityIndex].size());
    }

    private static ChatMessage popPending(int communityIndex) {
        ChatMessage notice = null;
        if (pendingQueues[communityIndex] != null && pendingQueues[communityIndex].size() > 0) {
            notice = (ChatMessage) pendingQueues[communityIndex].lastElement();
            if (notice != null) {
                // Removes the same last element that was read, so pops come out newest first.
                pendingQueues[communityIndex].removeElementAt(pendingQueues[communityIndex].size() - 1);
            }
        }
        return notice;
    }

    private ChatMessage peekPending(int communityIndex) {
        ChatMessage notice = null;
        if (pendingQueues[communityIndex] != null && pendingQueues[communityIndex].size() > 0) {
            notice = (ChatMessage) pendingQueues[communityIndex].lastElement();
            // Only a contact request on top is returned. Any other top entry yields null, even
            // though the stack is not empty.
            if (!isContactRequest(notice)) {
                notice = null;
            }
        }
        return notice;
    }

    public final void finishNotice(int communityIndex) {
        // Clears foregroundNotice when this slot is empty or holds it.
        Action.dispatch(new DeferredAction(3));
        if ((activeNotices[communityIndex] == null && foregroundNotice != null) || (activeNotices[communityIndex] != null && activeNotices[communityIndex].equals(foregroundNotice))) {
            foregroundNotice = null;
        }
        if (activeNotices[communityIndex] != null) {
            // Plain type-32 notices and type-16 notices are released here. Other types continue to
            // the bookkeeping below.
            if (((activeNotices[communityIndex].getSize() == 32) && !isContactRequest(activeNotices[communityIndex]))
                    || (activeNotices[communityIndex].getSize() == 16)) {
                if (isContactRequest(activeNotices[communityIndex])) {
                    popPending(activeNotices[communityIndex].getPosition());
                }
                visibleFlags[communityIndex] = false;
                activeNotices[communityIndex] = null;
            }
        }
        if (activeNotices[communityIndex] != null) {
            // A type-1 notice clears the contact named in its body in the owning community. Other
            // kept notices record their level under the body in this community.
            if (activeNotices[communityIndex].getSize() == 1) {
                AppController.getCommunityData(activeNotices[communityIndex].getPosition()).clearContact(activeNotices[communityIndex].getBody());
            } else {
                AppController.getCommunityData(communityIndex).setLevel(activeNotices[communityIndex].getBody(),
                        activeNotices[communityIndex].getLevel());
            }
        }
        // dismiss clears the slot with refresh, so the next notice is shown before the app
        // refreshes.
        dismiss(communityIndex);
        AppController.getInstance().refresh();
    }

    public final boolean isVisible(int communityIndex) {
        return visibleFlags[communityIndex];
    }

    /**
     * Visible flags are left unchanged. Only the pending stack, the slot and the foreground notice
     * are cleared.
     */
    public final void reset(int communityIndex) {
        if (pendingQueues != null) {
            if (pendingQueues[communityIndex] != null) {
                pendingQueues[communityIndex].removeAllElements();
            }
        }
        activeNotices[communityIndex] = null;
        foregroundNotice = null;
    }

    static {
        // The static arrays are sized to the community count before the singleton is first
        // created, so every index in 0..communityCount-1 is valid.
        activeNotices = new ChatMessage[AppController.communityCount];
        pendingQueues = new Vector[AppController.communityCount];
        core = AppController.getInstance();
    }
}
