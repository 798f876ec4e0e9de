/*
 * Builds the context-menu strip for one contact. `add` swaps in the menu entries that
 * ContactMenuTask gives for the list type and contact. The item count, enabled state and icon then
 * index into those entries. The focus of the ThumbnailStrip listener is reset to the start
 * whenever a different contact is added or `clear` is called, so `setListener` has to be called
 * before either.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContactListModel implements ItemSource
{
    private int listType;
    private ThumbnailStrip listener;
    private String currentKey;
    private Contact2 currentItem;
    private Vector items = new Vector();

    public ContactListModel(int listType)
    {
        this.listType = listType;
    }

    public final void setListener(ThumbnailStrip l)
    {
        listener = l;
    }
    
    public final int getCount()
    {
        return this.items.size();
    }
    
    public final boolean isEnabled(int index)
    {
        return ((DialogScreen) items.elementAt(index)).isEnabled();
    }
    
    public final void add(Object item)
    {        
        if (item != null)
        {
            // Meaning that we are switching to another contact
            // Start the horizontal list at the beginning
            if (currentKey != null && !StringUtil.sameKey(currentKey, ((Contact2) item).getKey(), listType))
            {
                // Skipped on the first add, because currentKey starts null; after that, only a
                // contact whose key differs under this list type's key comparison moves the strip
                // back to index 0.
                listener.setFocusIndex(0);
            }

            currentItem = (Contact2) item;                                                 
            currentKey = currentItem.getKey();
            
            // The whole vector is replaced, so every index later passed to `isEnabled` or
            // `getIcon` refers to the menu of the contact added last.
            items = ContactMenuTask.getContactMenuItems(listType, (Contact2) item);
        }
    }
    
    public final void clear()
    {
        listener.setFocusIndex(0);
    }
    
    public final void refresh()
    {
        
    }
    
    public final boolean isEmpty()
    {
        return true;
    }
    
    public final int getIndex()
    {
        return 3;
    }
    
    public final Image getIcon(int index, boolean selected)
    {        
        String icon = "";
        
        DialogScreen listItem = ((DialogScreen) items.elementAt(index));
        
        // An unmatched screenId leaves icon empty, so only the suffix is looked up.
        switch (listItem.screenId)
        {
            case 6:
                icon = "CM_contact_delete";
                break;
            case 7:
                icon = "CM_contact_block";
                break;
            case 8:
                icon = "CM_contact_block";
                break;
            case 9:
                icon = "CM_contact_delete";
                break;
            case 10:
                icon = "CM_contact_start_chat";
                break;
            case 13:
                icon = "CM_contact_info";
                break;
            case 17:
                icon = "CM_Me_available";
                break;
            case 33:
                icon = "CM_Me_busy";
                break;
            default:
                break;
        }

        // For example, screenId 10 while selected gives "CM_contact_start_chat_02.png", and
        // unselected gives "CM_contact_start_chat_01.png".
        icon += selected ? "_02.png" : "_01.png";
        return StyleManager.getImage(icon);
    }
    
    public final int getSelected()
    {
        return 24;
    }
    
    public final int getLength()
    {
        return 28;
    }  
    
    public final String getText(int index)
    {
        // The label comes from the list type and position alone, not from the stored entry at that
        // index.
        return ContactMenuTask.getMenuItemText(listType, index);
    }    
}
