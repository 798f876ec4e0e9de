package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MessageListScreen extends BaseScreen implements SelectableList 
{

    private CarouselList carousel;
    private RichTextView richText;
    private FolderItem folderOne = null;
    private FolderItem folderTwo;
    private boolean pendingReload = false;
    private boolean needsLoad = true;
    private Vector items = new Vector();
    private Vector attachments;
    private String folderName;
    private int currentIndex = 0;
    private int selectedIndex = -1;
    public static PhotoPanel messageManager = null;
    private TitleLabel headerItem;
    private SoftKeyBar fullMenu;
    private SoftKeyBar selectMenu;
    private SoftKeyBar emptyMenu;
    public static int itemWidth = 10;

    public MessageListScreen(int conversationId, String folderName) 
    {
        super(conversationId, new SoftKeyBar(null, new Link(Strings.getString(conversationId, Strings.back), new ActionTask(conversationId, 45))));
        this.folderName = folderName;
        headerBar.setItems(new Component[]{
            this.headerItem = new TitleLabel(conversationId, Strings.getString(conversationId, Strings.listTitle))});
        headerBar.setActive(true);
        this.richText = new RichTextView(conversationId);
        this.richText.setText("");
        this.richText.setFont(StyleManager.fontMedium);
        this.richText.setBackground(0);
        this.richText.setOffset(0, 0);
        this.richText.enableSelection(true);
        this.richText.setPadding(4, 4, 4, 4);
        this.titleBar.setItems(new Component[]{this.richText});
        this.carousel = new CarouselList(this, new ScreenBackground(conversationId, 1));
        this.carousel.setLayoutMode(2);
        this.carousel.setSource(this);
        this.carousel.setActive(true);
        this.folderOne = new FolderItem(conversationId);
        this.folderOne.setListener(this);
        this.folderOne.open(1L);
        this.folderTwo = new FolderItem(conversationId);
        reload(false);
        
        rootLayer.setItems(new Component[]{menuContainer, headerBar, this.titleBar, footerBar});
        // A single PhotoPanel is shared by all instances and moved to this slot and listener, so
        // the last screen created owns it.
        if (messageManager == null) 
        {
            messageManager = new PhotoPanel(conversationId);
        } else if (messageManager.getSlot() != conversationId) 
        {
            messageManager.setSlot(conversationId);
        }
        messageManager.setListener(this);
        messageManager.setId(0L);
        messageManager.setActive(true);
        this.fullMenu = new SoftKeyBar(new Link(Strings.getString(conversationId, Strings.options), new ContactMenuTask(25, conversationId)), new Link(Strings.getString(conversationId, Strings.back), new ActionTask(conversationId, 45)));
        this.selectMenu = new SoftKeyBar(new Link(Strings.getString(conversationId, Strings.select), new ActionTask(conversationId, 40)), new Link(Strings.getString(conversationId, Strings.back)
          , new ActionTask(conversationId, 45)));
        this.emptyMenu = new SoftKeyBar(null, new Link(Strings.getString(conversationId, Strings.back), new ActionTask(conversationId, 45)));
        int topBarHeight = 0;
        if (StyleManager.isSplitCmdLine()) 
        {
            topBarHeight = TitleBar.barHeight;
        }
        // thumbnails take a fifth of the space left for the list
        itemWidth = (rootLayer.getHeight() - this.headerItem.getHeight() - this.footerBar.getHeight() - topBarHeight) * 20 / 100;
    }

    /**
     * Reloads at once only when this screen is on display; otherwise it sets a flag that the next
     * onShow handles.
     */
    public final void reload(boolean now) 
    {
        if (now && isCurrentScreen()) 
        {
            if (selectedIndex != -1) {
                this.carousel.setActive(true);
                this.carousel.setFocused(true);
                this.carousel.selectItem(selectedIndex);
            }
            onShow(true);
            ScreenManager.getInstance().repaint();
            return;
        }
        this.pendingReload = true;
    }

    private boolean isCurrentScreen() 
    {
        return equals(ScreenManager.getInstance().getCurrentScreen());
    }

    public final void onTransition(BaseScreen2 screen, boolean reversed, int transitionType)
    {
        setFocus(this.carousel);
        if (selectedIndex != -1) 
        {
            messageManager.setFocused(false);
            this.carousel.selectItem(selectedIndex);
        }
        onShow(false);
        rootLayer.relayout();
        this.carousel.setFocused(true);
    }

    public final void onShow(boolean root) 
    {
        boolean pending = this.pendingReload;
        this.pendingReload = false;
        if (pending || root) 
        {
            if (needsLoad) 
            {
                // Entries load only once per screen; a failed load leaves the previous items, and
                // needsLoad is still cleared so no retry happens.
                try {
                    this.items = ImageCache.getInstance().loadEntries(this.folderName);
                } catch (Exception ex) 
                {
                }
                this.needsLoad = false;
                if (ImageCache.getInstance().getCount() > 0) 
                {
                    this.headerBar.setItems(new Component[] {
                        this.headerItem, messageManager});
                    this.headerBar.setFocused(true);
                    messageManager.setFocused(true);
                    showCurrentMessage();
                    this.carousel.setActive(this.items.size() > 0);
                    this.carousel.setFocused(false);
                    reload(true);
                    setFocus(this.headerBar);
                } else if (this.items == null || this.items.size() == 0) 
                {
                    this.richText.setText(
                      Strings.getString(this.userId, Strings.noMessages));
                    this.rootLayer.relayout();
                }
            }
            // The carousel takes the title bar's place only when there are items; otherwise the
            // title bar shows the rich text message.
            if (this.items != null && this.items.size() > 0) 
            {
                this.rootLayer.setItems(new Component[] {
                    this.menuContainer,
                    this.headerBar,    
                    this.carousel, this.footerBar});
                this.carousel.scrollTo(0);
                this.carousel.invalidateLayout();
                return;
            }
            this.rootLayer.setItems(new Component[] {menuContainer
                    , headerBar, titleBar, footerBar});
            this.rootLayer.relayout();
        }
    }

    public final int getCount()
    {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public final boolean isSelectable(int i) 
    {
        return this.folderOne.performAction();
    }
    
    public final Component getCurrent() 
    {
        return this.folderOne;
    }

    public final Component getLast() 
    {
        return this.folderTwo;
    }

    public final void setSelected(int index, boolean isSelected) 
    {
        // Selection goes to the header folder and deselection to the bottom folder; values[1] must
        // be a decimal string or Integer.valueOf throws.
        FolderItem selectedF = isSelected ? this.folderOne : this.folderTwo;
        if (isSelected) {
            this.selectedIndex = index;
        }
        Object[] values;
        if (this.items != null && this.items.size() > index && (values = (Object[]) this.items.elementAt(index)) != null)
        {
            selectedF.setFolder((String) values[0], 
              Integer.valueOf((String) values[1]).intValue(), folderName, isSelected);
        }
        updateMenu();
    }

    public final void onShow(BaseScreen2 screen, boolean reversed) 
    {
        super.onShow(screen, reversed);
    }

    public final boolean handleKey(int keyCode) 
    {
        if (ImageCache.getInstance().getCount() == 0 && (items == null || items.size() == 0)) {
            return super.handleKey(keyCode);
        }
        try {
            if (-1 == keyCode) 
            {
                if (messageManager.isFocused()) {
                    return super.handleKey(keyCode);
                }
                // Up from the first carousel item moves focus to the photo header, leaving
                // selectedIndex at -1.
                if (this.selectedIndex == 0 && this.headerBar.hasFocus() || this.selectedIndex == 0 && this.headerBar.getItems().length > 1) 
                {
                    selectedIndex--;
                    headerBar.setFocused(true);
                    messageManager.setFocused(true);
                    this.carousel.setFocused(false);
                    return true;
                }
                return super.handleKey(keyCode);
            }
            if (-2 == keyCode) 
            {
                if (getCount() == 0) {
                    return true;
                }
                if (messageManager.isFocused()) 
                {
                    selectedIndex++;
                    headerBar.setFocused(false);
                    messageManager.setFocused(false);
                    this.carousel.setFocused(true);
                    this.carousel.selectItem(0);
                    this.carousel.scrollTo(0);
                    setFocus(this.carousel);
                    return true;
                }
                return super.handleKey(keyCode);
            }
            if (-4 == keyCode) 
            {
                // Right and left step through the messages, wrapping at both ends. Example: with 3
                // messages, left from 0 goes to 2.
                if (messageManager.isFocused() && ImageCache.getInstance().getCount() >= 2) {
                    this.currentIndex++;
                    if (this.currentIndex >= ImageCache.getInstance().getCount()) {
                        this.currentIndex = 0;
                    }
                    ImageCache.getInstance().setIndex(this.currentIndex);
                    showCurrentMessage();
                    reload(true);
                    return true;
                }
                return true;
            }
            if (-3 == keyCode) 
            {
                if (messageManager.isFocused() && ImageCache.getInstance().getCount() >= 2) {
                    this.currentIndex--;
                    if (this.currentIndex < 0) {
                        this.currentIndex += ImageCache.getInstance().getCount();
                    }
                    ImageCache.getInstance().setIndex(this.currentIndex);
                    showCurrentMessage();
                    reload(true);
                    return true;
                }
                return true;
            }
            if (-5 == keyCode || keyCode == 10) 
            {
                if (messageManager.isFocused()) {
                    return messageManager.performAction();
                }
                return super.handleKey(keyCode);
            }
            return super.handleKey(keyCode);
        } finally {
            updateMenu();
        }
    }

    public final void showCurrentMessage() 
    {
        int count;
        if ((count = ImageCache.getInstance().getCount()) > 0 && count > this.currentIndex) 
        {
            Object[] item = ImageCache.getInstance().getItem(this.currentIndex);
            String aString = (String) item[0];
            String aID = (String) item[2];
            long id = Integer.valueOf((String) item[1]).longValue();
            // Moving the cache to this index wakes its loader for the pictures around it.
            ImageCache.getInstance().setIndex(this.currentIndex);
            messageManager.showImage(aString, id, aID,
              ImageCache.getInstance().getThumb(new Integer(this.currentIndex)), folderName, 
              currentIndex, ImageCache.getInstance().getCount(),
              ImageCache.getInstance().isImageValid(new Integer(this.currentIndex)));
            updateMenu();
        }
    }

    private void updateMenu() 
    {
        // With an image shown and nothing selected, the full menu is reset on every call; the
        // other menus are reset only when they change.
        if (messageManager.hasImage() && this.selectedIndex == -1) {
            this.softKeys = this.fullMenu;
            this.softKeys.reset();
            return;
        }
        if (this.selectedIndex != -1) {
            if (this.softKeys != this.selectMenu) {
                this.softKeys = this.selectMenu;
                this.softKeys.reset();
                return;
            }
        } else if (this.softKeys != this.emptyMenu) {
            this.softKeys = this.emptyMenu;
            this.softKeys.reset();
        }
    }

    public final String getFolderName() 
    {
        return this.folderName;
    }

    public static Image scaleImage(Image src) 
    {
        return ImageCache.scaleImage(src, itemWidth);
    }

    public static void stopPlayback() 
    {
        if (messageManager != null && messageManager.isFocused()) 
        {
            messageManager.performAction();
        }
    }

    public static String getCurrentTitle() 
    {
        return messageManager.getCaption();
    }

    public final void refreshInput() 
    {
        this.carousel.refresh();
    }

    public final void handleBackPressed(boolean root) 
    {
        if (isCurrentScreen()) 
        {
            ScreenManager.getInstance().repaint();
            return;
        }
        this.pendingReload = true;
    }

    public final void handleBack(boolean root) 
    {
        handleBackPressed(root);
    }

    public final void setAttachments(Vector vector) 
    {
        this.attachments = vector;
    }

    public final Vector getAttachments() 
    {
        return this.attachments;
    }

    public final void onTimer(long id, int action)
    {
        switch (action) 
        {
            // Timer actions 0 and 1 replay the left and right keys; action 3 with id 0 or 1 moves
            // focus to the header or the carousel.
            case 0:
                handleKey(-3);
                return; 
            case 1:
                handleKey(-4);
                break; 
            case 3:
                if (id == 0L) {
                    setFocus(this.headerBar);
                    this.carousel.setFocused(false);
                    this.selectedIndex = -1;
                    return;
                }
                if (id == 1L) 
                {
                    setFocus(this.carousel);
                    messageManager.setFocused(false);
                    return;
                }
                break;
            case 5:
                if (messageManager.isFocused()) {
                    messageManager.performAction();
                    return;
                }
                this.carousel.refresh();
                return;
            default:
                break;
        }
    }

    public final void setIndex(int index) 
    {
        currentIndex = index;
    }
    
    public final void refresh() 
    { 
        super.refresh();
        ImageCache.getInstance().reset(); 
    }
}
