package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The open chat sessions (conversations) of one community: the source of the conversation strip of
 * ConversationPanel, whose overlay strip (CommunityListModel) adds the contact list, as
 * LogoCarousel and NavigationModel do for the communities.
 */
public final class ChatSessionList implements ItemSource
{
    // Icons by getIconIndex: unread and read, selected first
    private static final String[] ICONS = {"Lat_nav_unread_chat_02.png", "Lat_nav_unread_chat_01.png",
            "Lat_nav_open_chat_02.png", "Lat_nav_open_chat_01.png"};
    private ThumbnailStrip view;
    private ThumbnailStrip overlayView;
    private int slot;
    private Vector sessions = new Vector();
    private int selection;

    // Transition passed on when a session is opened: 1 forward, 2 back
    private int direction;

    public ChatSessionList(int slot)
    {
        this.slot = slot;
    }

    public final int size()
    {
        return sessions.size();
    }

    public final boolean isEmpty()
    {
        return sessions.size() == 0;
    }

    /**
     * Drops the list and reads the community's conversations again; the conversation on screen
     * becomes the selection.
     */
    public final void clear()
    {
        sessions = AppController.getCommunityData(slot).getAllContacts();
        selection = 0;
        if (ScreenManager.getInstance().getCurrentForm() instanceof ConversationScreen)
        {
            int index = indexOfName(((ConversationScreen) ScreenManager.getInstance().getCurrentForm()).getContact().getKey());
            if (index != -1)
            {
                selection = index;
            }
        }
        if (view != null)
        {
            view.setFocusIndex(selection);
        }
        if (overlayView != null)
        {
            overlayView.setFocusIndex(selection);
        }
    }

    public final void setListener(ThumbnailStrip listener)
    {
        view = listener;
        if (ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel", true))
        {
            if (overlayView == null)
            {
                overlayView = new ThumbnailStrip(new CommunityListModel(this, true));
            }
            view.setParentStrip(overlayView);
        }
    }

    public final int getCount()
    {
        return sessions.size();
    }

    public final boolean isEnabled(int index)
    {
        return open(index);
    }

    public final void add(Object item)
    {
    }

    public final void refresh()
    {
    }

    /**
     * Caption and bordered variant; a move is not committed, the screen opens the session with
     * canSelect.
     */
    public final int getIndex()
    {
        return 1 | 4;
    }

    public final Image getIcon(int index, boolean selected)
    {
        return StyleManager.getImage(ICONS[getIconIndex(index, selected)]);
    }

    public final int getSelected()
    {
        return 40;
    }

    public final int getLength()
    {
        return 52;
    }

    public final String getText(int index)
    {
        return getTitle(index);
    }

    public final int getSelection()
    {
        return selection;
    }

    public final void moveBy(int direction)
    {
        this.direction = direction;
    }

    /**
     * Opens the conversation screen of session i.
     */
    public final boolean open(int i)
    {
        ChatController.getInstance().openScreen(ChatController.findOrCreateConversation(getName(i), slot), slot, direction);
        return true;
    }

    public final String getTitle(int i)
    {
        return ChatController.findOrCreateConversation(getName(i), slot).getDisplayName();
    }

    /**
     * Index into the conversation strip icons: 0/1 unread, 2/3 read, the even one when selected.
     */
    public final int getIconIndex(int i, boolean selected)
    {
        return (((Conversation) sessions.elementAt(i)).getUnreadCount() > 0 ? 0 : 2) + (selected ? 0 : 1);
    }

    /**
     * @return the number of sessions with unread messages
     */
    public final int getUnreadCount()
    {
        int count = 0;
        for (int i = 0; i < sessions.size(); i++)
        {
            if (((Conversation) sessions.elementAt(i)).getUnreadCount() > 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the index of the session with the contact name, or -1
     */
    public final int indexOfName(String name)
    {
        for (int i = 0; i < sessions.size(); i++)
        {
            if (StringUtil.sameKey(name, getName(i), slot))
            {
                return i;
            }
        }
        return -1;
    }

    // The second name of a conversation is the contact's address.
    private String getName(int i)
    {
        return (String) ((Conversation) sessions.elementAt(i)).getNames().elementAt(1);
    }
}
