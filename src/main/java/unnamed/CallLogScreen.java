/*
 * Per-community contact list screen that shows a header summary item, a carousel list of mixed
 * entries (contacts, groups, messages, chat rooms) or an empty-state label, and a footer text
 * field whose text filters the list. Refreshes are deferred: setPending raises a flag, and paint
 * calls onFocusChanged(false), which consumes it. A consumed flag rebuilds the entry vector from
 * community data, swaps the list or label into the root layer, picks focus and restores the
 * previous selection by name. Activation arrives through the "Select" result, key handling or
 * renderer timer events, and each path runs through isSelectable, which acts on the entry's type.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CallLogScreen extends BaseScreen implements SelectableList, ResultListener {
    /**
     * One lazily created screen per community index; getInstance with an index outside
     * 0..communityCount-1 throws ArrayIndexOutOfBoundsException.
     */
    private static CallLogScreen[] instances = new CallLogScreen[AppController.communityCount];

    private ChatListItem callCommand;
    private RichTextView statusLabel;
    private OkForm usernameField;
    private CarouselList list;
    /**
     * Rebuilt by each consumed refresh and set to null by reset; getCount treats null as zero
     * entries.
     */
    private Vector entries2;
    private ChatListItem smsCommand;
    /**
     * Copied from the community's show-offline setting in onTransition and passed to list building
     * and group contact counts.
     */
    private boolean hasContacts;
    private ContactItem entries;
    /**
     * True only when the community is in groups mode and also handles groups; it switches list
     * building, emptiness checks and selection restore to group-aware behaviour.
     */
    private boolean groupedByContact;
    private Link defaultCommand;
    private Link normalCommand;
    /**
     * False until the first non-forced onFocusChanged call, then true, so every later non-forced
     * call refreshes the header state.
     */
    private boolean needsRefresh;
    /**
     * Set by setPending and cleared by the next onFocusChanged call; a set flag, or a forced call,
     * triggers a full rebuild.
     */
    private boolean pendingRefresh;

    public static CallLogScreen getInstance(int index) {
        if (instances[index] == null) {
            instances[index] = new CallLogScreen(index);
        }
        return instances[index];
    }

    private CallLogScreen(int index) {
        super(index, new SoftKeyBar(new Link(Strings.getString(index, Strings.be), new ContactMenuTask(4, index)), null));
        // This builder is created and discarded; its ResultAction delivers "Select" to whichever
        // form is current, which reaches onResult here when this screen is that form.
        new Link(Strings.getString(Strings.k), new ResultAction("Select"));
        this.normalCommand = new Link(Strings.getString(this.userId, Strings.ep), new ActionTask(this.userId, 73));
        this.defaultCommand = this.normalCommand;
        this.pendingRefresh = false;
        this.softKeys.rightCommand = this.defaultCommand;
        this.entries = new ContactItem(index, 3);
        this.entries.setup();
        this.headerBar.setItems(new Component[]{this.overlayCarousel ? null : AppController.getInstance().getAlertManager(), this.entries});
        this.statusLabel = new RichTextView(index);
        this.statusLabel.setText(Strings.getString(index, Strings.dg));
        this.statusLabel.setFont(StyleManager.fontMedium);
        this.statusLabel.setLineHeight(0);
        this.statusLabel.setOffset(0, 0);
        this.statusLabel.setWrapEnabled(true);
        this.statusLabel.setPadding(4, 4, 4, 4);
        this.titleBar.setItems(new Component[]{this.statusLabel});
        // Two row renderers: callCommand draws the focused row and smsCommand the others (see
        // setSelected). Only callCommand has this screen as listener with timer id 0, so onTimer
        // acts only on its events.
        this.callCommand = new ChatListItem(index);
        this.callCommand.setTimer(0L);
        this.callCommand.setListener(this);
        this.smsCommand = new ChatListItem(index);
        this.list = new CarouselList(this, new ScreenBackground(index, 1));
        this.list.setTimer(1L);
        this.list.setListener(this);
        this.list.setSlotCount(2);
        // Filter field capacity comes from the "usernameCapacity" config value, 64 when unset.
        this.usernameField = new OkForm(index, ConfigManager.getInstance().getInt(index, "usernameCapacity", 64), this);
        this.footerBar.setBackground(new ScreenBackground(index, 2));
        this.footerBar.setItems(new Component[]{this.usernameField});
    }

    /**
     * Clears the deferred refresh flag and focuses the header; the header is expanded only in
     * style mode 0 when there is at least one chat entry, and collapsed otherwise.
     */
    public final void onShow() {
        this.setPending(false);
        this.setFocus(this.headerBar);
        if (StyleManager.mode == 0) {
            ChatController.getInstance();
            if (ChatController.countAllEntries(this.userId) > 0) {
                this.headerBar.expand();
            } else {
                this.headerBar.collapse();
            }
        } else {
            this.headerBar.collapse();
        }

        this.entries.refreshState();
        this.rootLayer.relayout();
    }

    /**
     * Drops the entries and clears and dismisses the filter field; the next consumed refresh
     * rebuilds the vector from community data.
     */
    public final void reset() {
        this.entries2 = null;
        this.list.resetState();
        CallLogScreen screen = this;
        ((T9TextInput)this.usernameField).setText("");
        screen.usernameField.dismiss();
    }

    /**
     * Returns the entry under the list selection, or null when the selection is outside
     * 0..count-1. In grouped mode it also returns null when the community reports no contacts,
     * even if group headings remain in the vector. Example: selection 2 with 5 entries gives
     * element 2; selection -1 gives null.
     */
    public final Object getSelectedEntry() {
        int selected = this.list.getSelectedIndex();
        int empty;
        if (this.groupedByContact) {
            empty = AppController.getCommunityData(this.userId).countContacts(true, true) == 0 ? 1 : 0;
        } else {
            empty = this.getCount() == 0 ? 1 : 0;
        }

        return empty == 0 && selected >= 0 && selected < this.getCount() ? this.entries2.elementAt(selected) : null;
    }

    public final int getCount() {
        return this.entries2 != null ? this.entries2.size() : 0;
    }

    /**
     * Performs the activation for the entry at the index and returns true only when a group was
     * toggled; every other path returns false.
     */
    public final boolean isSelectable(int index) {
        if (this.getCount() > 0) {
            Object entry;
            if ((entry = this.entries2.elementAt(index)) instanceof Contact2) {
                Contact2 contact = (Contact2)entry;
                BaseScreen2 screen = this;
                // Opening a contact without an existing session is refused with a notice when
                // sending while invisible is not allowed, or, in the next branch, when the contact
                // cannot be sent to.
                if (!ChatController.isSendingWhenInvisibleAllowed(this.userId) && contact.getSession() == null) {
                    Hashtable params;
                    (params = new Hashtable()).put("title", Strings.getString(screen.userId, Strings.S));
                    String text;
                    // Character code 37 is '%': the first '%' in the template is replaced by
                    // string 5. Example: "a%b" becomes "a" + that string + "b"; a template without
                    // '%' is used unchanged.
                    if ((text = Strings.getString(screen.userId, Strings.gf)).indexOf(37) != -1) {
                        text = (new StringBuffer()).append(text.substring(0, text.indexOf(37))).append(Strings.getString(screen.userId, 5, false)).append(text.substring(text.indexOf(37) + 1, text.length())).toString();
                    }

                    params.put("text", text);
                    NotificationManager.getInstance().postNotice(screen.userId, 16, true, params);
                } else if (!ChatController.canSendToContact(contact, screen.userId) && contact.getSession() == null) {
                    Hashtable params;
                    (params = new Hashtable()).put("title", Strings.getString(screen.userId, Strings.S));
                    params.put("text", Strings.getString(screen.userId, Strings.gg));
                    NotificationManager.getInstance().postNotice(screen.userId, 16, true, params);
                } else {
                    ChatController controller = ChatController.getInstance();
                    ChatController.getInstance();
                    // Finds or creates the conversation for the contact's id, then makes sure it
                    // exists for this community.
                    controller.ensureConversation(ChatController.findOrCreateConversation(contact.getId(), screen.userId), screen.userId);
                }
            } else if (entry instanceof ContactGroup) {
                ContactGroup group;
                // A group with no contacts under the current show-offline setting is not toggled;
                // a toggle forces a rebuild so its members appear or disappear.
                if ((group = (ContactGroup)entry).getContactCount(this.hasContacts) > 0) {
                    group.setExpanded(!group.isExpanded());
                    this.onFocusChanged(true);
                    return true;
                }
            } else if (entry instanceof ChatMessage) {
                Hashtable params;
                (params = new Hashtable()).put("contact", ((ChatMessage)entry).getBody());
                NavigationTask task;
                (task = new NavigationTask(this.userId, 15, params)).setPosition(0);
                task.run();
            } else if (entry instanceof ChatRoomData) {
                ChatRoomData room;
                // A room that is not complete navigates to target 36 with its name as "ID"; a
                // complete one goes to the community's chat-room invitation handler instead.
                if (!(room = (ChatRoomData)entry).isComplete()) {
                    Hashtable params;
                    (params = new Hashtable()).put("ID", room.getName3());
                    Action.dispatch(new NavigationTask(this.userId, 36, params));
                } else {
                    AppController.getCommunity(this.userId).onChatroomInvitation(room.getName3(), false);
                }
            } else {
                (new StringBuffer()).append("Invalid entry on CL screen ").append(entry.toString()).toString();
            }
        }

        return false;
    }

    public final Component getCurrent() {
        return this.callCommand;
    }

    public final Component getLast() {
        return this.smsCommand;
    }

    /**
     * Fills the focused or the normal renderer from the entry's type, and does nothing unless the
     * list is in the root layer and the index is below the vector size.
     */
    public final void setSelected(int index, boolean focused) {
        if (this.rootLayer.indexOf(this.list) != -1 && index < this.entries2.size()) {
            ChatListItem item = focused ? this.callCommand : this.smsCommand;
            Object entry;
            if ((entry = this.entries2.elementAt(index)) instanceof Contact2) {
                item.setContact((Contact2)entry, focused);
            } else if (entry instanceof ContactGroup) {
                item.setStatus((ContactGroup)entry);
            } else if (entry instanceof ChatMessage) {
                item.setMessage((ChatMessage)entry);
            } else if (entry instanceof ChatRoomData) {
                item.setRoom((ChatRoomData)entry);
            } else {
                (new StringBuffer()).append("Invalid entry on CL screen ").append(entry.toString()).toString();
            }
        }
    }

    public final void onTransition(BaseScreen2 previous, boolean entering, int transition) {
        ((ContactMenuTask)this.softKeys.leftCommand.getTarget()).setConditionFlag(this.usernameField.isActive());
        this.hasContacts = AppController.getCommunity(this.userId).isShowOffline();
        CommunityController community;
        this.groupedByContact = (community = AppController.getCommunity(this.userId)).isGroupsMode() && community.isHandleGroups();
        int contactCount;
        // Contact count for focus decisions: grouped mode asks the community, otherwise it is the
        // current vector size, so it lags behind the vector rebuilt below.
        if (this.groupedByContact) {
            contactCount = AppController.getCommunityData(this.userId).countContacts(true, false);
        } else {
            contactCount = this.getCount();
        }

        // Coming back over an edit, search, sign-in or preferences screen clears this community's notice slot.
        BaseScreen2 under = AppController.getInstance().peekScreen(this.userId);
        if (under instanceof EditScreen || under instanceof SearchFormScreen || under instanceof SignInScreen2 || under instanceof PreferencesScreen) {
            NotificationManager.getInstance().clearSlot(this.userId, false);
        }

        // Runs on entry with transition 0 or 1, or when coming back from a ContentScreen:
        // refreshes the unread indicator, applies any pending refresh, refreshes the conversation
        // panel, then chooses focus.
        if ((entering && (transition == 0 || transition == 1)) || previous instanceof ContentScreen) {
            if (this.entries != null) {
                this.entries.refreshUnreadIndicator();
            }

            this.onFocusChanged(false);
            ConversationPanel.getInstance(this.userId).refresh(false);
            if (!(previous instanceof ContentScreen)) {
                // When focus is on the header it stays there if chat entries exist or the carousel
                // is checked (then also expanded), moves to the list if entries exist, and stays
                // otherwise; with no focus or list focus, entries pick the list and otherwise the
                // header.
                if (this.getFocused() != null && !this.getFocused().equals(this.list)) {
                    if (this.getFocused().equals(this.headerBar)) {
                        ChatController.getInstance();
                        if (ChatController.countAllEntries(this.userId) > 0) {
                            this.setFocus(this.headerBar);
                        } else if (this.entries.isCarouselChecked()) {
                            this.setFocus(this.headerBar);
                            this.headerBar.expand();
                        } else if (this.entries2 != null && contactCount > 0) {
                            this.setFocus(this.list);
                        } else {
                            this.setFocus(this.headerBar);
                        }
                    }
                } else if (this.entries2 != null && contactCount > 0) {
                    this.setFocus(this.list);
                } else {
                    this.setFocus(this.headerBar);
                }
            } else {
                // Back from a ContentScreen: no chat entries but contacts move focus to the list,
                // chat entries but no contacts move it to the header, and any other mix leaves
                // focus unchanged.
                ChatController.getInstance();
                if (ChatController.countAllEntries(this.userId) < 1 && contactCount > 0) {
                    this.setFocus(this.list);
                } else {
                    ChatController.getInstance();
                    if (ChatController.countAllEntries(this.userId) > 0 && contactCount == 0) {
                        this.setFocus(this.headerBar);
                    }
                }
            }

            this.rootLayer.relayout();
        }

        // Because && binds tighter than ||, the next notice is shown on entry with transition 0,
        // on transition 2 with no dialog open, on any transition 3, or after a ContentScreen.
        if ((entering && transition == 0) || transition == 2 && !ScreenManager.getInstance().isDialogOpen() || transition == 3 || previous instanceof ContentScreen) {
            NotificationManager.getInstance().showNext(this.userId);
        }

    }

    public final boolean isCurrent() {
        return this.equals(ScreenManager.getInstance().getCurrentScreen());
    }

    public final void onFocusChanged(boolean force) {
        CallLogScreen screen = this;
        // The flag is cleared before the rebuild, so a setPending call made during it stays set
        // for the next paint.
        boolean pending = this.pendingRefresh;
        screen.pendingRefresh = false;
        if (pending || force) {
            ContactItem header = this.entries;
            header.bind(AppController.getCommunityData(this.userId).reset3(), true);
            Object selected = this.getSelectedEntry();
            // Selection state is captured before the vector is replaced so it can be found again
            // by name afterwards.
            int selectedIndex = -1;
            int scrollOffset = 0;
            String selectedName = null;
            String groupName = null;
            boolean isGroup = false;
            if (selected != null) {
                selectedIndex = this.list.getSelectedIndex();
                scrollOffset = this.list.getScrollOffset();
                if (isGroup = selected instanceof ContactGroup) {
                    selectedName = ((ContactGroup)selected).getName2();
                } else if (selected instanceof Contact2) {
                    selectedName = ((Contact2)selected).getId();
                    if (this.groupedByContact) {
                        // remember the group heading above the selected contact
                        for (int i = selectedIndex - 1; i >= 0; --i) {
                            if (this.entries2.elementAt(i) instanceof ContactGroup) {
                                groupName = ((ContactGroup)this.entries2.elementAt(i)).getName2();
                                break;
                            }
                        }
                    }
                }
            }

            String filter = ((T9TextInput)this.usernameField).getText();
            screen = this;
            boolean wasEmpty;
            // Emptiness before the rebuild, used to tell a list that just appeared from one that
            // was already shown.
            if (screen.getCount() == 0) {
                wasEmpty = true;
            } else {
                wasEmpty = false;
            }

            screen.entries2 = AppController.getCommunityData(screen.userId).getContactList(filter, screen.hasContacts, screen.groupedByContact);
            int contactCount = AppController.getCommunityData(screen.userId).countContacts(true, false);
            boolean carouselChecked = screen.entries.isCarouselChecked();
            boolean isEmpty;
            // Without a filter, emptiness follows the community's total contact count; with a
            // filter it follows the filtered vector size.
            if (filter.equals("")) {
                if (contactCount == 0) {
                    isEmpty = true;
                } else {
                    isEmpty = false;
                }
            } else if (screen.getCount() == 0) {
                isEmpty = true;
            } else {
                isEmpty = false;
            }

            if (!isEmpty) {
                // Non-empty: the list sits between header and footer. A list that just appeared
                // takes focus unless style mode 0 keeps it on the header; otherwise focus stays on
                // the list if it had it, else the header.
                screen.list.refreshItems(0);
                screen.list.layout();
                boolean focused = screen.list.equals(screen.getFocused());
                if (wasEmpty && !focused) {
                    screen.rootLayer.setItems(new Component[]{screen.menuContainer, screen.headerBar, screen.list, screen.footerBar});
                    if (StyleManager.mode == 0) {
                        screen.setFocus(screen.headerBar);
                        // The carousel checked state read before the rebuild is reapplied after
                        // refocusing the header.
                        screen.entries.setCarouselChecked(carouselChecked);
                    } else {
                        screen.setFocus(screen.list);
                    }
                } else {
                    screen.rootLayer.setItems(new Component[]{screen.menuContainer, screen.headerBar, screen.list, screen.footerBar});
                    if (focused) {
                        screen.setFocus(screen.list);
                    } else {
                        screen.setFocus(screen.headerBar);
                        screen.entries.setCarouselChecked(carouselChecked);
                    }
                }

                // When the field's isFalse returns false, the right soft key goes back to its
                // default command.
                if (!((T9TextInput)screen.usernameField).isFalse()) {
                    screen.softKeys.rightCommand = screen.defaultCommand;
                }

                screen.rootLayer.relayout();
                // Selection starts at the top; the restore step below can move it.
                screen.list.selectIndex(0);
            } else {
                boolean focused = screen.headerBar.equals(screen.getFocused());
                // Empty: unless it was already empty with the header focused, the status label in
                // the title bar replaces the list, and focus goes to the header if it had it, to
                // the header and conversation panel if there are unread items, and to the label
                // otherwise.
                if (wasEmpty && focused) {
                    screen.setFocus(screen.headerBar);
                    screen.headerBar.setFocused(focused);
                    screen.entries.setCarouselChecked(carouselChecked);
                } else {
                    screen.rootLayer.setItems(new Component[]{screen.menuContainer, screen.headerBar, screen.titleBar, screen.footerBar});
                    if (focused) {
                        screen.setFocus(screen.headerBar);
                        screen.headerBar.setFocused(focused);
                        screen.entries.setCarouselChecked(carouselChecked);
                    } else if (ConversationPanel.getInstance(screen.userId).getUnreadCount() > 0) {
                        screen.setFocus(screen.headerBar);
                        ConversationPanel.getInstance(screen.userId).setFocused(true);
                    } else {
                        screen.setFocus(screen.titleBar);
                    }

                    screen.rootLayer.relayout();
                }

                if (!((T9TextInput)screen.usernameField).isFalse()) {
                    screen.softKeys.rightCommand = screen.defaultCommand;
                }

                // Status text depends on whether a filter is set and on the contact count, with a
                // period appended.
                if (filter.equals("")) {
                    if (contactCount == 0) {
                        screen.statusLabel.setText((new StringBuffer()).append(Strings.getString(screen.userId, Strings.dg)).append(".").toString());
                    } else {
                        screen.statusLabel.setText((new StringBuffer()).append(Strings.getString(screen.userId, Strings.dh)).append(".").toString());
                    }
                } else {
                    screen.statusLabel.setText((new StringBuffer()).append(Strings.getString(screen.userId, Strings.di)).append(".").toString());
                }

                screen.statusLabel.layout();
                // Neither renderer is drawn as focused while no list is shown.
                screen.callCommand.setFocused(false);
                screen.smsCommand.setFocused(false);
            }

            // Restore: grouped mode looks a group up by name, and a contact by key with its
            // heading as fallback; ungrouped mode looks non-groups up by key and reuses the old
            // index for a group. Scroll offset is reapplied only when the index is unchanged, and
            // a failed lookup selects 0.
            if (this.getCount() > 0 && selectedName != null) {
                int found = 0;
                if (this.groupedByContact) {
                    if (isGroup) {
                        found = this.findEntryIndex(selectedName, true);
                    } else if ((found = this.findEntryIndex(selectedName, false)) < 0 && groupName != null) {
                        found = this.findEntryIndex(groupName, true);
                    }
                } else if (!isGroup) {
                    found = this.findEntryIndex(selectedName, false);
                } else {
                    found = selectedIndex;
                }

                if (found >= 0 && found < this.getCount()) {
                    this.list.selectIndex(found);
                    if (found == selectedIndex) {
                        this.list.selectItem(scrollOffset);
                    }

                    this.list.layout();
                } else {
                    this.list.selectIndex(0);
                }
            }
        } else {
            // Non-forced call with nothing pending: refreshes header state on every call after the
            // first, and redraws the selected row only when its index is above 0.
            if (this.needsRefresh) {
                this.entries.refreshState();
            }

            this.needsRefresh = true;
            if (this.list.getSelectedIndex() > 0) {
                this.setSelected(this.list.getSelectedIndex(), true);
            }
        }

    }

    /**
     * Linear scan returning the first match or -1. Groups match by name; otherwise contacts match
     * by id, rooms by name and messages by body.
     */
    private int findEntryIndex(String name, boolean groupsOnly) {
        int count = this.getCount();

        for(int i = 0; i < count; ++i) {
            Object entry = this.entries2.elementAt(i);
            if (groupsOnly) {
                if (entry instanceof ContactGroup && ((ContactGroup)entry).getName2().equals(name)) {
                    return i;
                }
            } else if ((entry instanceof Contact2 && ((Contact2)entry).getId().equals(name)) || (entry instanceof ChatRoomData && ((ChatRoomData)entry).getName3().equals(name)) || (entry instanceof ChatMessage && ((ChatMessage)entry).getBody().equals(name))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Always raises the refresh flag; a repaint is requested only when asked and this screen is
     * current, and that paint consumes the flag through onFocusChanged(false).
     */
    public final void setPending(boolean repaint) {
        if (!repaint || !this.isCurrent()) {
            this.pendingRefresh = true;
        } else {
            this.pendingRefresh = true;
            ScreenManager.getInstance().requestRepaint();
        }
    }

    public final boolean handleKey(int keyCode) {
        // A key taken by the filter field is consumed here; focus moves to the list when there are
        // entries so filtered results can be browsed.
        if (this.usernameField.isAvailable(keyCode)) {
            if (this.entries2.size() > 0) {
                this.setFocus(this.list);
                this.rootLayer.relayout();
            }

            ((ContactMenuTask)this.softKeys.leftCommand.getTarget()).setConditionFlag(this.usernameField.isActive());
            return true;
        } else {
            return super.handleKey(keyCode);
        }
    }

    public final boolean handleKeyRepeat(int keyCode) {
        // Repeats blocked by the filter field are consumed; others go to the base screen.
        return this.usernameField.isBlocked(keyCode) ? true : super.handleKeyRepeat(keyCode);
    }

    public final void paint(Graphics graphics) {
        // Pending refreshes are applied just before drawing; the header is painted again after the
        // base paint so it lies on top.
        this.onFocusChanged(false);
        super.paint(graphics);
        this.headerBar.paint(graphics);
    }

    public final void onResult(Object result) {
        int selected;
        if (result.equals("Select")) {
            // "Select" first collapses an expanded header item; only otherwise does it activate
            // the selected entry.
            if (this.entries.isExpanded()) {
                this.entries.collapse();
            } else {
                if ((selected = this.list.getSelectedIndex()) >= 0 && this.getCount() > 0) {
                    this.isSelectable(selected);
                }
            }
        } else if (result.equals("SYMBOL_OK")) {
            // The text is read while the popup is still the current screen, before returnToForm,
            // then appended to the filter field.
            String text = ((EmoticonPopup)ScreenManager.getInstance().getCurrentScreen()).getSelectedText();
            ScreenManager.getInstance().returnToForm();
            ((T9TextInput)this.usernameField).appendString(text);
        }

    }

    public final PermissionChecker getHeaderView() {
        // overlayCarousel picks one layout: alert manager in the header with no bottom view, or
        // the overlay's parent strip at the bottom with no header view.
        return this.overlayCarousel ? null : AppController.getInstance().getAlertManager();
    }

    public final ThumbnailStrip getBottomView() {
        return this.overlayCarousel ? AppController.getInstance().getOverlay().getParentStrip() : null;
    }

    /**
     * Name of the nearest group heading above the selection, or the default group name when none
     * exists. Example: selection 0 skips the loop and yields the default.
     */
    public final String getLastSelectedName() {
        String name = ContactGroup.defaultName;

        for(int i = this.list.getSelectedIndex() - 1; i >= 0; --i) {
            if (this.entries2.elementAt(i) instanceof ContactGroup) {
                name = ((ContactGroup)this.entries2.elementAt(i)).getName2();
                break;
            }
        }

        return name;
    }

    public final void onTimer(long timerId, int event) {
        // Events from the focused-row renderer: event 4 casts the selected entry to a group and
        // toggles it when it has contacts, and event 5 activates the selected entry.
        if (timerId == 0L) {
            if (event == 4) {
                ContactGroup group;
                if ((group = (ContactGroup)this.getSelectedEntry()).getContactCount(this.hasContacts) > 0) {
                    group.setExpanded(!group.isExpanded());
                    this.onFocusChanged(true);
                }
            } else if (event == 5) {
                this.isSelectable(this.list.getSelectedIndex());
            }
        }

    }
}
