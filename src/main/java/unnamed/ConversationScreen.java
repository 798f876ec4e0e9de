/*
 * Runs a chat with one contact. The header holds the contact's item and the shared
 * ConversationPanel. titleBar holds the history as ConversationItems, and footerBar holds the text
 * input, optionally below a last-message-time label. Menu and soft-key choices arrive as
 * ResultAction strings in onResult, and buildItems rebuilds the options menu each time from the
 * contact's state and the configuration. History reloads are deferred: requestRefresh only sets
 * refreshPending unless this is the current screen. onFocusChanged then reads the conversation
 * from ChatController through loadConversation, trims it to maxMessages and scrolls.
 */
package unnamed;

import java.util.Hashtable;

public final class ConversationScreen extends BaseScreen implements ResultListener {
    private Contact2 contact;

    private DialogScreen sendItem, sendPicItem, emoticonItem, quickTextItem, endItem, blockItem,
            blockNDeleteItem, backItem, addContactItem, textActivatedItem, cameraItem, symbolItem, callItem;
    private T9TextInput inputField;
    private ContactItem messageList;
    /**
     * Upper bound on history items kept in titleBar; older ones are dropped in onFocusChanged.
     */
    private int maxMessages;
    /**
     * Set when a reload was requested while this screen was not current; consumed by
     * onFocusChanged.
     */
    private boolean refreshPending = false;
    /**
     * Decided before each reload: scroll to the newest message only if the user was already at the
     * end, or nothing could scroll.
     */
    private boolean scrollToEnd;
    private TitleLabel lastMessageTimeLabel;
    private boolean showLastMessageTime = false;
    /**
     * Tracks whether lastMessageTimeLabel is currently in footerBar, so loadConversation adds or
     * removes it only once.
     */
    private boolean lastMessageTimeShown = false;
    /**
     * Ensures the community's open notification is sent once per screen instance.
     */
    private boolean firstSend;
    private Link backCommand;
    /**
     * The status item from setStatusText; the next message read in loadConversation replaces it.
     */
    private Component statusLine;

    public ConversationScreen(int userId, Contact2 entry) {
        super(userId);
        // Defaults to 30 messages when the user has no setting.
        maxMessages = ConfigManager.getInstance().getInt(userId, "maxMsgsNumber", 30);

        contact = entry;
        sendPicItem = null;

        firstSend = true;
        sendItem = new DialogScreen(new ResultAction("SEND", this), Strings.get(userId, Strings.SEND));
        if (!AppController.getCommunity(userId).isPictureSendingDisabled() &&
                ConfigManager.getInstance().getBoolean(userId, "enableSendIMPicture", false)) {
            // Picture sending needs both the session to allow it and the per-user option;
            // buildItems later recomputes this item from ChatController.
            sendPicItem = new DialogScreen(new ContactMenuTask(24, userId), Strings.get(userId, Strings.SEND_PICTURE), -1, 2);
        }
        textActivatedItem = new DialogScreen(new ResultAction("TEXT_ACTIVATED", this), Strings.get(userId, Strings.VIEW_TEXT), -1, 2);

        cameraItem = new DialogScreen(new ActionTask(userId, 12), Strings.get(userId, Strings.CAMERA));

        symbolItem = new DialogScreen(new ActionTask(userId, 73), Strings.get(userId, Strings.SYMBOLS));
        emoticonItem = new DialogScreen(new ActionTask(userId, 55), Strings.get(userId, Strings.EMOTICONS));

        quickTextItem = new DialogScreen(new ResultAction("QUICK_TEXT", this), Strings.get(userId, Strings.QUICK_TEXT));
        endItem = new DialogScreen(new ResultAction("END", this), Strings.get(userId, Strings.END_CONVERSATION));

        backCommand = new Link(Strings.get(userId, Strings.BACK), new ResultAction("BACK"));
        backItem = new DialogScreen(new ResultAction("BACK"), Strings.get(userId, Strings.BACK));

        // The add-contact entry is offered only for someone outside the contact list; buildItems
        // re-checks this each time the menu opens.
        if(!AppController.getCommunityData(userId).isInContactList(contact.getId()))
            addContactItem = new DialogScreen(new ResultAction("ADD_CONTACT", this), Strings.get(userId, Strings.ADD_CONTACT));
        else
            addContactItem = null;

        // The left soft key opens the menu through a ContactMenuTask, which buildItems later reads
        // back. The right key is backCommand, which buildItems compares against.
        softKeys = new SoftKeyBar(new Link(Strings.get(userId, Strings.MENU), new ContactMenuTask(9, userId)), backCommand);

        refresh();

        messageList = new ContactItem(userId, 4);
        messageList.bind(contact, true);

        ConversationPanel.getInstance(userId);
        // Unless isFirstLoad reports true, the panel starts hidden. The fullscreen onShow and the
        // BACK result make it visible again.
        if (!ConversationPanel.isFirstLoad())
            ConversationPanel.getInstance(userId).setHidden(true);

        headerBar.setItems(new Component[] { messageList, ConversationPanel.getInstance(userId) });

        ConversationPanel.getInstance(userId).setId(1L);
        ConversationPanel.getInstance(userId).setListener(this);
        titleBar.setSpacing(ConversationItem.getListHeight());

        // The history starts empty, so the first onFocusChanged takes the full-load path and
        // scrolls to the end.
        titleBar.setItems(new Component[] { });
        titleBar.setListener(this);

        showLastMessageTime = ConfigManager.getInstance().getBoolean(userId, "supportLastMessageTime", false);
        // The label is built only when the option is on; loadConversation decides whether it is
        // placed in the footer.
        if (showLastMessageTime) {
            lastMessageTimeLabel = new TitleLabel(userId, "");
            lastMessageTimeLabel.setFont(StyleManager.fontSmallBold);
            lastMessageTimeLabel.setTextColor(StyleManager.colorCmdB);
            lastMessageTimeLabel.setBackgroundColor(StyleManager.softKeyBackground);
            lastMessageTimeLabel.setAlignment(1, 0);
            lastMessageTimeLabel.setWrap(true);
            lastMessageTimeLabel.setVisible(true);
            lastMessageTimeLabel.setHighlighted(false);
        }

        // Outgoing text is limited to maxCharactersPerOutgoingMessage characters, 200 by default.
        inputField = new WrappedTextBox(userId, ConfigManager.getInstance().getInt(userId, "maxCharactersPerOutgoingMessage", 200), 0, 0);
        footerBar.setItems(new Component[] { inputField });

        lastMessageTimeShown = false;
        setFocus(footerBar);
        rootLayer.layout();
        // This screen is not current yet, so this only sets refreshPending and the history loads
        // on the first onFocusChanged.
        requestRefresh(false);
    }

    /**
     * A null sender means the message is the user's own. Its name is the own contact's name in
     * display mode 1, otherwise the localized "me" text.
     */
    private ConversationItem buildMessage(Contact2 sender, long time, String body) {
        boolean isOwn = false;
        String from;

        if (sender == null) {
            if (StyleManager.mode == 1) {
                from = AppController.getCommunityData(userId).getOwnContact().getName();
            } else
                from = Strings.get(userId, Strings.ME);
            isOwn = true;
        } else {
            from = sender.getName();
        }

        // An empty or missing name falls back to the id of the sender, or of the own contact.
        if (!StringUtil.hasText(from)) {
            if (sender == null) {
                from = AppController.getCommunityData(userId).getOwnContact().getId();
            } else {
                from = sender.getId();
            }
        }

        // Suffix ("says:") is added in name display mode 1 for every sender.
        if (StyleManager.mode == 1) {
            from += " " + Strings.get(userId, Strings.SENDER_NAME_SUFFIX);
        }
        return new ConversationItem(userId, from, isOwn, time, body, 1);
    }

    /**
     * Status codes used here: -2 for notices raised on this screen, -1 for status lines stored in
     * the conversation.
     */
    private ConversationItem buildStatusMessage(String statusMessage, int status) {
        return new ConversationItem(userId, statusMessage, status);
    }

    public final void onTransition(BaseScreen2 screen, boolean showing, int transType) {
        // Because && binds tighter than ||, this reads as: shown with transition 0 or 1, or any
        // transition involving a ContentScreen. onFocusChanged(false) reloads only if a refresh is
        // pending.
        if (showing && (transType == 0 || transType == 1) || screen instanceof ContentScreen) {
            onFocusChanged(false);
            ConversationPanel.getInstance(userId).refresh(false);
            ConversationPanel.getInstance(userId).resetScroll();
        }
        if (showing && transType == 0 || transType == 2 &&
                !ScreenManager.getInstance().isDialogOpen() || transType == 3 || screen instanceof ContentScreen) {
            NotificationManager.getInstance().onScreenReady(userId);
            // firstSend limits the open notification to the first qualifying transition.
            if (AppController.getCommunity(userId).supportsOpenNotification() && firstSend) {
                AppController.getCommunity(userId).notifyOpened(contact.getId(), true);
                firstSend = false;
            }
        }
    }

    private boolean isCurrentScreen() {
        if (ScreenManager.getInstance().getCurrentScreen() == this)
            return true;
        else
            return false;
    }

    public final void onFocusChanged(boolean forceScroll) {
        // A forced call reloads even without a pending request; requestRefresh(true) and the local
        // error paths in SEND use this.
        if (refreshPending || forceScroll) {
            refreshPending = false;
            // Computed before reloading, so a user reading older messages is not pulled down by
            // new ones.
            scrollToEnd = titleBar.isScrolledToEnd() || !titleBar.isScrollable();

            messageList.bind(contact, true);

            rootLayer.layout();
            if (titleBar.getItems().length > 0) {
                // Existing history is topped up with unread messages only. An empty history is
                // rebuilt from the start and always scrolls to the end.
                loadConversation(true);
            } else {
                scrollToEnd = true;
                loadConversation(false);
            }
            Component[] array;
            int count, index, height;

            // keep only the newest maxMessages items, shifting the scroll offset by the removed height
            if ((count = (array = titleBar.getItems()).length) > maxMessages) {
                // Worked example: 33 items, maxMessages 30, offset 500, first three items 20 high
                // each. The new list holds items 3 to 32, and the offset becomes 440, keeping the
                // same messages in view.
                height = titleBar.getScrollOffset();
                Component[] pruned = new Component[maxMessages];
                int i = 0;
                for (int j = count - maxMessages; j < count; j++) {
                    pruned[i] = array[j];
                    i++;
                }
                for (int j = 0; j < count - maxMessages; j++) {
                    height -= array[j].getHeight();
                }
                titleBar.setItems(pruned);
                titleBar.relayout();
                if (!scrollToEnd && titleBar.isScrollable())
                    titleBar.setScrollOffset(height);
            } else
                titleBar.relayout();
            if (scrollToEnd) {
                index = -1;
                // The selection is saved when the history has focus and set again after the jump
                // to the end.
                if (getFocused() == titleBar)
                    index = titleBar.getSelectedIndex();
                // Integer.MAX_VALUE is used as the offset to ask for the furthest scroll position.
                titleBar.setScrollOffset(0x7fffffff);
                if (index > -1)
                    titleBar.setSelectedIndex(index);
            }
        }
    }

    public final void onShow() {
        // Rebinding refreshes the contact item's shown state; layout and repaint happen only when
        // this screen is visible.
        messageList.bind(contact, true);
        if (isCurrentScreen()) {
            rootLayer.layout();
            ScreenManager.getInstance().repaint();
        }
    }

    public final void onResult(Object _eventOrigin) {
        // Results are matched by string equality, so each ResultAction name here must match one
        // given in the constructor or in buildItems.
        if (_eventOrigin.equals("QUICK_TEXT")) {
            NotificationManager.getInstance().showWaitScreen(userId);
            Hashtable p = new Hashtable();
            p.put("convScreen", this);
            // The quick-text screen gets this screen under "convScreen".
            AppController.getInstance().openScreen(userId, 18, p);
            AppController.getInstance().refreshScreen(userId, 0);
        } else if (_eventOrigin.equals("EMOTICON_OK")) {
            // Assumes the current screen is the EmoticonPopup that raised this result.
            String text = ((EmoticonPopup) ScreenManager.getInstance().getCurrentScreen()).getSelectedText();
            ScreenManager.getInstance().returnToForm();
            inputField.insertText(text);
        } else if (_eventOrigin.equals("EMOTICON_CANCEL")) {
            ScreenManager.getInstance().returnToForm();
        } else if (_eventOrigin.equals("SEND")) {
            ScreenManager.getInstance().resetLayers();
            String message;
            // An empty input is ignored. Each failure case shows the text locally, followed by a
            // -2 notice, then clears the input and forces a reload. Nothing is sent in those
            // cases.
            if (!(message = inputField.getText()).equals("")) {
                ConversationItem msg;
                if (AppController.getCommunityData(userId).isBlocked(contact.getId())) {
                    msg = buildMessage(null, System.currentTimeMillis(), message);
                    titleBar.addItem(msg);
                    msg = buildStatusMessage(Strings.get(
                                                          userId, Strings.CONTACT_BLOCKED), -2);
                    titleBar.addItem(msg);
                    inputField.setText("", true);
                    onFocusChanged(true);
                } else if (!ChatController.canMessage(contact, userId)) {
                    msg = buildMessage(null, System.currentTimeMillis(), message);
                    titleBar.addItem(msg);
                    msg = buildStatusMessage(Strings.get(
                                                          userId, Strings.CONTACT_OFFLINE), -2);
                    titleBar.addItem(msg);
                    inputField.setText("", true);
                    onFocusChanged(true);
                } else {
                    if (!ChatController.isConnected(userId)) {
                        msg = buildMessage(null, System.currentTimeMillis(), message);
                        titleBar.addItem(msg);
                        String text;
                        // Only the first '%' in the template is replaced, by label 5 of the user.
                        // For example, "A%B" becomes "A", then the label, then "B".
                        if ((text = Strings.get(userId, Strings.NOT_CONNECTED)).indexOf('%') != -1)
                            text = text.substring(0, text.indexOf('%')) + Strings.getLabel(userId, 5, false) + text.substring(text.indexOf('%') + 1, text.length());
                        msg = buildStatusMessage(text, -2);
                        titleBar.addItem(msg);
                        inputField.setText("", true);
                        onFocusChanged(true);
                    } else {
                        // On success the text is passed to sendMessage and is not added to the
                        // history here.
                        inputField.setText("", true);
                        AppController.getCommunityData(userId).sendMessage(contact.getId(), message);
                    }
                }
            }
        } else if (_eventOrigin.equals("EMOTICON_OK")
                          || _eventOrigin.equals("SYMBOL_OK")) {
            String symbol = ((EmoticonPopup) ScreenManager.getInstance().getCurrentScreen()).getSelectedText();
            ScreenManager.getInstance().returnToForm();
            setInputText(symbol);
        } else if (_eventOrigin.equals("BACK")) {
            // Clears the input and drops the conversation if the contact is no longer in the
            // community. It then restores the panel and switches to screen 5.
            ScreenManager.getInstance().resetLayers();

            inputField.setContent("");
            if (AppController.getCommunityData(userId).findContact(contact.getId()) == null) {
                AppController.getCommunity(userId).removeConversation(contact.getId());
            }
            CallLogScreen.getInstance(userId).setPending(false);
            ConversationPanel.getInstance(userId).setFocused(false);
            ConversationPanel.getInstance(userId).setHidden(false);
            AppController.getInstance().switchScreen(userId, 5);
            AppController.getInstance().refresh();
            AppController.getInstance().setInConversation(false);
        } else if (_eventOrigin.equals("END")) {
            ChatController.getInstance().endConversation(userId, contact);
            // Ending reuses the BACK path, so the screen is also left.
            onResult("BACK");
        } else if (_eventOrigin.equals("BLOCK")) {
            Action.dispatch(new ActionTask(userId, 7, contact));
            ConversationPanel.getInstance(userId).onSelect(true);
        } else if (_eventOrigin.equals("BLOCK_N_DELETE")) {
            Action.dispatch(new ActionTask(userId, 9, contact));
            ConversationPanel.getInstance(userId).onSelect(true);
        } else if (_eventOrigin.equals("SENDPIC")) {
            try {
                CameraController handler;
                (handler = CameraController.getInstance())
                        .prepare(userId, true);
                NotificationManager.getInstance().showWaitScreen(userId);
                handler.start();
            } catch (Exception e) {
                long elapsed = CameraController.getInstance().getTimeSinceLastCapture();
                if ("CAMERA_USAGE_DELAY".equals(e.getMessage())) {
                    NotificationManager.getInstance().hideWaitScreen(userId);
                    // Remaining wait = CameraUsageDelay (default 30000 ms) minus the time since
                    // the last capture.
                    long time = ConfigManager.getInstance().getInt(
                                                       "CameraUsageDelay", 30000) - elapsed;
                    Hashtable p;
                    (p = new Hashtable()).put("title", Strings.get(
                                                                  userId, Strings.ERROR_TITLE));
                    String p2;
                    p2 = Strings.get(userId, Strings.CAMERA_DELAY_SECONDS);
                    // The cast binds before the division, and integer division truncates. Example:
                    // 18500 ms left gives 18. The 18 is followed by the template text after its
                    // first '$'.
                    String string = (int) time / 1000 + p2.substring(p2.indexOf('$') + 1, p2.length());
                    String text = Strings.get(userId, Strings.CAMERA_UNAVAILABLE) + ", " + string;
                    p.put("text", text);
                    NotificationManager.getInstance().showPopup(userId, 32, p);
                } else {
                    NotificationManager.getInstance().hideWaitScreen(userId);
                    Hashtable p;
                    (p = new Hashtable()).put("title", Strings.get(
                                                                  userId, Strings.ERROR_TITLE));
                    p.put("text", Strings.get(userId, Strings.CAMERA_UNAVAILABLE));
                    NotificationManager.getInstance().showPopup(userId, 32, p);
                }
            }
        } else {
            if (_eventOrigin.equals("ADD_CONTACT")) {
                ScreenManager.getInstance().returnToForm();
                Action.dispatch(new ActionTask(userId, 17, contact));
            } else if (_eventOrigin.equals("TEXT_ACTIVATED")) {
                // Uses the selected history item as a ConversationItem; buildItems shows this entry
                // only when that item has text.
                Component item = titleBar.getItems()[titleBar.getSelectedIndex()];
                Hashtable params;
                (params = new Hashtable()).put("text", ((ConversationItem) item).getText());
                params.put("style", new Integer(1));
                Action.dispatch(new ContactMenuTask(26, params, userId));
            }
        }
    }

    /**
     * The whole menu is rebuilt each time it opens. The view-text entry is shown only when the
     * selected history item is a ConversationItem with non-null text.
     */
    public final MenuLayer buildItems() {
        boolean textItemVisible = false;
        int selected = titleBar.getSelectedIndex();
        if (titleBar.getItems().length > 0 && selected > -1) {
            Component selc;
            if ((selc = titleBar.getItems()[selected]) != null && selc instanceof ConversationItem) {
                if (((ConversationItem) selc).getText() != null)
                    textItemVisible = true;
            }
        }
        DialogScreen left = null;
        // Back goes into the menu only when the right soft key is no longer backCommand.
        if (softKeys.rightCommand != backCommand)
            left = backItem;
        if(!AppController.getCommunityData(userId).isInContactList(contact.getId()))
            addContactItem = new DialogScreen(new ResultAction("ADD_CONTACT", this), Strings.get(userId, Strings.ADD_CONTACT));
        else
            addContactItem = null;

        // A blocked contact gets only Unblock (action 8); blockItem is cleared.
        if (AppController.getCommunityData(userId).isBlocked(contact.getId())) {
            blockItem = null;
            blockNDeleteItem = new DialogScreen(new ActionTask(userId, 8, contact), Strings.get(userId, Strings.UNBLOCK), 8);
        } else {
            blockNDeleteItem = null;
            boolean enableBlockWithoutDelete;
            // For an unblocked contact outside the contact list, Block is offered. Inside the
            // list, an entry appears only with enableBlockToAllContacts: Block-and-delete when
            // enableBlockWithoutDelete is off, plain Block otherwise.
            if (!(enableBlockWithoutDelete = ConfigManager.getInstance().getBoolean(userId, "enableBlockWithoutDelete", true))) {
                if (!AppController.getCommunityData(userId).isInContactList(contact.getId())) {
                    blockItem = new DialogScreen(new ResultAction("BLOCK", this), Strings.get(userId, Strings.BLOCK));
                } else if (ConfigManager.getInstance().getBoolean(userId, "enableBlockToAllContacts", false))
                    blockItem = new DialogScreen(new ResultAction("BLOCK_N_DELETE", this), Strings.get(userId, Strings.BLOCK_AND_DELETE));
            } else {
                if (!AppController.getCommunityData(userId).isInContactList(contact.getId()))
                    blockItem = new DialogScreen(new ResultAction("BLOCK", this), Strings.get(userId, Strings.BLOCK));
                else if (ConfigManager.getInstance().getBoolean(userId, "enableBlockToAllContacts", false))
                    blockItem = new DialogScreen(new ResultAction("BLOCK", this), Strings.get(userId, Strings.BLOCK));
            }
        }
        if (ChatController.getInstance().canSendPicture(userId, contact))
            sendPicItem = new DialogScreen(new ContactMenuTask(24, userId), Strings.get(userId, Strings.SEND_PICTURE), -1, 2);
        else
            sendPicItem = null;
        boolean enableCallContact = ConfigManager.getInstance().getBoolean(userId, "enableCallContact", false);
        String contPhoneNumber = contact.getPhoneNumber();
        // Calling needs the option enabled and a non-empty phone number.
        if (enableCallContact && contPhoneNumber != null && !contPhoneNumber.equals(""))
            callItem = new DialogScreen(new ActionTask(userId, 49, contPhoneNumber), Strings.get(userId, Strings.CALL));
        DialogScreen right = null;
        // The left soft key's target is the ContactMenuTask set in the constructor. Its condition
        // flag follows whether the input is active, and only then does its menu item join the
        // menu.
        ContactMenuTask bar = (ContactMenuTask) softKeys.leftCommand.getTarget();
        if (((Component) inputField).isActive()) {
            bar.setConditionFlag(true);
            right = bar.getMenuItem();
        } else
            bar.setConditionFlag(false);
        // The array positions fix the menu order; entries not offered are passed as null.
        return new MenuLayer(new DialogScreen[]{textItemVisible ? textActivatedItem : null, sendItem, null, right, sendPicItem,
                emoticonItem, addContactItem, quickTextItem, blockItem, blockNDeleteItem, callItem, left, endItem, cameraItem, symbolItem});
    }

    /**
     * Returns false when ChatController has no conversation with this contact. update false clears
     * the history and rereads every message from the start. update true continues from the
     * conversation's current position and adds unread messages only.
     */
    private boolean loadConversation(boolean update) {
        Conversation conversation = null;
        ChatController.getInstance();
        conversation = ChatController.getConversation(userId, contact.getId());
        if (showLastMessageTime) {
            String lastMessageTime;
            if (conversation != null && (lastMessageTime = StringUtil.formatTime(conversation.getLastMessageTime(), 0)) != null) {
                lastMessageTimeLabel.setText(Strings.format(userId, Strings.LAST_MESSAGE_TIME, lastMessageTime));
                if (!lastMessageTimeShown) {
                    // Index 1 keeps the focus on the input below the newly added label. Because
                    // the footer's height changed, layout runs and the method starts again. The
                    // flag now matches, so the second pass goes straight to the messages.
                    footerBar.setItemsAndFocus(new Component[] { lastMessageTimeLabel, inputField }, 1);
                    lastMessageTimeShown = true;
                    if (getFocused().equals(footerBar))
                        setFocus(footerBar);
                    rootLayer.layout();
                    return loadConversation(update);
                }
            } else {
                if (lastMessageTimeShown) {
                    footerBar.setItems(new Component[] { inputField });
                    lastMessageTimeShown = false;
                    footerBar.relayout();
                    // Removing the label likewise relayouts and restarts once.
                    return loadConversation(update);
                }
            }
        }

        if (conversation != null) {
            if (!update) {
                titleBar.setItems(new Component[0]);
                conversation.rewind();
            }

            ChatMessage message;
            while ((message = conversation.nextMessage()) != null) {

                if (update && !message.isUnread())
                    continue;

                ConversationItem state = null;
                if (message.getType() == 16) {
                    // For type 16, the message text is an error code, parsed as an integer and
                    // turned into localized text by ErrorCodes.
                    state = buildStatusMessage(ErrorCodes.getMessage(
                                                                      Integer.parseInt(message.getText()), userId), -2);

                } else if (message.isStatus())
                    state = buildStatusMessage(message.getText(), -1);
                else if (message.isIncoming())
                    state = buildMessage(contact, message.getTimestamp(), message.getText());
                else
                    state = buildMessage(null, message.getTimestamp(), message.getText());
                // The next message takes the place of the status set for it (a picture being sent).
                int at = statusLine == null ? -1 : titleBar.indexOf(statusLine);
                if (at >= 0) {
                    // Copies around the status item to drop it. Example: items [a, s, b] with s at
                    // 1 give [a, b].
                    Component[] rest = new Component[titleBar.getItems().length - 1];
                    System.arraycopy(titleBar.getItems(), 0, rest, 0, at);
                    System.arraycopy(titleBar.getItems(), at + 1, rest, at, rest.length - at);
                    titleBar.setItems(rest);
                }
                // Cleared after the first message, so only one message replaces the status.
                statusLine = null;
                titleBar.addItem(state);
            }

            ChatController.getInstance();
            // Stores the conversation's taken text as the last message and clears the contact's
            // new-message marker.
            AppController.getCommunityData(userId).updateLastMessage(conversation.takeText());

            AppController.getCommunityData(userId).clearNewMessages(contact.getId());
            ConversationPanel.getInstance(userId).onSelect(true);
            return true;
        } else {
            return false;
        }
    }

    public final void showStatusMessage(String status) {
        ConversationItem state;
        // Uses -2, so it is styled like the other notices raised here.
        state = buildStatusMessage(status, -2);
        titleBar.addItem(state);
        requestRefresh(true);
        rootLayer.layout();
    }

    /**
     * Shows a status (a transfer under way) until the next message comes.
     */
    public final void setStatusText(String status) {
        showStatusMessage(status);
        // The item just added by showStatusMessage is the last one, so it becomes the status to
        // replace.
        statusLine = titleBar.getItems()[titleBar.getItems().length - 1];
    }

    public final void appendStatusMessage(String status) {
        showStatusMessage(status);
    }

    /**
     * Reloads at once only when asked and this is the current screen; otherwise the request waits
     * in refreshPending.
     */
    public final void requestRefresh(boolean isFocused) {
        if (isFocused && isCurrentScreen()) {
            onFocusChanged(true);
            ScreenManager.getInstance().requestRepaint();
        } else
            refreshPending = true;
    }

    public final Contact2 getContact() {
        return contact;
    }

    public final void setInputText(String text) {
        inputField.insertText(text);
    }

    public final boolean handleKey(int keyState) {
        // Character keys go to the input before the base screen can use them.
        if (KeyMap.isCharacterKey(keyState))
            return scrollToInput(keyState);
        if (super.handleKey(keyState))
            return true;
        if (!overlayCarousel) {
            boolean scrolled = false;
            int side = 0;
            // With no overlay carousel, keys -3 and -4 move to the previous or next conversation.
            // moveBy gets side 2 for previous and 1 for next, but only if the list actually moved.
            if (keyState == -3) {
                scrolled = ConversationPanel.getInstance(userId).getConversationList().movePrevious();
                side = 2;
            } else if (keyState == -4) {
                scrolled = ConversationPanel.getInstance(userId).getConversationList().moveNext();
                side = 1;
            }
            if (scrolled) {
                ConversationPanel.getInstance(userId).getConversationData().moveBy(side);
                ConversationPanel.getInstance(userId).getConversationList().canSelect();
                return true;
            }
        }
        return false;
    }

    public final ThumbnailStrip getBottomView() {
        // The strip is offered only while the overlay carousel is in use.
        if (overlayCarousel)
            return ConversationPanel.getInstance(userId).getConversationList().getParentStrip();
        return null;
    }

    public final void onShow(BaseScreen2 screen, boolean fullscreen) {
        // Only fullscreen shows have effect: the panel becomes visible, and it is made active when
        // any conversation of this user is unread.
        if (fullscreen) {
            ConversationPanel.getInstance(userId).setHidden(false);
            ChatController.getInstance();
            if (ChatController.getUnreadConversationCount(userId) > 0)
                ConversationPanel.getInstance(userId).setActive(true);
            super.onShow(screen, fullscreen);
        }
    }

    public final boolean scrollToInput(int keyCode) {
        // Takes focus from the history or the panel, forces a reload and jumps to the newest
        // message before the key reaches the input.
        if (getFocused() != footerBar) {
            if (ConversationPanel.getInstance(userId).isFocused())
                ConversationPanel.getInstance(userId).setFocused(false);
            requestRefresh(true);
            titleBar.setScrollOffset(0x7fffffff);
            setFocus(footerBar);
        }
        return inputField.handleKey(keyCode);
    }

    public final boolean isConversation() {
        return true;
    }

    public final void onTimer(long timerId, int delay) {
        // Timer 1 replays navigation: delay 0 acts as key -3, delay 1 as key -4.
        if (timerId == 1) {
            if (delay == 0)
                handleKey(-3);
            else if (delay == 1)
                handleKey(-4);
        }
        super.onTimer(timerId, delay);
    }
}
