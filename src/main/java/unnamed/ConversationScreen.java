package unnamed;

import java.util.Hashtable;

/**
 * Chat screen for one contact: message history in titleBar, input in footerBar, and the
 * conversation tabs in the header.
 */
public final class ConversationScreen extends BaseScreen implements ActionHandler {
    private ContactEntry contact;

    private ListItem sendItem, sendPicItem, emoticonItem, quickTextItem, endItem, blockItem,
            blockNDeleteItem, backItem, addContactItem, textActivatedItem, cameraItem, symbolItem, callItem;
    private TextInput inputField;
    private ContactHeader messageList;
    private int maxMessages;
    private boolean refreshPending = false;
    private boolean scrollToEnd;
    private InfoLabel lastMessageTimeLabel;
    private boolean showLastMessageTime = false;
    private boolean lastMessageTimeShown = false;
    private boolean firstSend;
    private SoftKey backCommand;

    public ConversationScreen(int userId, ContactEntry entry) {
        super(userId);
        // Cap on items kept in titleBar; onFocusChanged drops the oldest above it, default 30.
        maxMessages = ConfigManager.getInstance().getUserInt(userId, "maxMsgsNumber", 30);

        contact = entry;
        sendPicItem = null;

        firstSend = true;
        sendItem = new ListItem(new Command("SEND", this), Texts.get(userId, Texts.SEND));
        DisplayManager2.getInstance();
        if (!DisplayManager2.getSession(userId).isPictureSendingDisabled() &&
                ConfigManager.getInstance().getUserBoolean(userId, "enableSendIMPicture", false)) {
            // Picture sending needs both the session to allow it and the per-user option;
            // buildItems later recomputes this item from ConversationManager.
            sendPicItem = new ListItem(new MenuAction(24, userId), Texts.get(userId, Texts.SEND_PICTURE), -1, 2);
        }
        textActivatedItem = new ListItem(new Command("TEXT_ACTIVATED", this), Texts.get(userId, Texts.VIEW_TEXT), -1, 2);

        cameraItem = new ListItem(new ScreenAction(userId, 12), Texts.get(userId, Texts.CAMERA));

        symbolItem = new ListItem(new ScreenAction(userId, 73), Texts.get(userId, Texts.SYMBOLS));
        emoticonItem = new ListItem(new ScreenAction(userId, 55), Texts.get(userId, Texts.EMOTICONS));

        quickTextItem = new ListItem(new Command("QUICK_TEXT", this), Texts.get(userId, Texts.QUICK_TEXT));
        endItem = new ListItem(new Command("END", this), Texts.get(userId, Texts.END_CONVERSATION));

        backCommand = new SoftKey(Texts.get(userId, Texts.BACK), new Command("BACK"));
        backItem = new ListItem(new Command("BACK"), Texts.get(userId, Texts.BACK));

        DisplayManager2.getInstance();
        // Offered only for contacts not already in the contact list; buildItems rechecks this on
        // every menu build.
        if(!DisplayManager2.getMessenger(userId).isInContactList(contact.getId()))
            addContactItem = new ListItem(new Command("ADD_CONTACT", this), Texts.get(userId, Texts.ADD_CONTACT));
        else
            addContactItem = null;

        dialog = new SoftKeyBar(new SoftKey(Texts.get(userId, Texts.MENU), new MenuAction(9, userId)), backCommand);

        initSoftKeys();

        messageList = new ContactHeader(userId, 4);
        messageList.setContact(contact, true);

        ConversationTabs.getInstance(userId);
        if (!ConversationTabs.isCreated())
            ConversationTabs.getInstance(userId).setVisible(true);

        headerBar.setItems(new ViewItem[] { messageList, ConversationTabs.getInstance(userId) });

        ConversationTabs.getInstance(userId).setTimerId(1L);
        ConversationTabs.getInstance(userId).setListener(this);
        titleBar.setSpacing(MessageItem.getSpacing());

        titleBar.setItems(new ViewItem[] { });
        titleBar.setListener(this);

        showLastMessageTime = ConfigManager.getInstance().getUserBoolean(userId, "supportLastMessageTime", false);
        if (showLastMessageTime) {
            lastMessageTimeLabel = new InfoLabel(userId, "");
            lastMessageTimeLabel.setFont(Resources.smallFont);
            lastMessageTimeLabel.setTextColor(Resources.infoTextColor);
            lastMessageTimeLabel.setBackgroundColor(Resources.infoBackgroundColor);
            lastMessageTimeLabel.setAlignment(1, 0);
            lastMessageTimeLabel.setWrap(true);
            lastMessageTimeLabel.setVisible(true);
            lastMessageTimeLabel.setHighlighted(false);
        }

        // Outgoing text is capped by the per-user option, default 200 characters.
        inputField = new TextInputField(userId, ConfigManager.getInstance().getUserInt(userId, "maxCharactersPerOutgoingMessage", 200), 0, 0);
        footerBar.setItems(new ViewItem[] { inputField });

        lastMessageTimeShown = false;
        setActiveView(footerBar);
        ScreenUpdater.requestUpdate();
        // Not focused yet, so this only marks a refresh pending; the first onFocusChanged loads
        // the history.
        requestRefresh(false);
    }

    /**
     * Builds a chat bubble; a null sender means the message is our own.
     */
    private MessageItem buildMessage(ContactEntry sender, long time, String body) {
        boolean isOwn = false;
        String from;

        if (sender == null) {
            if (Resources.nameDisplayMode == 1) {
                DisplayManager2.getInstance();
                from = DisplayManager2.getMessenger(userId).getOwnContact().getName();
            } else
                from = Texts.get(userId, Texts.ME);
            isOwn = true;
        } else {
            from = sender.getName();
        }

        // Falls back to the contact id when the name cannot be shown.
        if (!TextUtils.isDisplayable(from)) {
            if (sender == null) {
                DisplayManager2.getInstance();
                from = DisplayManager2.getMessenger(userId).getOwnContact().getId();
            } else {
                from = sender.getId();
            }
        }

        // Suffix is added in name display mode 1 for every sender, not only our own.
        if (Resources.nameDisplayMode == 1) {
            from += " " + Texts.get(userId, Texts.OWN_NAME_SUFFIX);
        }
        return new MessageItem(userId, from, isOwn, time, body, 1);
    }

    private MessageItem buildStatusMessage(String statusMessage, int status) {
        return new MessageItem(userId, statusMessage, status);
    }

    public final void onTransition(Screen screen, boolean showing, int transType) {
        // Any popup, or showing with transition type 0 or 1, flushes a pending refresh and stops
        // and resets the tabs animation.
        if (showing && (transType == 0 || transType == 1) || screen instanceof PopupScreen) {
            onFocusChanged(false);
            ConversationTabs.getInstance(userId).setAnimating(false);
            ConversationTabs.getInstance(userId).resetScroll();
        }
        if (showing && transType == 0 || transType == 2 &&
                !DisplayManager.getInstance().isTransitionRunning() || transType == 3 || screen instanceof PopupScreen) {
            PopupManager.getInstance().onScreenReady(userId);
            DisplayManager2.getInstance();
            // The opened notice goes out at most once per screen instance; firstSend is never set
            // back to true.
            if (DisplayManager2.getSession(userId).supportsOpenNotification() && firstSend) {
                DisplayManager2.getInstance();
                DisplayManager2.getSession(userId).notifyOpened(contact.getId(), true);
                firstSend = false;
            }
        }
    }

    private boolean isCurrentScreen() {
        if (DisplayManager.getInstance().getCurrent() == this)
            return true;
        else
            return false;
    }

    /**
     * Runs only when a refresh is pending or forced. The scroll-to-end decision is taken before
     * new items are added, so a user reading older messages is not pulled down.
     */
    public final void onFocusChanged(boolean forceScroll) {
        if (refreshPending || forceScroll) {
            refreshPending = false;
            scrollToEnd = titleBar.isScrolledToEnd() || !titleBar.isScrollable();

            messageList.setContact(contact, true);

            ScreenUpdater.requestUpdate();
            // With items already present only unread messages are appended; an empty list reloads
            // the whole conversation and always scrolls to the end.
            if (titleBar.getItems().length > 0) {
                loadConversation(true);
            } else {
                scrollToEnd = true;
                loadConversation(false);
            }
            ViewItem[] array;
            int count, index, height;

            // keep only the newest maxMessages items, shifting the scroll offset by the removed height
            if ((count = (array = titleBar.getItems()).length) > maxMessages) {
                // Example: 35 items with maxMessages 30 removes the first 5 and subtracts their
                // heights from the offset, so the visible messages stay in place.
                height = titleBar.getScrollOffset();
                ViewItem[] pruned = new ViewItem[maxMessages];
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
                if (getActiveView() == titleBar)
                    index = titleBar.getSelectedIndex();
                // Integer.MAX_VALUE scrolls to the bottom. The selection is saved and restored so
                // a focused history keeps its selected item.
                titleBar.setScrollOffset(0x7fffffff);
                if (index > -1)
                    titleBar.setSelectedIndex(index);
            }
        }
    }

    public final void onShow() {
        messageList.setContact(contact, true);
        if (isCurrentScreen()) {
            ScreenUpdater.requestUpdate();
            DisplayManager.getInstance().repaint();
        }
    }

    public final void onResult(Object _eventOrigin) {
        // Commands are matched by their string id.
        if (_eventOrigin.equals("QUICK_TEXT")) {
            PopupManager.getInstance().showWaitScreen(userId);
            Hashtable p = new Hashtable();
            p.put("convScreen", this);
            DisplayManager2.getInstance().openScreen(userId, 18, p);
            DisplayManager2.getInstance().showScreen(userId, 0);
        } else if (_eventOrigin.equals("EMOTICON_OK")) {
            String text = ((PickerScreen) DisplayManager.getInstance().getCurrent()).getSelectedText();
            DisplayManager.getInstance().closeTop();
            inputField.insertText(text);
        } else if (_eventOrigin.equals("EMOTICON_CANCEL")) {
            DisplayManager.getInstance().closeTop();
        } else if (_eventOrigin.equals("SEND")) {
            DisplayManager.getInstance().hideMenus();
            String message;
            // Empty input sends nothing.
            if (!(message = inputField.getText()).equals("")) {
                MessageItem msg;
                DisplayManager2.getInstance();
                // Blocked, unreachable or offline: the text is shown locally with a status line
                // after it and is never handed to the messenger.
                if (DisplayManager2.getMessenger(userId).isBlocked(contact.getId())) {
                    msg = buildMessage(null, System.currentTimeMillis(), message);
                    titleBar.addItem(msg);
                    msg = buildStatusMessage(Texts.get(
                                                          userId, Texts.CONTACT_BLOCKED), -2);
                    titleBar.addItem(msg);
                    inputField.setText("", true);
                    onFocusChanged(true);
                } else if (!ConversationManager.canMessage(contact, userId)) {
                    msg = buildMessage(null, System.currentTimeMillis(), message);
                    titleBar.addItem(msg);
                    msg = buildStatusMessage(Texts.get(
                                                          userId, Texts.CONTACT_OFFLINE), -2);
                    titleBar.addItem(msg);
                    inputField.setText("", true);
                    onFocusChanged(true);
                } else {
                    if (!ConversationManager.isConnected(userId)) {
                        msg = buildMessage(null, System.currentTimeMillis(), message);
                        titleBar.addItem(msg);
                        String text;
                        // Only the first '%' in the text is replaced, with label 5.
                        if ((text = Texts.get(userId, Texts.NOT_CONNECTED)).indexOf('%') != -1)
                            text = text.substring(0, text.indexOf('%')) + Texts.getLabel(userId, 5, false) + text.substring(text.indexOf('%') + 1, text.length());
                        msg = buildStatusMessage(text, -2);
                        titleBar.addItem(msg);
                        inputField.setText("", true);
                        onFocusChanged(true);
                    } else {
                        // Input is cleared before the send, so the sent message reaches the list
                        // through a later refresh, not through this branch.
                        inputField.setText("", true);
                        DisplayManager2.getInstance();
                        DisplayManager2.getMessenger(userId).sendMessage(contact.getId(), message);
                    }
                }
            }
        } else if (_eventOrigin.equals("EMOTICON_OK")
                          || _eventOrigin.equals("SYMBOL_OK")) {
            String symbol = ((PickerScreen) DisplayManager.getInstance().getCurrent()).getSelectedText();
            DisplayManager.getInstance().closeTop();
            setInputText(symbol);
        } else if (_eventOrigin.equals("BACK")) {
            DisplayManager.getInstance().hideMenus();

            inputField.setContent("");
            DisplayManager2.getInstance();
            // A contact no longer found is dropped from the session conversations when leaving.
            if (DisplayManager2.getMessenger(userId).findContact(contact.getId()) == null) {
                DisplayManager2.getInstance();
                DisplayManager2.getSession(userId).removeConversation(contact.getId());
            }
            ChatState.getInstance(userId).setActive(false);
            ConversationTabs.getInstance(userId).setExpanded(false);
            ConversationTabs.getInstance(userId).setVisible(false);
            DisplayManager2.getInstance().switchScreen(userId, 5);
            DisplayManager2.getInstance().refresh();
            DisplayManager2.getInstance().setInConversation(false);
        } else if (_eventOrigin.equals("END")) {
            ConversationManager.getInstance().endConversation(userId, contact);
            // Ending reuses the BACK path to leave the screen.
            onResult("BACK");
        } else if (_eventOrigin.equals("BLOCK")) {
            ActionQueue.post(new ScreenAction(userId, 7, contact));
            ConversationTabs.getInstance(userId).setDirty(true);
        } else if (_eventOrigin.equals("BLOCK_N_DELETE")) {
            ActionQueue.post(new ScreenAction(userId, 9, contact));
            ConversationTabs.getInstance(userId).setDirty(true);
        } else if (_eventOrigin.equals("SENDPIC")) {
            try {
                CameraController handler;
                (handler = CameraController.getInstance())
                        .prepare(userId, true);
                PopupManager.getInstance().showWaitScreen(userId);
                handler.start();
            } catch (Exception e) {
                // Camera start failures come back as exceptions. The "CAMERA_USAGE_DELAY" message
                // means the camera was used too recently.
                long elapsed = CameraController.getInstance().getTimeSinceLastCapture();
                if ("CAMERA_USAGE_DELAY".equals(e.getMessage())) {
                    PopupManager.getInstance().hideWaitScreen(userId);
                    long time = ConfigManager.getInstance().getInt(
                                                       "CameraUsageDelay", 30000) - elapsed;
                    Hashtable p;
                    (p = new Hashtable()).put("title", Texts.get(
                                                                  userId, Texts.ERROR_TITLE));
                    String p2;
                    p2 = Texts.get(userId, Texts.CAMERA_DELAY_SECONDS);
                    // Remaining wait in whole seconds, followed by the text after '$' in the
                    // template. Example: delay 30000 with 12500 elapsed gives "17".
                    String string = (int) time / 1000 + p2.substring(p2.indexOf('$') + 1, p2.length());
                    String text = Texts.get(userId, Texts.CAMERA_UNAVAILABLE) + ", " + string;
                    p.put("text", text);
                    PopupManager.getInstance().showPopup(userId, 32, p);
                } else {
                    PopupManager.getInstance().hideWaitScreen(userId);
                    Hashtable p;
                    (p = new Hashtable()).put("title", Texts.get(
                                                                  userId, Texts.ERROR_TITLE));
                    p.put("text", Texts.get(userId, Texts.CAMERA_UNAVAILABLE));
                    PopupManager.getInstance().showPopup(userId, 32, p);
                }
            }
        } else {
            if (_eventOrigin.equals("ADD_CONTACT")) {
                DisplayManager.getInstance().closeTop();
                ActionQueue.post(new ScreenAction(userId, 17, contact));
            } else if (_eventOrigin.equals("TEXT_ACTIVATED")) {
                // Uses the selected history item as a MessageItem; buildItems shows this entry
                // only when that item has text.
                ViewItem item = titleBar.getItems()[titleBar.getSelectedIndex()];
                Hashtable params;
                (params = new Hashtable()).put("text", ((MessageItem) item).getText());
                params.put("style", new Integer(1));
                ActionQueue.post(new MenuAction(26, params, userId));
            }
        }
    }

    public final Menu buildItems() {
        boolean textItemVisible = false;
        int selected = titleBar.getSelectedIndex();
        if (titleBar.getItems().length > 0 && selected > -1) {
            ViewItem selc;
            if ((selc = titleBar.getItems()[selected]) != null && selc instanceof MessageItem) {
                if (((MessageItem) selc).getText() != null)
                    textItemVisible = true;
            }
        }
        ListItem left = null;
        // A Back menu entry is listed only when the right soft key no longer holds Back.
        if (dialog.rightKey != backCommand)
            left = backItem;
        DisplayManager2.getInstance();
        if(!DisplayManager2.getMessenger(userId).isInContactList(contact.getId()))
            addContactItem = new ListItem(new Command("ADD_CONTACT", this), Texts.get(userId, Texts.ADD_CONTACT));
        else
            addContactItem = null;

        DisplayManager2.getInstance();
        if (DisplayManager2.getMessenger(userId).isBlocked(contact.getId())) {
            blockItem = null;
            blockNDeleteItem = new ListItem(new ScreenAction(userId, 8, contact), Texts.get(userId, Texts.UNBLOCK), 8);
        } else {
            blockNDeleteItem = null;
            boolean enableBlockWithoutDelete;
            // The BLOCK_N_DELETE command is chosen only when block-without-delete is off and the
            // contact is in the list with enableBlockToAllContacts set. Otherwise plain BLOCK is
            // used, or no item is set.
            if (!(enableBlockWithoutDelete = ConfigManager.getInstance().getUserBoolean(userId, "enableBlockWithoutDelete", true))) {
                DisplayManager2.getInstance();
                if (!DisplayManager2.getMessenger(userId).isInContactList(contact.getId())) {
                    blockItem = new ListItem(new Command("BLOCK", this), Texts.get(userId, Texts.BLOCK));
                } else if (ConfigManager.getInstance().getUserBoolean(userId, "enableBlockToAllContacts", false))
                    blockItem = new ListItem(new Command("BLOCK_N_DELETE", this), Texts.get(userId, Texts.BLOCK_AND_DELETE));
            } else {
                DisplayManager2.getInstance();
                if (!DisplayManager2.getMessenger(userId).isInContactList(contact.getId()))
                    blockItem = new ListItem(new Command("BLOCK", this), Texts.get(userId, Texts.BLOCK));
                else if (ConfigManager.getInstance().getUserBoolean(userId, "enableBlockToAllContacts", false))
                    blockItem = new ListItem(new Command("BLOCK", this), Texts.get(userId, Texts.BLOCK));
            }
        }
        if (ConversationManager.getInstance().canSendPicture(userId, contact))
            sendPicItem = new ListItem(new MenuAction(24, userId), Texts.get(userId, Texts.SEND_PICTURE), -1, 2);
        else
            sendPicItem = null;
        boolean enableCallContact = ConfigManager.getInstance().getUserBoolean(userId, "enableCallContact", false);
        String contPhoneNumber = contact.getPhoneNumber();
        // A Call entry needs the option turned on and a non-empty phone number.
        if (enableCallContact && contPhoneNumber != null && !contPhoneNumber.equals(""))
            callItem = new ListItem(new ScreenAction(userId, 49, contPhoneNumber), Texts.get(userId, Texts.CALL));
        ListItem right = null;
        MenuAction bar = (MenuAction) dialog.leftKey.getAction();
        // The left-key menu item joins the menu, and its action is enabled, only while the input
        // field is active.
        if (((ViewItem) inputField).isActive()) {
            bar.setEnabled(true);
            right = bar.getMenuItem();
        } else
            bar.setEnabled(false);
        // Null slots are placeholders; the fixed order sets the menu layout.
        return new Menu(new ListItem[]{textItemVisible ? textActivatedItem : null, sendItem, null, right, sendPicItem,
                emoticonItem, addContactItem, quickTextItem, blockItem, blockNDeleteItem, callItem, left, endItem, cameraItem, symbolItem});
    }

    /**
     * Returns false when no conversation exists. update=false clears the list and replays from the
     * start; update=true appends unread messages only.
     */
    private boolean loadConversation(boolean update) {
        Conversation conversation = null;
        ConversationManager.getInstance();
        conversation = ConversationManager.getConversation(userId, contact.getId());
        if (showLastMessageTime) {
            String lastMessageTime;
            if (conversation != null && (lastMessageTime = TextUtils.formatTime(conversation.getLastMessageTime(), 0)) != null) {
                lastMessageTimeLabel.setText(Texts.format(userId, Texts.LAST_MESSAGE_TIME, lastMessageTime));
                // A change in whether the time label is shown rebuilds the footer and then
                // recurses once. The flag flips first, so the second call takes neither branch.
                if (!lastMessageTimeShown) {
                    footerBar.setItemsAndFocus(new ViewItem[] { lastMessageTimeLabel, inputField }, 1);
                    lastMessageTimeShown = true;
                    if (getActiveView().equals(footerBar))
                        setActiveView(footerBar);
                    ScreenUpdater.requestUpdate();
                    return loadConversation(update);
                }
            } else {
                if (lastMessageTimeShown) {
                    footerBar.setItems(new ViewItem[] { inputField });
                    lastMessageTimeShown = false;
                    footerBar.relayout();
                    return loadConversation(update);
                }
            }
        }

        if (conversation != null) {
            if (!update) {
                titleBar.setItems(new ViewItem[0]);
                conversation.rewind();
            }

            Message message;
            while ((message = conversation.nextMessage()) != null) {

                if (update && !message.isUnread())
                    continue;

                MessageItem state = null;
                // Type 16 holds a numeric error code in its text; parseInt throws if the text is
                // not a number.
                if (message.getType() == 16) {
                    state = buildStatusMessage(ErrorTexts.getMessage(
                                                                      Integer.parseInt(message.getText()), userId), -2);

                } else if (message.isStatus())
                    state = buildStatusMessage(message.getText(), -1);
                else if (message.isIncoming())
                    state = buildMessage(contact, message.getTimestamp(), message.getText());
                else
                    state = buildMessage(null, message.getTimestamp(), message.getText());
                titleBar.addItem(state);
            }

            ConversationManager.getInstance();
            DisplayManager2.getInstance();
            // Everything loaded counts as read, and the tabs are marked for redraw.
            DisplayManager2.getMessenger(userId).markRead(conversation.getUnreadCount());

            DisplayManager2.getInstance();
            DisplayManager2.getMessenger(userId).clearNewMessages(contact.getId());
            ConversationTabs.getInstance(userId).setDirty(true);
            return true;
        } else {
            return false;
        }
    }

    public final void showStatusMessage(String status) {
        MessageItem state;
        state = buildStatusMessage(status, -2);
        titleBar.addItem(state);
        requestRefresh(true);
        ScreenUpdater.requestUpdate();
    }

    /**
     * Refreshes now only if asked and this screen is on top; otherwise the refresh is deferred to
     * the next onFocusChanged.
     */
    public final void requestRefresh(boolean isFocused) {
        if (isFocused && isCurrentScreen()) {
            onFocusChanged(true);
            DisplayManager.getInstance().repaint();
        } else
            refreshPending = true;
    }

    public final ContactEntry getContact() {
        return contact;
    }

    public final void setInputText(String text) {
        inputField.insertText(text);
    }

    public final boolean processKey(int keyState) {
        // Typing anywhere jumps to the input and feeds it the key, before the base class sees it.
        if (KeyMap.isCharacterKey(keyState))
            return scrollToInput(keyState);
        if (super.processKey(keyState))
            return true;
        if (!overlayCarousel) {
            boolean scrolled = false;
            int side = 0;
            // Keys -3 and -4 page the tabs backward and forward when the tabs are not overlaid;
            // the arrow on that side flashes.
            if (keyState == -3) {
                scrolled = ConversationTabs.getInstance(userId).getScroller().scrollBack();
                side = 2;
            } else if (keyState == -4) {
                scrolled = ConversationTabs.getInstance(userId).getScroller().scrollForward();
                side = 1;
            }
            if (scrolled) {
                ConversationTabs.getInstance(userId).getArrows().flash(side);
                ConversationTabs.getInstance(userId).getScroller().finishScroll();
                return true;
            }
        }
        return false;
    }

    public final ViewPane getBottomView() {
        if (overlayCarousel)
            return ConversationTabs.getInstance(userId).getScroller().getView();
        return null;
    }

    public final void onScreenShown(Screen screen, boolean fullscreen) {
        if (fullscreen) {
            ConversationTabs.getInstance(userId).setVisible(false);
            ConversationManager.getInstance();
            if (ConversationManager.getUnreadConversationCount(userId) > 0)
                ConversationTabs.getInstance(userId).setHighlighted(true);
            super.onScreenShown(screen, fullscreen);
        }
    }

    public final boolean scrollToInput(int keyCode) {
        if (getActiveView() != footerBar) {
            if (ConversationTabs.getInstance(userId).isActive())
                ConversationTabs.getInstance(userId).setExpanded(false);
            requestRefresh(true);
            // Moving to the input also scrolls the history to its newest message.
            titleBar.setScrollOffset(0x7fffffff);
            setActiveView(footerBar);
        }
        return inputField.handleKey(keyCode);
    }

    public final boolean isConversation() {
        return true;
    }

    public final void onTimer(long timerId, int delay) {
        // Timer 1 belongs to the tabs; delay 0 and 1 act as the -3 and -4 keys.
        if (timerId == 1) {
            if (delay == 0)
                processKey(-3);
            else if (delay == 1)
                processKey(-4);
        }
        super.onTimer(timerId, delay);
    }
}
