/*
 * Exposes a chat session list to a thumbnail strip as items, plus one trailing entry that opens
 * the contacts screen. An index below the list size maps to that session; the index equal to the
 * size is the contacts entry, so getCount, isEnabled, getIcon and getText all test for it first.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CommunityListModel
    implements ItemSource
{
    /**
     * Shared icons, loaded once. The last pair serves the contacts entry, selected at length - 2
     * and unselected at length - 1; the session list picks the index for every other item.
     */
    private static Image[] icons;
    private ThumbnailStrip listener;
    private ChatSessionList community;
    private boolean enabled;

    public CommunityListModel(ChatSessionList c, boolean cont)
    {
        community = c;
        enabled = true;
        if(icons == null)
        {
            icons = new Image[] {
                                StyleManager.getImage(
                                    "Lat_nav_unread_chat_02.png"), 
                                
                                StyleManager.getImage(
                                    "Lat_nav_unread_chat_01.png"), 
                                                   
                                StyleManager.getImage(
                                    "Lat_nav_open_chat_02.png"), 
                                    
                                StyleManager.getImage(
                                    "Lat_nav_open_chat_01.png"), 
                                                           
                                StyleManager.getImage(
                                    "Lat_nav_BL_02.png"),
                                
                                StyleManager.getImage("Lat_nav_BL_01.png")};
        }
    }

    public final void setListener(ThumbnailStrip l)
    {
        listener = l;
    }

    public final int getCount()
    {
        // One more than the session count, for the contacts entry.
        return (community.size()+1);
    }

    public final boolean isEnabled(int index)
    {
        // Choosing the contacts entry pushes screen 5, refreshes forward and returns true; any
        // other index is opened by the session list, whose result is returned.
        if(index == community.size())
        {
            /*
             * go to Contacts screen
             */
            AppController.getInstance().pushScreen(5);
            AppController.getInstance().refreshCurrent(1);
            return true;
        }
        else
        {
            return community.open(index);
        }

    }

    public final void add(Object val)
    {
        // no addition allowed on here
    }

    public final void clear()
    {
        community.clear();
        // Needs setListener to have been called first; focus moves to whatever selection the list
        // reports after clearing.
        listener.setFocusIndex(community.getSelection());
    }

    public final void refresh()
    {
    }

    public final boolean isEmpty()
    {
        // Returns true when the session list has entries.
        return (!community.isEmpty());
    }

    public final int getIndex()
    {
        // Flag bits: 1 when enabled, plus 4 and 8, which gives 13 here because the constructor
        // sets enabled true.
        return (enabled ? 1 : 0) | 4 | 8;
    }

    public final Image getIcon(int index, boolean selected)
    {
        if(index == community.size())
        {
            return icons[(icons.length - 2) + (selected ? 0 : 1)];
        }
        else
        {
            return icons[community.getIconIndex(index, selected)];
        }
    }

    public final int getSelected()
    {
        return 40;
    }

    public final int getLength()
    {
        return 52;
    }

    public final String getText(int i)
    {
        if(i == community.size())
        {
            return "Contact List";
        }
        else
        {
            return community.getTitle(i);
        }

    }
}
