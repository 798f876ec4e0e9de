/*
 * Shows the user's pending chat rooms from the community data in a carousel and lets the user join
 * the selected one. The carousel gets this screen as its SelectableList and fills only two
 * reusable rows: setSelected writes a room's icon and labels into newMessageIcon for the current
 * entry or normalIcon for the rest. The left soft key sends the tag JOIN to onResult, which
 * dispatches action 48 with the selected room's name, and the right key runs NavigationTask 5.
 * onFocusChanged reloads the rooms and resets selection to the first entry.
 */
package unnamed;

import java.util.Vector;

public final class RoomListScreen extends BaseScreen implements SelectableList, ResultListener {
    private Vector rooms;
    private CarouselList roomList;
    private CheckListItem newMessageIcon;
    private CheckListItem normalIcon;
    private ContactItem joinLabel;
    private boolean pending;

    public RoomListScreen(final int userId) {
        super(userId, new SoftKeyBar(new Link(Strings.getString(userId, Strings.joinLabel), new ResultAction("JOIN")), new Link(Strings.getString(userId, Strings.backLabel), new NavigationTask(userId, 5))));
        (this.joinLabel = new ContactItem(userId, 3)).setVisible(false);
        // The join label is bound to the current contact later but stays hidden, as does the
        // header bar.
        this.headerBar.setItems(new Component[] { this.joinLabel });
        this.headerBar.setVisible(false);
        (this.newMessageIcon = new CheckListItem(userId, CheckListItem.TYPE_BUTTON)).setInterval(0L);
        // Only the current-row item gets a zero interval and this screen as its result listener;
        // the other row item gets neither.
        this.newMessageIcon.setResultListener(this);
        this.normalIcon = new CheckListItem(userId, CheckListItem.TYPE_BUTTON);
        this.roomList = new CarouselList(this, new ScreenBackground(userId, 1));
        this.roomList.setLayoutMode(2);
        this.rootLayer.setItems(new Component[] { this.menuContainer, this.headerBar, this.roomList, this.footerBar });
        // Loads the rooms right away so that getCount and setSelected have data before the first
        // layout.
        this.onFocusChanged(true);
        this.rootLayer.relayout();
    }

    @Override
    public final void onResult(final Object obj) {
        final int selectedIndex = this.roomList.getSelectedIndex();
        // Join uses the selected index, so it must still name one of the loaded rooms.
        if (obj.equals("JOIN") && selectedIndex < this.rooms.size()) {
            final ChatRoomData chatRoomData = (ChatRoomData) this.rooms.elementAt(selectedIndex);
            Action.dispatch(new ActionTask(this.userId, 48, chatRoomData.getRoomName()));
        }
    }

    public final void onFocusChanged(final boolean gained) {
        // pending is cleared whether focus is gained or lost.
        this.pending = false;
        if (gained) {
            final CommunityUIHandler communityData = AppController.getInstance().getCommunityData(this.userId);
            this.joinLabel.bind(AppController.getInstance().getCommunityData(this.userId).getCurrentContact(), true);
            // rooms is reloaded from getPending each time focus returns, and the selection goes
            // back to index 0.
            this.rooms = communityData.getPending();
            this.rootLayer.setItems(new Component[] { this.menuContainer, this.headerBar, this.roomList, this.footerBar });
            this.setFocus(this.roomList);
            this.roomList.refreshItems(0);
            this.roomList.selectIndex(0);
            this.roomList.relayout();
        }
    }

    public final void refreshResults() {
        this.onFocusChanged(true);
    }

    public final int getCount() {
        // Relies on rooms having been loaded by onFocusChanged, which the constructor calls.
        return this.rooms.size();
    }

    /**
     * Opens the invitation menu of a room not yet joined and returns true; joined rooms return
     * false.
     */
    public final boolean isSelectable(final int index) {
        final ChatRoomData chatRoomData = (ChatRoomData)this.rooms.elementAt(index);
        final CommunityUIHandler communityData = AppController.getInstance().getCommunityData(this.userId);
        final String roomName = chatRoomData.getRoomName();
        if (!communityData.isSaved(roomName)) {
            AppController.getInstance().getCommunity(this.userId).onChatroomInvitation(roomName, false);
            return true;
        }
        return false;
    }

    public final Component getCurrent() {
        return this.newMessageIcon;
    }

    public final Component getLast() {
        return this.normalIcon;
    }

    public final void onTimer(final long id, final int type) {
        // Only timer id 0 acts, re-running the invitation check on the selected room.
        if (id == 0L) {
            this.isSelectable(this.roomList.getSelectedIndex());
        }
    }

    public final void setSelected(final int index, final boolean current) {
        final CheckListItem checkListItem = current ? this.newMessageIcon : this.normalIcon;
        final ChatRoomData chatRoomData = (ChatRoomData) this.rooms.elementAt(index);
        // Pinned rooms get the new-message icon; the title and category become the row's two
        // labels.
        if (chatRoomData.isPinned()) {
            checkListItem.setIcon(StyleManager.getIndexedImage(this.userId, "RoomIconNewMessages.png"));
        } else {
            checkListItem.setIcon(StyleManager.getIndexedImage(this.userId, "RoomIcon.png"));
        }
        checkListItem.setLabels(chatRoomData.getTitle(), chatRoomData.getCategory());
    }
}
