package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConversationPanel extends Component implements ClickListener, PermissionChecker 
{

    /**
     * One panel per community slot, created lazily by getInstance; a slot outside
     * 0..communityCount-1 throws.
     */
    private static ConversationPanel[] instances = new ConversationPanel[AppController.communityCount];
    private int conversationId;
    private int unreadCount;
    private static boolean firstLoad;
    private boolean expanded;
    private boolean flashing;
    private boolean hidden;
    private static boolean showUnreadCount = ConfigManager.getInstance().getBoolean("displayUnreadMessagesOnConversation", false);
    public static boolean showConversationsTab = ConfigManager.getInstance().getBoolean("DisplayConversationsTab", false);
    private boolean showGlobalIndicator;
    private ThumbnailStrip conversationList;
    private ChatSessionList conversationData;
    private TextLabel header;
    private boolean pendingSelect = false;

    /**
     * Creating any panel sets the shared firstLoad flag, so when the conversations tab is shown
     * the next call to getInstance for any slot selects that slot's panel once and clears the flag
     * for every panel.
     */
    public static ConversationPanel getInstance(int slot) 
    {
        if (instances[slot] == null)
            instances[slot] = new ConversationPanel(slot);
        
        if (showConversationsTab)
        {
            // the first request after creation selects the panel once
            ConversationPanel panel = instances[slot];
            // The flag is cleared before onSelect runs, so a nested call back into getInstance
            // from the selection cannot select a second time.
            boolean wasFirstLoad = firstLoad;
            firstLoad = false;
            if (wasFirstLoad)
                panel.onSelect(true);
        }
        
        return instances[slot];
    }

    private ConversationPanel(int slot) 
    {
        this.conversationId = slot;
        this.header = new TextLabel();
        this.header.setHeight(StyleManager.barExpandedHeight);
        this.header.setOffset(0, 1);
        this.header.setFont(StyleManager.fontBar);
        this.header.setBackground(StyleManager.barColorA);
        this.header.setVisible(true);
        this.conversationData = new ChatSessionList(slot);
        this.conversationList = new ThumbnailStrip(this.conversationData);
        this.conversationList.setLabelColor(StyleManager.barFillColor);
        // firstLoad is static: constructing a panel for a new slot sets it again for all existing
        // panels, which changes their height, title and key handling.
        firstLoad = true;
        this.expanded = false;
        this.hidden = false;
        // refresh(true) runs last because updateTitle and setActive read the header and
        // conversation data set up above.
        refresh(true);
    }

    public final void invalidate() 
    {
        super.invalidate();
        this.header.invalidate();
        this.conversationList.invalidate();
    }

    public final void setWidth(int w) 
    {
        super.setWidth(w);
        int labelWidth = w;
        // The label is narrowed only when the global indicator is both shown and enabled for this
        // slot, leaving room for the indicator image plus padding at the right edge.
        if (this.showGlobalIndicator && ConfigManager.getInstance().getBoolean(this.conversationId, "globalUnreadMsgIndicator", true)) 
        {
            labelWidth -= ContactItem.envelope.getWidth() + StyleManager.barPadding;
        }
        this.header.setWidth(labelWidth);
        this.conversationList.setWidth(w);
    }

    /**
     * Expanded height is the bar plus the list plus the one-pixel divider drawn under the list in
     * paintPhase; with no unread messages during first load only the collapsed bar is shown.
     */
    public final int getHeight() 
    {
        if (this.expanded) 
        {
            return StyleManager.barSpacing + this.conversationList.getHeight() + 1;
        }
        if (this.unreadCount <= 0 && firstLoad) 
        {
            return StyleManager.barSpacing;
        }
        return StyleManager.barExpandedHeight;
    }

    public static boolean isFirstLoad() 
    {
        return firstLoad;
    }

    private boolean shouldShowArrows() 
    {
        // Arrows appear only once first load is over, with more than one unread message, and while
        // a conversation or chat screen is current.
        if (!firstLoad && this.unreadCount > 1 && (ScreenManager.getInstance().getCurrentScreen() instanceof ConversationScreen || ScreenManager.getInstance().getCurrentScreen() instanceof ChatScreen)) 
        {
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) 
    {
        paint(graphics, 0);
    }

    // phase 1 is the scrolling title tick, phase 2 the unread-count flash tick
    public final void paint(Graphics g, int phase) 
    {
        // Each flash tick toggles between the unread-count title and the normal title, but only
        // while the controller still reports unread messages for this slot.
        if (showUnreadCount && this.unreadCount > 0 && phase == 2) 
        {
            ChatController.getInstance();
            if (ChatController.getUnreadCount(this.conversationId) > 0) 
            {
                this.flashing = !this.flashing;
                updateTitle();
            }
        }
        // Padding is reset on every paint so the title leaves room for the arrows whenever they
        // are drawn.
        int sidePadding = shouldShowArrows() ? StyleManager.itemBottom : StyleManager.itemTopAlt;
        this.header.setPadding(sidePadding, 0, sidePadding, 0);
                     
        // The scroll tick repaints only the header strip, and only when collapsed and unfocused;
        // other phases fall through to a full repaint.
        if (phase == 1 && this.header.isSelectable()) 
        {
            if (!this.expanded && !isFocused()) 
            {
                this.header.prepareScroll(g);
                drawBackground(g, this.left, this.top, this.conversationId, true, false);
                this.header.setBackgroundPaint(g);
                this.header.paintPhase(g, phase);
            }
        } else if (this.expanded) 
        {
            drawBackground(g, this.left, this.top, this.conversationId, false, false);
            this.conversationList.setPosition(this.left, this.top + StyleManager.barSpacing);
            this.conversationList.paint(g);
            g.setColor(StyleManager.barFillColor);
            // One-pixel divider under the list; getHeight adds this pixel to the expanded height.
            g.fillRect(this.left, this.top + StyleManager.barSpacing + this.conversationList.getHeight(), this.width, 1);
        } else if (this.unreadCount <= 0 && firstLoad) {
            drawBackground(g, this.left, this.top, this.conversationId, false, false);
        } else {
            boolean highlighted = isFocused() && CallLogScreen.getInstance(this.conversationId).isCurrent();
            drawBackground(g, this.left, this.top, this.conversationId, true, highlighted);
            this.header.setPosition(this.left, this.top + (StyleManager.barExpandedHeight / 2 - this.header.getHeight() / 2));
            this.header.paint(g);
            if (shouldShowArrows()) 
            {
                int y = this.top + (StyleManager.barExpandedHeight - StyleManager.totalSteps) / 2;
                g.setColor(StyleManager.barColorB);
                GraphicsUtil.drawTicks(g, this.left + StyleManager.itemTop, y, StyleManager.fadeRight);
                GraphicsUtil.drawTicks(g, this.left + this.width - StyleManager.itemTop - StyleManager.halfSteps, y, StyleManager.fadeLeft);
            }
        }
        if (this.showGlobalIndicator) 
        {
            // Anchor 24 is TOP|LEFT, and the icon is centred vertically on the current height, so
            // it moves when the panel expands.
            g.drawImage(ContactItem.envelope, this.left + this.width - StyleManager.itemTop - StyleManager.halfSteps - StyleManager.barPadding,
            this.top + getHeight() / 2 - ContactItem.envelope.getHeight() / 2, 24);
        }
        // A scrolling title takes over the timer, so the flash tick is not scheduled while the
        // title scrolls.
        if (this.header.isSelectable()) 
        {
            ScreenManager.getInstance().scheduleEventFor(TextLabel.pollInterval, this, 1);
            return;
        }
        if (showUnreadCount) 
        {
            ScreenManager.getInstance().scheduleEventFor(2000, this, 2);
        }
    }

    /**
     * A conversation id of -1 selects the shared collapsed image. Otherwise the bottom strip of
     * the background image is drawn, full bar height when the expand icon is shown and collapsed
     * height when it is not, so the image must be at least that tall.
     */
    public static void drawBackground(Graphics g, int left, int top, int conversationId, boolean showExpandIcon, boolean current) 
    {
        Image backgroundImage;
        if (conversationId == -1) 
        {
            backgroundImage = StyleManager.getImage("CB_coll_VF.png");
        } else if (current && StyleManager.mode == 1) 
        {
            if (StyleManager.landscape) 
            {
                backgroundImage = StyleManager.getIndexedImage(conversationId, "CB_exp_highlight_long.png");
            } else 
            {
                backgroundImage = StyleManager.getIndexedImage(conversationId, "CB_exp_highlight.png");
            }
        } else if (StyleManager.landscape) 
        {
            backgroundImage = StyleManager.getIndexedImage(conversationId, "CB_exp_long.png");
        } else 
        {
            backgroundImage = StyleManager.getIndexedImage(conversationId, "CB_exp.png");
        }
        if (showExpandIcon) 
        {
            g.drawRegion(backgroundImage, 0, backgroundImage.getHeight() - StyleManager.barExpandedHeight, backgroundImage.getWidth(), StyleManager.barExpandedHeight, 0, left, top, 0);
            return;
        }
        g.drawRegion(backgroundImage, 0, backgroundImage.getHeight() - StyleManager.barSpacing, backgroundImage.getWidth(), StyleManager.barSpacing, 0, left, top, 0);
    }

    public final boolean handleClick() 
    {
        if (this.expanded) 
        {
            setFocused(false);
            this.conversationList.handleClick();
        }
        return false;
    }

    public final boolean isAvailable(int key) 
    {
        if (isFocused()) 
        {
            BaseScreen2 screen = AppController.getScreen(this.conversationId);
            // After first load the panel takes no keys, so they pass on to other components.
            if (!firstLoad) 
            {
                return false;
            }
            // Non-input keys, or any key while neither a conversation nor a chat screen is shown,
            // go to the list; input keys go to the screen's text entry.
            if (!UiSettings.isInputKey(key) || !(screen instanceof ConversationScreen) && !(screen instanceof ChatScreen))
                return this.conversationList.isAvailable(key);
            
            if (screen instanceof ConversationScreen) 
            {
                return ((ConversationScreen) AppController.getScreen(this.conversationId)).scrollToInput(key);
            }
            if (screen instanceof ChatScreen) 
            {
                return ((ChatScreen) AppController.getScreen(this.conversationId)).handleTextKey(key);
            }
        }
        return false;
    }

    public final boolean isBlocked(int key) 
    {
        return isAvailable(key);
    }

    public final void setFocused(boolean focused) 
    {
        if (focused) 
        {
            refresh(true);
        }
        super.setFocused(focused);
        // The panel expands only during first load and only when the slot has entries, so focusing
        // an empty panel keeps it collapsed.
        if (firstLoad) 
        {
            ChatController.getInstance();
            if (ChatController.countAllEntries(this.conversationId) > 0)
            {
                this.conversationList.setFocused(focused);
                this.expanded = focused;
            }
        }
    }

    public final void refresh(boolean force) 
    {
        // Reading and clearing pendingSelect before the check makes sure a deferred selection is
        // applied at most once, even when force is also set.
        boolean update = this.pendingSelect;
        this.pendingSelect = false;
        if (update || force)
        {
            this.conversationData.clear();
            this.expanded = false;
            updateTitle();
            // Collapses the panel and makes it active only when it has unread messages; setActive
            // still keeps a hidden panel inactive.
            setActive(this.unreadCount > 0);
            updateUnreadIndicator();
        }
    }

    public final void updateUnreadIndicator() 
    {
        this.showGlobalIndicator = false;
        boolean showIndicator;
        // When the global indicator is enabled it reflects unread messages summed over all
        // communities; otherwise it reflects only this slot.
        if (showIndicator = ConfigManager.getInstance().getBoolean(this.conversationId, "globalUnreadMsgIndicator", true)) 
        {
            ChatController.getInstance();
            int total = 0;
            for (int iCommunity = 0; iCommunity < AppController.communityCount; iCommunity++) 
            {
                total += AppController.getCommunityData(iCommunity).getTotalCount();
            }
            this.showGlobalIndicator = total != 0;
            return;
        }
        ChatController.getInstance();
        this.showGlobalIndicator = ChatController.getUnreadCount(this.conversationId) != 0;
    }

    public final void setActive(boolean active) 
    {
        // A hidden panel is never made active, whatever is asked.
        if (!hidden) 
        {
            super.setActive(active);
            return;
        }
        super.setActive(false);
    }

    public final void setHidden(boolean hidden) 
    {
        this.hidden = hidden;
        if (hidden) 
        {
            super.setActive(false);
        }
    }

    public final void reload() 
    {
        refresh(true);
    }

    public final void resetScroll() 
    {
        this.header.resetScroll();
    }

    /**
     * The panel refreshes at once only when it sits in the body of the current screen; otherwise
     * the refresh is deferred until the next refresh call.
     */
    public final void onSelect(boolean selected) 
    {
        if (selected) 
        {
            if (ScreenManager.getInstance().getCurrentScreen().rootLayer.equals(getRootLayer())) 
            {
                refresh(true);
                getRootLayer().layout();
                ScreenManager.getInstance().repaint();
                return;
            }
        }
        this.pendingSelect = true;
    }

    public final int indexOfName(String name) 
    {
        return this.conversationData.indexOfName(name);
    }

    public final ThumbnailStrip getConversationList() 
    {
        return this.conversationList;
    }

    private void updateTitle() 
    {
        this.unreadCount = this.conversationData.getUnreadCount();
        // The flashing title reads "count unread" in singular or plural form; if the count has
        // dropped to zero, flashing stops and the method calls itself once to build the normal
        // title.
        if (this.flashing) 
        {
            ChatController.getInstance();
            int count = ChatController.getUnreadCount(this.conversationId);
            String title;
            if (count > 1) 
            {
                title = new StringBuffer().append(count).append(" ").append(Strings.getString(this.conversationId, Strings.unreadPlural)).toString();
            } else {
                title = new StringBuffer().append(count).append(" ").append(Strings.getString(this.conversationId, Strings.unreadSingular)).toString();
            }
            if (count != 0) {
                this.header.setText(title);
                return;
            }
            this.flashing = false;
            updateTitle();
        } else 
        {
            if (this.unreadCount > 0) 
            {
                ScreenManager.getInstance();
                String title;
                if (this.unreadCount > 1) 
                {
                    title = Strings.getString(this.conversationId, Strings.unreadCountPlural, this.unreadCount);
                } else 
                {
                    title = Strings.getString(this.conversationId, Strings.unreadCountSingular, this.unreadCount);
                }
                this.header.setText(title);
                return;
            }
            // During first load a panel with no unread messages gets an empty title instead of the
            // "no unread" text.
            if (firstLoad) 
            {
                this.header.setText("");
                return;
            }
            this.header.setText(Strings.getString(this.conversationId, Strings.noUnread));
        }
    }

    public final ChatSessionList getConversationData() 
    {
        return this.conversationData;
    }

    public final int getUnreadCount() 
    {
        return this.unreadCount;
    }

    public final boolean onPointerPressed(int x, int y, int prevX, int prevY)
    {
        if (shouldShowArrows()) 
        {
            // Touch zones reach 20 px in from the arrow icons; a press on the left zone sends
            // action 0 and a press on the right zone sends action 1.
            if (x >= 0 && x <= this.left + StyleManager.itemTop + 20) 
            {
                this.listener.onTimer(this.id, 0);
                return true;
            }
            if (x >= this.left + this.width - StyleManager.itemTop - StyleManager.halfSteps - 20 && x <= getRight()) 
            {
                this.listener.onTimer(this.id, 1);
                return true;
            }
        }
        return super.onPointerPressed(x, y, prevX, prevY);
    }
}
